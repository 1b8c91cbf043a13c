/*
 * Shows the signed-in user's bound driver licenses in a list and lets the user run a points
 * (kou-fen) search, view a license's details or unbind it. Each action sends a POST through
 * ConnectionManager tagged with one of three request codes. receive parses the XML reply with a
 * pull parser and passes the result to the Handler under the same code, and the Handler refreshes
 * the list, opens the result screen or shows a toast. searchedRecordNo, deletingModel and
 * searchDriverFailCode carry state from the request or parse step to the Handler, so a newer
 * request of the same kind overwrites them. The Handler relies on the views and adapter that
 * onFinishInflate sets up.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.KoufenSearchResultActivity;
import com.lorsatro.carAid.R;
import com.lorsatro.carAid.SearchDriverScoreActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.DriverLicenseModel;
import com.lorsatro.carAid.model.KouFenResultItem;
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

/**
 * 查询驾驶证信息的列表
 * 
 */
public class BindingDriverLicenseList extends LinearLayout implements
Component, NetWorkClient, View.OnClickListener, AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener {
	private ListView list;
	/**
	 * The Handler replaces this field with each newly parsed list instead of filling it in place,
	 * and unbinding removes a row. The adapter reads the field on every call, so it always follows
	 * the current list.
	 */
	private ArrayList<DriverLicenseModel> dataList = new ArrayList<DriverLicenseModel>();
	private MyAdatper adapter;
	// the record number of the last kou-fen search, and the binding of the last unbind request
	private String searchedRecordNo;
	private DriverLicenseModel deletingModel;
	private Button searchOtherDriver;
	/**
	 * The order matters: in onItemLongClick, the dialog's which index 0, 1 or 2 is matched to
	 * these entries, which are search, driver info and unbind.
	 */
	private final static String[] LONG_CLICK_ACTIONS={"扣分查询","驾驶人信息","解除绑定"};
	/**
	 * These codes tag each RequestModel, are handed back to receive, and are reused as
	 * Message.what so the Handler can tell the three replies apart.
	 */
	private final static int REQUEST_ID_GET_BINDING_DRIVER_LICENSE_LIST = 0;
	private final static int REQUEST_ID_GET_DRIVER_KOUFEN_RESULT = 1;
	private final static int REQUEST_ID_DEL_BINDING_DRIVER_LICENSE = 2;
	private TextView textTip;
	/**
	 * 保存绑定的查询失败信息
	 */
	private String searchDriverFailCode;
	/**
	 * A new builder is made on every long press, so this only ever holds the last menu shown.
	 */
	private AlertDialog.Builder dialog;
	
	/**
	 * 第一次加载的时候，让progressdialog显示
	 * 否则不显示
	 */
	private boolean firstTime = true;
	
	/**
	 * The Handler is created with the view, so it runs on that thread's Looper; receive only
	 * parses and posts, and every view change happens in here.
	 */
	private Handler handler = new Handler() {  	
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == REQUEST_ID_GET_BINDING_DRIVER_LICENSE_LIST) {
				// The new list is put in place here, on the thread that lays the list out. A parse
				// error (null) is shown the same as an empty list.
				dataList = msg.obj != null ? (ArrayList<DriverLicenseModel>) msg.obj
						: new ArrayList<DriverLicenseModel>();
				adapter.notifyDataSetChanged();
				if (dataList.size() > 0) {
					setDriverListVisibility(View.VISIBLE);
					setSearchButtonVisibility(View.VISIBLE);
					findViewById(R.id.loading_msg).setVisibility(View.GONE);
				} else {
					// The list container is hidden, and the loading text view is reused to show
					// this tip.
					textTip.setText("\n\n\n暂无绑定的驾驶证\n\n\n请点击下面的按钮进入查询和绑定页面");
					textTip.setVisibility(View.VISIBLE);
					setDriverListVisibility(View.GONE);
					setSearchButtonVisibility(View.VISIBLE);
				}
			} else if (msg.what == REQUEST_ID_GET_DRIVER_KOUFEN_RESULT) { // 查询
				// The reply carries no record number, so the one stored by searchKoufen is
				// attached. A null result, from a reply with no driver element or a parse error,
				// falls to the toast branch.
				if (msg.obj instanceof KouFenResultItem) {
					Intent intent = new Intent(getContext(),
							KoufenSearchResultActivity.class);
					KouFenResultItem model = (KouFenResultItem) msg.obj;
					model.setDocumentNo(searchedRecordNo);
					intent.putExtra(KoufenSearchResultActivity.BUNDLE_KEY_DATA, model);
					getContext().startActivity(intent);
				} else {
					// The value "-3" comes from a code element in the reply just parsed; any other
					// failure gets the not-found message.
					if ("-3".equals(searchDriverFailCode)) {
						showToast("请求失败，请重新查询");
					} else {
						showToast("没有找到相应的扣分信息");
					}
				}
			} else if (msg.what == REQUEST_ID_DEL_BINDING_DRIVER_LICENSE) {
				// msg.obj is always the Boolean produced by parseDelCarResponseXml, so this cast
				// cannot meet another type.
				if ((Boolean) msg.obj) {
					showToast("操作成功");
					// The row asked for is removed, unless a reload has replaced it since.
					if (dataList.remove(deletingModel)) {
						adapter.notifyDataSetChanged();
					}
				} else {
					showToast("操作失败");
				}
			}
		};
	};

	public BindingDriverLicenseList(Context context) {
		this(context, null);
	}

	public BindingDriverLicenseList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		list = (ListView) findViewById(R.id.driver_license_list);
		textTip = (TextView) findViewById(R.id.loading_msg);
		searchOtherDriver = (Button) findViewById(R.id.search_other_driver);
		searchOtherDriver.setOnClickListener(this);
		adapter = new MyAdatper();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// Both containers stay hidden until the first list reply decides whether to show the list
		// or the empty-list tip.
		setDriverListVisibility(View.GONE);
		setSearchButtonVisibility(View.GONE);
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 设置显示或者隐藏
	 * @param visibility
	 */
	private void setDriverListVisibility(int visibility) {
		View view = findViewById(R.id.driver_license_list_container);
		view.setVisibility(visibility);
	}

	private void setSearchButtonVisibility(int visibility) {
		View view = findViewById(R.id.button_container);
		view.setVisibility(visibility);
	}

	/**
	 * 联网，获取绑定的列表
	 */
	private void getBindingCars(final boolean needLoadingDialog) {
 		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		String url = getResources().getString(R.string.get_binding_drivers_url);
		RequestModel requestModel = new RequestModel(this, url,
				REQUEST_ID_GET_BINDING_DRIVER_LICENSE_LIST, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		// onForeground passes true only on its first call, so only the first load shows a waiting
		// dialog.
		requestModel.needWaitingDialog = needLoadingDialog;
		request(requestModel);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is looked up when the user picks an action, using the position captured
				// at the long press and whatever list is current at that moment.
				final DriverLicenseModel model = dataList.get(position);
				if (which == 0) {
					searchKoufen(model);
				} else if (which == 1) {
					showDriverInfoDialog(model);
				} else if (which == 2) {
					deleteBindDriver(model);
				}
			}
		};
		dialog = new AlertDialog.Builder(getContext());
		ListAdapter adapter = new ArrayAdapter<String>(getContext(),
				R.layout.city_aera_spinner_item, LONG_CLICK_ACTIONS);
		dialog.setTitle("请选择操作类型");
		dialog.setAdapter(adapter, onclickListener);
		dialog.create();
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also start a points
		// search for the same row.
		return true;
	}

	private void showDriverInfoDialog(DriverLicenseModel model) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View view = LayoutInflater.from(builder.getContext()).inflate(
				R.layout.traffic_police_koufen_driver_info, null);
		builder.setView(view);
		builder.setTitle("驾驶人信息");
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The fields are filled after show(), but the dialog holds the same inflated view, so the
		// values still appear.
		TextView textView = (TextView) view.findViewById(R.id.driver_city);
		textView.setText(model.getCityName());

		TextView textView1 = (TextView) view.findViewById(R.id.driver_no);
		textView1.setText(model.getLicenseNo());

		TextView textView2 = (TextView) view.findViewById(R.id.record_no);
		textView2.setText(model.getRecordNo());
		Button button = (Button) view.findViewById(R.id.close_dialog);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void deleteBindDriver(DriverLicenseModel model) {
		// The row is remembered so the Handler can remove it once the server confirms. A second
		// unbind sent before the first reply arrives replaces it.
		deletingModel = model;
		String url = getResources().getString(R.string.del_binding_driver_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The numeric id is turned into a string by concatenating it with an empty string.
		params.add(new BasicNameValuePair("id", model.getId() + ""));
		RequestModel requestModel = new RequestModel(this, url,
				REQUEST_ID_DEL_BINDING_DRIVER_LICENSE, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DriverLicenseModel model = dataList.get(position);
		searchKoufen(model);
	}

	/**
	 * 进行扣分查询
	 * @param model 驾驶证信息
	 */
	private void searchKoufen(DriverLicenseModel model) {
		// A null model sends nothing, and nothing reaches the Handler.
		if (model != null) {
			// The record number is stored before sending because the result screen needs it and
			// the reply does not return it.
			searchedRecordNo = model.getRecordNo();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", RunTimeManager
					.getUserName()));
			// The server keys are sfzhm for the license number, dabh for the record number and
			// city for the city id.
			params.add(new BasicNameValuePair("sfzhm", model.getLicenseNo()));
			params.add(new BasicNameValuePair("dabh", model.getRecordNo()));
			params.add(new BasicNameValuePair("city", model.getCityId() + ""));
			String url = getResources().getString(R.string.koufen_search_url);
			RequestModel requestModel = new RequestModel(this, url,
					REQUEST_ID_GET_DRIVER_KOUFEN_RESULT, getContext());
			requestModel.postParams = params;
			requestModel.isPostRequest = true;
			request(requestModel);
		}
	}

	private class MyAdatper extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdatper() {
			inflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the row position, not the model's id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and only the license-number text is reset for
			// the new row.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.traffic_police_koufen_driver_info_list_item,
						null);
			}
			DriverLicenseModel model = dataList.get(position);
			TextView driverLicenseTextView = (TextView) convertView
					.findViewById(R.id.driver_lincense_no);
			driverLicenseTextView.setText(model.getLicenseNo());
			return convertView;
		}
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// A null result posts nothing, so the screen keeps its current state, for example the
		// loading text on the first load.
		if (result != null) {
			// The reply string is turned back into a byte stream because the pull parsers read
			// from an InputStream.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					result.getBytes()));
			if (requestCode == REQUEST_ID_GET_BINDING_DRIVER_LICENSE_LIST) {
				handler.sendMessage(handler.obtainMessage(
						REQUEST_ID_GET_BINDING_DRIVER_LICENSE_LIST, parseBindingCars(dis)));
			} else if (requestCode == REQUEST_ID_GET_DRIVER_KOUFEN_RESULT) {
				KouFenResultItem model = parseKoufenResult(dis);
				Message msg = new Message();
				msg.obj = model;
				msg.what = REQUEST_ID_GET_DRIVER_KOUFEN_RESULT;
				handler.sendMessage(msg);
			} else if (requestCode == REQUEST_ID_DEL_BINDING_DRIVER_LICENSE) {
				Boolean success = parseDelCarResponseXml(dis);
				Message msg = new Message();
				msg.obj = success;
				msg.what = REQUEST_ID_DEL_BINDING_DRIVER_LICENSE;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onBackground() {
	}

	@Override
	public void onForeground() {
		// For example, the first call passes true and shows the dialog, then firstTime becomes
		// false so later foregrounds reload the list silently.
		getBindingCars(firstTime);
		if (firstTime) {
			firstTime = false;
		}
		if (textTip != null) {
			// The loading text is set after the request is queued. The Handler later hides it when
			// rows exist or replaces it with the empty-list tip.
			textTip.setText("\n\n\n正在加载绑定的驾驶证列表...");
		}
	}

	public void switchToSearchDriverPage() {
		Intent intent = new Intent(getContext(),
				SearchDriverScoreActivity.class);
		getContext().startActivity(intent);
	}

	public void switchToBindingListPage() {

	}

	@Override
	public void onClick(View v) {
		// Only the search button is registered with this listener, so other ids are ignored.
		if (v.getId() == searchOtherDriver.getId()) {
			switchToSearchDriverPage();
		}
	}

	private boolean parseDelCarResponseXml(InputStream is) {
		boolean addSuccess = false;
		String resultValue = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();// 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The element name is matched case-insensitively. Once any result element
					// reads exactly "true", the answer stays true. On a parse or IO error, the
					// method returns whatever it had found before the error.
					if (parser.getName().equalsIgnoreCase("result")) {
						resultValue = parser.nextText();
						if ("true".equals(resultValue)) {
							addSuccess = true;
						}
					}
					break;
				default:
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
		return addSuccess;
	}

	private KouFenResultItem parseKoufenResult(InputStream is) {
		KouFenResultItem model = null;
		// The code is reset on every parse so that a "-3" from an earlier reply cannot affect this
		// one.
		searchDriverFailCode = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8"); // 为Pull解析器设置要解析的XML数据
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// The model is created only at a driver element, so a reply without one
					// returns null.
					if (tag.equals("driver")) {
						model = new KouFenResultItem();
					} else if (tag.equals("sfzhm")) {
						model.setDriverNo(parser.nextText());
					} else if (tag.equals("truename")) {
						model.setDriverName(parser.nextText());
					} else if (tag.equals("cleantime")) {
						model.setTime(parser.nextText());
					} else if (tag.equals("score")) {
						model.setScore(parser.nextText());
					} else if (tag.equals("code")) {
						String code = parser.nextText();
						if ("-3".equals(code)) {
							searchDriverFailCode = "-3";
						}
					}
					break;
				}
				event = parser.next(); // 进入下一个元素，并触发相应事件
			}
			is.close();
			// The model is returned as it stands, even if some fields were never filled; only the
			// error paths return null.
			return model;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private ArrayList<DriverLicenseModel> parseBindingCars(InputStream is) {
		ArrayList<DriverLicenseModel> models = null;
		DriverLicenseModel model = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8"); // 为Pull解析器设置要解析的XML数据
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list always exists. A
					// reply with no driver elements yields an empty list, not null.
					models = new ArrayList<DriverLicenseModel>();
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equals("driver")) {
						model = new DriverLicenseModel();
					} else if (tag.equals("driveno")) {
						model.setLicenseNo(parser.nextText());
					} else if (tag.equals("fileno")) {
						model.setRecordNo(parser.nextText());
					} else if (tag.equals("drivercity")) {
						model.setCityId(parser.nextText());
						// The city name is looked up through Configs from the code just read, so
						// drivercity must come before any use of the name.
						model.setCityName(Configs.getCityNameByCode(model
								.getCityId()));
					} else if (tag.equals("id")) {
						model.setId(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Each driver is appended at its closing tag, after its fields are read; for
					// example, two driver blocks give two entries in reply order.
					if (parser.getName().equalsIgnoreCase("driver")
							&& model != null) {
						models.add(model);
					}
					break;
				}
				event = parser.next(); // 进入下一个元素，并触发相应事件
			}
			is.close();
			return models;
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null return on a parse or IO error reaches the Handler, which shows it the same as an
		// empty list.
		return null;
	}

}
