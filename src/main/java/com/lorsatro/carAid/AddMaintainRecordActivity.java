/*
 * Collects a maintenance record (date, mileage, cost, shop, work done), posts it as form fields to
 * a configured URL through ConnectionManager, and reports the outcome. The date is prefilled with
 * today and changed through a date picker. The server reply comes back through receive as XML,
 * where parseXml reduces it to one boolean. That boolean is passed to handler, which shows a toast
 * and, on success, returns RESULT_OK to the caller and closes the screen.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.RequestModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddMaintainRecordActivity extends ParentActivity implements View.OnClickListener, NetWorkClient{

    private TextView dateEdit;
    private EditText mileEdit;
    private EditText moneyEdit;
    private EditText projectNameEdit;
    private EditText businessNameEdit;
    private Button addBtn;
    /**
     * Set in onCreate to the latest instance.
     */
    public static Activity ativity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ativity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_car_add_maintain_record);
        
        dateEdit = (TextView) this.findViewById(R.id.date);
        dateEdit.setOnClickListener(this);
        mileEdit = (EditText) this.findViewById(R.id.drive_mile);
        moneyEdit = (EditText) this.findViewById(R.id.maintain_money);
        projectNameEdit = (EditText) this.findViewById(R.id.project_name);
        businessNameEdit = (EditText) this.findViewById(R.id.business_name);
        addBtn = (Button) this.findViewById(R.id.btn_add);
        addBtn.setOnClickListener(this);
        
        // Calendar.MONTH is zero-based, so one is added. The text is not zero-padded: month index
        // 2 and day 5 give year-3-5.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String dateInput = year + "-" + mon + "-" + day;
        dateEdit.setText(dateInput);
    }
    
    @Override
    public void onClick(View v) {
        // Tapping the date text opens the picker; clicks from any other view are ignored.
        if (v.getId() == dateEdit.getId()) {// 显示日期选择对话框
            showDatePickDialog();
        } else if (v.getId() == addBtn.getId()) {// 添加
            addRecord();
        }
    }
    
    /**
     * Only the business and project names are trimmed before the emptiness check, so a date,
     * mileage or money value made only of spaces passes it. If any field is empty, a toast is
     * shown and nothing is sent.
     */
    private void addRecord() {
        String date = dateEdit.getText().toString();
        String driveMile = mileEdit.getText().toString();
        String money = moneyEdit.getText().toString();
        String businessName = businessNameEdit.getText().toString().trim();
        String projectName = projectNameEdit.getText().toString().trim();
        
        if (date.length() == 0 || driveMile.length() == 0
                || money.length() == 0 || businessName.length() == 0
                || projectName.length() == 0) {
            showToast("请将信息填写完整");
            return;
        }
        // Six form fields; the values are sent as entered, with no numeric check on mileage or
        // money.
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("driving", driveMile));
        postData.add(new BasicNameValuePair("repairmoney", money));
        postData.add(new BasicNameValuePair("repairtime", date));
        postData.add(new BasicNameValuePair("repairbusiness", businessName));
        postData.add(new BasicNameValuePair("repaircont", projectName));
        postData.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
        
        String url = getResources().getString(R.string.add_maintain_record_url);
        // The 0 is never read back, since receive ignores requestCode.
        RequestModel requestModel = new RequestModel(this, url, 0, this);
        requestModel.postParams = postData;
        requestModel.isPostRequest = true;
        request(requestModel);
    }
    
    private void showToast(String content) {
        Toast toast = Toast.makeText(AddMaintainRecordActivity.this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    /**
     * The picker opens on today, not on the date currently shown. Its month argument stays
     * zero-based, as DatePickerDialog expects.
     */
    private void showDatePickDialog() {
        DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                        int monthOfYear, int dayOfMonth) {
                    // 月份从0开始
                    String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                    dateEdit.setText(date);
                }
            };
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, year, mon, day);
        dialog.show();
    }

    /**
     * Delegates to the ConnectionManager singleton; the reply is delivered later through receive.
     */
    @Override
    public void request(RequestModel requestModel) {
        ConnectionManager.getInstance().request(requestModel);     
    }
    
    /**
     * Created with no Looper argument, so it runs messages on the thread that builds the activity.
     * Only Boolean payloads are acted on, and msg.what is not checked.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof Boolean) {
                if ((Boolean)msg.obj) {
                    showToast("添加维保记录成功");
                    // Lets the screen that started this one know a record was added before it
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast("添加维保记录失败");
                }
            }
        }
    };
    
    @Override
    public void receive(String result, int requestCode) {
        // A null or empty reply returns without posting a message, so no toast appears.
        if (result == null || result.length() == 0) {
            return;
        }

        InputStream inputStream = new DataInputStream(new ByteArrayInputStream(result.getBytes()));     
        boolean addSuccess = parseXml(inputStream);
        
        // Autoboxing stores addSuccess as a Boolean, which is the type handleMessage tests for.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = addSuccess;
        handler.sendMessage(msg);
    }
    
    /**
     * Walks every start tag. An element named result, in any case, whose text is exactly true sets
     * the flag, and later elements cannot clear it. Parse or IO errors are printed, and whatever
     * was found up to that point is returned, false by default.
     */
    private boolean parseXml(InputStream inputStream) {
      XmlPullParser parser = Xml.newPullParser();
      boolean addSuccess = false;
      try {
          parser.setInput(inputStream, "UTF-8");
          int eventType = parser.getEventType();
          while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (parser.getName().equalsIgnoreCase("result")) {
                    // nextText leaves the parser on the end tag, so the following next() continues
                    // after this element.
                    String text = parser.nextText();
                    if ("true".equals(text)) {
                        addSuccess = true;
                    }
                }
                break;
            default:
                break;
            }
            eventType = parser.next();
          }
          inputStream.close();
       } catch (XmlPullParserException e) {
           e.printStackTrace();
       } catch (IOException e) {
           e.printStackTrace();
       }
      return addSuccess;
    }
}
