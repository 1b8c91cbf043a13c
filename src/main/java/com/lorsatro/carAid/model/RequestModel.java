/*
 * Bundles the settings of one network request: the POST flag and its NameValuePair parameters, the
 * owning NetWorkClient, URL, request code, Context, and loading-dialog options.
 */
package com.lorsatro.carAid.model;

import android.content.Context;

import com.lorsatro.carAid.connection.NetWorkClient;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 请求model
 * 
 */
public class RequestModel {
    /*
     * 是否是post请求
     */
    public boolean isPostRequest;
    /*
     * POST请求要带的参数
     */
    public List<NameValuePair> postParams;
    /*
     * 请求所属的的client
     */
    public NetWorkClient netWorkClient;
    /*
     * 请求的url
     */
    public String url;
    /**
     * 请求码
     */
    public int requestCode;
    public Context context;
    /**
     * 是否需要显示正在加载的提示
     */
    public boolean needWaitingDialog = true;
    /**
     * 是否是等待消息模式
     */
    public boolean waitingModel = false;
    /**
     * 要显示的waiting text
     */
    public String loadingMsg;
    /**
     * Fills only the client, url, code and context. isPostRequest stays false and postParams stays
     * null until the caller sets them. The dialog defaults stay needWaitingDialog true and
     * waitingModel false.
     */
    public RequestModel(NetWorkClient client, String url, int requestCode, Context context){
        this.netWorkClient = client;
        this.url = url;
        this.requestCode = requestCode;
        this.context = context;
    }
    
    public RequestModel(){
        
    }
}
