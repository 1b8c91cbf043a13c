/*
 * Shows a list of discounts, optionally filtered by one city, and opens a detail screen for a
 * tapped row. onFinishInflate wires the views and restores the saved city. onForeground builds the
 * URL and queues a request on ConnectionManager. receive parses the XML reply on the worker thread
 * and posts the list to the handler, which swaps models and refreshes the adapter. The city button
 * opens a dialog whose choice is saved and triggers a reload. The adapter and item clicks both
 * read the shared models field, and only the handler replaces it.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.ZhekouItemInfoActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.YouhuiModel;
import com.lorsatro.carAid.util.Configs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows the discount list for the chosen city. Rows are filled from models, which the handler
 * replaces after each load.
 */
public class ZhekouPage extends LinearLayout implements Component, View.OnClickListener, NetWorkClient, AdapterView.OnItemClickListener{
	private ListView listView;
	private MyAdapter adapter;
	private View citySetBtn;
	private TextView cityTextView;
	/**
	 * CITY_ID_ALL means all cities, and onForeground then adds no city parameter. The city dialog
	 * lists these entries in this order, so a clicked index picks from this array.
	 */
	private CityModel aeras[] = new CityModel[]{new CityModel(Configs.CITY_ID_ALL, "所有城市"), new CityModel(Configs.CITY_ID_HZ, "杭州"), new CityModel(Configs.CITY_ID_WZ, "温州"), new CityModel(Configs.CITY_ID_NB, "宁波"),new CityModel(Configs.CITY_ID_SX, "绍兴"), new CityModel(Configs.CITY_ID_JH, "金华"), new CityModel(Configs.CITY_ID_JX, "嘉兴"),};
	/**
	 * Selected city. It stays null when the saved id matches no entry in aeras, and onForeground
	 * then requests without a city filter.
	 */
	private CityModel cityModel;
	/**
	 * Built on the first click and reused, so the item list and listener are created once.
	 */
	private AlertDialog.Builder dialog;
	
	protected int currentPageIndex = 1;
	protected int pageCount;
	protected int requestPageIndex = 1;
	
	/**
	 * Rows shown by the adapter and used by item clicks. The handler replaces the whole list
	 * rather than editing it, so positions match the adapter's last refresh.
	 */
	private ArrayList<YouhuiModel> models = new ArrayList<YouhuiModel>();
	public ZhekouPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZhekouPage(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) findViewById(R.id.youhui_list);
		citySetBtn = findViewById(R.id.city_set);
		citySetBtn.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.youhui_city);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Restores the city saved by the dialog. The first matching entry sets both the label and
		// the filter.
		int mianFeiCityId = RunTimeManager.getMianFeiCityId(getContext());
		for(int i = 0, size = aeras.length; i < size; i++){
			if(mianFeiCityId == aeras[i].getCityId()){
				cityTextView.setText(aeras[i].getCityName());
				cityModel = aeras[i];
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes models directly, the same index the adapter uses for getItem and
		// getView.
		YouhuiModel model = models.get(position);
		Intent intent = new Intent(getContext(), ZhekouItemInfoActivity.class);
		// putExtra needs YouhuiModel to be Serializable or Parcelable for this call to compile.
		intent.putExtra(ZhekouItemInfoActivity.BUNDLE_ID_MODEL, model);
		getContext().startActivity(intent);
	}
	@Override
	public void onBackground() {
	}

	@Override
	public void onForeground() {
		String url = getResources().getString(R.string.zhekou_url);
		// The city is appended with "&", so zhekou_url must already carry a query string. For
		// example, a city id of 5 adds &city=5.
		if(cityModel != null && cityModel.getCityId() != Configs.CITY_ID_ALL){
			url += "&city=" + cityModel.getCityId();
		}
		
		// Request code 0. receive never checks the code, so every response is read as a discount
		// list.
		RequestModel requestModel = new RequestModel(this, url, 0, getContext());
		request(requestModel);
	}

	
	@Override
	public void request(RequestModel requestModel) {
		// getInstance returns null until initInstance has run, so ConnectionManager must be set up
		// before any page requests.
		ConnectionManager.getInstance().request(requestModel);
	}
	
	

	@Override
	public void receive(String result, int requestCode) {
		// A null result comes from a failed or aborted call. Returning here keeps the current rows
		// and skips the refresh.
		if(result == null || result.length() == 0){
			return;
		}
		// getBytes uses the platform default charset while the parser reads UTF-8. On Android the
		// default is UTF-8, so the two agree.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		ArrayList<YouhuiModel> list = parseYouhuiList(dis);
		// receive runs on the ConnectionManager worker thread, so the list and the adapter refresh
		// are posted to the handler instead. The handler runs on the thread that created this view.
		handler.sendMessage(handler.obtainMessage(0, list));
	}
	
	/**
	 * Returns the disc entries in document order, or null when the XML cannot be parsed or read.
	 */
	public ArrayList<YouhuiModel> parseYouhuiList(InputStream is) {
		ArrayList<YouhuiModel> models = null;
		YouhuiModel model = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so a valid document with no disc
					// elements yields an empty list rather than null.
					models = new ArrayList<YouhuiModel>();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Each disc start tag begins a new model, and the child tags below fill it.
					// nextText reads the element's text and moves to its end tag. Tags not listed
					// are passed over, and names must match whole, so numid never matches id or
					// num.
					if (tagName.equalsIgnoreCase("disc"))
						model = new YouhuiModel();
					else if (tagName.equalsIgnoreCase("id"))
						model.setId(parser.nextText());
					else if (tagName.equalsIgnoreCase("username"))
						model.setName(parser.nextText());
					else if (tagName.equalsIgnoreCase("city"))
						model.setCityId(parser.nextText());
					else if (tagName.equalsIgnoreCase("address"))
						model.setAddress(parser.nextText());
					else if (tagName.equalsIgnoreCase("image"))
						model.setImageUrl(parser.nextText());
					else if (tagName.equalsIgnoreCase("telephone"))
						model.setTelephone(parser.nextText());
					else if (tagName.equalsIgnoreCase("content"))
						model.setContent(parser.nextText());
					else if (tagName.equalsIgnoreCase("num"))
						model.setNum(parser.nextText());
					else if (tagName.equalsIgnoreCase("numid"))
						model.setNumId(parser.nextText());
					else if (tagName.equalsIgnoreCase("starttime"))
						model.setStartTime(parser.nextText());
					else if (tagName.equalsIgnoreCase("endtime"))
						model.setEndTime(parser.nextText());
					break;
				case XmlPullParser.END_TAG:
					// A model is added only on its closing disc tag, so a disc element with no end
					// tag never reaches the list.
					if (parser.getName().equalsIgnoreCase("disc")
							&& model != null)
						models.add(model);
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
		return null;
	}

	/**
	 * Reads the outer models field at each call, so a list swapped in by the handler shows up
	 * after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater = LayoutInflater.from(getContext());
		@Override
		public int getCount() {
			return models.size();
		}

		@Override
		public Object getItem(int position) {
			return models.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null){
				// Recycled rows are reused. The row layout's root must be a TextView for the cast
				// below.
				view = inflater.inflate(R.layout.privilege_youhui_item, null);
			}
			YouhuiModel model = models.get(position);
			// Row text is the name followed by the content in brackets. For example, name A with
			// content 10% off gives A(10% off).
			String name = model.getName() + "(" + model.getContent() + ")";
			((TextView)view).setText(name);
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == citySetBtn.getId()){
			if(dialog == null){
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the clicked row, and items was built from aeras in the same
						// order, so this picks the matching city.
						cityModel = aeras[which % aeras.length];
						cityTextView.setText(cityModel.getCityName());
						// Saving the id lets onFinishInflate restore this city next time.
						// onForeground then reloads the list with the new filter.
						RunTimeManager.saveMianFeiCityId(cityModel.getCityId(), getContext());
						onForeground();
					}
				};
				String items[] = new String[aeras.length];
				for(int i = 0, size = aeras.length; i < size; i++){
					items[i] = aeras[i].getCityName();
				}
				dialog = new AlertDialog.Builder(getContext());
				ListAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, items);
				dialog.setTitle("请选择城市");
				dialog.setAdapter(adapter, onclickListener);
				dialog.create();
			}
			dialog.show();
		}
	}
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// keep the previous list when the response could not be parsed
			if(msg.obj != null){
				// The cast is unchecked. Only receive posts here, always with an ArrayList or
				// null.
				models = (ArrayList<YouhuiModel>) msg.obj;
			}
			// Runs even when obj is null, which just redraws the existing rows.
			adapter.notifyDataSetChanged();
		};
	};
}
