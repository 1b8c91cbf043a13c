/*
 * Shows one discount item's details from the YouhuiModel passed in the intent and lets the user
 * request its download, using the privilege_zhekou_item_display layout. onCreate fills the text
 * views and starts a worker thread that loads the picture while a spinner is shown. The worker
 * thread and the network callback hand their results to handler, which updates the views on the
 * main thread. A click on the download button posts the user name and the item id under the zkqid
 * key, and receive turns the XML reply into toast text.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.YouhuiModel;
import com.lorsatro.carAid.util.UtilTool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZhekouItemInfoActivity extends ParentActivity implements
		View.OnClickListener,NetWorkClient {
	/**
	 * Intent extra keys: a YouhuiModel must be stored under BUNDLE_ID_MODEL, and
	 * BUNDLE_ID_HAS_DOWNLOADED set to true hides the download button.
	 */
	public static final String BUNDLE_ID_MODEL = "model";
	public static final String BUNDLE_ID_HAS_DOWNLOADED = "has_download";
	/**
	 * Message.what codes for handler: 0 shows the spinner, 2 sets the picture and closes the
	 * spinner, 3 toasts the parsed reply.
	 */
	private static final int HANDLER_ID_SHOW_LOADING_DIALOG = 0;
	private static final int HANDLER_ID_CALCEL_LOADING_DIALOG = 1;
	private static final int HANDLER_ID_SET_IMAGE = 2;
	private static final int HANDLER_ID_DOWNLOAD = 3;
	/**
	 * Non-null only between the show message and the picture message.
	 */
	private ProgressDialog progressDialog;
	private ImageView imageView;
	/**
	 * Holds the most recently created instance of this screen. It is set in onCreate and cleared
	 * in onDestroy.
	 */
	public static Activity ativity;
	private TextView nameText;
	private TextView addressText;
	private TextView phoneText;
	private TextView descriptionText;
	private TextView numText;
	private TextView startTimeText;
	private TextView endTimeText;
	private Button downloadBtn;
	/**
	 * Stays null unless the extra is a YouhuiModel, in which case onClick sends nothing.
	 */
	private YouhuiModel model;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privilege_zhekou_item_display);
		imageView = (ImageView) findViewById(R.id.picture_view);
		nameText = (TextView) findViewById(R.id.name);
		addressText = (TextView) findViewById(R.id.address);
		phoneText = (TextView) findViewById(R.id.phone);
		descriptionText = (TextView) findViewById(R.id.description);
		numText=(TextView) findViewById(R.id.num);
		startTimeText=(TextView) findViewById(R.id.start_time);
		endTimeText=(TextView) findViewById(R.id.end_time);
		downloadBtn=(Button) findViewById(R.id.btn_download);
		downloadBtn.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		// Defaults to false when the extra is absent, keeping the button visible.
		boolean hasDownload=getIntent().getBooleanExtra(BUNDLE_ID_HAS_DOWNLOADED, false);
		if(hasDownload){
			downloadBtn.setVisibility(View.GONE);
		}
		Serializable o=getIntent().getSerializableExtra(BUNDLE_ID_MODEL);
		if(o instanceof YouhuiModel){
			model=(YouhuiModel) o;
			final String url=model.getImageUrl();
			// Load the coupon picture off the UI thread, showing a loading dialog meanwhile
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// Queuing the show message before the blocking fetch guarantees the spinner
					// appears first and the picture message closes it. A null bitmap still closes
					// the dialog but leaves the image view untouched.
					Message msg = new Message();
					Message msg1 = new Message();
					msg1.what = HANDLER_ID_SHOW_LOADING_DIALOG;
					handler.sendMessage(msg1);
					Bitmap bitmap = UtilTool.getBitMap(ZhekouItemInfoActivity.this,
							url);
					msg.what = HANDLER_ID_SET_IMAGE;
					msg.obj = bitmap;
	
					handler.sendMessage(msg);
				}
			};
			Thread thread = new Thread(run);
			thread.start();
			nameText.setText(model.getName());
			addressText.setText(model.getAddress());
			phoneText.setText(model.getTelephone());
			numText.setText(model.getNum());
			startTimeText.setText(model.getStartTime());
			endTimeText.setText(model.getEndTime());
			descriptionText.setText("仅用于"+model.getContent()+","+model.getEndTime()+"使用有效");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the static if it still refers to this instance, so a newer instance keeps
		// its reference.
		if (ativity == this) {
			ativity = null;
		}
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_ID_SET_IMAGE) {
				if (msg.obj instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) msg.obj;
					imageView.setImageBitmap(bitmap);
				}
				// Null when the show message was skipped because the activity was finishing.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
			} else if (msg.what == HANDLER_ID_SHOW_LOADING_DIALOG && !isFinishing()) {
				progressDialog = new ProgressDialog(ZhekouItemInfoActivity.this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在加载优惠券...");
				progressDialog.show();
			} else if (msg.what != HANDLER_ID_CALCEL_LOADING_DIALOG && msg.what==HANDLER_ID_DOWNLOAD){
				// parseResult may return null, and then nothing is shown.
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if(v.getId()==downloadBtn.getId()){
			if(model==null){
				return;
			}	
			// Posts the user name and the item id with request code 0; the reply arrives in
			// receive.
			String url=getResources().getString(R.string.download_youhui_url);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username",RunTimeManager.getUserName()));
			params.add(new BasicNameValuePair("zkqid",model.getId()));
			RequestModel requestModel=new RequestModel(this, url, 0, this);
			requestModel.postParams = params;
			requestModel.isPostRequest = true;
			request(requestModel);
		}
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}
	@Override
	public void receive(String result, int requestCode) {
		if(result!=null){
			// Feeds the reply string to the pull parser as a stream; a null reply sends no message
			// at all.
			InputStream in=new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			String resultStr=parseResult(in);
			Message msg=new Message();
			msg.what=HANDLER_ID_DOWNLOAD;
			msg.obj=resultStr;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Yields the last result element's text, or a fixed success message when any code element
	 * parses to a positive integer. For example, a code of 2 gives the success text, while a code
	 * of 0 with a result of x gives x. A parse error ends the scan and returns what had been read
	 * up to that point.
	 */
	private String parseResult(InputStream is){
		String resultStr=null;
		int code=-1;
		boolean result_exist=false;
		XmlPullParser parser=Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			for(int event=parser.getEventType();event!=XmlPullParser.END_DOCUMENT;event=parser.next()){
				switch (event) {
				case XmlPullParser.START_TAG:
					String name=parser.getName();
					if(name.equals("result")){
						resultStr=parser.nextText();
					}else if(name.equals("code")){
						String tmp=parser.nextText();
						try {
							// Unparsable text keeps the previous code, so an earlier success still
							// stands.
							code=Integer.parseInt(tmp);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if(code>0){
							result_exist=true;
						}
					}
					break;
				default:
					break;
				}
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(result_exist){
			resultStr="下载成功，请到个人中心查询下载结果";
		}
		return resultStr;
	}
	private void showToast(String text){
		// Short toast placed at the centre of the screen.
		Toast toast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
