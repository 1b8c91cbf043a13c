/*
 * A LinearLayout form where the user picks a driving licence's home city from a dialog and enters
 * a licence number and a record number, then either binds that licence to the current user or
 * looks up its penalty points. Button clicks build POST parameter lists and hand them to
 * ConnectionManager; replies arrive in receive, which parses the XML and posts a Message to
 * handler, which then finishes the host activity, opens the result activity or shows a toast. A
 * city must be chosen, setting cityModel, before either request passes validation; searchFailed is
 * written during parsing and read in handler.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorsatro.carAid.KoufenSearchResultActivity;
import com.lorsatro.carAid.R;
import com.lorsatro.carAid.SearchDriverScoreActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.model.KouFenResultItem;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.util.Configs;
import com.lorsatro.carAid.view.MySpinnerView;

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

public class SearchDriverKoufen extends LinearLayout implements  View.OnClickListener, Component, NetWorkClient{
	
	/**
	 * These request codes tag each RequestModel and are reused as Message.what, so receive and
	 * handler branch on the same values.
	 */
	private static final int REQUEST_ID_BIND_DRIVER = 0;
	private static final int REQUEST_ID_SEARCH = 1;
	
	public SearchDriverKoufen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchDriverKoufen(Context context) {
		this(context, null);
	}

	/**
	 * Shown as a spinner but handled as a plain click target that opens the city choice dialog.
	 */
	private MySpinnerView driverAeraSpinner;
	private Button bindBtn;
	private Button searchBtn;
	private EditText driverNoEditText;
	private EditText driverDocumentNoEditText;
	// set by parseKoufenResult when the search reply could not be read
	private boolean searchFailed;

	/**
	 * Child views exist only after inflation, so lookups and listeners are set here; the layout
	 * must contain all five ids or the later calls fail.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		driverAeraSpinner = (MySpinnerView) findViewById(R.id.driver_aera_spinnew);
		driverAeraSpinner.setOnClickListener(this);
		
		bindBtn = (Button) findViewById(R.id.btn_bind);
		bindBtn.setOnClickListener(this);
		
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(this);
		
		driverNoEditText = (EditText) findViewById(R.id.edit_driver_license_id);
		driverDocumentNoEditText = (EditText) findViewById(R.id.edit_driver_record_id);
	}
	
	@Override
	public void onClick(View v) {
		// The three click targets are told apart by comparing view ids, so this view is the click
		// listener for the spinner and both buttons.
		int viewId = v.getId();
		if (viewId == bindBtn.getId()) {//扣分绑定
			if (checkInputValid()) {
				String param = driverNoEditText.getText().toString();
				// Binding sends username, driveno, fileno and drivercity; the search below sends
				// the same values under sfzhm, dabh and city, with the city id turned into text by
				// appending "".
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
				params.add(new BasicNameValuePair("driveno", param));
				param = driverDocumentNoEditText.getText().toString();
				params.add(new BasicNameValuePair("fileno", param));
				params.add(new BasicNameValuePair("drivercity", cityModel.getCityId() + ""));
				String url = getResources().getString(R.string.add_binding_driver_url);
				RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_BIND_DRIVER, getContext());
				requestModel.postParams = params;
				requestModel.isPostRequest = true;
				request(requestModel);
			} 
		} else if (viewId == searchBtn.getId()) {
			if (checkInputValid()) {
				String param = driverNoEditText.getText().toString();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
				params.add(new BasicNameValuePair("sfzhm", param));
				param = driverDocumentNoEditText.getText().toString();
				params.add(new BasicNameValuePair("dabh", param));
				params.add(new BasicNameValuePair("city", cityModel.getCityId() + ""));
				String url = getResources().getString(R.string.koufen_search_url);
				RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_SEARCH, getContext());
				requestModel.postParams = params;
				requestModel.isPostRequest = true;
				request(requestModel);
			}
		} else if (viewId == driverAeraSpinner.getId()) {//选择驾驶证归属地
			// The dialog builder, its adapter and listener are built on the first spinner click
			// only, then reused for every later click.
			if (dialog == null) {
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The modulo keeps the index inside aeras even if which were out of range;
						// with six cities, which 6 maps to index 0.
						CityModel model = aeras[which%aeras.length];
						// CITY_ID_HZ only opens a browser page and does not change cityModel, so the
						// previous choice, or none, stays in force for validation.
						if (model.getCityId() == Configs.CITY_ID_HZ) {//杭州需要跳转web 查询
							Intent it = new Intent("android.intent.action.VIEW",
	                                Uri
	                                        .parse(getResources().getString(
	                                                R.string.hangzhou_search_driver_weizhang_url)));
	                        getContext().startActivity(it);
						} else {
							SearchDriverKoufen.this.cityModel = model;
							driverAeraSpinner.setText(SearchDriverKoufen.this.cityModel.getCityName());
							//认真设计输入hint 文字
							if (cityModel.getCityId() == Configs.CITY_ID_JX) {
								driverDocumentNoEditText.setHint("请输入完整档案编号");
							} else if(cityModel.getCityId() == Configs.CITY_ID_SX) {
								driverDocumentNoEditText.setHint("请输入完整档案编号");
							} else if(cityModel.getCityId() == Configs.CITY_ID_WZ) {
								driverDocumentNoEditText.setHint("请输入完整档案编号");
							} else if(cityModel.getCityId() == Configs.CITY_ID_JH) {
								driverDocumentNoEditText.setHint("请输入档案编号后3位");
							} else if(cityModel.getCityId() == Configs.CITY_ID_NB) {
								driverDocumentNoEditText.setHint("请输入档案编号后4位");
							}
						}
					}
				};
				
				dialog = new AlertDialog.Builder(getContext());
				int size =  aeras.length;
				String[] citys = new String[size];
				for (int iLoop = 0; iLoop < size; iLoop++) {
					citys[iLoop] = aeras[iLoop].getCityName();
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, citys);
				dialog.setTitle("请选择驾驶证归属地");
				dialog.setAdapter(adapter, onclickListener);
				dialog.create();
			}
			dialog.show();
		}
	}

	//跳转到绑定驾驶证  列表
	public void switchToBindingDriversListPage() {
		// Only a SearchDriverScoreActivity host is finished; in any other context a successful
		// bind leaves the page as it is.
		Context context = getContext();
		if (context instanceof SearchDriverScoreActivity) {
			SearchDriverScoreActivity activity = (SearchDriverScoreActivity)context;
			activity.finish();
		}
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// A null reply is dropped silently: no message is posted, so the user sees no toast.
		if (result != null) {
			// The reply string is wrapped as a byte stream because both parsers read from an
			// InputStream.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			if (requestCode == REQUEST_ID_BIND_DRIVER) {//绑定驾驶证 解析
				Boolean bindSuccess = parseResult(dis);
				Message msg = new Message();
				msg.what = REQUEST_ID_BIND_DRIVER;
				msg.obj = bindSuccess;
				handler.sendMessage(msg);
			} else if (requestCode == REQUEST_ID_SEARCH) {//查询扣分信息 解析
				KouFenResultItem kouFenResultItem = parseKoufenResult(dis);
				Message msg = new Message();
				msg.what = REQUEST_ID_SEARCH;
				msg.obj = kouFenResultItem;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Handler() binds to the looper of the thread that constructs this view, so the UI work below
	 * runs on that thread rather than in receive.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == REQUEST_ID_BIND_DRIVER) {
				// parseResult returns false when no result tag was found or parsing failed, so that
				// case shows the failure.
				if (msg.obj instanceof Boolean) {//绑定驾驶证
					// A parse error also yields false from parseResult, so network-level and
					// server-side failures share one toast.
					boolean bindSuccess = (Boolean)msg.obj;
					if (bindSuccess) {
						switchToBindingDriversListPage();
					} else {
						showToast("绑定驾驶证失败，请重新绑定");
					}
				}
			} else if (msg.what == REQUEST_ID_SEARCH) {
				if (msg.obj instanceof KouFenResultItem) {//查询扣分信息成功，跳转到新的页面进行显示
					Intent intent = new Intent(getContext(), KoufenSearchResultActivity.class);
					KouFenResultItem model = (KouFenResultItem) msg.obj;
					// The record number is read from the field when the reply is handled, not when
					// the request was sent, so edits made in between are what the result page
					// shows.
					model.setDocumentNo(driverDocumentNoEditText.getText().toString());
					intent.putExtra(KoufenSearchResultActivity.BUNDLE_KEY_DATA, model);
					getContext().startActivity(intent);
				} else if (searchFailed) {
					showToast("请求失败，请重新查询");
				} else {
					showToast("没有找到相应的扣分信息");
				}
			}
		};
	};
	
	/**
	 * Returns true only if a result tag's text is exactly "true"; "<result>true</result>" gives
	 * true, while "TRUE" or " true" give false, and a later result tag overrides an earlier one.
	 */
	private Boolean parseResult(InputStream is) {
		Boolean result = false;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName.equals("result")) {
						String resultStr = parser.nextText();
						if (resultStr != null && "true".equals(resultStr)) {
							result = new Boolean(true);
						} else {
							result = new Boolean(false);
						}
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
		
		return result;
	}
	
	/**
	 * Each driver tag starts a new item and the field tags fill the current one, so with several
	 * driver elements only the last is returned.
	 */
	private KouFenResultItem parseKoufenResult(InputStream is) {
		KouFenResultItem model = null;
		// Reset on each call so a failure from an earlier search does not change the toast for
		// this one.
		searchFailed = false;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName.equals("driver")) {
						model = new KouFenResultItem();
					} else if (nodeName.equals("sfzhm")) {
						model.setDriverNo(parser.nextText());
					} else if (nodeName.equals("truename")) {
						model.setDriverName(parser.nextText());
					} else if (nodeName.equals("cleantime")) {
						model.setTime(parser.nextText());
					} else if (nodeName.equals("score")) {
						model.setScore(parser.nextText());;
					}
					
					break;
				}
				eventType = parser.next();
			}
			is.close();
			// A reply without any driver tag returns null here while searchFailed stays false.
			return model;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only through the catch blocks, marking the failure for handler.
		searchFailed = true;
		return null;
	}
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text,
                Toast.LENGTH_SHORT);
		// The toast is centred on screen instead of using the default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	/**
	 * Checks city, then licence number, then record number, toasting only the first problem; text
	 * that is only whitespace counts as empty.
	 */
	private boolean checkInputValid() {
		boolean valid = false;
		if (cityModel == null) {
			showToast("请选择驾驶证归属地");
		} else {
			String text = driverNoEditText.getText().toString().trim();
			if (text.length() == 0) {
				showToast("请输入驾驶证");
			} else {
				text = driverDocumentNoEditText.getText().toString().trim();
				if (text.length() == 0) {
					showToast("请输入档案编号");
				} else {
					valid = true;
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Lifecycle hooks from Component; this form keeps no state that needs pausing or resuming.
	 */
	@Override
	public void onForeground() {
	}

	@Override
	public void onBackground() {
	}
	//城市相关信息
	private CityModel[] aeras = {new CityModel(Configs.CITY_ID_HZ, "杭州", "hangzhou"),new CityModel(Configs.CITY_ID_SX, "绍兴", "shaoxing"), new CityModel(Configs.CITY_ID_WZ, "温州", "wenzhou"), new CityModel(Configs.CITY_ID_JH, "金华",
                "jinhua"),new CityModel(Configs.CITY_ID_NB, "宁波", "ningbo"), new CityModel(Configs.CITY_ID_JX, "嘉兴",
                        "jiaxing")};
	/**
	 * Stays null until a city other than CITY_ID_HZ is picked, and checkInputValid rejects both
	 * requests while it is null.
	 */
	private CityModel cityModel;
	/**
	 * Cached builder; show() is called on it for each click, so the city list is built once.
	 */
	private AlertDialog.Builder dialog;
}
