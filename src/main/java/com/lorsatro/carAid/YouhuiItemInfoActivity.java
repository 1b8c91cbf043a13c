/*
 * Shows the details of one coupon handed in through the launching intent and lets the user ask the
 * server to download it. onCreate fills the text views from the YouhuiModel extra and starts a
 * worker thread that fetches the picture. Both that thread and the network callback reach the UI
 * only by posting messages to handler, which shows or dismisses the spinner, sets the bitmap or
 * shows a toast. A click on the download button posts the user name and coupon id through
 * ConnectionManager, and receive parses the XML reply into the toast text.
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

public class YouhuiItemInfoActivity extends ParentActivity implements
		View.OnClickListener,NetWorkClient {
	/**
	 * Intent extra keys: the launcher puts a YouhuiModel under BUNDLE_ID_MODEL and may set
	 * BUNDLE_ID_HAS_DOWNLOADED to true to hide the download button.
	 */
	public static final String BUNDLE_ID_MODEL = "model";
	public static final String BUNDLE_ID_HAS_DOWNLOADED = "has_download";
	/**
	 * Values of Message.what that handler acts on: 0 opens the spinner, 2 delivers the picture and
	 * closes the spinner, 3 carries the text to toast.
	 */
	private static final int HANDLER_ID_SHOW_LOADING_DIALOG = 0;
	private static final int HANDLER_ID_CALCEL_LOADING_DIALOG = 1;
	private static final int HANDLER_ID_SET_IMAGE = 2;
	private static final int HANDLER_ID_DOWNLOAD = 3;
	/**
	 * Created when the show message is handled and reset to null once the picture message arrives,
	 * so it is non-null only while a load is in progress.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the most recently created instance of this screen. It is set in onCreate and cleared
	 * in onDestroy.
	 */
	public static Activity ativity;
	private ImageView imageView;
	private TextView nameText;
	private TextView addressText;
	private TextView phoneText;
	private TextView descriptionText;
	private TextView numText;
	private TextView startTimeText;
	private TextView endTimeText;
	private Button downloadBtn;
	/**
	 * Set only when the extra really is a YouhuiModel; otherwise it stays null and onClick returns
	 * without sending anything.
	 */
	private YouhuiModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privilege_youhui_item_display);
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
		// A missing extra reads as false, so the button stays visible.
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
					// The spinner message is queued before the blocking fetch, so the handler
					// shows the dialog first and the picture message then closes it. If getBitMap
					// gives null, the dialog is still dismissed and the image view is left
					// unchanged.
					Message msg = new Message();
					Message msg1 = new Message();
					msg1.what = HANDLER_ID_SHOW_LOADING_DIALOG;
					handler.sendMessage(msg1);
					Bitmap bitmap = UtilTool.getBitMap(YouhuiItemInfoActivity.this,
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
		// Clears the static only if it still points at this instance, so a newer instance created
		// before this one is destroyed keeps its reference.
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
				// The null check covers the case where the show message was skipped because the
				// activity was already finishing.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
			} else if (msg.what == HANDLER_ID_SHOW_LOADING_DIALOG && !isFinishing()) {
				progressDialog = new ProgressDialog(YouhuiItemInfoActivity.this);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在加载优惠券...");
				progressDialog.show();
			} else if (msg.what != HANDLER_ID_CALCEL_LOADING_DIALOG && msg.what==HANDLER_ID_DOWNLOAD){
				// parseResult can return null, and then no toast is shown.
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
			// Sends the user name and coupon id as POST form fields with request code 0; the reply
			// comes back through receive.
			String url=getResources().getString(R.string.download_youhui_url);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username",RunTimeManager.getUserName()));
			params.add(new BasicNameValuePair("yhqid",model.getId()));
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
			// Wraps the reply string in a stream for the pull parser; a null reply produces no
			// message and no toast.
			InputStream in=new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			String resultStr=parseResult(in);
			Message msg=new Message();
			msg.what=HANDLER_ID_DOWNLOAD;
			msg.obj=resultStr;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns the text of the last result element, replaced by a fixed success message when any
	 * code element parses to a positive integer. For example, a code of 1 with a result of x
	 * returns the success text, while a code of 0 with a result of x returns x. Malformed XML
	 * stops the scan and returns whatever had been read so far.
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
							// A non-numeric code leaves code at its earlier value, so it cannot
							// clear a success already seen.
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
		// Short toast centred on the screen.
		Toast toast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
