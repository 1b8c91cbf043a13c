/*
 * Builds a car lookup form that collects plate, frame number, engine number, car type and home
 * city, then either binds the car to the current user or searches its traffic violations.
 * onFinishInflate must run before any click, since it looks up every child view and registers this
 * object as their click listener. The city dialog sets cityModel and adjusts the frame hint and
 * engine field, and checkInputValid and both request branches read that state. Each request goes
 * out through ConnectionManager with this object as its client, and the reply comes back through
 * receive, which parses the XML and hands the result as a Message to handler. handler then closes
 * the hosting SearchWeiZhangActivity after a successful bind, or opens
 * WeiZhangSearchResultActivity with the violation list.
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
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.SearchWeiZhangActivity;
import com.lorsatro.carAid.WeiZhangSearchResultActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.WeiZhangResultItem;
import com.lorsatro.carAid.util.Configs;
import com.lorsatro.carAid.view.MySpinnerView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchWeizhang extends LinearLayout implements View.OnClickListener,Component,NetWorkClient {

	/**
	 * Tags each outgoing request so that receive picks the matching parser and handler picks the
	 * matching branch.
	 */
	private static final int REQUEST_ID_BIND_CAR = 0;
	private static final int REQUEST_ID_SEARCH = 1;
	private Button bindBtn;
	private Button searchBtn;
	
	/**
	 * The order of this array is the order of the city dialog items, because the dialog's "which"
	 * index is used straight as an index into it.
	 */
	private CityModel[] aeras = {
			new CityModel(Configs.CITY_ID_HZ, "杭州", "hangzhou"),
			new CityModel(Configs.CITY_ID_SX, "绍兴", "shaoxing"),
			new CityModel(Configs.CITY_ID_WZ, "温州", "wenzhou"),
			new CityModel(Configs.CITY_ID_JH, "金华", "jinhua"),
			new CityModel(Configs.CITY_ID_NB, "宁波", "ningbo"),
			new CityModel(Configs.CITY_ID_JX, "嘉兴", "jiaxing")
			
	};

	private EditText carPlateEditText;

	private EditText carFrameEditText;

	private EditText carEngineEditText;

	private RadioGroup radioGroup;
	private MySpinnerView carAeraSpinner;
	
	
	//弹出对象
	private AlertDialog.Builder dialog;

	/**
	 * Stays null until a city other than CITY_ID_HZ is picked, and checkInputValid refuses to submit
	 * while it is null.
	 */
	private CityModel cityModel;
	
	/**
	 * Passes a null attribute set to the two-argument constructor, so both constructors end in the
	 * same place.
	 */
	public SearchWeizhang(Context context) {
		this(context,null);
	}

	public SearchWeizhang(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	/**
	 * Every view field stays null until this runs, so onClick can only work once the layout
	 * holding these ids has been inflated.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		radioGroup = ((RadioGroup) findViewById(R.id.car_type_radio_group));
		carAeraSpinner = (MySpinnerView) findViewById(R.id.car_aera_spinnew);
		carAeraSpinner.setOnClickListener(this);
		bindBtn = (Button) findViewById(R.id.btn_bind);
		bindBtn.setOnClickListener(this);
		
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(this);
		carPlateEditText = (EditText) findViewById(R.id.car_num);
		carFrameEditText = (EditText) findViewById(R.id.car_frame_number);
		carEngineEditText = (EditText) findViewById(R.id.car_engine_number);
	}

	/**
	 * Checks run in order and only the first failure is toasted. A city must be chosen, the
	 * trimmed plate must be exactly 7 characters and the frame must not be blank. The engine
	 * number is required only for CITY_ID_JX, the one city that shows that field.
	 */
	private boolean checkInputValid(){
		boolean result = false;
		if(cityModel == null){
			showToast("请选择车辆归属地");
		}else {
			String carNum = carPlateEditText.getText().toString().trim();
			if(carNum .length() != 7){
				showToast("请输入7位的车牌号");
			}else {
				String frame = carFrameEditText.getText().toString().trim();
				if(frame.length()==0){
					showToast("请输入车架号");
				}else {
					if(cityModel.getCityId()==Configs.CITY_ID_JX){
						if(carEngineEditText.getText().toString().trim().length()==0){
							showToast("请输入发动机号");
						}else {
							result = true;
						}
					}else {
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * Dispatches by comparing the clicked view's id with each child's id, so each of the three
	 * views needs a distinct id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == bindBtn.getId()){
			//绑定
			if(!checkInputValid()){
				return;
			}
			// Car type is CARTYPE_BIG unless the small-car radio button is checked, which gives
			// CARTYPE_SMALL. The search branch uses the same mapping.
			String carType = Configs.CARTYPE_BIG;
			int radioButtonId = radioGroup.getCheckedRadioButtonId();
			if(radioButtonId == R.id.car_type_radio_button_small_car){
				//小车
				carType = Configs.CARTYPE_SMALL;
			}
			// Bind sends a GET query string built by hand. Only the plate is URL-encoded, while
			// the frame and engine text is appended exactly as typed, untrimmed, and the engine
			// number is sent even when its field is hidden.
			StringBuffer params = new StringBuffer();
			params.append("username="+RunTimeManager.getUserName());
			String carplate = carPlateEditText.getText().toString().trim();
			try {
			carplate = URLEncoder.encode(carplate,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
			}
			params.append("&carplate=").append(carplate);
			String carFrame = carFrameEditText.getText().toString();
			params.append("&carframe=").append(carFrame);
			String engineNo = carEngineEditText.getText().toString();
			params.append("&engineno=").append(engineNo);
			params.append("&cartype="+carType);
			params.append("&carcity="+cityModel.getCityId());
			// Gives the resource URL followed by
			// "?username=<user>&carplate=<plate>&carframe=<frame>&engineno=<engine>&cartype=<type>&carcity=<id>".
			String url = getResources().getString(R.string.add_binding_cars_url)+"?"+params;
			// Passing this as the client means ConnectionManager hands the reply to receive tagged
			// with REQUEST_ID_BIND_CAR.
			RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_BIND_CAR, getContext());
			request(requestModel);
		}else if(id == searchBtn.getId()){
			//查询
			if(!checkInputValid()){
				return;
			}
			// Search sends its fields as POST name-value pairs rather than a query string, so no
			// manual URL-encoding is done here. The engine field is sent under the name "fdjh".
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
			String carNum = carPlateEditText.getText().toString().trim();
			// Drops the first two characters of the trimmed plate text, so "AB12345" is sent as
			// "12345". The full text is still used for the result page.
			carNum = carNum.substring(2);
			params.add(new BasicNameValuePair("carplate", carNum));
			String carFrame = carFrameEditText.getText().toString();
			params.add(new BasicNameValuePair("carframe", carFrame));
			String engineNo = carEngineEditText.getText().toString();
			params.add(new BasicNameValuePair("fdjh", engineNo));
			String cartype = Configs.CARTYPE_BIG;
			int radioButtonId = radioGroup.getCheckedRadioButtonId();
			if(radioButtonId == R.id.car_type_radio_button_small_car){
				//小车
				cartype = Configs.CARTYPE_SMALL;
			}
			params.add(new BasicNameValuePair("cartype", cartype));
			// Concatenating with an empty string turns the city id into its decimal text.
			params.add(new BasicNameValuePair("city", ""+cityModel.getCityId()));
			String url = getContext().getResources().getString(R.string.weizhang_search_url);
			RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_SEARCH, getContext());
			requestModel.postParams = params;
			requestModel.isPostRequest = true;
			request(requestModel);
			
		}else if(id == carAeraSpinner.getId()){
			// The builder, its adapter and its listener are made only on the first click, and the
			// same builder is reused on every later open.
			if(dialog == null){
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The modulo keeps any index the dialog reports within the bounds of
						// aeras.
						CityModel city = aeras[which%aeras.length];
						// CITY_ID_HZ does not become the selected city. It opens an external page,
						// so any earlier selection and hints stay as they were.
						if(city.getCityId() == Configs.CITY_ID_HZ){
							//跳转 到其他的页面
							Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(getResources()
									.getString(R.string.hangzhou_search_car_weizhang_url)));
							getContext().startActivity(it);
							
						}else {
							cityModel = city;
							carAeraSpinner.setText(cityModel.getCityName());
							// CITY_ID_JX asks for the full frame number and shows the engine field.
							// The other ids hide that field and ask for the last 6 digits, or the
							// last 3 for CITY_ID_JH.
							if(cityModel.getCityId()==Configs.CITY_ID_JX){
								carFrameEditText.setHint("输入完整车架号");
								carEngineEditText.setVisibility(View.VISIBLE);
							}else {
								carEngineEditText.setVisibility(View.GONE);
								if(cityModel.getCityId()==Configs.CITY_ID_SX){
									carFrameEditText.setHint("输入车架号码后6位");
								}else if(cityModel.getCityId()==Configs.CITY_ID_WZ){
									carFrameEditText.setHint("输入车架号码后6位");
								}else if(cityModel.getCityId()==Configs.CITY_ID_JH){
									carFrameEditText.setHint("输入车架号码后3位");
								}else if(cityModel.getCityId()==Configs.CITY_ID_NB){
									carFrameEditText.setHint("输入车架号码后6位");
								}
								
							}
						}
					}
				};
				
				dialog =  new AlertDialog.Builder(getContext());
				// Copies the city names in array order, so item i of the dialog is aeras[i] in the
				// listener.
				String[] citys = new String[aeras.length];
				int length = aeras.length;
				for(int index=0;index<length;index++){
					citys[index]=aeras[index].getCityName();
				}
				
				ListAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, citys);
				
				dialog.setTitle("请选择车辆归属地");
				dialog.setAdapter(adapter, onclickListener );

				// The dialog returned here is discarded. dialog.show() below builds and shows a
				// fresh dialog from the builder on every click.
				dialog.create();
			}
			dialog.show();
				
		}
	}

	/**
	 * Finishes the host only when the context is a SearchWeiZhangActivity. Under any other context
	 * a successful bind changes nothing on screen.
	 */
	public void switchToBindingCarsListPage() {
		Context context = getContext();
		if(context instanceof SearchWeiZhangActivity){
			((SearchWeiZhangActivity)context).finish();
		}
		
	}
	
	/**
	 * Created with the default constructor, this handler runs handleMessage on the looper of the
	 * thread that built the view, not on the thread that calls receive.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A failed or tagless bind response parses as false and shows the failure.
			if(msg.what == REQUEST_ID_BIND_CAR){
				//绑定
				if(msg.obj instanceof Boolean){
					boolean result = (Boolean)msg.obj;
					if(result){
						switchToBindingCarsListPage();
					}else {
						Toast.makeText(getContext(), "绑定车牌号失败，请重新绑定", Toast.LENGTH_SHORT).show();
					}
				}
				
			}else if(msg.what == REQUEST_ID_SEARCH){
				Intent intent = new Intent(getContext(),WeiZhangSearchResultActivity.class);
				ArrayList<WeiZhangResultItem> data = null;
				// A null reply from a failed parse, or any object that is not a list, leaves data
				// null and ends in the "not found" toast below.
				if(msg.obj instanceof ArrayList<?>){
					data = (ArrayList<WeiZhangResultItem>) msg.obj;
				}
				if(data==null || data.size() == 0){
					showToast("没有找到相应的违章信息");
					return;
				}
				// Passes the full plate text as typed, including the two leading characters that
				// the search request dropped.
				intent.putExtra(WeiZhangSearchResultActivity.BUNDLE_KEY_CAR_PLATE,
						carPlateEditText.getText().toString());
				intent.putExtra(WeiZhangSearchResultActivity.BUNDLE_KEY_DATA_LIST_STR, data);
				getContext().startActivity(intent);
			}
		}
	};

	@Override
	public void onForeground() {
		
		
	}

	@Override
	public void onBackground() {
		
		
	}

	/**
	 * Hands the request to the shared ConnectionManager instance. The reply later comes back
	 * through receive.
	 */
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
		
	}

	@Override
	public void receive(String xmlStr, int requestId) {
		// A null reply, or a request id other than the two known ones, is ignored, and no message
		// or toast follows.
		if(xmlStr!=null){
			// String.getBytes() uses the platform default charset, which on Android is UTF-8,
			// matching the encoding the parsers are given.
			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(xmlStr.getBytes()));
			if(requestId==REQUEST_ID_BIND_CAR){
				//绑定
				Boolean result = parseResult(inputStream);
				Message msg = new Message();
				msg.what = REQUEST_ID_BIND_CAR;
				msg.obj = result;
				handler.sendMessage(msg);
			}else if(requestId == REQUEST_ID_SEARCH){
				// Returns null when parsing throws, and an empty list when the XML has no
				// violation elements. The handler treats both as no result.
				List<WeiZhangResultItem> data = parseWeiZhangResult(inputStream);
				Message msg = new Message();
				msg.what = REQUEST_ID_SEARCH;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}
		
	}
	

	/**
	 * Returns false when no result tag is found or parsing fails. It returns TRUE only for text
	 * exactly equal to "true", and a later result tag overwrites an earlier one.
	 */
	private Boolean parseResult(InputStream is) {

		Boolean result = false;
		// Walks the pull events up to END_DOCUMENT and looks only at START_TAG events. nextText
		// moves the parser past the tag's own end tag.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("result")) {
						String text = parser.nextText();
						if (text!=null&&"true".equals(text)) {
							result = new Boolean(true);
						}else {
							result = new Boolean(false);
						}

					}
					break;
				case XmlPullParser.END_TAG:

					break;
				}
				eventType = parser.next();
			}
			is.close();
			return result;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates the list at START_DOCUMENT and starts a new item at each "violation" start tag.
	 * Child tags fill that item through nextText, and the item is added at the "violation" end
	 * tag. For example, two violation elements with carplate and money children give a list of two
	 * items.
	 */
	private ArrayList<WeiZhangResultItem> parseWeiZhangResult(InputStream is) {
		ArrayList<WeiZhangResultItem> models = null;
		WeiZhangResultItem model =null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<WeiZhangResultItem>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Tag names are compared case-sensitively, and tags not listed here are
					// skipped.
					if (name.equals("violation")){
						model = new WeiZhangResultItem();
					}else if(name.equals("carplate")){
						String text = parser.nextText();
						model.setCarPlate(text);
					}else if(name.equals("cartype")){
						String text = parser.nextText();
						model.setCarType(text);
					}else if(name.equals("addtime")){
						String text = parser.nextText();
						model.setAddTime(text);
					}else if(name.equals("address")){
						String text = parser.nextText();
						model.setAddress(text);
					}else if(name.equals("action")){
						String text = parser.nextText();
						model.setAction(text);
					}else if(name.equals("score")){
						String text = parser.nextText();
						model.setScore(text);
					}else if(name.equals("money")){
						String text = parser.nextText();
						model.setMoney(text);
					}else if(name.equals("money")){
						String text = parser.nextText();
						model.setDealPOliceAddress(text);
					}else if (name.equals("state")){
						String text = parser.nextText();
						model.setState(text);
					}
					break;
				case XmlPullParser.END_TAG:
					// Because nextText consumes each child's end tag, only container end tags such
					// as "violation" reach this branch.
					if (parser.getName().equals("violation")&& model!=null) {
						models.add(model);
					}

					break;
				}
				eventType = parser.next();
			}
			is.close();
			return models;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only after a parse or I/O exception, so any items read before the error are
		// dropped.
		return null;

	}
	
	/**
	 * Shows a short toast centred on screen, used for validation messages and the empty-search
	 * notice.
	 */
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
