/*
 * Lists the cars bound to the current user and lets them search a car's traffic violations, view
 * its details or unbind it. Each action posts a request through ConnectionManager tagged with one
 * of three request codes. The reply comes back to receive, which parses the XML with a pull parser
 * and posts the parsed value to a Handler under the same code. The Handler then updates dataList,
 * the adapter and the visibility of the list, tip and button containers, or opens the result page
 * or shows a toast. The fields searchedPlate and deleteBindingIndex are set when a request is sent
 * and read when its reply is handled.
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

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.SearchWeiZhangActivity;
import com.lorsatro.carAid.WeiZhangSearchResultActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.WeiZhangConditionsModel;
import com.lorsatro.carAid.model.WeiZhangResultItem;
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
 * Component supplies the onForeground and onBackground hooks, and NetWorkClient supplies the
 * request and receive pair that ConnectionManager calls back into. The three listener interfaces
 * route button taps, row taps and row long presses to this view.
 */
public class BindingCarNoList extends LinearLayout implements Component,
		NetWorkClient, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ListView list;
	private TextView textTip;
	private MyAdatper adapter;

	/**
	 * The Handler replaces this list as a whole, and the adapter reads the field on each call. Row
	 * positions from clicks therefore index the list that is currently shown.
	 */
	private ArrayList<WeiZhangConditionsModel> dataList = new ArrayList<WeiZhangConditionsModel>();
	// the plate of the car whose violations were asked for last
	private String searchedPlate;
	/**
	 * Set to the row being unbound before the delete request goes out, and read when its reply is
	 * handled.
	 */
	private int deleteBindingIndex;
	/**
	 * Only the first onForeground asks for a waiting dialog; later reloads run without one.
	 */
	private boolean firstTime = true;

	/**
	 * The request codes are also used as Message.what values, so receive and the Handler dispatch
	 * on the same numbers.
	 */
	private static final int REQUEST_ID_GET_BINDING_CAR_LIST = 0;
	private static final int REQUEST_ID_GET_CAR_WEIZHANG_LIST = 1;
	private static final int REQUEST_ID_DEL_BINDING_CAR = 2;

	/**
	 * The order matters: onItemLongClick maps index 0 to a violation search, 1 to the info dialog
	 * and 2 to unbinding.
	 */
	private static final String[] LONG_CLICK_ACTIONS = new String[] { "违章查询",
			"车辆信息", "解除绑定" };
	private AlertDialog.Builder dialog;
	private Button searchOtherCar;

	public BindingCarNoList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BindingCarNoList(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These lookups need the children to exist, so they run here, after inflation finishes,
		// and not in the constructors. Until then the fields stay null.
		list = (ListView) findViewById(R.id.car_list);
		textTip = (TextView) findViewById(R.id.loading_msg);
		searchOtherCar = (Button)findViewById(R.id.search_other_car);
		searchOtherCar.setOnClickListener(this);

		adapter = new MyAdatper();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		// 先隐藏车牌号列表的容器View
		setCarsListVisibility(GONE);
		// 先隐藏查询其他车的按钮
		setSearchButtonVisibility(GONE);
	}

	/**
	 * 没有绑定车的信息，显示提示文字和查询其他车按钮
	 */
	private void showNoBindingCarTip() {
		// The leading and inner line breaks pad the tip vertically inside the loading text view.
		textTip.setText("\n\n\n暂无绑定的车牌号\n\n\n请点击下面的按钮进入查询和绑定页面");
		textTip.setVisibility(VISIBLE);
		setCarsListVisibility(GONE);
		// 显示查询其他车按钮
		setSearchButtonVisibility(VISIBLE);
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return;
	}

	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs this
	 * view. Parsed results posted from receive are therefore applied to views on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == REQUEST_ID_GET_BINDING_CAR_LIST) {
				// A failed parse returns null, which is shown the same way as having no bound
				// cars.
				dataList = msg.obj != null ? (ArrayList<WeiZhangConditionsModel>) msg.obj
						: new ArrayList<WeiZhangConditionsModel>();
				// The adapter is told about the new list before the container is shown, so the
				// rows are current when the list becomes visible.
				adapter.notifyDataSetChanged();
				if (dataList.size() > 0) {
					// 显示车牌号列表
					setCarsListVisibility(VISIBLE);
					// 显示查询其他车按钮
					setSearchButtonVisibility(VISIBLE);
					// 隐藏loading view
					findViewById(R.id.loading_msg).setVisibility(GONE);
				} else {
					showNoBindingCarTip();
				}
			} else if (msg.what == REQUEST_ID_GET_CAR_WEIZHANG_LIST) {
				Intent intent = new Intent(getContext(),
						WeiZhangSearchResultActivity.class);
				ArrayList<WeiZhangResultItem> list = null;
				if (msg.obj instanceof ArrayList) {
					list = (ArrayList<WeiZhangResultItem>) msg.obj;
				}
				if ((list != null) && (list.size() != 0)) {
					// The plate was kept when the search was sent, so it belongs to the car that
					// was searched even if the list was reloaded since.
					intent.putExtra(WeiZhangSearchResultActivity.BUNDLE_KEY_CAR_PLATE,
							searchedPlate);
					intent.putExtra(WeiZhangSearchResultActivity.BUNDLE_KEY_DATA_LIST_STR, list);
					getContext().startActivity(intent);
				} else {
					showToast("没有找到相应的违章信息");
				}
			} else if (msg.what == REQUEST_ID_DEL_BINDING_CAR) {
				// Unboxing is safe here, because parseDelCarResponseXml returns a primitive
				// boolean that is boxed when it is put into the message.
				if ((Boolean) msg.obj) {
					showToast("操作成功");
					// The size check stops remove from throwing if the list was reloaded with
					// fewer rows while the delete request was pending.
					if (dataList.size() > deleteBindingIndex) {
						dataList.remove(deleteBindingIndex);
						adapter.notifyDataSetChanged();
					}
				} else {
					showToast("操作失败");
				}
			}
		}
	};

	/**
	 * Reads dataList through the outer field, so swapping the field and then calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	private class MyAdatper extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(getContext());

		public MyAdatper() {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the ListView has no recycled view to reuse. Otherwise the
			// recycled view just gets its plate text reset.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.traffic_police_weizhang_car_info_list_item,
						null);
			}
			WeiZhangConditionsModel model = dataList.get(position);
			TextView carNoTextView = (TextView) convertView
					.findViewById(R.id.car_no);
			carNoTextView.setText(model.getCarBrandNo());

			return convertView;
		}

	}

	/**
	 * 设置车牌号列表容器View的可见性
	 * <p/>
	 * VISIBLE\INVISIBLE\GONE
	 *
	 * @param visibility
	 */
	private void setCarsListVisibility(int visibility) {
		// Assumes the inflated layout contains car_list_container; findViewById would return null
		// otherwise.
		View view = findViewById(R.id.car_list_container);
		view.setVisibility(visibility);
	}

	/**
	 * 设置查询其他车辆按钮View的可见性
	 * <p/>
	 * VISIBLE\INVISIBLE\GONE
	 *
	 * @param visibility
	 */
	private void setSearchButtonVisibility(int visibility) {
		// Assumes the inflated layout contains button_container.
		View view = findViewById(R.id.button_container);
		view.setVisibility(visibility);
	}

	/**
	 * 请求绑定车牌号列表
	 *
	 * @param needLoadingDialog
	 */
	private void getBindingCars(boolean needLoadingDialog) {
		// Sends the logged-in user name as a POST parameter; the reply is handled under
		// REQUEST_ID_GET_BINDING_CAR_LIST.
		String url = getResources().getString(R.string.get_binding_cars_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", RunTimeManager
				.getUserName()));
		RequestModel requestModel = new RequestModel(this, url,
				REQUEST_ID_GET_BINDING_CAR_LIST, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		requestModel.needWaitingDialog = needLoadingDialog;
		request(requestModel);
	}

	@Override
	public void request(RequestModel requestModel) {
		// Every request goes through the shared ConnectionManager; the RequestModel carries this
		// view as the callback target and the request code.
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// A null result is dropped for all three codes. A failed delete then shows no toast, and
		// the list stays in its current state.
		if (result != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					result.getBytes()));
			if (requestCode == REQUEST_ID_GET_BINDING_CAR_LIST) {
				// The handler puts the new list in dataList, on the thread that lays the list
				// out. A null result sends no message and leaves the loading text in place.
				handler.sendMessage(handler.obtainMessage(REQUEST_ID_GET_BINDING_CAR_LIST,
						parseBindingCars(dis)));
			} else if (requestCode == REQUEST_ID_GET_CAR_WEIZHANG_LIST) {
				// Parsing runs here, before the Handler, so only the finished list crosses to the
				// Handler's thread.
				List<WeiZhangResultItem> list = parseWeiZhangResult(dis);
				Message msg = new Message();
				msg.what = REQUEST_ID_GET_CAR_WEIZHANG_LIST;
				msg.obj = list;
				handler.sendMessage(msg);
			} else if (requestCode == REQUEST_ID_DEL_BINDING_CAR) {
				// Wraps the primitive result so it can travel in Message.obj.
				Boolean success = parseDelCarResponseXml(dis);
				Message msg = new Message();
				msg.obj = success;
				msg.what = REQUEST_ID_DEL_BINDING_CAR;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onBackground() {
	}

	/**
	 * Reloads the bound cars every time the component comes to the foreground. The loading text is
	 * set after the request is queued, and only once the views are inflated.
	 */
	@Override
	public void onForeground() {
		getBindingCars(firstTime);
		if (firstTime) {
			// Flips the flag once, so the second and later calls pass false.
			firstTime = !firstTime;
		}
		if (textTip != null) {
			textTip.setText("\n\n\n正在加载绑定的车牌号列表...");
		}
	}

	public void switchToSearchCarWeiZhangPage(){
		Intent intent = new Intent(getContext(), SearchWeiZhangActivity.class);
		getContext().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Matches by id, because this listener is attached only to the search-other-car button.
		if(v.getId() == searchOtherCar.getId()){
			switchToSearchCarWeiZhangPage();
		}
	}

	/**
	 * 解析删除绑定车牌号的Response xml
	 *
	 * @param is
	 *            Response xml流
	 * @return 该次操作是否成功
	 */
	private boolean parseDelCarResponseXml(InputStream is) {
		// Becomes true only when a "result" element, with its name matched case-insensitively,
		// holds exactly "true". For example, <result>TRUE</result> leaves it false. On a parse or
		// IO error, the value reached so far is returned.
		boolean addSuccess = false;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("result")) {
						String text = parser.nextText();
						if ("true".equals(text)) {
							addSuccess = true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				type = parser.next();
			}
			if (is != null) {
				is.close();
			}
			return addSuccess;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addSuccess;
	}

	/**
	 * 解析绑定车牌号的Response xml
	 *
	 * @param is
	 *            Response xml流
	 * @return 车牌号列表
	 */
	private ArrayList<WeiZhangConditionsModel> parseBindingCars(InputStream is) {
		// Stays null until START_DOCUMENT creates the list. An error before or during parsing
		// makes the method return null, which the Handler shows as "no bound cars".
		ArrayList<WeiZhangConditionsModel> models = null;
		WeiZhangConditionsModel model = null;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<WeiZhangConditionsModel>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Names are matched case-sensitively. "carPlate" opens a record and its end
					// tag stores it, while the lowercase "carplate" child holds the plate text.
					// For example, <carPlate><carplate>X</carplate></carPlate> yields one model
					// with plate X.
					if (name.equals("carPlate")) {
						model = new WeiZhangConditionsModel();
					} else if (name.equals("carplate")) {
						model.setCarBrandNo(parser.nextText());
					} else if (name.equals("carframe")) {
						model.setCarFrameNo(parser.nextText());
					} else if (name.equals("engineno")) {
						model.setCarEngineNo(parser.nextText());
					} else if (name.equals("carcity")) {
						String cityIdStr = parser.nextText();
						// A city value that is not an integer, such as "abc", is stored as 0.
						int cityId = 0;
						try {
							cityId = Integer.parseInt(cityIdStr);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						model.setCityId(cityId);
					} else if (name.equals("id")) {
						model.setId(parser.nextText());
					} else if (name.equals("cartype")) {
						String carType = parser.nextText();
						model.setCarType(carType);
						// Only CARTYPE_SMALL is shown as a small car; every other value, including
						// an empty one, is shown as a large car.
						model.setCarTypeName(carType.equals(Configs.CARTYPE_SMALL) ? "小型车"
								: "大型车");
					}
					break;
				case XmlPullParser.END_TAG:
					// Only a closing "carPlate" adds the record, so fields outside such an element
					// never produce a row.
					if (parser.getName().equals("carPlate")) {
						if (model != null) {
							models.add(model);
						}
					}
					break;
				}
				type = parser.next();
			}
			if (is != null) {
				is.close();
			}
			return models;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// position is captured when the dialog opens, but dataList is read when an action is
		// chosen, so the row is looked up in the list as it is at that moment.
		DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					WeiZhangConditionsModel model = dataList.get(position);
					sendSearchRequest(model);
				} else if (which == 1) {
					WeiZhangConditionsModel model = dataList.get(position);
					showCarInfoDialog(model);
				} else if (which == 2) {
					// Stored before the request is sent, because the Handler needs it to remove
					// the row once the reply says the unbind succeeded.
					deleteBindingIndex = position;
					deleteBindCar(dataList.get(position));
				}
			}
		};
		// Each long press builds a new builder and replaces the field.
		dialog = new AlertDialog.Builder(getContext());
		ListAdapter adapter = new ArrayAdapter<String>(getContext(),
				R.layout.city_aera_spinner_item, LONG_CLICK_ACTIONS);
		dialog.setTitle("请选择操作类型");
		dialog.setAdapter(adapter, onclickListener);
		dialog.create();
		dialog.show();
		// Returning true consumes the long click, so lifting the finger does not also tap the row.
		return true;
	}

	/**
	 * 显示车辆信息的Dialog
	 *
	 * @param model
	 *            车辆信息Model
	 */
	private void showCarInfoDialog(WeiZhangConditionsModel model) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Inflates with the builder's context so the content matches the dialog's theme.
		View view = LayoutInflater.from(builder.getContext()).inflate(
				R.layout.traffic_police_weizhang_car_info, null);
		builder.setView(view);
		builder.setTitle("车辆信息");
		builder.setView(view);
		// The texts are filled in after show; they are set on views inside the inflated layout,
		// which the dialog already displays.
		final AlertDialog dialog = builder.create();
		dialog.show();
		TextView textView = (TextView) view.findViewById(R.id.car_type);
		textView.setText(model.getCarTypeName());
		textView = (TextView) view.findViewById(R.id.car_frame_no);
		textView.setText(model.getCarFrameNo());
		textView = (TextView) view.findViewById(R.id.car_plate_no);
		textView.setText(model.getCarBrandNo());
		// The layout's own close button dismisses the dialog, which is why the final local is
		// captured here.
		Button button = (Button) view.findViewById(R.id.close_dialog);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 删除绑定车牌号请求
	 *
	 * @param model
	 *            车辆信息Model
	 */
	private void deleteBindCar(WeiZhangConditionsModel model) {
		String url = getResources().getString(R.string.del_binding_cars_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The server identifies the binding by the model's id, which was parsed from the "id"
		// element.
		params.add(new BasicNameValuePair("id", "" + model.getId()));
		RequestModel requestModel = new RequestModel(this, url,
				REQUEST_ID_DEL_BINDING_CAR, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		// needWaitingDialog is not set here, so RequestModel's default applies.
		request(requestModel);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A short tap runs the same search as the first long-press action.
		WeiZhangConditionsModel model = dataList.get(position);
		sendSearchRequest(model);
	}

	/**
	 * 请求违章查询
	 *
	 * @param model
	 *            车辆信息Model
	 */
	private void sendSearchRequest(WeiZhangConditionsModel model) {
		// Kept so the result page can show which car was searched.
		searchedPlate = model.getCarBrandNo();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", RunTimeManager
				.getUserName()));
		// Sends the plate without its first two characters, for example "AB1234" becomes "1234". A
		// plate shorter than two characters makes substring throw.
		params.add(new BasicNameValuePair("carplate", model.getCarBrandNo()
				.substring(2)));
		params.add(new BasicNameValuePair("carframe", model.getCarFrameNo()));
		params.add(new BasicNameValuePair("fdjh", model.getCarEngineNo()));
		// Appending an empty string turns the type and city id into request strings; the city id
		// is 0 if it did not parse.
		params.add(new BasicNameValuePair("cartype", model.getCarType() + ""));
		params.add(new BasicNameValuePair("city", model.getCityId() + ""));
		String url = getContext().getResources().getString(
				R.string.weizhang_search_url);
		RequestModel requestModel = new RequestModel(this, url,
				REQUEST_ID_GET_CAR_WEIZHANG_LIST, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}

	/**
	 * 解析违章查询的Response xml
	 *
	 * @param is
	 *            Response xml流
	 * @return 违章信息列表
	 */
	private ArrayList<WeiZhangResultItem> parseWeiZhangResult(InputStream is) {
		// Follows the same pattern as parseBindingCars: each "violation" element becomes one item,
		// which is added at its end tag. The method returns null on error, and the Handler then
		// shows the "not found" toast.
		ArrayList<WeiZhangResultItem> models = null;
		WeiZhangResultItem model = null;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<WeiZhangResultItem>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// A child tag that appears before any "violation" would leave model null and
					// make the setter throw a NullPointerException, which neither catch clause
					// handles.
					if (name.equals("violation")) {
						model = new WeiZhangResultItem();
					} else if (name.equals("carplate")) {
						model.setCarPlate(parser.nextText());
					} else if (name.equals("cartype")) {
						model.setCarType(parser.nextText());
					} else if (name.equals("addtime")) {
						model.setAddTime(parser.nextText());
					} else if (name.equals("address")) {
						model.setAddress(parser.nextText());
					} else if (name.equals("action")) {
						model.setAction(parser.nextText());
					} else if (name.equals("score")) {
						model.setScore(parser.nextText());
					} else if (name.equals("money")) {
						model.setMoney(parser.nextText());
					} else if (name.equals("money")) {
						model.setDealPOliceAddress(parser.nextText());
					} else if (name.equals("state")) {
						model.setState(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Items are appended in document order, so the result page lists the
					// violations in the order the server sent them.
					if (parser.getName().equals("violation")) {
						if (model != null) {
							models.add(model);
						}
					}
					break;
				}
				type = parser.next();
			}
			if (is != null) {
				// The stream is closed only on the success path; it wraps an in-memory byte array.
				is.close();
			}
			return models;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
