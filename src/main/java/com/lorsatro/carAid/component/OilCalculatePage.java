/*
 * Lets the user enter distance, total fuel cost and fuel price, works out three consumption
 * figures, and can post the inputs to a server. The ScrollView holds one child at a time: either
 * the input form found at inflation or a result view inflated on the first calculation and kept
 * for reuse, swapped by removing all children and adding the other. The calculate button validates
 * and computes, storing the figures in model; the save button posts that model; receive parses the
 * reply's result flag and passes it to the handler, which shows a success or failure toast.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.OilUseModel;
import com.lorsatro.carAid.model.RequestModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OilCalculatePage extends ScrollView implements NetWorkClient, View.OnClickListener {
	/**
	 * Kept so the back button can re-add the form after removeAllViews has taken it out.
	 */
	private View calPage;
	/**
	 * Null until the first result; once inflated, its two buttons keep their listeners and the
	 * view is reused.
	 */
	private View calResultPage;
	/**
	 * The last fully computed record, assigned only after all three inputs pass validation and
	 * read by the save button, which exists only on the result view.
	 */
	private OilUseModel model;
	/**
	 * Bound to the creating thread's looper, so the toast is shown there; a Boolean true gives the
	 * success text, false the failure text, and any other obj is ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj instanceof Boolean){
				if((Boolean) msg.obj){
					showToast("添加油耗记录成功");
				}else{
					showToast("添加油耗记录失败");
				}
			}
		}
	};

	public OilCalculatePage(Context context) {
		super(context);
	}

	public OilCalculatePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The first child present after inflation is taken as the form; with no child, calPage stays
	 * null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if(getChildCount() > 0){
			calPage = getChildAt(0);
		}
		
		Button btn = (Button) findViewById(R.id.btn_calculate);
		btn.setOnClickListener(this);
	}
	

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}


	/**
	 * parseXml yields false on a parse error or a missing flag, so those replies show the failure
	 * toast, while a null or empty reply shows nothing.
	 */
	@Override
	public void receive(String result, int requestCode) {
		if(result == null || result.length() == 0){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		Boolean addSuccess = parseXml(dis);
		
		Message msg = new Message();
		msg.what = 0;
		msg.obj = addSuccess;
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Any result tag, matched without regard to case, whose text is exactly "true" sets the flag;
	 * it is never cleared, so one true tag wins over later ones. An exception stops the walk and
	 * the flag found so far is returned.
	 */
	private boolean parseXml(InputStream is){
		boolean addSuccess = false;
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(is, "UTF-8");
			
			int eventType = xmlPullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					String tagName = xmlPullParser.getName();
					if(tagName.equalsIgnoreCase("result")){
						String text = xmlPullParser.nextText();
						if("true".equals(text)){
							addSuccess = true;
						}
					}
					break;
				}
				
				eventType = xmlPullParser.next();
			}
			is.close();
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return addSuccess;
	}
	
	
	private void showToast(String text){
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Checks the three fields in order and stops at the first bad one: empty shows the fill-in-all
	 * text, zero or negative shows the fill-in-correctly text, and in either case the model field
	 * keeps its earlier value. A field that is not a number throws NumberFormatException out to
	 * onClick.
	 */
	private void calculateOilUse(){
		OilUseModel model = new OilUseModel();
		
		View view = findViewById(R.id.driver_miles);
		
		if(view instanceof EditText){
			String text = ((EditText) view).getText().toString();
			if(text.length() == 0){
				showToast("请将信息填写完整");
				return;
			}else{
				float num = Float.parseFloat(text);
				if(num <= 0){
					showToast("请将信息填写正确");
					return;
				}else{
					model.setMile(num);
				}
			}
		}
		
		view = findViewById(R.id.oil_total_money);
		if(view instanceof EditText){
			String text = ((EditText) view).getText().toString();
			if(text.length() == 0){
				showToast("请将信息填写完整");
				return;
			}else{
				float num = Float.parseFloat(text);
				if(num <= 0){
					showToast("请将信息填写正确");
					return;
				}else{
					model.setTotalMoney(num);
				}
			}
		}
		
		view = findViewById(R.id.oil_money_per_l);
		if(view instanceof EditText){
			String text = ((EditText) view).getText().toString();
			if(text.length() == 0){
				showToast("请将信息填写完整");
				return;
			}else{
				float num = Float.parseFloat(text);
				if(num <= 0){
					showToast("请将信息填写正确");
					return;
				}else{
					model.setOilPrice(num);
				}
			}
		}
		
		// results are truncated to two decimal places of the exact figures of the typed values, so
		// 21 money over 10 miles is 2.1, not the 2.09 of float error
		BigDecimal mile = new BigDecimal(Float.toString(model.getMile()));
		BigDecimal money = new BigDecimal(Float.toString(model.getTotalMoney()));
		BigDecimal price = new BigDecimal(Float.toString(model.getOilPrice()));
		// Fuel per 100 distance units is money over price (the fuel bought), times 100, over
		// distance: with distance 400, money 300 and price 7.5 it is 30000 / 3000 = 10.00. None of
		// the three divisors can be zero, since each input passed the greater-than-zero check.
		model.setOilUseIn100Mile(money.multiply(new BigDecimal(100)).divide(price.multiply(mile), 2, RoundingMode.DOWN).floatValue());
		
		// Distance per unit of fuel is distance times price over money: 400 × 7.5 / 300 = 10.00.
		model.setDriverMilesInPerOil(mile.multiply(price).divide(money, 2, RoundingMode.DOWN).floatValue());
		
		// Cost per unit of distance is money over distance: 300 / 400 = 0.75.
		model.setMoneyInPerMile(money.divide(mile, 2, RoundingMode.DOWN).floatValue());
		
		goToCalResultPage(model);
		// Stored after the result view is filled, for a later save.
		this.model = model;
	}
	
	/**
	 * A ScrollView accepts only one direct child, so the current one is removed before the result
	 * view is added, and the removed child's FrameLayout params are reused for it. Each figure is
	 * shown through float-to-string concatenation, so 10.00 appears as 10.0. Nothing happens if
	 * the view has no child.
	 */
	private void goToCalResultPage(OilUseModel model){
		if(getChildCount() > 0){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
			removeAllViews();
			
			if(calResultPage == null){
				calResultPage = LayoutInflater.from(getContext()).inflate(R.layout.use_car_calculate_result, null);
				
				Button saveBtn = (Button) calResultPage.findViewById(R.id.btn_save_oil_cal_result);
				saveBtn.setOnClickListener(this);
				
				Button backBtn = (Button) calResultPage.findViewById(R.id.btn_back_to_oil_cal_page);
				backBtn.setOnClickListener(this);
			}
			addView(calResultPage, lp);
			
			TextView oilUseView = (TextView) calResultPage.findViewById(R.id.oil_use_per_100_miles);
			oilUseView.setText(model.getOilUseIn100Mile() + "");
			
			TextView driveMileView = (TextView) calResultPage.findViewById(R.id.drive_mile_per_oil);
			driveMileView.setText(model.getDriverMilesInPerOil() + "");
			
			TextView moneyUseView = (TextView) calResultPage.findViewById(R.id.money_use_per_mile);
			moneyUseView.setText(model.getMoneyInPerMile() + "");
		}
	}
	
	
	/**
	 * Sends the three inputs, not the computed figures, with the current date built from Calendar;
	 * Calendar.MONTH counts from 0, so 1 is added, and month and day are not zero-padded, giving
	 * forms such as year-3-5.
	 */
	private void saveOilUseToServer(OilUseModel model){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		String time = year + "-" + month + "-" + date;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("driving", model.getMile() + ""));
		params.add(new BasicNameValuePair("allmoney", model.getTotalMoney() + ""));
		params.add(new BasicNameValuePair("oilmoney", model.getOilPrice() + ""));
		params.add(new BasicNameValuePair("addoiltime", time + ""));
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		
		String url = getResources().getString(R.string.add_oil_using_url);
		RequestModel requestModel = new RequestModel(this, url, 0, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		
		request(requestModel);
	}


	/**
	 * Swaps the form back in for the result view, which stays in calResultPage for the next
	 * calculation.
	 */
	private void backToCalculatePage() {
		if(getChildCount() > 0){
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
			removeAllViews();
			addView(calPage);
		}
	}

	/**
	 * Dispatches on view id; only the calculate path catches NumberFormatException, since only it
	 * parses user text.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_calculate){
			try{
				calculateOilUse();
			}catch(NumberFormatException e){
				// a field that is not a number, such as a lone "."
				showToast("请将信息填写正确");
			}
		}else if(v.getId() == R.id.btn_back_to_oil_cal_page){
			backToCalculatePage();
		}else if(v.getId() == R.id.btn_save_oil_cal_result){
			saveOilUseToServer(model);
		}
	}

}
