/*
 * Submits a typed question as a POST carrying classid "3", the user name and the text, and reports
 * the outcome with a toast. onClick builds and sends the request, receive parses the XML reply
 * into a Boolean and posts it to the Handler, and the Handler shows success or failure.
 * onFinishInflate must run first so that the button and text field exist.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.RequestModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 问车顾问的提交问题
 * 
 */
public class BuyNewCarQuestionSubmitPage extends LinearLayout implements
		View.OnClickListener, NetWorkClient {

	private Button btnSubmit;
	private EditText questionDes;

	public BuyNewCarQuestionSubmitPage(Context context) {
		super(context);
	}

	public BuyNewCarQuestionSubmitPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		questionDes = (EditText) findViewById(R.id.edit_question);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnSubmit.getId()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("classid", "3"));
			params.add(new BasicNameValuePair("username", RunTimeManager
					.getUserName()));
			// The text is sent exactly as typed, with no trimming or length check.
			params.add(new BasicNameValuePair("content", questionDes.getText()
					.toString()));
			RequestModel requestModel = new RequestModel(this, getResources()
					.getString(R.string.add_expert_repair_questions_url),
					0, getContext());
			requestModel.isPostRequest = true;
			requestModel.postParams = params;
			request(requestModel);
		}
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	/**
	 * The Handler is created with the view, so the toast is shown on that thread rather than on
	 * the thread that calls receive.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only Boolean payloads produce a toast, and receive only ever sends a Boolean.
			if (msg.obj instanceof Boolean) {
				if ((Boolean) msg.obj) {
					showToast("操作成功");
				} else {
					showToast("操作失败");
				}
			}
		};
	};

	@Override
	public void receive(String result, int requestCode) {
		// An empty or null reply returns early, so the user sees no toast at all.
		if (result == null || result.length() == 0) {
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				result.getBytes()));
		Boolean addSuccess = parseXml(dis);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = addSuccess;
		handler.sendMessage(msg);
	}

	private boolean parseXml(InputStream is) {
		boolean addSuccess = false;
		String resultValue = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();// 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The result is true only when a result element's text is exactly "true", with
					// the name matched case-insensitively. A parse error leaves the value at false
					// unless it was already set.
					if (parser.getName().equalsIgnoreCase("result")) {
						resultValue = parser.nextText();
						if ("true".equals(resultValue)){
							addSuccess = true;
						} 
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
		return addSuccess;
	}
}
