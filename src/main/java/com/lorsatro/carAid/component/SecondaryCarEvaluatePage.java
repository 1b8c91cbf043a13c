/*
 * Builds a form for a second-hand car valuation request with seven fields, one of them a date
 * label that starts at today's date and is changed through a date picker. Submitting checks that
 * every field has text, then POSTs them along with the current username through ConnectionManager.
 * The reply comes back through receive, where a result tag is parsed into a boolean and posted to
 * handler, which shows a success or failure toast. onFinishInflate must run first, since it finds
 * every view and registers the click listeners.
 */
package com.lorsatro.carAid.component;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SecondaryCarEvaluatePage extends LinearLayout implements View.OnClickListener,NetWorkClient {
	
	private Button btnSubmit;

	private EditText carTypeEdit;

	private EditText carNameEdit;

	private EditText priceEdit;

	private EditText carColorEdit;
	
	private EditText carSpeedChangeEdit;

	private EditText driveMileEdit;

	private TextView dateEdit;
	
	/**
	 * Both constructors leave the view fields unset, and onFinishInflate fills them once the
	 * layout is inflated.
	 */
	public SecondaryCarEvaluatePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecondaryCarEvaluatePage(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnSubmit = (Button) findViewById(R.id.btn_submit_question);
		btnSubmit.setOnClickListener(this);
		
		carTypeEdit = (EditText) findViewById(R.id.car_type);
		carNameEdit = (EditText) findViewById(R.id.car_name);
		dateEdit = (TextView) findViewById(R.id.date);
		priceEdit = (EditText) findViewById(R.id.price);
		driveMileEdit = (EditText) findViewById(R.id.drived_miles);
		carColorEdit = (EditText) findViewById(R.id.car_color);
		carSpeedChangeEdit = (EditText) findViewById(R.id.car_speed_change_box);

		// Calendar months are zero-based, so one is added for display. For example, MONTH 2 is
		// shown as 3, and parts are not zero-padded.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int mon = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String date = ""+year+"-"+mon+"-"+day;
		dateEdit.setText(date);
		dateEdit.setOnClickListener(this);
		
	}
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Submit and the date label share this listener and are told apart by view id.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == btnSubmit.getId()){
			submitQuestion();
		}else if(v.getId() == dateEdit.getId()){
			showDatePickDialog();
		}
		
	}
	
	private void showDatePickDialog(){
	
		DatePickerDialog.OnDateSetListener dataListener = new DatePickerDialog.OnDateSetListener() {
			
			//params:当前操作的对象，选定后的值
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker also reports zero-based months, and adding one keeps this text in the
				// same format as the initial date.
				String date = ""+year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
				dateEdit.setText(date);
			}
		};
		// The picker always opens on today rather than on the date currently shown. The month
		// stays zero-based here because the picker's constructor expects it so.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int mon = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(getContext(),dataListener, year, mon, day);
		dialog.show();
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first empty one with the same toast. Text is
	 * not trimmed, so a field holding only spaces counts as filled. The username is added last,
	 * after every check has passed.
	 */
	private void submitQuestion() {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String carType = carTypeEdit.getText().toString();
		if(carType.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("model", carType));
		
		String carName = carNameEdit.getText().toString();
		if(carName.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("carname", carName));
		String date = dateEdit.getText().toString();
		if(date.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("buytime", date));
		
		String price = priceEdit.getText().toString();
		if(price.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("buymoney", price));
		
		String driveMile = driveMileEdit.getText().toString();
		if(driveMile.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("driving", driveMile));
		
		String carColor = carColorEdit.getText().toString();
		if(carColor.length()==0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("carcolor", carColor));
		
		String carSpeedChange = carSpeedChangeEdit.getText().toString();
		if(carSpeedChange.length() == 0){
			showToast("请输入完整信息");
			return;
		}
		params.add(new BasicNameValuePair("gearbox", carSpeedChange));
		
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		// Uses request id 0. receive ignores the id, since this page only ever sends one kind of
		// request.
		RequestModel requestModel = new RequestModel(this, getResources().getString(R.string.add_secondary_car_evalution_url), 0, getContext());
		requestModel.isPostRequest = true;
		requestModel.postParams = params;
		request(requestModel);
		
	}

	//网络请求器实现
	
	@Override
	public void request(RequestModel requestModel) {
	
		ConnectionManager.getInstance().request(requestModel);
	}

	/**
	 * Reacts only when msg.obj is a Boolean, which parseXml always supplies, and msg.what is not
	 * checked.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj instanceof Boolean){
				boolean result = (Boolean)msg.obj;
				if(result){
					showToast("操作成功");
				}else {
					showToast("操作失败");
				}
			}
		}
	};
	@Override
	public void receive(String s,int requestCode) {
		// A null or empty reply is dropped, so the user sees no toast at all in that case.
		if(s!=null&&s.length()!=0){
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(s.getBytes()));
			Boolean result = parseXml(in);
			Message msg = new Message();
			msg.what=0;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Matches "result" case-insensitively. Any result tag whose text is exactly "true" sets the
	 * flag, and a later non-true tag does not clear it. After an exception, the value reached so
	 * far is returned.
	 */
	private boolean parseXml(InputStream is) {
		boolean result = false;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("result")) {
						String text = parser.nextText();
						if("true".equals(text)){
							result = true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					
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
		return result;
	}
}
