/*
 * Lists discounts, optionally filtered by one city picked from a fixed array of CityModel entries.
 * onFinishInflate wires the list and the city button and restores the city id saved through
 * RunTimeManager. onForeground builds the URL from that city and sends it through
 * ConnectionManager. receive parses the XML reply into YouhuiModel items and hands them to the
 * Handler, which replaces models and refreshes MyAdapter. Choosing a city in the dialog saves its
 * id and calls onForeground to reload, and tapping a row opens the detail activity with that
 * model.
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
import com.lorsatro.carAid.YouhuiItemInfoActivity;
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

public class YouhuiPage extends LinearLayout implements Component, View.OnClickListener, NetWorkClient , AdapterView.OnItemClickListener {
	private ListView listView;
	private AlertDialog.Builder dialog;
	private View citySetBtn;
	/**
	 * The array order is the order shown in the city dialog, and the dialog's index selects from
	 * this array. CITY_ID_ALL stands for all cities, so no city filter is added for it.
	 */
	private CityModel[] aeras = new CityModel[] { new CityModel(Configs.CITY_ID_ALL, "所有城市"), new CityModel(Configs.CITY_ID_HZ, "杭州"), new CityModel(Configs.CITY_ID_WZ, "温州"),
			new CityModel(Configs.CITY_ID_NB, "宁波"), new CityModel(Configs.CITY_ID_SX, "绍兴"), new CityModel(Configs.CITY_ID_JH, "金华"), new CityModel(Configs.CITY_ID_JX, "嘉兴"), };
	private CityModel cityModel;//当前所选择的城市
	protected int pageCount ;//总页数
	protected int currentPageIndex = 1;
	protected int requestPageIndex = 1;
	private TextView cityTextView;//显示城市的文本框
	private ArrayList<YouhuiModel> models = new ArrayList<YouhuiModel>();
	/**
	 * Runs on the thread that built the page. msg.what is not checked because this page sends only
	 * one kind of message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			/* 解析失败时保留原有列表 */
			if(msg.obj != null) {
				models = (ArrayList<YouhuiModel>) msg.obj;
			}
			adapter.notifyDataSetChanged();
		};
	};
	public YouhuiPage(Context context) {
		super(context);
	}

	public YouhuiPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) findViewById(R.id.youhui_list);
		citySetBtn = findViewById(R.id.city_set);
		citySetBtn.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.youhui_city);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		/* 根据以前保存的id来动态地初始化城市 */
		int cityId = RunTimeManager.getYouHuiCityId(getContext());
		// If the saved id matches no entry, cityModel stays null and the label keeps its layout
		// text. onForeground then adds no city filter.
		for (int i = 0, size = aeras.length; i < size; i++) {
			if (cityId == aeras[i].getCityId()) {// 找到该城市
				cityTextView.setText(aeras[i].getCityName());
				cityModel = aeras[i];
				break;
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		YouhuiModel model = models.get(position);
		Intent intent = new Intent(getContext(), YouhuiItemInfoActivity.class);
		intent.putExtra(YouhuiItemInfoActivity.BUNDLE_ID_MODEL, model);
		getContext().startActivity(intent);
	}
	
	public void onBackground() {
		
	}

	public void onForeground() {
		// The filter is appended with "&city=", so the youhui_url string must already contain a
		// query. With CITY_ID_HZ selected, the URL becomes the base + "&city=" + that id. A null
		// city or CITY_ID_ALL sends the base URL unchanged.
		String url = getResources().getString(R.string.youhui_url);
		if (cityModel != null) {
			if (cityModel.getCityId() != Configs.CITY_ID_ALL) {
				url +=  "&city=" + cityModel.getCityId();
			}
		}
		// The request code 0 is never checked by receive.
		RequestModel requestModel = new RequestModel(this, url, 0, getContext());
		request(requestModel);
	}

	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}
	/**
	 * Null or empty replies are dropped. A failed parse sends a null list, which the handler
	 * ignores, so the previous list stays visible.
	 */
	public void receive(String result, int requestCode) {
		if(result == null) {
			return ;
		}
		if(result.length()==0) {
			return ;
		}
		InputStream is = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		ArrayList<YouhuiModel> parsed = parseYouhuiList(is);
		handler.sendMessage(handler.obtainMessage(0, parsed));
	}
	/**
	 * The list is created on the START_DOCUMENT event, which getEventType reports first. Tag names
	 * match case-insensitively. Items end up in the list only on a </disc> end tag. Any parse or
	 * IO error returns null rather than a partial list.
	 */
	public ArrayList<YouhuiModel> parseYouhuiList(InputStream is) {
		ArrayList<YouhuiModel> models = null;
		YouhuiModel model = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int nodeType = parser.getEventType();
			while (nodeType != XmlPullParser.END_DOCUMENT) {
				switch (nodeType) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<YouhuiModel>();
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName.equalsIgnoreCase("disc")) {
						model = new YouhuiModel();
					} else if (nodeName.equalsIgnoreCase("id")) {
						model.setId(parser.nextText());
					} else if(nodeName.equalsIgnoreCase("username")) {
						model.setName(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("city")) {
						model.setCityId(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("address")) {
						model.setAddress(parser.nextText());
					} else if(nodeName.equalsIgnoreCase("image")) {
						model.setImageUrl(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("telephone")) {
						model.setTelephone(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("content")) {
						model.setContent(parser.nextText());
					} else if(nodeName.equalsIgnoreCase("num")) {
						model.setNum(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("numid")) {
						model.setNumId(parser.nextText());
					} else if(nodeName.equalsIgnoreCase("starttime")) {
						model.setStartTime(parser.nextText());
					} else if (nodeName.equalsIgnoreCase("endtime")) {
						model.setEndTime(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("disc")) {
						if (model != null) {
							models.add(model);
						}
					}
					break;
				}
				nodeType = parser.next();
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
	public void onClick(View v) {
		if (v.getId() == citySetBtn.getId()) {
			// The dialog is built once and reused, because the city array never changes.
			if (dialog == null) {
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which ranges over the adapter's aeras.length rows, so the modulo leaves
						// it unchanged. For example, row 2 selects aeras[2].
						cityModel = aeras[which % aeras.length];
						cityTextView.setText(cityModel.getCityName());
						RunTimeManager.saveYouHuiCityId(cityModel.getCityId(),
								getContext());
						// Reloads straight away with the new city filter.
						onForeground();
					}
				};
				String[] citys = new String[aeras.length];
				for (int i = 0, size = aeras.length; i < size; i++) {
					citys[i] = aeras[i].getCityName();
				}
				dialog = new AlertDialog.Builder(getContext());
				ListAdapter adapter = new ArrayAdapter<String>(getContext(),
						R.layout.city_aera_spinner_item, citys);
				dialog.setTitle("请选择城市");
				dialog.setAdapter(adapter, onclickListener);
				dialog.create();
			}
			dialog.show();
		}
	}
	
	private MyAdapter adapter;
	/**
	 * Every call reads the outer models field, so the handler only needs to reassign it and call
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(getContext());
		public int getCount() {
			return models.size();
		}
		public Object getItem(int position) {
			return models.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.privilege_youhui_item, null);
			}
			YouhuiModel model = models.get(position);
			// For name "A" and content "B", the row shows "A(B)". The row layout root must be a
			// TextView for the cast to succeed.
			String content = model.getName() + "(" + model.getContent() + ")";
			((TextView)convertView).setText(content);
			return convertView;
		}
	}
}
