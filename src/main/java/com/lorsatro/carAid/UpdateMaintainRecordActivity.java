/*
 * Edits or deletes one maintenance record that arrives as a serialized MaintainRecordItemModel in
 * the intent extra RECORD_ITEM_MODE. onCreate fills the form from that model. The update button
 * posts every field together with the record id and user name, and the delete button posts just
 * the id. Both replies go through receive and parseXml, and handler shows the outcome and, on
 * success, returns RESULT_OK and closes.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import com.lorsatro.carAid.model.MaintainRecordItemModel;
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

public class UpdateMaintainRecordActivity extends ParentActivity implements
		View.OnClickListener, NetWorkClient {

	public static Activity ativity;

	/**
	 * Intent extra key under which the caller passes the record to edit.
	 */
	public static final String RECORD_ITEM_MODE = "item_mode";

	private TextView dateEdit;
	private EditText mileEdit;
	private EditText moneyEdit;
	private EditText businessNameEdit;
	private EditText projectNameEdit;
	private Button updateBtn;
	private Button delBtn;

	private MaintainRecordItemModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_car_update_maintain_record);

		dateEdit = (TextView) findViewById(R.id.date);
		dateEdit.setOnClickListener(this);
		mileEdit = (EditText) findViewById(R.id.drive_mile);
		moneyEdit = (EditText) findViewById(R.id.maintain_money);
		projectNameEdit = (EditText) findViewById(R.id.project_name);
		businessNameEdit = (EditText) findViewById(R.id.business_name);

		updateBtn = (Button) findViewById(R.id.btn_update);
		updateBtn.setOnClickListener(this);
		delBtn = (Button) findViewById(R.id.btn_del);
		delBtn.setOnClickListener(this);

		// If the extra is missing or of another type, model stays null, yet the click handlers
		// read it, so callers must always supply a record.
		Object o = getIntent().getSerializableExtra(RECORD_ITEM_MODE);
		if (o instanceof MaintainRecordItemModel) {
			model = (MaintainRecordItemModel) o;
			dateEdit.setText(model.getDate());
			mileEdit.setText(model.getDriverMile());
			moneyEdit.setText(model.getMoney());
			projectNameEdit.setText(model.getProject());
			businessNameEdit.setText(model.getBusinessName());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == dateEdit.getId()) {
			showDatePickDialog();
		} else if (v.getId() == updateBtn.getId()) {
			updateRecord();
		} else if (v.getId() == delBtn.getId()) {
			deleteRecord();
		}
	}

	/**
	 * Posts only the record id, and the reply is handled the same way as an update.
	 */
	private void deleteRecord() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", this.model.getId() + ""));
		String url = getResources().getString(R.string.del_maintain_record_url);
		RequestModel rm = new RequestModel(this, url, 0, this);
		rm.postParams = params;
		rm.isPostRequest = true;
		request(rm);
	}

	private void updateRecord() {
		String date = dateEdit.getText().toString();
		String driveMile = mileEdit.getText().toString();
		String money = moneyEdit.getText().toString();
		String businessName = businessNameEdit.getText().toString().trim();
		String projectName = projectNameEdit.getText().toString().trim();
		// All five fields must be non-empty. Business and project names are trimmed first, so
		// spaces alone count as empty, but date, mileage and money are not trimmed.
		if (date.length() != 0 && driveMile.length() != 0 && money.length()!= 0 && businessName.length()!=0 && projectName.length()!=0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("driving", driveMile));
			params.add(new BasicNameValuePair("repairmoney", money));
			params.add(new BasicNameValuePair("repairtime", date));
			params.add(new BasicNameValuePair("repairbusiness", businessName));
			params.add(new BasicNameValuePair("repaircont", projectName));
			params.add(new BasicNameValuePair("id", model.getId() + ""));
			params.add(new BasicNameValuePair("username", RunTimeManager
					.getUserName()));
			String url = getResources().getString(
					R.string.update_maintain_record_url);
			RequestModel rm = new RequestModel(this, url, 0, this);
			rm.postParams = params;
			rm.isPostRequest = true;
			request(rm);
		} else {
			showToast("请将信息填写完整");
		}
	}

	private void showToast(String msg) {
		Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	/**
	 * Opens the picker at the model's stored date, not at the text currently shown. The stored
	 * value must split on '-' into at least three numbers, or parsing throws.
	 */
	private void showDatePickDialog() {
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// DatePicker months count from 0, so monthOfYear 0 is written as 1, and no
				// zero-padding is added.
				String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				dateEdit.setText(date);
			}
		};
		String[] dateParams = model.getDate().split("-");
		int year = Integer.parseInt(dateParams[0]);
		// Subtracts 1 to turn the stored 1-based month into the picker's 0-based one; for example,
		// 12 becomes 11.
		int month = Integer.parseInt(dateParams[1]) - 1;
		int day = Integer.parseInt(dateParams[2]);
		Dialog datePickDialog = new DatePickerDialog(this, onDateSetListener,
				year, month, day);
		datePickDialog.show();
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String content, int requestCode) {
		// A null or empty reply is ignored, so the user sees no outcome.
		if (content == null || content.length() == 0)
			return;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(
				content.getBytes()));
		Boolean addSuccess = parseXml(is);
		Message m = new Message();
		m.what = 0;
		m.obj = addSuccess;
		handler.sendMessage(m);
	}

	/**
	 * On failure it only shows a toast and leaves the form open for another try.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj instanceof Boolean) {
				if ((Boolean) msg.obj) {
					showToast("操作成功");
					setResult(RESULT_OK);
					finish();
				} else {
					showToast("操作失败");
				}

			}
		}
	};

	/**
	 * Returns true only when the text of some result element is exactly true. The tag name match
	 * ignores case but the value match does not. A parse or read error returns whatever was found
	 * before it.
	 */
	private boolean parseXml(InputStream in) {
		boolean addSuccess = false;
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(in, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlPullParser.getName();
					if (name.equalsIgnoreCase("result")) {
						String value = xmlPullParser.nextText();
						if("true".equals(value)) {
							addSuccess = true;
						}
					} 
					break;
				}
				eventType = xmlPullParser.next();
			}
			in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addSuccess;
	}
}
