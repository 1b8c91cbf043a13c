/*
 * Collects a user name and password, posts them as a login request through ConnectionManager, and
 * turns the XML reply into a login result. The activity is both click listener and network client:
 * onClick builds a RequestModel naming itself as client, ConnectionManager delivers the reply to
 * receive, and receive parses it and posts a Message to handler. On success, handler stores the
 * UserInfo built in onClick in RunTimeManager, saves it and closes the screen. userInfo is shared
 * by onClick, the parser and handler, so a reply is only handled correctly after onClick has set
 * it.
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

/**
 * 登录页面
 */
public class LoginActivity extends Activity implements View.OnClickListener, NetWorkClient {
	private Button loginBtn;
	private Button registerBtn;
	private Button backBtn;
	private EditText userNameEdit;
	private EditText passWordEdit;
	/**
	 * Rebuilt on every login attempt in onClick. The parser adds the session id, and handler hands
	 * the object to RunTimeManager, so it must be non-null before receive runs.
	 */
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		userNameEdit = (EditText) findViewById(R.id.login_account);
		passWordEdit = (EditText) findViewById(R.id.login_password);

		loginBtn = (Button) findViewById(R.id.login_ok);
		registerBtn = (Button) findViewById(R.id.register_ok);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);

		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		// The three buttons are told apart by view id, so each needs a distinct id in the layout.
		if (v.getId() == loginBtn.getId()) {
			String userName = userNameEdit.getText().toString();
			// An empty name or password stops with a toast and sends nothing. Input is not
			// trimmed, so a name made only of spaces still passes.
			if (userName.length() == 0) {
				showToast("请输入用户名");
			} else {
				String password = passWordEdit.getText().toString();
				if (password.length() == 0) {
					showToast("请输入密码");
				} else {
					userInfo = new UserInfo();
					userInfo.setPassword(password);
					userInfo.setUserName(userName);
					// 发送登录请求
					String url = getResources().getString(R.string.login_url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", userName));
					params.add(new BasicNameValuePair("userpsd", password));
					// Passing this as client makes ConnectionManager call receive with the reply.
					// Request code 0 is never checked in receive.
					RequestModel requestModel = new RequestModel(LoginActivity.this, url, 0, this);
					requestModel.isPostRequest = true;
					requestModel.postParams = params;
					requestModel.loadingMsg = "正在自动登录...";
					request(requestModel);
				}
			}
		} else if (v.getId() == registerBtn.getId()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		} else if (v.getId() == backBtn.getId()) {
			finish();
			// The back button and the Back key close this screen and exit through the tab host
			// activity.
			RunTimeManager.exitApp(TabhostActivity.tabhostActivity);
		}
	}

	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	public void receive(String result, int requestCode) {
		if (result != null) {
			// The reply string is turned back into bytes because the pull parser reads from an
			// InputStream.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			Boolean loginSuccess = parseIsLoginSuccessXml(dis);
			// A null reply posts nothing, so neither toast appears. The message carries the
			// Boolean in obj, which handler tests by type.
			Message msg = new Message();
			msg.obj = loginSuccess;
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Only start tags are examined. The text of a code element counts as success when it parses
	 * above zero: 1 gives true, while 0, -1 or non-numeric text (c stays -1) give false. If
	 * several code tags appear, any positive one wins. The text of a result element is kept as the
	 * session id. Parse and IO errors are printed, and whatever was read so far decides the
	 * result. The session id reaches userInfo only on success.
	 */
	private boolean parseIsLoginSuccessXml(InputStream is) {
		boolean ret = false;
		String sessionId = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("code")) {
						String code = parser.nextText();
						int c = -1;
						try {
							c = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (c > 0) {
							ret = true;
						}
					} else if (name.equalsIgnoreCase("result")) {
						sessionId = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ret) {
			userInfo.setSessionId(sessionId);
		}
		return ret;
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity. The
	 * toasts and finish therefore run there, whichever thread called receive.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj instanceof Boolean) {
				Boolean loginSuccess = (Boolean) msg.obj;
				if (!loginSuccess) {
					showToast("用户名或密码错误");
				} else {
					// The login flag and user info are set in RunTimeManager before saveUserInfo
					// is called with this activity as context. Only then does finish close the
					// screen.
					RunTimeManager.setLogin(true);
					showToast("登录成功");
					RunTimeManager.setUserInfo(userInfo);
					RunTimeManager.saveUserInfo(LoginActivity.this);
					finish();
				}
			}
		}

	};

	@Override
	public void onBackPressed() {
		finish();
		RunTimeManager.exitApp(TabhostActivity.tabhostActivity);
	}

	private void showToast(String msg) {
		// Centred on screen so the toast is not hidden behind the keyboard area used by the two
		// edit fields.
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
