/*
 * Walks a user through checking a vehicle record and then changing its contact details, all in one
 * activity that swaps layouts inside a scroll view. A verify request posts plate, frame number,
 * phone and type. Its XML reply fills the shared carInfoModel and, on success, opens an SMS-code
 * page. A matching code under ten minutes old either shows the stored record or, after the user
 * edits it and a fresh code is fetched, posts the update. The activity passes itself as the
 * NetWorkClient; receive parses each reply by request id and hands UI steps to the handler, while
 * carInfoModel, verifyTime and needToSendUpdateMsg carry state between steps.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CarInfoModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.util.Configs;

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

public class CarInfoChangeActivity extends ParentActivity implements
		View.OnClickListener, NetWorkClient {
	private Button submitVerify;
	/**
	 * Request ids, reused as the handler's message what values; receive and the handler both
	 * branch on them, so each must stay distinct.
	 */
	private final int requestIdInfoVerify = 0;
	private final int requestIdInfoChangeSubmit = 1;
	private final int requestIdGetVerifyCode = 2;
	private final int requestIdGetVerifyCodeForInfoUpdate = 3;
	private Button registPhoneNum;
	private Button getMsgNumVerify;
	private Button submitMsgNumVerify;
	private Button submitInfoChange;
	private Button goToInfoChangePage;
	private ScrollView contentContainer;
	/**
	 * Time in milliseconds when the current code arrived; 0, its initial value and the reset
	 * before an update, always fails the ten-minute check, since now minus 0 far exceeds 600000.
	 */
	private long verifyTime;
	/**
	 * False on the first code check, which leads to the display page; the change-info button sets
	 * it true so the next correct code posts the update instead.
	 */
	private boolean needToSendUpdateMsg;
	// set by parseUpdateResult: the update reply's code was 0 or less, or not a number
	private boolean updateFailed;

	/**
	 * Filled in stages: form input, then the verify reply's fields, then edited contact details.
	 * The display page and sendUpdateCarInfo read from it, so anything the reply lacks stays as it
	 * was.
	 */
	private CarInfoModel carInfoModel = new CarInfoModel();
	/**
	 * Last created instance, set in onCreate and cleared in onDestroy.
	 */
	public static Activity ativity;
	/**
	 * Runs UI steps on the thread whose looper the handler was bound to when the activity was
	 * constructed; receive only posts messages here. For the verify id a null obj means success
	 * and a non-null obj is the error text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == requestIdInfoVerify) {
				if (msg.obj == null) {
					goToVerifyMsgNumPage();
				} else {
					showToast((String) msg.obj);
				}
			} else if (msg.what == requestIdInfoChangeSubmit) {
				// A change reply without a message tag yields null, so nothing is shown and the
				// page stays; with one, the text is shown and the success page follows unless the
				// code marked failure.
				if (msg.obj != null) {
					showToast((String) msg.obj);
					if (!updateFailed) {
						goToChangeInfoSuccessPage();
					}
				}
			} else if (msg.what == requestIdGetVerifyCodeForInfoUpdate) {
				// Sent only after a new code was parsed and stored, so the code page opens ready
				// to check it.
				goToVerifyMsgNumPage();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_police_info_modify_car_info_verify);
		contentContainer = (ScrollView) findViewById(R.id.content_container);
		submitVerify = (Button) findViewById(R.id.btn_submit_verify);
		submitVerify.setOnClickListener(this);
		registPhoneNum = (Button) findViewById(R.id.btn_regist_phone_num);
		registPhoneNum.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compares identity so destroying an older instance does not clear a newer one's
		// reference.
		if (ativity == this) {
			ativity = null;
		}
	}

	public void onClick(View v) {
		int viewId = v.getId();
		// Null checks matter because only the first page's buttons exist after onCreate; the
		// others are set when their page is inflated.
		if (submitVerify != null && viewId == submitVerify.getId()) {
			sendCarInfoToBeVerify();
		} else if (registPhoneNum != null && viewId == registPhoneNum.getId()) {
			goToRegistPhoneNumPage();
		} else if (getMsgNumVerify != null && viewId == getMsgNumVerify.getId()) {
			getVerifyCode(requestIdGetVerifyCode);
		} else if (submitMsgNumVerify != null
				&& submitMsgNumVerify.getId() == viewId) {
			EditText verifyCodeView = (EditText) contentContainer
					.findViewById(R.id.msg_verify_num);
			String verifyCode = verifyCodeView.getText().toString();
			if (verifyCode == null || verifyCode.length() <= 0) {
				showToast("请输入验证码");
			} else if ((System.currentTimeMillis() - verifyTime) > 600000L) {
				// verification code expires after ten minutes
				showToast("验证码已经过期，请重新获取");
			} else if (verifyCode.equals(carInfoModel.verifyCode)) {
				// Reached only when the typed code equals the stored one and is under ten minutes
				// old, because expiry is tested first; the flag picks between showing the record
				// and posting the update.
				if (needToSendUpdateMsg) {
					sendUpdateCarInfo();
				} else {
					goToDisplayCarInfoPage();
				}
			} else {
				showToast("您输入的验证码有误，请重新输入");
			}
		} else if (goToInfoChangePage != null
				&& goToInfoChangePage.getId() == viewId) {
			needToSendUpdateMsg = true;
			goToUpdateInfoPage();
		} else if (submitInfoChange != null
				&& submitInfoChange.getId() == viewId) {
			EditText editText = (EditText) contentContainer
					.findViewById(R.id.phone_num_edit);
			String phoneNum = editText.getText().toString();
			editText = (EditText) contentContainer
					.findViewById(R.id.mobile_num_edit);
			String mobilePhoneNum = editText.getText().toString();
			editText = (EditText) contentContainer
					.findViewById(R.id.address_edit);
			String address = editText.getText().toString();
			editText = (EditText) contentContainer
					.findViewById(R.id.post_num_edit);
			String postalCode = editText.getText().toString();
			if (phoneNum == null || phoneNum.length() == 0) {
				showToast("请输入联系电话");
			} else if (mobilePhoneNum == null || mobilePhoneNum.length() == 0) {
				showToast("请输入手机号码");
			} else if (address == null || address.length() == 0) {
				showToast("请输入联系地址");
			} else if (postalCode == null || postalCode.length() == 0) {
				showToast("请输入邮政编码");
			} else {
				// Edited values replace the ones from the verify reply so sendUpdateCarInfo posts
				// them.
				carInfoModel.address = address;
				carInfoModel.postalCode = postalCode;
				carInfoModel.mobilePhoneNo = mobilePhoneNum;
				carInfoModel.lxdh = phoneNum;
				// Clearing the old code and time means the new code is required; until its reply
				// arrives, any entry fails the expiry check.
				verifyTime = 0;
				carInfoModel.verifyCode = null;
				getVerifyCode(requestIdGetVerifyCodeForInfoUpdate);
			}
		}
	}

	/**
	 * Checks the three fields in order, showing a toast for the first empty one, then posts them
	 * with the chosen type; the reply is handled under requestIdInfoVerify.
	 */
	private void sendCarInfoToBeVerify() {
		EditText carNoView = (EditText) findViewById(R.id.car_num);
		EditText carFrameNumView = (EditText) findViewById(R.id.car_frame_num);
		EditText phoneNumView = (EditText) findViewById(R.id.phone_num);
		String carNo = carNoView.getText().toString();
		String carFrameNum = carFrameNumView.getText().toString();
		String phoneNum = phoneNumView.getText().toString();
		if (carNo == null || carNo.length() == 0) {
			showToast("请输入车牌号");
		} else if (carFrameNum == null || carFrameNum.length() == 0) {
			showToast("请输入车架号后六位");
		} else if (phoneNum == null || phoneNum.length() == 0) {
			showToast("请输入手机号码");
		} else {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.car_type_radio_group);
			String carTypeCode;
			// Any state other than the small-car button checked, including nothing checked, sends
			// the big-car type.
			if (radioGroup.getCheckedRadioButtonId() == R.id.car_type_radio_button_small_car) {
				carTypeCode = Configs.CARTYPE_SMALL;
			} else {
				carTypeCode = Configs.CARTYPE_BIG;
			}
			carInfoModel.carNo = carNo;
			carInfoModel.carFrameNo = carFrameNum;
			// The typed phone receives later codes unless the verify reply's sjhm tag replaces it.
			carInfoModel.mobilePhoneNo = phoneNum;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("carplate", carNo));
			params.add(new BasicNameValuePair("carframe", carFrameNum));
			params.add(new BasicNameValuePair("sjhm", phoneNum));
			params.add(new BasicNameValuePair("cartype", String
					.valueOf(carTypeCode)));
			String url = getResources().getString(R.string.car_info_verify_url);
			RequestModel requestModel = new RequestModel(this, url,
					requestIdInfoVerify, this);
			requestModel.postParams = params;
			requestModel.isPostRequest = true;
			request(requestModel);
		}
	}

	/**
	 * Posts the record from carInfoModel: the type sent is the reply's cartype value rather than
	 * the radio choice, name and frame number also come from the verify step, and the user name
	 * comes from RunTimeManager.
	 */
	private void sendUpdateCarInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hphm", carInfoModel.carNo));
		params.add(new BasicNameValuePair("hpzl", carInfoModel.carType));
		params.add(new BasicNameValuePair("lxdh", carInfoModel.lxdh));
		params.add(new BasicNameValuePair("lxdz", carInfoModel.address));
		params.add(new BasicNameValuePair("sjhm", carInfoModel.mobilePhoneNo));
		params.add(new BasicNameValuePair("yzbm", carInfoModel.postalCode));
		params.add(new BasicNameValuePair("sqlx", "3"));
		params.add(new BasicNameValuePair("syr", carInfoModel.name));
		params.add(new BasicNameValuePair("clsbdh", carInfoModel.carFrameNo));
		params.add(new BasicNameValuePair("username", RunTimeManager
				.getUserName()));
		String url = getResources()
				.getString(R.string.car_info_update_url);
		RequestModel requestModel = new RequestModel(this, url,
				requestIdInfoChangeSubmit, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}

	/**
	 * Replaces the page with the edit form prefilled from carInfoModel; like the other three page
	 * swaps, it reuses the old child's layout params, or fill-parent when the container is empty.
	 */
	private void goToUpdateInfoPage() {
		if (contentContainer != null) {
			ViewGroup.LayoutParams lp;
			if (contentContainer.getChildCount() > 0) {
				lp = contentContainer.getChildAt(0).getLayoutParams();
			} else {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			contentContainer.removeAllViews();
			View view = LayoutInflater.from(this).inflate(
					R.layout.traffic_police_info_modify_car_info_update, null);
			contentContainer.addView(view, lp);
			submitInfoChange = (Button) view
					.findViewById(R.id.btn_submit_info_change);
			submitInfoChange.setOnClickListener(this);
			EditText editText = (EditText) view
					.findViewById(R.id.phone_num_edit);
			editText.setText(carInfoModel.lxdh);
			editText = (EditText) view
					.findViewById(R.id.mobile_num_edit);
			editText.setText(carInfoModel.mobilePhoneNo);
			editText = (EditText) view.findViewById(R.id.address_edit);
			editText.setText(carInfoModel.address);
			editText = (EditText) view.findViewById(R.id.post_num_edit);
			editText.setText(carInfoModel.postalCode);
		}
	}

	/**
	 * Shows the record as read from the verify reply, with a button that starts the change flow.
	 */
	private void goToDisplayCarInfoPage() {
		if (contentContainer != null) {
			ViewGroup.LayoutParams lp;
			if (contentContainer.getChildCount() > 0) {
				lp = contentContainer.getChildAt(0).getLayoutParams();
			} else {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			contentContainer.removeAllViews();
			View view = LayoutInflater.from(this).inflate(
					R.layout.traffic_police_info_modify_car_info_display, null);
			contentContainer.addView(view, lp);
			goToInfoChangePage = (Button) view.findViewById(R.id.btn_change_info);
			goToInfoChangePage.setOnClickListener(this);
			TextView textView = (TextView) view.findViewById(R.id.car_host);
			textView.setText(carInfoModel.name);
			textView = (TextView) view.findViewById(R.id.driver_no);
			textView.setText(carInfoModel.sfzh);
			textView = (TextView) view.findViewById(R.id.car_no);
			textView.setText(carInfoModel.carNo);
			textView = (TextView) view.findViewById(R.id.car_frame_no);
			textView.setText(carInfoModel.carFrameNo);
			textView = (TextView) view.findViewById(R.id.phone_num);
			textView.setText(carInfoModel.lxdh);
			textView = (TextView) view.findViewById(R.id.address);
			textView.setText(carInfoModel.address);
			textView = (TextView) view.findViewById(R.id.post_num);
			textView.setText(carInfoModel.postalCode);
			textView = (TextView) view.findViewById(R.id.mobile_num);
			textView.setText(carInfoModel.mobilePhoneNo);
		}
	}

	/**
	 * Informational only: a dialog with a close button, and no request is sent.
	 */
	private void goToRegistPhoneNumPage() {
		new AlertDialog.Builder(this).setTitle("补登手机号码")
				.setMessage("请致电示例市电话车管所业务受理平台0000-00000000").setNeutralButton("关闭", null)
				.create().show();

	}

	/**
	 * Final page with no buttons wired, so the flow ends here.
	 */
	private void goToChangeInfoSuccessPage() {
		if (contentContainer != null) {
			ViewGroup.LayoutParams lp;
			if (contentContainer.getChildCount() > 0) {
				lp = contentContainer.getChildAt(0).getLayoutParams();
			} else {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			contentContainer.removeAllViews();
			View view = LayoutInflater
					.from(this)
					.inflate(
							R.layout.traffic_police_info_modify_car_info_change_success_tip,
							null);
			contentContainer.addView(view, lp);
		}
	}

	/**
	 * Code page used by both passes; its get-code button requests under requestIdGetVerifyCode,
	 * whose reply is stored without any UI change.
	 */
	private void goToVerifyMsgNumPage() {
		if (contentContainer != null) {
			ViewGroup.LayoutParams lp;
			if (contentContainer.getChildCount() > 0) {
				lp = contentContainer.getChildAt(0).getLayoutParams();
			} else {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			contentContainer.removeAllViews();
			View view = LayoutInflater
					.from(this)
					.inflate(
							R.layout.traffic_police_info_modify_car_info_verify_msg_no,
							null);
			contentContainer.addView(view, lp);
			submitMsgNumVerify = (Button) view
					.findViewById(R.id.btn_submit_msg_num_verify);
			submitMsgNumVerify.setOnClickListener(this);
			getMsgNumVerify = (Button) view
					.findViewById(R.id.btn_get_verify_code);
			getMsgNumVerify.setOnClickListener(this);
		}
	}

	/**
	 * Asks the server to send a code to carInfoModel.mobilePhoneNo; the request id passed decides
	 * whether receive moves to the code page afterwards.
	 */
	private void getVerifyCode(int requestCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sjhm", carInfoModel.mobilePhoneNo));
		String url = getResources().getString(R.string.get_verify_code_url);
		RequestModel requestModel = new RequestModel(this, url, requestCode,
				this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// Null replies are dropped, so a failed request leaves the current page unchanged.
		if (result != null) {
			InputStream is = new DataInputStream(new ByteArrayInputStream(
					result.getBytes()));
			if (requestCode == requestIdGetVerifyCode) {
				String verifyCode = parseVerifyCode(is);
				if (verifyCode != null) {
					carInfoModel.verifyCode = verifyCode;
					verifyTime = System.currentTimeMillis();
				}
			} else if (requestCode == requestIdGetVerifyCodeForInfoUpdate) {
				String verifyCode = parseVerifyCode(is);
				if (verifyCode != null) {
					carInfoModel.verifyCode = verifyCode;
					verifyTime = System.currentTimeMillis();
					handler.sendEmptyMessage(requestIdGetVerifyCodeForInfoUpdate);
				}
			} else if (requestCode == requestIdInfoChangeSubmit) {
				String errorMsg = parseUpdateResult(is);
				Message msg = new Message();
				msg.what = requestIdInfoChangeSubmit;
				msg.obj = errorMsg;
				handler.sendMessage(msg);
			} else if (requestCode == requestIdInfoVerify) {
				// The verify reply may carry an sjyzm code that the parser stores, so the clock
				// starts here and that code is accepted for ten minutes.
				verifyTime = System.currentTimeMillis();
				String msgStr = parseCarInfoVerifyResponseXml(is);
				Message msg = new Message();
				msg.what = requestIdInfoVerify;
				msg.obj = msgStr;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns the message tag's text and sets updateFailed from the code tag: code 1 succeeds,
	 * while 0, -1 or a non-number fail; with no code tag the flag stays false. Parse errors are
	 * printed, and whatever was read before them is kept.
	 */
	private String parseUpdateResult(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		String msgMsg = null;
		// Reset for each reply so an earlier failure does not carry over to this one.
		updateFailed = false;
		try {
			parser.setInput(is, "UTF-8");
			int eleType = parser.getEventType();
			while (eleType != XmlPullParser.END_DOCUMENT) {
				switch (eleType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("code")) {
						String response = parser.nextText();
						try {
							updateFailed = Integer.parseInt(response) <= 0;
						} catch (Exception e) {
							e.printStackTrace();
							updateFailed = true;
						}
					} else if (tag.equalsIgnoreCase("message")) {
						msgMsg = parser.nextText();
					}
				default:
					break;
				}
				eleType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgMsg;
	}

	/**
	 * Returns the text of the last sjyzm tag read, or null when there is none; parse errors are
	 * printed rather than thrown.
	 */
	private String parseVerifyCode(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		String sjyzm = null;
		try {
			parser.setInput(is, "UTF-8");
			int eleType = parser.getEventType();
			while (eleType != XmlPullParser.END_DOCUMENT) {
				switch (eleType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("sjyzm")) {
						sjyzm = parser.nextText();
					}
				default:
					break;
				}
				eleType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sjyzm;
	}

	/**
	 * Reports failure when any code or sjresult tag is 0, negative or not a number (its value then
	 * stays 0), or when parsing throws; for example code 1 with sjresult 0 fails, and a reply with
	 * neither tag counts as success.
	 */
	private String parseCarInfoVerifyResponseXml(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		String msgStr = null;
		boolean verifyFaild = false;
		try {
			parser.setInput(is, "UTF-8");
			int eleType = parser.getEventType();
			while (eleType != XmlPullParser.END_DOCUMENT) {
				switch (eleType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("code")) {
						String code = parser.nextText();
						int codeInt = 0;
						try {
							codeInt = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (codeInt <= 0) {
							verifyFaild = true;
						}
					} else if (tag.equalsIgnoreCase("message")) {
						msgStr = parser.nextText();
					} else if (tag.equalsIgnoreCase("sjresult")) {
						String code = parser.nextText();
						int codeInt = 0;
						try {
							codeInt = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (codeInt <= 0) {
							verifyFaild = true;
						}
					} else {
						// Known tags are copied into carInfoModel as they are met, even on a reply
						// that ends up failing.
						if (carInfoModel != null) {
							if (tag.equalsIgnoreCase("sjhm")) {
								carInfoModel.mobilePhoneNo = parser.nextText();
							} else if (tag.equalsIgnoreCase("yzbm1")) {
								carInfoModel.postalCode = parser.nextText();
							} else if (tag.equalsIgnoreCase("lxdh")) {
								carInfoModel.lxdh = parser.nextText();
							} else if (tag.equalsIgnoreCase("zsxxdz")) {
								carInfoModel.address = parser.nextText();
							} else if (tag.equalsIgnoreCase("sjyzm")) {
								carInfoModel.verifyCode = parser.nextText();
							} else if (tag.equalsIgnoreCase("cartype")) {
								carInfoModel.carType = parser.nextText();
							} else if (tag.equalsIgnoreCase("syr")) {
								carInfoModel.name = parser.nextText();
							} else if (tag.equalsIgnoreCase("cphm")) {
								carInfoModel.carNo = parser.nextText();
							} else if (tag.equalsIgnoreCase("cjhm")) {
								carInfoModel.carFrameNo = parser.nextText();
							}
						}
					}
					break;
				default:
					break;
				}
				eleType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			verifyFaild = true;
		} catch (IOException e) {
			e.printStackTrace();
			verifyFaild = true;
		}
		if (verifyFaild) {
			// null would open the code page, so a failure without a message gets one
			return msgStr != null ? msgStr : "操作失败";
		} else {
			return null;
		}
	}
}
