/*
 * Walks a driver through checking and then changing their registered contact details, swapping
 * page layouts inside one scroll container instead of starting new activities. The first form
 * posts licence number, record number and mobile number, and the XML reply fills driverInfoModel.
 * When that reply passes, a page opens where an SMS code is typed and checked on the device
 * against the code the server returned. A correct code either shows the stored details or, once
 * the change page has been used, posts the edited details. Replies arrive in receive, are parsed
 * there, and reach the UI through the handler, keyed by the same request ids.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.DriverInfoModel;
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
 * Acts as its own click listener for every button and as the NetWorkClient that gets reply text
 * back for each request it sends.
 */
public class DriverInfoChangeActivity extends ParentActivity implements OnClickListener, NetWorkClient
{
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static Activity		  ativity;
	
	private ScrollView		  contentContainer;
	private Button			  submitVerify;
	private Button			  registPhoneNum;
	/**
	 * Becomes true once the change page is opened; from then on a correct SMS code submits the
	 * edited details instead of showing the stored ones.
	 */
	private boolean			  needToSendUpdateMsg;
	// set by parseUpdateResult: the update reply's code was 0 or less, or not a number
	private boolean			  updateFailed;
	private Button			  submitInfoVerifyMsgNumVerify;
	private Button			  submitInfoUpdateMsgNumVerify;
	private Button			  submitInfoChange;
	private Button			  getMsgNumVerify;
	private Button			  goToInfoChangePage;
	/**
	 * Epoch milliseconds at which the current code was obtained; codes older than ten minutes from
	 * this are rejected, and zero marks that no fresh code exists.
	 */
	private long			  verifyTime;
	/**
	 * Request ids double as handler message codes in msg.what, so each reply type is routed by the
	 * same number on both sides.
	 */
	private final int		  requestIdInfoVerify		  = 0;
	private final int		  requestIdInfoChangeSubmit	  = 1;
	private final int		  requestIdGetVerifyCode	  = 2;
	private final int		  requestIdGetVerifyCodeForInfoUpdate	  = 3;
	
	/**
	 * Shared by the network replies, which fill it, and the pages, which read and edit it; it
	 * lives as long as the activity.
	 */
	private DriverInfoModel	  driverInfoModel	= new DriverInfoModel();
	
	/**
	 * Built in a field initializer, so it is bound to the looper of the thread that constructs the
	 * activity; receive hands results here so that view changes happen on that thread.
	 */
	private Handler			  handler			= new Handler()
												{
													
													@Override
													public void handleMessage(Message msg)
													{
														super.handleMessage(msg);
														
														if (msg.what == requestIdInfoVerify)
														{
															// A null obj means the verify reply passed; any text
															// is the failure message.
															if (msg.obj == null)
															{
																goToInfoVerifyMsgNumPage();
															}
															else
															{
																showToast((String)msg.obj);
															}
														}
														else if (msg.what == requestIdInfoChangeSubmit)
														{
															// A reply with no message element yields null, so
															// then neither a toast nor a page change happens.
															if (msg.obj != null)
															{
																showToast((String)msg.obj);
																// parseUpdateResult set updateFailed before this
																// message was sent, so it matches this reply.
																if (!updateFailed)
																{
																	goToChangeInfoSuccessPage();
																}
															}
														}
														else if (msg.what == requestIdGetVerifyCodeForInfoUpdate)
														{
															// Only sent when the reply carried a code, so the
															// code page opens with a usable code already stored.
															goToInfoVerifyMsgNumPage();
														}
													}
												};
												
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Starts on the verification form; later pages replace only the content of
		// contentContainer.
		setContentView(R.layout.traffic_police_info_modify_driver_info_verify);
		
		contentContainer = (ScrollView)findViewById(R.id.content_container);
		
		submitVerify = (Button)findViewById(R.id.btn_submit_verify);
		submitVerify.setOnClickListener(this);
		
		registPhoneNum = (Button)findViewById(R.id.btn_regist_phone_num);
		registPhoneNum.setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (ativity == this)
		{
			ativity = null;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The null checks matter because the later-page buttons exist only after their page has
		// been inflated.
		if (submitVerify != null && id == submitVerify.getId())
		{
			sendDriverInfoToBeVerify();
		}
		else if (registPhoneNum != null && id == registPhoneNum.getId())
		{
			goToRegistPhoneNumPage();
		}
		else if (getMsgNumVerify != null && id == getMsgNumVerify.getId())
		{
			getVerifyCode(requestIdGetVerifyCode);
		}
		else if (submitInfoVerifyMsgNumVerify != null && submitInfoVerifyMsgNumVerify.getId() == id)
		{
			EditText verifyCodeView = (EditText)contentContainer.findViewById(R.id.msg_verify_num);
			String verifyCode = verifyCodeView.getText().toString();
			if (verifyCode == null || verifyCode.length() <= 0)
			{
				showToast("请输入验证码");
				return;
			}
			
			// 10 * 60 * 1000 = 600000 ms, so a code fetched at t and submitted at t + 600001 ms is
			// refused; a verifyTime of 0 always fails this check.
			if (System.currentTimeMillis() - verifyTime > 10 * 60 * 1000)
			{
				showToast("验证码已经过期，请重新获取");
				return;
			}
			
			// The stored code comes from the server's reply; if none is stored, the value is null
			// and never matches.
			if (!verifyCode.equals(driverInfoModel.verifyCode))
			{
				showToast("您输入的验证码有误，请重新输入");
				return;
			}
			
			// The same code page serves both steps, and this flag picks which step it completes.
			if (needToSendUpdateMsg)
			{
				sendUpdateDriverInfo();
			}
			else
			{
				goToDisplayDriverInfoPage();
			}
		}
		else if (goToInfoChangePage != null && goToInfoChangePage.getId() == id)
		{
			goToUpdateInfoPage();
			// Set after the page swap and never reset, so it stays true for the rest of the
			// activity's life.
			needToSendUpdateMsg = true;
		}
		else if (submitInfoChange != null && submitInfoChange.getId() == id)
		{
			EditText phoneNumView = (EditText)contentContainer.findViewById(R.id.phone_num_edit);
			String phoneNum = phoneNumView.getText().toString();
			
			EditText mobilePhoneNumView = (EditText)contentContainer.findViewById(R.id.mobile_num_edit);
			String mobilePhoneNum = mobilePhoneNumView.getText().toString();
			
			EditText addressView = (EditText)contentContainer.findViewById(R.id.address_edit);
			String address = addressView.getText().toString();
			
			EditText posteNumView = (EditText)contentContainer.findViewById(R.id.post_num_edit);
			String postNum = posteNumView.getText().toString();
			
			if (phoneNum == null || phoneNum.length() == 0)
			{
				showToast("请输入联系电话");
				return;
			}
			
			if (mobilePhoneNum == null || mobilePhoneNum.length() == 0)
			{
				showToast("请输入手机号码");
				return;
			}
			
			if (address == null || address.length() == 0)
			{
				showToast("请输入联系地址");
				return;
			}
			
			if (postNum == null || postNum.length() == 0)
			{
				showToast("请输入邮政编码");
				return;
			}
			
			// The edits go into the model before the code is requested, so sendUpdateDriverInfo
			// later posts these values.
			driverInfoModel.address = address;
			driverInfoModel.postalCode = postNum;
			driverInfoModel.mobilePhoneNum = mobilePhoneNum;
			driverInfoModel.phone = phoneNum;
			
			// Clearing both makes any earlier code unusable until the new reply stores a fresh
			// one.
			verifyTime = 0;
			driverInfoModel.verifyCode = null;
			// The code page opens only after this request's reply carries a code.
			getVerifyCode(requestIdGetVerifyCodeForInfoUpdate);
		}
	}
	
	/**
	 * Checks the three first-form fields in order, stops at the first empty one with a toast, then
	 * posts them as request id 0.
	 */
	private void sendDriverInfoToBeVerify()
	{
		EditText driverLicenseNumView = (EditText)findViewById(R.id.driver_license_num);
		EditText recordNumView = (EditText)findViewById(R.id.record_num);
		EditText phoneNumView = (EditText)findViewById(R.id.phone_num);
		
		String driverLicenseNum = driverLicenseNumView.getText().toString();
		String recordNum = recordNumView.getText().toString();
		String phoneNum = phoneNumView.getText().toString();
		
		if (driverLicenseNum == null || driverLicenseNum.length() == 0)
		{
			showToast("请输入驾驶证号");
			return;
		}
		
		if (recordNum == null || recordNum.length() == 0)
		{
			showToast("请输入档案编号");
			return;
		}
		
		if (phoneNum == null || phoneNum.length() == 0)
		{
			showToast("请输入手机号码");
			return;
		}
		
		// 保存验证完信息的值
		driverInfoModel.sfzh = driverLicenseNum;
		driverInfoModel.dabh = recordNum;
		driverInfoModel.mobilePhoneNum = phoneNum;
		
		// Keys are sent unchanged as POST form field names.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sfzhm", driverLicenseNum));
		params.add(new BasicNameValuePair("dabh", recordNum));
		params.add(new BasicNameValuePair("sjhm", phoneNum));
		
		String url = getResources().getString(R.string.driver_info_verify_url);
		RequestModel requestModel = new RequestModel(this, url, requestIdInfoVerify, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}
	
	/**
	 * Posts the model's details: sfzh and dabh from the first form, name from the xm tag of the
	 * verify reply, the edited contact fields, and the user name from RunTimeManager, with sqlx
	 * always sent as the fixed value 3.
	 */
	private void sendUpdateDriverInfo()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dabh", driverInfoModel.dabh));
		params.add(new BasicNameValuePair("jszh", driverInfoModel.sfzh));
		params.add(new BasicNameValuePair("lxdh", driverInfoModel.phone));
		params.add(new BasicNameValuePair("lxdz", driverInfoModel.address));
		params.add(new BasicNameValuePair("sjhm", driverInfoModel.mobilePhoneNum));
		params.add(new BasicNameValuePair("yzbm", driverInfoModel.postalCode));
		params.add(new BasicNameValuePair("sqlx", "3"));
		params.add(new BasicNameValuePair("syr", driverInfoModel.name));
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		
		String url = getResources().getString(R.string.driver_info_update_url);
		RequestModel requestModel = new RequestModel(this, url, requestIdInfoChangeSubmit, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}
	
	private void goToChangeInfoSuccessPage()
	{
		if (contentContainer != null)
		{
			// Layout params are read before removeAllViews because the old child is gone
			// afterwards; reusing them keeps the new page the same size, and MATCH_PARENT both
			// ways is the fallback when the container is empty.
			LayoutParams lp = null;
			if (contentContainer.getChildCount() > 0)
			{
				View v = contentContainer.getChildAt(0);
				lp = v.getLayoutParams();
			}
			else
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentContainer.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.traffic_police_info_modify_driver_info_change_success_tip, null);
			contentContainer.addView(layout, lp);
		}
	}
	
	/**
	 * Same swap as goToChangeInfoSuccessPage, then the form fields are filled from the model so
	 * the user edits the current values.
	 */
	private void goToUpdateInfoPage()
	{
		if (contentContainer != null)
		{
			LayoutParams lp = null;
			if (contentContainer.getChildCount() > 0)
			{
				View v = contentContainer.getChildAt(0);
				lp = v.getLayoutParams();
			}
			else
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentContainer.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.traffic_police_info_modify_driver_info_update, null);
			contentContainer.addView(layout, lp);
			
			submitInfoChange = (Button)layout.findViewById(R.id.btn_submit_info_change);
			submitInfoChange.setOnClickListener(this);
			
			EditText phoneNumView = (EditText)layout.findViewById(R.id.phone_num_edit);
			phoneNumView.setText(driverInfoModel.phone);
			
			EditText mobilePhoneNumView = (EditText)layout.findViewById(R.id.mobile_num_edit);
			mobilePhoneNumView.setText(driverInfoModel.mobilePhoneNum);
			
			EditText addressView = (EditText)layout.findViewById(R.id.address_edit);
			addressView.setText(driverInfoModel.address);
			
			EditText posteNumView = (EditText)layout.findViewById(R.id.post_num_edit);
			posteNumView.setText(driverInfoModel.postalCode);
		}
	}
	
	/**
	 * Shows the details gathered from the verify reply, plus the button that leads to the change
	 * page.
	 */
	private void goToDisplayDriverInfoPage()
	{
		if (contentContainer != null)
		{
			LayoutParams lp = null;
			if (contentContainer.getChildCount() > 0)
			{
				View v = contentContainer.getChildAt(0);
				lp = v.getLayoutParams();
			}
			else
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentContainer.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.traffic_police_info_modify_driver_info_display, null);
			contentContainer.addView(layout, lp);
			
			goToInfoChangePage = (Button)layout.findViewById(R.id.btn_change_info);
			goToInfoChangePage.setOnClickListener(this);
			
			// The variable names do not match their ids; the ids decide placement, so driver_name
			// gets the name, driver_license_no gets sfzh and record_no gets dabh.
			TextView driverLicenseNumView = (TextView)layout.findViewById(R.id.driver_name);
			driverLicenseNumView.setText(driverInfoModel.name);
			
			TextView nameView = (TextView)layout.findViewById(R.id.driver_license_no);
			nameView.setText(driverInfoModel.sfzh);
			
			TextView driverLicenseNoView = (TextView)layout.findViewById(R.id.record_no);
			driverLicenseNoView.setText(driverInfoModel.dabh);
			
			TextView driverEndDayView = (TextView)layout.findViewById(R.id.driver_end_day);
			driverEndDayView.setText(driverInfoModel.endTime);
			
			TextView currentScoreView = (TextView)layout.findViewById(R.id.current_score);
			currentScoreView.setText(driverInfoModel.currentCode);
			
			TextView phoneNumView = (TextView)layout.findViewById(R.id.phone_num);
			phoneNumView.setText(driverInfoModel.phone);
			
			TextView addressView = (TextView)layout.findViewById(R.id.address);
			addressView.setText(driverInfoModel.address);
			
			TextView posteNumView = (TextView)layout.findViewById(R.id.post_num);
			posteNumView.setText(driverInfoModel.postalCode);
			
			TextView mobileNumView = (TextView)layout.findViewById(R.id.mobile_num);
			mobileNumView.setText(driverInfoModel.mobilePhoneNum);
		}
	}
	
	/**
	 * Only shows a dialog with a phone number; the close button has no listener, so it just
	 * dismisses.
	 */
	private void goToRegistPhoneNumPage()
	{
		String message = "请致电绍兴电话车管所业务受理平台 0000-00000000";
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("补登手机号码").setMessage(message).setNeutralButton("关闭",
				null).create();
		dialog.show();
	}
	
	/**
	 * Code-entry page; its buttons are bound again on every swap because inflating creates new
	 * views.
	 */
	private void goToInfoVerifyMsgNumPage()
	{
		if (contentContainer != null)
		{
			LayoutParams lp = null;
			if (contentContainer.getChildCount() > 0)
			{
				View v = contentContainer.getChildAt(0);
				lp = v.getLayoutParams();
			}
			else
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentContainer.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.traffic_police_info_modify_driver_info_verify_msg_no, null);
			contentContainer.addView(layout, lp);
			
			submitInfoVerifyMsgNumVerify = (Button)layout.findViewById(R.id.btn_submit_msg_num_verify);
			submitInfoVerifyMsgNumVerify.setOnClickListener(this);
			
			getMsgNumVerify = (Button)layout.findViewById(R.id.btn_get_verify_code);
			getMsgNumVerify.setOnClickListener(this);
		}
	}
	
	private void goToUpdateInfoMsgNumPage()
	{
		if (contentContainer != null)
		{
			LayoutParams lp = null;
			if (contentContainer.getChildCount() > 0)
			{
				View v = contentContainer.getChildAt(0);
				lp = v.getLayoutParams();
			}
			else
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentContainer.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.traffic_police_info_modify_driver_info_verify_msg_no, null);
			contentContainer.addView(layout, lp);
			
			submitInfoUpdateMsgNumVerify = (Button)layout.findViewById(R.id.btn_submit_msg_num_verify);
			submitInfoUpdateMsgNumVerify.setOnClickListener(this);
		}
	}
	
	/**
	 * Posts the stored mobile number. The requestId passed in decides how receive handles the
	 * reply: 2 only stores the code, and 3 also opens the code page.
	 */
	private void getVerifyCode(int requestId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sjhm", driverInfoModel.mobilePhoneNum));
		
		String url = getResources().getString(R.string.get_verify_code_url);
		RequestModel requestModel = new RequestModel(this, url, requestId, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}
	
	private void showToast(String message)
	{
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Hands the request to the ConnectionManager singleton; the reply comes back through receive
	 * with the request's id.
	 */
	public void request(RequestModel requestModel)
	{
		ConnectionManager.getInstance().request(requestModel);
	}
	
	/**
	 * A null result is dropped with no feedback. Each id has its own parser, and only ids 0, 1 and
	 * 3 post to the handler, so id 2 updates state silently.
	 */
	public void receive(String result, int requestCode)
	{
		if (result != null)
		{
			InputStream responseBodyStream = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			if (requestCode == requestIdGetVerifyCode)
			{
				String verifyCode = parseVerifyCode(responseBodyStream);
				if (verifyCode != null)
				{
					driverInfoModel.verifyCode = verifyCode;
					// The ten-minute window starts when the reply arrives, not when the button was
					// pressed.
					verifyTime = System.currentTimeMillis();
				}
			}
			else if (requestCode == requestIdGetVerifyCodeForInfoUpdate)
			{
				String verifyCode = parseVerifyCode(responseBodyStream);
				if (verifyCode != null)
				{
					driverInfoModel.verifyCode = verifyCode;
					verifyTime = System.currentTimeMillis();
					handler.sendEmptyMessage(requestIdGetVerifyCodeForInfoUpdate);
				}
			}
			else if (requestCode == requestIdInfoChangeSubmit)
			{
				String result1 = parseUpdateResult(responseBodyStream);
				Message msg = new Message();
				msg.what = requestIdInfoChangeSubmit;
				msg.obj = result1;
				handler.sendMessage(msg);
			}
			else if (requestCode == requestIdInfoVerify)
			{
				// Set before parsing and on any reply, pass or fail, because this reply can itself
				// carry a code in its sjyzm tag.
				verifyTime = System.currentTimeMillis();
				String message = parseDriverInfoVerifyResponseXml(responseBodyStream);
				Message msg = new Message();
				msg.what = requestIdInfoVerify;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Reads the code and message elements. updateFailed is reset first so it reflects only this
	 * reply, and it stays false when no code element appears; for example, code 1 with message ok
	 * returns ok and leaves it false, while code 0 or x sets it true. On a parse error the error
	 * is logged and whatever was read so far is kept.
	 */
	private String parseUpdateResult(InputStream responseBodyStream)
	{
		String message = null;
		updateFailed = false;
		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput(responseBodyStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("code"))
						{
							String codeStr = parser.nextText();
							try
							{
								int code = Integer.parseInt(codeStr);
								updateFailed = code <= 0;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								updateFailed = true;
							}
						}
						else if (tag.equalsIgnoreCase("message"))
						{
							message = parser.nextText();
						}
						break;
				}
				eventType = parser.next();
			}
			responseBodyStream.close();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Returns the text of the last sjyzm element, or null when there is none or parsing stops
	 * before reaching it.
	 */
	private String parseVerifyCode(InputStream responseBodyStream)
	{
		String verifyCode = null;
		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput(responseBodyStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("sjyzm"))
						{
							verifyCode = parser.nextText();
						}
						break;
				}
				eventType = parser.next();
			}
			responseBodyStream.close();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return verifyCode;
	}
	
	/**
	 * Returns null when the reply passed and a message when it failed. Any code or sjresult
	 * element whose text is 0, negative or not a number fails it, as does an XML or I/O error; a
	 * reply with neither element passes. For example, code 1 with sjresult 0 fails. Other known
	 * tags are copied into driverInfoModel as they are met.
	 */
	private String parseDriverInfoVerifyResponseXml(InputStream responseBodyStream)
	{
		String message = null;
		boolean verifyPassed = true;
		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput(responseBodyStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("code"))
						{
							String codeStr = parser.nextText();
							// Stays 0 when parsing fails, so a non-numeric code counts as failure.
							int result = 0;
							try
							{
								result = Integer.parseInt(codeStr);
							}
							catch (NumberFormatException e)
							{
								e.printStackTrace();
							}
							if (result <= 0)
							{
								verifyPassed = false;
							}
						}
						else if (tag.equalsIgnoreCase("message"))
						{
							message = parser.nextText();
						}
						else if (tag.equalsIgnoreCase("sjresult"))
						{
							String codeStr = parser.nextText();
							int result = 0;
							try
							{
								result = Integer.parseInt(codeStr);
							}
							catch (NumberFormatException e)
							{
								e.printStackTrace();
							}
							if (result <= 0)
							{
								verifyPassed = false;
							}
						}
						else if (driverInfoModel != null)
						{
							// Each inner break leaves the switch, so one tag fills at most one
							// field.
							if (tag.equalsIgnoreCase("xm"))
							{
								driverInfoModel.name = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("ljjf"))
							{
								driverInfoModel.currentCode = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("yxqz"))
							{
								driverInfoModel.endTime = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("sjhm"))
							{
								driverInfoModel.mobilePhoneNum = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("lxzsyzbm"))
							{
								driverInfoModel.postalCode = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("lxdh"))
							{
								driverInfoModel.phone = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("lxzsxxdz"))
							{
								driverInfoModel.address = parser.nextText();
								break;
							}
							if (tag.equalsIgnoreCase("sjyzm"))
							{
								driverInfoModel.verifyCode = parser.nextText();
								break;
							}
						}
						break;
				}
				eventType = parser.next();
			}
			responseBodyStream.close();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			verifyPassed = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			verifyPassed = false;
		}
		// A passing reply returns null even if it carried a message, because null is what signals
		// success to the handler.
		if (verifyPassed)
		{
			message = null;
		}
		else if (message == null)
		{
			// null would open the code page, so a failure without a message gets one
			message = "操作失败";
		}
		return message;
	}
}
