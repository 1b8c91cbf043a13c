/*
 * Sends the text of a question box to the expert-repair question URL and tells the user whether it
 * worked. A click on the submit button posts classid, username and the text through
 * ConnectionManager. receive parses the XML reply for a result element and posts a Boolean to a
 * Handler, which shows a centred success or failure toast. An empty or missing reply produces no
 * toast.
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

public class MaintainQuestionSubmitPage extends LinearLayout implements
		View.OnClickListener, NetWorkClient {

	private Button btnSubmit;
	private EditText questionDes;

	public MaintainQuestionSubmitPage(Context context) {
		super(context);
	}

	public MaintainQuestionSubmitPage(Context context, AttributeSet attrs) {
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
			 // The content is sent as typed, including an empty string; no check is made here.
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("classid","1"));
			 params.add(new
			 BasicNameValuePair("username",RunTimeManager.getUserName()));
			 params.add(new
			 BasicNameValuePair("content",questionDes.getText().toString()));
			 // Request code 0; receive does not look at it.
			 RequestModel requestModel = new RequestModel(this,getResources().getString(R.string.add_expert_repair_questions_url),0,getContext());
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

	@Override
	public void receive(String result, int requestCode) {
		if (result == null || result.length() == 0) {
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				result.getBytes()));
		// Boxed so the handler can test obj with instanceof before reading it.
		Boolean addSuccess = parseXml(dis);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = addSuccess;
		handler.sendMessage(msg);
	}

	/**
	 * The tag name is matched ignoring case, but the text must be exactly "true", so "TRUE" counts
	 * as failure. Once any result tag reads "true", later tags cannot reset it. A parse or read
	 * error returns whatever was found before the error, which is false if no "true" had been
	 * seen.
	 */
	private boolean parseXml(InputStream is) {
		boolean addSuccess = false;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(is, "UTF-8");
			int type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name.equalsIgnoreCase("result")) {
						String result = pullParser.nextText();
						if ("true".equals(result)) {
							addSuccess = true;
						}
					}
					break;
				}
				type = pullParser.next();
			}
			is.close();
			return addSuccess;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addSuccess;
	}

	/**
	 * 根据提交结果弹出提示
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Runs on the looper of the thread that created the page, so the toast is shown there
			// rather than on the thread that called receive.
			if (msg.obj instanceof Boolean) {
				Boolean addSuccess = (Boolean) msg.obj;
				if (addSuccess) {
					showToast("操作成功");
				}else {
					showToast("操作失败");
				}
			}
		};
	};
	

	
}
