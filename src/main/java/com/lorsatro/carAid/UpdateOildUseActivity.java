/*
 * Edits or deletes one fuel-use record received through the launching intent. onCreate fills the
 * form from the record, and clicks lead to a date picker, an update POST or a delete POST, each
 * sent as a RequestModel through ConnectionManager. The reply comes back in receive, parseXml
 * turns it into a success flag, and the handler then shows a toast and, on success, finishes with
 * RESULT_OK. The picked date updates the record at once, while the other fields are copied in only
 * when update is pressed.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.model.OilUseModel;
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

public class UpdateOildUseActivity extends ParentActivity implements OnClickListener, NetWorkClient {
	private TextView dateEdit;
	private EditText mileEdit;
	private EditText moneyEdit;
	private EditText oilPrice;
	private Button updateBtn;
	private Button deleteBtn;
	private OilUseModel model;
	/**
	 * Intent extra key for the record being edited. An extra that is not an OilUseModel leaves the
	 * form empty and the record null.
	 */
	public static final String OIL_USE_DATA_KET = "oil_use_model";
	/**
	 * Holds the most recently created instance, assigned at the start of onCreate.
	 */
	public static Activity ativity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_car_update_oil_use);
		dateEdit = (TextView) findViewById(R.id.date);
		dateEdit.setOnClickListener(this);
		
		mileEdit = (EditText) findViewById(R.id.drive_mile);
		
		moneyEdit = (EditText) findViewById(R.id.total_oil_money);
		
		oilPrice = (EditText) findViewById(R.id.oil_price);
		
		updateBtn = (Button) findViewById(R.id.btn_update);
		updateBtn.setOnClickListener(this);
		
		deleteBtn = (Button) findViewById(R.id.btn_del);
		deleteBtn.setOnClickListener(this);
		
		Object obj = getIntent().getSerializableExtra(OIL_USE_DATA_KET);
		if(obj instanceof OilUseModel){
			model = (OilUseModel) obj;
			dateEdit.setText(model.getDate());
			mileEdit.setText(model.getMile() + "");
			moneyEdit.setText(model.getTotalMoney() + "");
			oilPrice.setText(model.getOilPrice() + "");
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == dateEdit.getId()){
			showDatePickDialog();
		}else if(v.getId() == updateBtn.getId()){
			updateOilRecord();
		}else if(v.getId() == deleteBtn.getId()){
			deleteOilRecord();
		}
	}

	private void updateOilRecord(){
		// Copies the on-screen text into the record before building the parameters. The date is
		// not copied here because the picker callback already stored it.
		model.setMile(mileEdit.getText().toString());
		model.setTotalMoney(moneyEdit.getText().toString());
		model.setOilPrice(oilPrice.getText().toString());
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("driving", model.getMile() + ""));
		params.add(new BasicNameValuePair("allmoney", model.getTotalMoney() + ""));
		params.add(new BasicNameValuePair("oilmoney", model.getOilPrice() + ""));
		params.add(new BasicNameValuePair("addoiltime", model.getDate()));
		params.add(new BasicNameValuePair("id", model.getId() + ""));
		
		String url = getResources().getString(R.string.update_oil_using_url);
		// From here on model names the request, hiding the record field. Delete also uses request
		// code 0, and receive does not tell the two requests apart.
		RequestModel model = new RequestModel(this, url, 0, this);
		model.postParams = params;
		model.isPostRequest = true;
		request(model);
	}
	
	private void deleteOilRecord(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the id is sent, so a delete ignores any unsaved edits in the form.
		params.add(new BasicNameValuePair("id", model.getId() + ""));
		String url = getResources().getString(R.string.del_oil_using_url);
		RequestModel model = new RequestModel(this, url, 0, this);
		model.postParams = params;
		model.isPostRequest = true;
		request(model);
	}
	
	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showDatePickDialog(){
		// Does nothing until a record has been loaded.
		if(model != null){
			OnDateSetListener dateSetListener = new OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// DatePicker months start at 0, so the first month arrives as 0 and is stored
					// as 1. The stored form is year-month-day with no zero padding.
					String dateTime = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
					model.setDate(dateTime);
					dateEdit.setText(dateTime);
				}
			};
			String dateStr = model.getDate();
			// Reverses the format written above. The stored string needs three dash-separated
			// integers, and the month is lowered by 1 back to the picker's 0-based index.
			String[] dates = dateStr.split("-");
			
			int mYear = Integer.parseInt(dates[0]);
			int mMonth = Integer.parseInt(dates[1]) - 1;
			int mDay = Integer.parseInt(dates[2]);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener,
					mYear, mMonth, mDay);
			datePickerDialog.show();
		}
	}
	
	/**
	 * Built with the activity on the main thread, so handleMessage runs there and can show toasts
	 * and finish the screen, whatever thread calls receive.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj instanceof Boolean){
				Boolean isSuccess = (Boolean) msg.obj;
				if(isSuccess){
					showToast("操作成功");
					UpdateOildUseActivity.this.setResult(RESULT_OK);
					UpdateOildUseActivity.this.finish();
				}else{
					showToast("操作失败");
				}
			}
		};
	};

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// A null or empty reply sends no message, so no toast appears and the screen stays open.
		if (result == null || result.length() == 0)
			return;
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(result.getBytes()));
		Boolean addSuccess = parseXml(dis);

		Message msg = new Message();
		msg.what = 0;
		msg.obj = addSuccess;
		handler.sendMessage(msg);
	}

	
	/**
	 * Returns true once any element named result, in any letter case, has the text "true", and
	 * later elements cannot reset it. A parse or read error ends the loop and returns what was
	 * found before it.
	 */
	private boolean parseXml(InputStream is) {
		boolean result = false;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equalsIgnoreCase("result")) {
						String v = pullParser.nextText();
						if ("true".equals(v)) {
							result = true;
						}
					}
					break;
				default:
					break;
				}
				event = pullParser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}
}
