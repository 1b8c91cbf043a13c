/*
 * Shows a three-day forecast and three index texts with descriptions for one of six cities, with a
 * button to change the city. After inflation it restores the saved city and draws the date labels.
 * Each onForeground sends a weather request and a driver-index request, and receive parses each
 * reply by its request code into weaths or weathConditions. receive then posts that code to the
 * handler, which redraws the matching labels. Choosing a city in the dialog updates cityModel,
 * runs onForeground again and saves the city id.
 */
package com.lorsatro.carAid.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.component.Component;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.WeathConditions;
import com.lorsatro.carAid.model.WeathModel;
import com.lorsatro.carAid.util.Configs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 天气页面
 */
public class WeathPage extends ScrollView implements Component,NetWorkClient,View.OnClickListener{
	/**
	 * Request codes travel with each RequestModel and come back in receive, where they choose the
	 * parser and become the handler message's what.
	 */
	private static final int REQUEST_ID_DRIVER_INDEX = 0;
	private static final int REQUEST_ID_WEATHER = 1;
	
	/**
	 * Six cities. The dialog lists them in this order, so a dialog position indexes this array
	 * directly.
	 */
	private CityModel[] aeras = new CityModel[]{ new CityModel(Configs.CITY_ID_HZ, "杭州","hangzhou"),
												 new CityModel(Configs.CITY_ID_WZ, "温州", "wenzhou"),
												 new CityModel(Configs.CITY_ID_NB, "宁波","ningbo"), 
												 new CityModel(Configs.CITY_ID_SX, "绍兴","shaoxing"),
												 new CityModel(Configs.CITY_ID_JH, "金华","jinhua"),
												 new CityModel(Configs.CITY_ID_JX, "嘉兴","jiaxing")};
	
	/**
	 * Defaults to the first city; onFinishInflate replaces it when the stored id matches one of
	 * the six.
	 */
	private CityModel cityModel = aeras[0];
	private ArrayList<WeathModel> weathers = new ArrayList<WeathModel>();
	/**
	 * Holds three forecasts, today first, written by parseWeatherXmlData. It is null after a
	 * failed parse.
	 */
	private ArrayList<WeathModel> weaths = new ArrayList<WeathModel>();

	private View citySetBtn;
	
	private TextView cityTextView;
	private TextView washCarIndex;
	private TextView washCarIndexCont;
	
	private TextView roadSecurityIndex;
	private TextView roadSecurityIndexCont;
	
	private TextView trafficIndex;
	private TextView trafficIndexCont;
	
	/**
	 * Built on the first click of the city button and reused for later clicks.
	 */
	private AlertDialog.Builder dialog;
	
	/**
	 * The last parsed index texts. It is null until a reply is parsed to its end, or when that
	 * reply had no weather element.
	 */
	private WeathConditions weathConditions;


	
	public WeathPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WeathPage(Context context) {
		this(context,null);
	}

	/**
	 * Picks the saved city by id, binds the views, then draws the date labels. No request is made
	 * here; that waits for onForeground.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int cityId = RunTimeManager.getWeatherCityId(this.getContext());
		int size =  aeras.length;
		for(int i =0; i < size ; i++){
			if(cityId == aeras[i].getCityId()){
				cityModel =  aeras[i];
				break;
			}
		}
		
		citySetBtn = findViewById(R.id.btn_weather_city_set);
		citySetBtn.setOnClickListener(this);
		
		cityTextView = (TextView) findViewById(R.id.text_weather_city);
		cityTextView.setText(cityModel.getCityName());
		
		washCarIndex = (TextView) findViewById(R.id.wash_car_index);
		washCarIndexCont = (TextView) findViewById(R.id.wash_car_index_cont);
		
		roadSecurityIndex = (TextView) findViewById(R.id.road_security_car_index);
		roadSecurityIndexCont = (TextView) findViewById(R.id.road_security_index_cont);
		
		trafficIndex = (TextView) findViewById(R.id.traffic_index);
		trafficIndexCont = (TextView) findViewById(R.id.traffic_index_cont);
		
		updateWeatherUI();
	}

	/**
	 * Created on the thread that constructs the page, so the UI updates below run on that thread
	 * whichever thread calls receive. msg.what is the request code of the reply just parsed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == REQUEST_ID_DRIVER_INDEX){
					updateDriverIndexUI();
			}else if(msg.what == REQUEST_ID_WEATHER){
				updateWeatherUI();
			}
		};
	};
	
	/**
	 * Does nothing until a driver-index reply has been parsed. The three description texts get
	 * four leading spaces as an indent.
	 */
	private void updateDriverIndexUI(){
			
		if(weathConditions != null){
			washCarIndex.setText(weathConditions.getWashCarIndex());
			washCarIndexCont.setText("    "+weathConditions.getWashCarIndexCont());
			
			roadSecurityIndex.setText(weathConditions.getRoadSecutityIndex());
			roadSecurityIndexCont.setText("    "+weathConditions.getRoadSecutityIndexCont());
			
			trafficIndex.setText(weathConditions.getTrafficIndex());
			trafficIndexCont.setText("    "+weathConditions.getTrafficIndexCont());
		}
		
	
	}
	
	
	/**
	 * Date labels are recomputed from the device clock on every call. Calendar.add rolls over
	 * month and year, so on the 31st of a 31-day month the next two labels show 1 and 2.
	 */
	private void updateWeatherUI(){
		
		
		Calendar calendar = Calendar.getInstance();
		int date = calendar.get(Calendar.DATE);
		int weekOfday = calendar.get(Calendar.DAY_OF_WEEK);
		
		
		TextView todayDate = (TextView) findViewById(R.id.today_date);
		todayDate.setText(getFormatDate(date, weekOfday));
		
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		date = calendar.get(Calendar.DATE);
		weekOfday = calendar.get(Calendar.DAY_OF_WEEK);
		
		TextView tomorrowDate = (TextView) findViewById(R.id.tomorrow_date);
		tomorrowDate.setText(getFormatDate(date ,weekOfday));
		
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		date = calendar.get(Calendar.DATE);
		weekOfday = calendar.get(Calendar.DAY_OF_WEEK);
		
		TextView thirdDayDate = (TextView) findViewById(R.id.third_day_date);
		thirdDayDate.setText(getFormatDate(date , weekOfday));
		
		
		// With fewer than three forecasts the date labels change, but the weather labels keep
		// their previous text. The field is read once: a reply parsed meanwhile replaces it.
		ArrayList<WeathModel> weaths = this.weaths;
		if(weaths == null || weaths.size() < 3) return;
		// Each day's conditions string fills both its daylight and night labels. Temperatures are
		// shown exactly as parsed, wrapped in label text and a degree sign.
		WeathModel weathModel = weaths.get(0);
		TextView  weatherTodayDaylight = (TextView) findViewById(R.id.today_daylight_weather);
		weatherTodayDaylight.setText(weathModel.getConditions());
		
		TextView todayHigh = (TextView) findViewById(R.id.today_high);
		todayHigh.setText("最高温度"+weathModel.getHighTemp()+"℃");
		
		TextView todayLow = (TextView) findViewById(R.id.today_low);
		todayLow.setText("最低温度"+weathModel.getLowTemp()+"℃");
	
		TextView todayNight = (TextView) findViewById(R.id.today_night_weather);
		todayNight.setText(weathModel.getConditions());
		
		weathModel = weaths.get(1);
		TextView tomorrowDaylight = (TextView) findViewById(R.id.tomorrow_daylight_weather);
		tomorrowDaylight.setText(weathModel.getConditions());
		
		TextView tomorrowHigh = (TextView) findViewById(R.id.tomorrow_high);
		tomorrowHigh.setText("最高温度"+weathModel.getHighTemp()+"℃");
		
		TextView tomorrowLow = (TextView) findViewById(R.id.tomorrow_low);
		tomorrowLow.setText("最低温度"+weathModel.getLowTemp()+"℃");
		
		TextView tomorrowNight = (TextView) findViewById(R.id.tomorrow_night_weather);
		tomorrowNight.setText(weathModel.getConditions());
		

		weathModel = weaths.get(2);
		TextView thirdDayDaylight = (TextView) findViewById(R.id.third_day_daylight_weather);
		thirdDayDaylight.setText(weathModel.getConditions());
		
		TextView thirdDayHigh = (TextView) findViewById(R.id.third_day_high);
		thirdDayHigh.setText("最高温度"+weathModel.getHighTemp()+"℃");
		
		TextView thirdDayLow = (TextView) findViewById(R.id.third_day_low);
		thirdDayLow.setText("最低温度"+weathModel.getLowTemp()+"℃");
		
		TextView thirdDayNight = (TextView) findViewById(R.id.third_day_night_weather);
		thirdDayNight.setText(weathModel.getConditions());

		
		
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the switch covers every
	 * value it returns. Example: date 5 with weekOfday 2 gives "5日星期一".
	 */
	private String getFormatDate(int date,int weekOfday){
		String weekOfdayString = null;
		switch (weekOfday) {
		case 1:
			weekOfdayString = "星期天";
			break;
		case 2:
			weekOfdayString ="星期一";
			break;
		case 3:
			weekOfdayString ="星期二";
			break;
		case 4:
			weekOfdayString ="星期三";
			break;
		case 5:
			weekOfdayString ="星期四";
			break;
		case 6:
			weekOfdayString ="星期五";
			break;
		case 7:
			weekOfdayString ="星期六";
			break;
		}
		return date+"日"+weekOfdayString;
	}
	
	
	/**
	 * Passes each request to the ConnectionManager singleton. onForeground gives this page to
	 * every RequestModel it builds.
	 */
	public void request(RequestModel reqModel) {
		ConnectionManager.getInstance().request(reqModel);
	}

	@Override
	public void receive(final String result,final int requestCode) {
		if(result==null || result.length() == 0){
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		if(requestCode == REQUEST_ID_WEATHER){
			parseWeatherXmlData(dis);
		} else if(requestCode == REQUEST_ID_DRIVER_INDEX){
			parseDriverIndexXmlData(dis);
		}
		handler.sendEmptyMessage(requestCode);
		
	}

	
	
	/**
	 * Builds three forecasts from the first three forecast_conditions elements. Within each
	 * element, child nodes 1, 2 and 4 give the low temperature, high temperature and conditions,
	 * each read from that child's first attribute. These positions count every child node,
	 * whitespace text included, so the reply's exact layout fixes them. Any failure, such as fewer
	 * than three elements, sets weaths to null. The returned list is the stored one.
	 */
	private ArrayList<WeathModel> parseWeatherXmlData(DataInputStream dis){
		// Replaced before parsing, so a read during parsing sees fewer than three entries and
		// skips the forecast labels.
		weaths = new ArrayList<WeathModel>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so external entities are never resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(dis);
			NodeList nodelist ;
			

			
			WeathModel weathModel = new WeathModel();
			nodelist = doc.getElementsByTagName("forecast_conditions");
			NodeList  nl = nodelist.item(0).getChildNodes();
			weathModel.setConditions(nl.item(4).getAttributes().item(0).getNodeValue());
			weathModel.setLowTemp(nl.item(1).getAttributes().item(0).getNodeValue());
			weathModel.setHighTemp(nl.item(2).getAttributes().item(0).getNodeValue());
			weaths.add(weathModel);;

			weathModel = new WeathModel();
			nl = nodelist.item(1).getChildNodes();
			weathModel.setConditions(nl.item(4).getAttributes().item(0).getNodeValue());
			weathModel.setLowTemp(nl.item(1).getAttributes().item(0).getNodeValue());
			weathModel.setHighTemp(nl.item(2).getAttributes().item(0).getNodeValue());
			weaths.add(weathModel);;
			
			weathModel = new WeathModel();
			nl = nodelist.item(2).getChildNodes();
			weathModel.setConditions(nl.item(4).getAttributes().item(0).getNodeValue());
			weathModel.setLowTemp(nl.item(1).getAttributes().item(0).getNodeValue());
			weathModel.setHighTemp(nl.item(2).getAttributes().item(0).getNodeValue());
			weaths.add(weathModel);;

			
		} catch (Exception e) {
			weaths = null;
			e.printStackTrace();
		}
		
		
		return weaths;
	}


	/**
	 * Walks the pull-parser events. A weather start tag creates a new model, and the six index
	 * tags fill it through nextText, with names matched regardless of case; if weather repeats,
	 * the last one wins. The model is stored only after END_DOCUMENT, so an XML or IO error leaves
	 * the previous conditions in place.
	 */
	private void parseDriverIndexXmlData(DataInputStream dis){
		WeathConditions model = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(dis, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("weather")) {
						model = new WeathConditions();
					} else if (name.equalsIgnoreCase("ifwashcar")) {
						model.setWashCarIndex(parser.nextText());
					} else if (name.equalsIgnoreCase("washcarcont")) {
						model.setWashCarIndexCont(parser.nextText());
					} else if (name.equalsIgnoreCase("ifroadsecu")) {
						model.setRoadSecutityIndex(parser.nextText());
					} else if (name.equalsIgnoreCase("roadsecucont")) {
						model.setRoadSecutityIndexCont(parser.nextText());
					} else if (name.equalsIgnoreCase("iftraffic")) {
						model.setTrafficIndex(parser.nextText());
					} else if (name.equalsIgnoreCase("trafficcont")) {
						model.setTrafficIndexCont(parser.nextText());
					}
					break;
					
				}

				eventType = parser.next();
			}
			dis.close();
			weathConditions = model;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	
	
	}
	

	/**
	 * Issues two requests each time the page comes forward or the city changes. The first is the
	 * weather URL with the city's pinyin name appended as a query parameter. The second is a POST
	 * of the city id to the index URL. The replies arrive independently, told apart by
	 * requestCode.
	 */
	@Override
	public void onForeground() {
		
		String url = this.getResources().getString(R.string.get_weather_url)+"?hl=zh_cn&weather="+cityModel.getCityPingYin();
		RequestModel requestModel = new RequestModel(this, url, 0, this.getContext());
		requestModel.requestCode = REQUEST_ID_WEATHER;
		requestModel.waitingModel  = true;
		request(requestModel);
		
		
		requestModel = new RequestModel(this, this.getResources().getString(R.string.weath_index_url), 0, this.getContext());
		requestModel.requestCode = REQUEST_ID_DRIVER_INDEX;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("city",cityModel.getCityId()+""));
		requestModel.postParams = nameValuePairs;
		requestModel.isPostRequest = true;
		requestModel.waitingModel  = true;
		request(requestModel);
	
	
	}

	@Override
	public void onBackground() {
		
	}

	@Override
	public void onClick(View v) {
		// The builder is made once. Builder.show creates a new dialog from it on each click.
		if(v.getId() == citySetBtn.getId()){
			if(dialog == null){
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the chosen list position, 0 to 5; the modulo keeps any value
						// inside the array. The new city's name is shown, both requests are sent
						// again for it, and its id is saved so onFinishInflate restores it next
						// time.
						cityModel = aeras[which%aeras.length];
						cityTextView.setText(cityModel.getCityName());
						onForeground();
						RunTimeManager.saveWeatherCityId(cityModel.getCityId(),WeathPage.this.getContext());
					}
				};
				
				
				dialog = new AlertDialog.Builder(this.getContext());
				String[] citys = new String[aeras.length];
				for(int i =0 , size = aeras.length ; i < size ; i++){
					citys[i] = aeras[i].getCityName();
				}
				ArrayAdapter<String>  adapter  = new ArrayAdapter<String>(this.getContext(), R.layout.city_aera_spinner_item,citys);		
				dialog.setTitle("请选择城市");
				dialog.setAdapter(adapter,onclickListener);
				dialog.create();
				
			}
			dialog.show();
		}
	}
	

}
