/*
 * Registers a new account by checking the user name, password and confirmation on the device,
 * posting the name and password to the register URL, and acting on the XML reply. onClick builds
 * the `userInfo` field and sends the request through ConnectionManager. receive parses the reply
 * into a success flag and passes it to `handler`. On success the handler marks the user logged in,
 * stores `userInfo` in RunTimeManager and opens TabhostActivity. The parser writes the session id
 * into `userInfo`, so onClick must have built it before a reply arrives.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.UserInfo;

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

public class RegisterActivity extends Activity implements View.OnClickListener, NetWorkClient {

	private EditText userNameEdit;

	private EditText passWordEdit;

	private EditText passWordConfirmEdit;

	private Button registerBtn;

	private Button backBtn;

	private UserInfo userInfo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		userNameEdit = (EditText) findViewById(R.id.login_account);
		passWordEdit = (EditText) findViewById(R.id.login_password);
		passWordConfirmEdit = (EditText) findViewById(R.id.login_password_confirm);

		registerBtn = (Button) findViewById(R.id.register_ok);
		registerBtn.setOnClickListener(this);

		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);

	}

	/**
	 * The checks run in a fixed order: empty name, empty password, empty confirmation, then a
	 * mismatch. The first check that fails shows a toast and returns, so no request is sent.
	 */
	public void onClick(View v) {
		if (v.getId() == registerBtn.getId()) {

			String userName = userNameEdit.getText().toString();
			if (userName.length() == 0) {
				showToast("请输入用户名");
				return;
			}

			String password = passWordEdit.getText().toString();
			if (password.length() == 0) {
				showToast("请输入密码");
				return;
			}

			String passwordConfirm = passWordConfirmEdit.getText().toString();
			if (passwordConfirm.length() == 0) {
				showToast("请输入确认密码");
				return;
			}

			// The comparison is exact and case-sensitive. For example, "abc" against "abC" stops
			// here.
			if (!password.equals(passwordConfirm)) {
				showToast("密码输入不一致");
				return;
			}

			// Built before the request so that the parser can later add the session id and the
			// handler can store this object. A second tap replaces it.
			userInfo = new UserInfo();
			userInfo.setPassword(password);
			userInfo.setUserName(userName);

			String url = getResources().getString(R.string.register_url);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("userpsd", password));

			// Request code 0 is passed along, but receive does not look at it.
			RequestModel requestModel = new RequestModel(this, url, 0, this);
			requestModel.isPostRequest = true;
			requestModel.postParams = params;
			requestModel.loadingMsg = "正在注册...";
			request(requestModel);

		} else if (v.getId() == backBtn.getId()) {
			finish();
		}
	}

	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	/**
	 * A null result sends no message, so the screen gives no further feedback for that request.
	 */
	public void receive(String result, int requestCode) {
		if (result != null) {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(result.getBytes()));
			boolean registerSuccess = parseIsRegisterSuccessXml(dis);
			Message msg = new Message();
			msg.obj = registerSuccess;
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the thread that created the activity, so the toasts and startActivity do not run
	 * inside the network callback. Any message whose obj is not a Boolean is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj instanceof Boolean) {
				Boolean loginSuccess = (Boolean) msg.obj;
				if (!loginSuccess) {
					showToast("用户名已存在");
				} else {
					RunTimeManager.setLogin(true);
					showToast("注册成功");
					// The user info is set before saveUserInfo is called. That call receives only
					// the context, so it presumably saves the value just set.
					RunTimeManager.setUserInfo(userInfo);
					RunTimeManager.saveUserInfo(RegisterActivity.this);
					Intent intent = new Intent(RegisterActivity.this,
							TabhostActivity.class);
					startActivity(intent);

				}
			}
		};
	};

	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Walks the XML events. A "code" tag whose text parses to a positive integer sets success, and
	 * a "result" tag's text is kept as the session id. For example, code 1 with result "abc"
	 * returns true and stores "abc". Code 0, or non-numeric text (left at -1), leaves success
	 * false. A later code tag cannot clear a success already set. A parse or IO error is only
	 * printed, and whatever was found before it still counts.
	 */
	private boolean parseIsRegisterSuccessXml(InputStream is) {
		boolean success = false;
		String sessionId = null;
		XmlPullParser pullPaser = Xml.newPullParser();
		try {
			pullPaser.setInput(is, "UTF-8");
			int event = pullPaser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = pullPaser.getName();
					if (tag.equalsIgnoreCase("code")) {
						String codeText = pullPaser.nextText();
						int code = -1;
						try {
							code = Integer.parseInt(codeText);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (code > 0) {
							success = true;
						}

					} else if (tag.equalsIgnoreCase("result")) {
						sessionId = pullPaser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = pullPaser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The session id is written only on success. It stays null if no result tag appeared.
		if (success) {
			userInfo.setSessionId(sessionId);
		}
		return success;
	}
}
