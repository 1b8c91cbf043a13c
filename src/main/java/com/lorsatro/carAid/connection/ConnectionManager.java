/*
 * Runs HTTP requests one at a time on a single worker thread and hands each reply to the request's
 * client. request queues a RequestModel and wakes the worker. run takes each entry, may signal a
 * progress dialog through the handler, performs a GET or POST, and then calls the client's receive
 * on the worker thread with the body, or with null on failure. initInstance must run before
 * getInstance, which otherwise returns null. The queue is guarded by its own monitor, and the
 * current request and HTTP objects are shared with callers that abort them.
 */
package com.lorsatro.carAid.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsatro.carAid.MainPageActivity;
import com.lorsatro.carAid.model.RequestModel;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConnectionManager implements Runnable{
	private static final String TAG = "ConnectionManager";
	private static ConnectionManager connectionManager;

	/**
	 * Request the worker is running now. ignoreRequest clears its client so the reply is dropped.
	 */
	private RequestModel currentRequestModel;

	private Thread requestThread;
	
	/**
	 * Pending requests in FIFO order. The worker waits on this same monitor while it is empty.
	 */
	private Queue<RequestModel> queue = new LinkedList<RequestModel>();
	
	/**
	 * The latest GET is kept so abortConnect can cancel it from another thread.
	 */
	private HttpGet httpGet;
	
	private HttpPost httpPost;
	
	private HttpClient httpClient;
	

	private boolean isStop;
	/**
	 * Gets the show and dismiss progress-dialog messages. When it is null, dialogs are skipped.
	 */
	private Handler handler;


	private ConnectionManager(Handler handler) {
		this.handler = handler;
		startHttpClient();
	}
	public void startHttpClient(){
		// Tells any running worker to end before a new one starts consuming the queue.
		stopHttpClient();
		isStop = false;
		requestThread = new Thread(this);
		requestThread.start();
	}
	public void stopHttpClient(){
		if(requestThread != null && requestThread.isAlive()){
			isStop = true;
			// the old worker ends once interrupted, even if a new start clears isStop first
			requestThread.interrupt();
		}
	}
	
	public void request(RequestModel requestModel){
		// Requests without a URL are dropped with no callback.
		if(requestModel == null || requestModel.url == null || requestModel.url.length() == 0){
			return;
		}
		// A request without the waiting flag cancels the HTTP call in progress. That call fails,
		// its client receives null, and the worker then moves on.
		if(!requestModel.waitingModel){
			abortConnect();
		}
		synchronized (queue) {
			queue.offer(requestModel);
			queue.notify();
		}
	}
	private String httpGetRequest(String url) {
		abortConnect();
		String result = null;
		try {
			System.out.println(url);
			if(httpClient == null){
				httpClient = new DefaultHttpClient();
			}
			// Only spaces are escaped. For example, "a b" becomes "a%20b".
			url = url.replaceAll(" ", "%20");
			httpGet = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for 2xx codes and throws
			// HttpResponseException, a ClientProtocolException, otherwise. So a non-2xx reply ends
			// with a null result.
			result = httpClient.execute(httpGet, responseHandler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// The failed client is discarded so the next request builds a new one. The result
			// stays null. An abort that races the request may also surface as an
			// IllegalStateException, caught below like any I/O failure.
			httpClient = null;
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
			httpClient = null;
		}
		return result;
	}
	private String httpPostRequest(String url,RequestModel requestModel) {
		abortConnect();
		String result = null;
		try {
			System.out.println(url);
			if(httpClient == null){
				httpClient = new DefaultHttpClient();
			}
			url = url.replaceAll(" ", "%20");
			httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(requestModel.postParams, "UTF-8")); 
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			// Here a non-200 status raises no exception. The result simply stays null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				result = EntityUtils.toString(httpResponse.getEntity()); 
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpClient = null;
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
			httpClient = null;
		}
		return result;
	}

	public void dismissProgressDialog() {
		abortConnect();
		if(handler != null){
			handler.sendEmptyMessage(MainPageActivity.DISMISS_PROGRESS_DIALOG);
		}
	}

	private void abortConnect() {
		if(httpGet != null && !httpGet.isAborted()){
			httpGet.abort();
		}
		if(httpPost != null && !httpPost.isAborted()){
			httpPost.abort();
		}
	}

	/**
	 * Message SHOW_PROGRESS_DIALOG carries the request that needs a waiting dialog.
	 * dismissProgressDialog sends DISMISS_PROGRESS_DIALOG.
	 */
	public void showProgressDialog(RequestModel requestModel) {
		if(handler != null){
			Message message = new Message();
			message.obj = requestModel;
			message.what = MainPageActivity.SHOW_PROGRESS_DIALOG;
			handler.sendMessage(message);
		}
	}
	
	public void ignoreRequest(){
		// Clearing the client makes run skip receive for this request. The aborts then cut its
		// HTTP call short.
		currentRequestModel.netWorkClient = null;
		if(httpGet != null){
			try {
				httpGet.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(httpPost != null){
			try {
				httpPost.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static ConnectionManager getInstance() {
		return connectionManager;
	}

	public static void initInstance(Handler handler) {
		connectionManager = new ConnectionManager(handler);
	}

	@Override
	public void run() {
		// The loop ends when stopHttpClient sets isStop or interrupts the thread.
		while(!isStop && !Thread.currentThread().isInterrupted()){
			synchronized (queue) {
				while(queue != null && queue.isEmpty()){
					try {
						// An interrupt while waiting ends the worker at once, and any requests
						// still queued are left unrun.
						queue.wait();
					} catch (InterruptedException e) {
						Log.e(TAG,"ConnectionManager thread has been interrupted");
						return;
					}
				}
				currentRequestModel = queue.poll();
			}
			String url = currentRequestModel != null ? currentRequestModel.url : null;
			if(currentRequestModel == null || url == null || url.length() == 0){
				continue;
			}
			if(currentRequestModel.needWaitingDialog){
				showProgressDialog(currentRequestModel);
			}
			String connectResult;
			if(currentRequestModel.isPostRequest){
				connectResult = httpPostRequest(url, currentRequestModel);
			}else{
				connectResult = httpGetRequest(url);
			}

			if(currentRequestModel.needWaitingDialog){
				dismissProgressDialog();
			}
			// The client is read after the call, so an ignoreRequest made while the request ran
			// suppresses delivery.
			NetWorkClient client = currentRequestModel.netWorkClient;
			if(client != null){
				// receive runs on this worker thread, so clients must move UI work to their own
				// thread.
				client.receive(connectResult, currentRequestModel.requestCode);
			}
		}
	}
}
