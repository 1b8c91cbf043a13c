/*
 * Lets the signed-in user change their password and reports the outcome. onClick checks the three
 * password fields and sends a POST request with the user name, old password and new password
 * through ConnectionManager. receive parses the XML reply for a numeric code and a result message,
 * then posts the outcome to the handler, which shows it on screen. The parser stores the reply
 * message in resultMsg, and the handler reads it afterwards, so parsing must finish before the
 * message is sent. On success the new password is saved through RunTimeManager and the screen
 * closes.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
 * 修改密码
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener, NetWorkClient {

    private Button changePasswordBtn;
    private EditText passWordEdit;
    private EditText passWordConfirmEdit, oldPassWordEdit;
    private UserInfo userInfo;
    /**
     * Holds the text of the last <result> element parsed. It stays empty when the reply has none,
     * so a failure toast may then be blank.
     */
    private String resultMsg = "";
    private Button backBtn;
    private TextView userNameText;

    /**
     * Created during activity construction, so it is bound to the main looper, and the toasts,
     * saving and finish all run on the UI thread whatever thread calls receive.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // receive always sends a Boolean, so this check only filters out other messages.
            if (msg.obj instanceof Boolean) {
                boolean isSuccess = (Boolean) msg.obj;
                if (!isSuccess) {
                    showToast(resultMsg);
                } else {
                    showToast("修改成功");
                    // The cached user info is updated before it is saved, so the stored copy
                    // carries the new password.
                    userInfo.setPassword(passWordEdit.getText().toString());
                    RunTimeManager.saveUserInfo(ChangePasswordActivity.this);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_password);
        userInfo = RunTimeManager.getUserInfo();
        userNameText = (TextView) findViewById(R.id.login_account);
        userNameText.setText(userInfo.getUserName());
        oldPassWordEdit = (EditText) findViewById(R.id.login_old_password);
        passWordEdit = (EditText) findViewById(R.id.login_password);
        passWordConfirmEdit = (EditText) findViewById(R.id.login_password_confirm);
        changePasswordBtn = (Button) findViewById(R.id.change_password_ok);
        changePasswordBtn.setOnClickListener(this);
        backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by view id; any other view falls through and nothing happens.
        if (view.getId() == changePasswordBtn.getId()) {
            String oldPassWord = oldPassWordEdit.getText().toString();
            // Checks run in order: old password, new password, confirmation, then equality. The
            // first one that fails shows its message and stops, so nothing is sent.
            if (oldPassWord.length() == 0) {
                showToast("请输入旧密码");
                return;
            }
            String password = passWordEdit.getText().toString();
            if (password.length() == 0) {
                showToast("请输入新密码");
                return;
            }
            String passwordConfirm = passWordConfirmEdit.getText().toString();
            if (passwordConfirm.length() == 0) {
                showToast("请输入新确认密码");
                return;
            }
            if (!password.equals(passwordConfirm)) {
                showToast("密码输入不一致");
                return;
            }
            if (userInfo == null) return;
            String url = getResources().getString(R.string.update_password_url);
            List<NameValuePair> parames = new ArrayList<NameValuePair>();
            parames.add(new BasicNameValuePair("username", userInfo.userName));
            parames.add(new BasicNameValuePair("oldword", oldPassWord));
            parames.add(new BasicNameValuePair("newword", password));
            // Request code 0 is passed along, but receive does not look at it.
            RequestModel requestModel = new RequestModel(this, url, 0, this);
            requestModel.isPostRequest = true;
            requestModel.postParams = parames;
            requestModel.loadingMsg = "正在修改密码...";
            request(requestModel);
        } else if (view.getId() == backBtn.getId()) {
            finish();
        }
    }

    @Override
    public void request(RequestModel requestModel) {
        ConnectionManager.getInstance().request(requestModel);
    }

    @Override
    public void receive(String result, int requestCode) {
        // A null reply sends no message, so the user sees no toast at all.
        if (result != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes());
            DataInputStream dis = new DataInputStream(bais);
            // Parsing runs before the message is built, so resultMsg is already filled when the
            // handler reads it.
            Boolean isSuccess = parseIsChangePasswordSuccessXml(dis);
            Message message = new Message();
            message.obj = isSuccess;
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 解析修改密码返回的xml
     */
    private boolean parseIsChangePasswordSuccessXml(InputStream inputStream) {
        // Starts as false, so a parse or IO error, or a reply without a usable code, counts as a
        // failure.
        boolean isLoginSuccess = false;
        XmlPullParser pullParser = Xml.newPullParser();
        int eventType;
        try {
            pullParser.setInput(inputStream, "UTF-8");  //为Pull解释器设置要解析的XML数据
            eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = pullParser.getName();
                        // The <code> text decides the result. "1" gives true; "0", "-1" or
                        // non-numeric text leave temp at or below zero, so the result stays false.
                        // The flag is never reset, so any positive code in the reply makes the
                        // result true.
                        if (name.equalsIgnoreCase("code")) {
                            String id = pullParser.nextText();
                            int temp = -1;
                            try {
                                temp = Integer.parseInt(id);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (temp > 0) isLoginSuccess = true;
                        } else if (name.equalsIgnoreCase("result")) {
                            // If the reply has several <result> elements, the last one wins.
                            resultMsg = pullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = pullParser.next();
            }
            // The stream is closed only when parsing completes; on an exception it is left open.
            inputStream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isLoginSuccess;
    }
}
