/*
 * Mutable holder for one traffic news entry. It does not store the body itself, only its address
 * in contentUrl. It is not Serializable, so it cannot be put into an Intent as a Serializable
 * extra.
 */
package com.lorsatro.carAid.model;

/**
 * 交通资讯
 */
public class TrafficNewsModel{
    private String id;//id
    private String title;//标题
    private String publishTime;//发布时间
    private String contentUrl;//内容地址
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }
    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }
    public String getPublishTime() {
        return publishTime;
    }
    /**
     * Stored exactly as given; spaces or other unescaped characters are not encoded here.
     */
    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
    public String getContentUrl() {
        return contentUrl;
    }
}
