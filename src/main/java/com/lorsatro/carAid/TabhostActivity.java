/*
 * Hosts the app's seven tabs in a TabHost, each backed by its own activity, and drives them from
 * radio buttons split between two RadioGroups inside a scrolling Workspace. onCreate builds the
 * tab intents, wires the radios and registers the tabs. It then either opens the login screen or
 * posts a stored-credential auto-login. The server reply comes back through receive, is parsed for
 * a code and a session id, and is handed to handler, which records the login state or reopens
 * login. A static reference to the running instance lets other classes call switchPage, which
 * selects a tab by tag and passes a sub-page index to that tab's activity.
 */
package com.lorsatro.carAid;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.PageSwitchActionModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.UserInfo;
import com.lorsatro.carAid.view.Workspace;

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

public class TabhostActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener, NetWorkClient {
	/**
	 * Set in onCreate to the latest instance and null until then.
	 */
	public static TabhostActivity tabhostActivity;
	private TabHost mHost;
	private Workspace tabsViewScroller;
	// 各tab对应的Intent
	private Intent mMainPageIntent,mTrafficPoliceIntent,mAccountIntent,mDriveCarIntent,mUseCarIntent,mExpertIntent,mPrivilegeIntent;
	
	/**
	 * Each tag links a TabSpec built in setupIntent to a radio id in onCheckedChanged,
	 * getRadioButtonByTabTag and getActivityByTabTag, so all four places must use the same
	 * strings.
	 */
	public static final String TAB_TAG_MAIN_PAGE = "main_page_tab";
	public static final String TAB_TAG_TRAFFIC_POLICE = "traffic_police_tab";
	public static final String TAB_TAG_ACCOUNT = "account_tab";
	public static final String TAB_TAG_DRIVE_CAR = "drive_car_tab";
	public static final String TAB_TAG_USE_CAR = "use_car_tab";
	public static final String TAB_TAG_EXPERT= "expert_tab";
	public static final String TAB_TAG_PRIVILEGE = "privilege_tab";
	
	public static final String BUNDLE_KEY_EXIT_APP = "exit_app";
	private RadioGroup radioGroup0, radioGroup1;

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabhostActivity = this;
		// requestWindowFeature has to come before setContentView, because Android rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tabs);
		tabsViewScroller =  (Workspace)findViewById(R.id.view_scroller);
		mMainPageIntent = new Intent(this, MainPageActivity.class);
		mTrafficPoliceIntent = new Intent(this, TrafficPoliceActivity.class);
		mAccountIntent = new Intent(this, AccountActivity.class);
		mDriveCarIntent = new Intent(this, DriveCarActivity.class);
		mUseCarIntent = new Intent(this, UseCarActivity.class);
		mExpertIntent = new Intent(this, ExpertActivity.class);
		mPrivilegeIntent = new Intent(this, PrivilegeActivity.class);
		// initRadios only registers listeners, while setupIntent assigns mHost, which
		// onCheckedChanged dereferences, so both finish here before any tap can arrive.
		initRadios();
		setupIntent();
		
		// With no stored user the login screen opens at once; otherwise the stored name and
		// password are posted to the login URL and the outcome arrives later in receive.
		UserInfo userInfo = RunTimeManager.loadUerInfo(this);
		if(userInfo == null) {
			gotoLoginPage();
		} else {
			String url = getResources().getString(R.string.login_url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userInfo.getUserName()));
			params.add(new BasicNameValuePair("userpsd", userInfo.getPassword()));
			// Request code 0 is the only one this activity sends, so receive does not look at
			// requestCode.
			RequestModel requestModel = new RequestModel(this, url, 0, this);
			requestModel.isPostRequest = true;
			requestModel.postParams = params;
			requestModel.loadingMsg = "正在自动登录...";
			request(requestModel);
		}
	}

	private void initRadios() {
		((Workspace) findViewById(R.id.view_scroller)).setNeedEnableDrawableCache(false);
		radioGroup0 = (RadioGroup) findViewById(R.id.main_radio_container_0);
		radioGroup1 = (RadioGroup) findViewById(R.id.main_radio_container_1);
		
		RadioButton radioBtnTab0 = (RadioButton) findViewById(R.id.radio_main_page);
		radioBtnTab0.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab1 = (RadioButton) findViewById(R.id.radio_traffic_police);
		radioBtnTab1.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab2 = (RadioButton) findViewById(R.id.radio_account);
		radioBtnTab2.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab3 = (RadioButton) findViewById(R.id.radio_drive_car);
		radioBtnTab3.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab4= (RadioButton) findViewById(R.id.radio_use_car);
		radioBtnTab4.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab5= (RadioButton) findViewById(R.id.radio_youhui);
		radioBtnTab5.setOnCheckedChangeListener(this);
		RadioButton radioBtnTab6= (RadioButton) findViewById(R.id.radio_expert);
		radioBtnTab6.setOnCheckedChangeListener(this);
	}

	/**
	 * Runs for every checked-state change of the seven tab radios, including the changes it makes
	 * itself: the setChecked(false) calls below re-enter with isChecked false and fall through the
	 * first test, so only a newly checked button does any work.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int checkId = buttonView.getId();
			// Without a login only the main page radio may open its tab; any other radio opens the
			// login screen instead.
			if(!RunTimeManager.isLogin()) {
				if(checkId != R.id.radio_main_page) {
					gotoLoginPage();
					// The group checks the tapped button after this listener; uncheck it then, so
					// that a later tap on it opens its tab.
					final RadioGroup group = (RadioGroup) buttonView.getParent();
					group.post(new Runnable() {
						public void run() {
							group.clearCheck();
						}
					});
					return;	
				}
			}
			
			// Clears every radio in both groups except the tapped one, because a RadioGroup keeps
			// only its own children exclusive and the tabs are split across two groups.
			int childCount = radioGroup0.getChildCount();
			// A button found in radioGroup1 ends this false, so radio_extra_1 gets checked below;
			// a button found only in radioGroup0 leaves it true, so radio_extra_2 gets checked.
			boolean isCheckedInFirstPage = true;
			for (int i = 0; i < childCount; i++) {
				View child = radioGroup0.getChildAt(i);
				if (child instanceof RadioButton) {
					if(child.getId() != checkId) {
						((RadioButton) child).setChecked(false);
					} else if (child.getId() == checkId) {
						((RadioButton) child).setChecked(true);
						isCheckedInFirstPage = true;
					}
				}
			}
			childCount = radioGroup1.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = radioGroup1.getChildAt(i);
				if (child instanceof RadioButton) {
					if(isChecked && child.getId() != checkId) {
						((RadioButton) child).setChecked(false);
					} else if (child.getId() == checkId) {
						((RadioButton) child).setChecked(true);
						isCheckedInFirstPage = false;
					}
				}
			}
			if (isCheckedInFirstPage) {
				RadioButton rb = (RadioButton) findViewById(R.id.radio_extra_2);
				rb.setChecked(true);
			} else {
				RadioButton rb = (RadioButton) findViewById(R.id.radio_extra_1);
				rb.setChecked(true);
			}
			// Maps the radio id to its tab tag; an id outside the seven cases leaves the current
			// tab unchanged.
			switch (checkId) {
			case R.id.radio_main_page:
				mHost.setCurrentTabByTag(TAB_TAG_MAIN_PAGE);
				break;
			case R.id.radio_traffic_police:
				mHost.setCurrentTabByTag(TAB_TAG_TRAFFIC_POLICE);
				break;
			case R.id.radio_account:
				mHost.setCurrentTabByTag(TAB_TAG_ACCOUNT);
				break;
			case R.id.radio_drive_car:
				mHost.setCurrentTabByTag(TAB_TAG_DRIVE_CAR);
				break;
			case R.id.radio_use_car:
				mHost.setCurrentTabByTag(TAB_TAG_USE_CAR);
				break;
			case R.id.radio_expert:
				mHost.setCurrentTabByTag(TAB_TAG_EXPERT);
				break;
			case R.id.radio_youhui:
				mHost.setCurrentTabByTag(TAB_TAG_PRIVILEGE);
				break;
			}
		}
	}

	/**
	 * Selects a tab by tag as if its radio were tapped, then lets that tab's activity open the
	 * sub-page at getSubTabIndex. A null action or an unknown tag does nothing.
	 */
	public void switchPage(PageSwitchActionModel action) {
		if(action==null)return;
		RadioButton radioButton = getRadioButtonByTabTag(action.getTabTag());
		if(radioButton != null) {
			onCheckedChanged(radioButton, true);
			// Null when that tab's activity has not yet run onCreate, in which case the sub-page
			// index is dropped.
			ParentActivity parentActivity = getActivityByTabTag(action.getTabTag());
			if(parentActivity != null) {
				parentActivity.switchToPage(action.getSubTabIndex());
			}
			// When the button belongs to radioGroup1, the Workspace is moved to its screen 1.
			View child = radioGroup1.findViewById(radioButton.getId());
			if(child != null) {
				tabsViewScroller.changeCurrentScreen(1);
			}
		}
	}
	
	/**
	 * Returns the radio for a tab tag, or null for a null or unknown tag; TAB_TAG_PRIVILEGE maps
	 * to radio_youhui.
	 */
	private RadioButton getRadioButtonByTabTag(String tag) {
		RadioButton radioButton = null;
		if(tag == null) {
			return null;
		}
		if(tag.equals(TAB_TAG_MAIN_PAGE)) {
			radioButton = (RadioButton)findViewById(R.id.radio_main_page);
		} else if(tag.equals(TAB_TAG_TRAFFIC_POLICE)) {
			radioButton = (RadioButton)findViewById(R.id.radio_traffic_police);
		} else if(tag.equals(TAB_TAG_ACCOUNT)) {
			radioButton = (RadioButton)findViewById(R.id.radio_account);
		} else if(tag.equals(TAB_TAG_DRIVE_CAR)) {
			radioButton = (RadioButton)findViewById(R.id.radio_drive_car);
		} else if(tag.equals(TAB_TAG_USE_CAR)) {
			radioButton = (RadioButton)findViewById(R.id.radio_use_car);
		} else if(tag.equals(TAB_TAG_PRIVILEGE)) {
			radioButton = (RadioButton)findViewById(R.id.radio_youhui);
		} else if(tag.equals(TAB_TAG_EXPERT)) {
			radioButton = (RadioButton)findViewById(R.id.radio_expert);
		}  
		return radioButton;
	}
	
	/**
	 * Reads the static instance that each tab activity stores in onCreate, so the result is the
	 * most recently created one, or null if none has been created.
	 */
	private ParentActivity getActivityByTabTag(String tag) {
		ParentActivity activity = null;
		if(tag == null) {
			return null;
		}
		if(tag.equals(TAB_TAG_MAIN_PAGE)) {
			activity = (ParentActivity)MainPageActivity.ativity;
		} else if(tag.equals(TAB_TAG_TRAFFIC_POLICE)) {
			activity = (ParentActivity)TrafficPoliceActivity.ativity;
		} else if(tag.equals(TAB_TAG_ACCOUNT)) {
			activity = (ParentActivity)AccountActivity.ativity;
		} else if(tag.equals(TAB_TAG_DRIVE_CAR)) {
			activity = (ParentActivity)DriveCarActivity.ativity;
		} else if(tag.equals(TAB_TAG_USE_CAR)) {
			activity = (ParentActivity)UseCarActivity.ativity;
		} else if(tag.equals(TAB_TAG_PRIVILEGE)) {
			activity = (ParentActivity)PrivilegeActivity.ativity;
		} else if(tag.equals(TAB_TAG_EXPERT)) {
			activity = (ParentActivity)ExpertActivity.ativity;
		}  
		return activity;
	}
	
	// 绑定相应tab的Intent
	private void setupIntent() {
		// Tabs are added in the order shown, and buildTabSpec bundles the tag, label, icon and
		// activity intent of each.
		mHost = this.getTabHost();
		TabHost localTabHost = this.mHost;
		localTabHost.addTab(buildTabSpec(TAB_TAG_MAIN_PAGE, R.string.tab_name_main_home,
				R.drawable.tab_item_main_page, mMainPageIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_TRAFFIC_POLICE, R.string.tab_name_traffic_police,
				R.drawable.tab_item_traffic_police, mTrafficPoliceIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_ACCOUNT, R.string.tab_name_account,
				R.drawable.tab_item_account, mAccountIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_DRIVE_CAR, R.string.tab_name_drive_car,
				R.drawable.tab_item_drive_car, mDriveCarIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_USE_CAR, R.string.tab_name_use_car,
				R.drawable.tab_item_use_car, mUseCarIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_EXPERT, R.string.tab_name_expert,
				R.drawable.tab_item_expert, mExpertIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_PRIVILEGE, R.string.tab_name_privilege,
				R.drawable.tab_item_privilege, mPrivilegeIntent));
	}

	/**
	 * Uses mHost, so it can only run after setupIntent has assigned it.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}
	
	private void gotoLoginPage() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String content, int requestCode) {
		if(content != null) {
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(content.getBytes()));
			Boolean isLoginSuccess = parseIsLoginSuccessXml(is);
			Message message = new Message();
			message.obj = isLoginSuccess;
			message.what = 0;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Created along with the activity, so it is bound to the thread that built it. A false result
	 * reopens login; a true one marks the runtime as logged in and saves the user info.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj instanceof Boolean) {
				Boolean isLoginSuccess = (Boolean)msg.obj;
				if(!isLoginSuccess) {
					gotoLoginPage();
				} else {
					RunTimeManager.setLogin(true);
					RunTimeManager.saveUserInfo(TabhostActivity.this);
					showToast("登录成功");
				}
			}
		}
		
	};
	
	/**
	 * Walks every start tag. A code element whose text parses to a number above zero marks
	 * success, and the text of the result element is kept as the session id, which is stored only
	 * on success. For example, code 1 with result abc yields true and session id abc, while code 0
	 * or non-numeric text such as x (parsed as -1) yields false. A parse or read error ends the
	 * walk and returns whatever was found before it.
	 */
	private boolean parseIsLoginSuccessXml(InputStream is) {
		boolean isLoginSuccess = false;
		String sessionId = null;
		XmlPullParser   xmlPullParser   =   Xml.newPullParser();   
		try {
			xmlPullParser.setInput(is, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlPullParser.getName();
					if (name.equalsIgnoreCase("code")) {
						String value = xmlPullParser.nextText();
						int code = -1;
						try{
							code = Integer.parseInt(value);
						}catch(NumberFormatException e) {e.printStackTrace();}						
						if (code > 0) {
							isLoginSuccess = true;
						}
					} else if(name.equalsIgnoreCase("result")) {
						sessionId = xmlPullParser.nextText();
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(isLoginSuccess) {
			RunTimeManager.setSessionId(sessionId);
		}
		return isLoginSuccess;
	}

	private void showToast(String msg) {
		Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
}
