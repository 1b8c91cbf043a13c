/*
 * Shows a list of discount merchants that can be narrowed to one city and one area, both chosen
 * from string-array resources in pop-up dialogs. The two spinner dialogs set citys, areas and the
 * selected indexes. The search button turns them into a query URL and sends a RequestModel through
 * ConnectionManager. receive parses the XML reply into item models and posts them to the Handler,
 * which replaces the shared models list and refreshes MyAdapter. onForeground loads the unfiltered
 * list only while neither a city nor an area has been chosen, and tapping a row opens the detail
 * activity for that model.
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
import com.lorsatro.carAid.YouHuiShangJiaInfoActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.YouHuiShangJiaListItemModel;
import com.lorsatro.carAid.view.MySpinnerView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YouHuiShangJiaPage extends LinearLayout implements View.OnClickListener, NetWorkClient , Component, AdapterView.OnItemClickListener {
	/**
	 * The unfiltered load and the filtered search both use this request code, and both receive and
	 * the handler's switch check for it.
	 */
	private static final int REQUEST_ID_SEARCH_YOUHUI = 0;
	private MySpinnerView citySpinner;
	private MySpinnerView areaSpinner;
	private Button search;
	private AlertDialog.Builder dialog;
	private String[] citys;
	private String[] areas;
	/**
	 * Starts at 0 and indexes both youhui_citys and youhui_city_areas, so the two resource arrays
	 * must keep the same city order.
	 */
	private int citySelectIndex;
	private int areaSelectIndex;
	private ListView listView;
	private MyAdapter adapter;
	
	public YouHuiShangJiaPage(Context context) {
		super(context);
	}

	public YouHuiShangJiaPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		citySpinner = (MySpinnerView) findViewById(R.id.youhui_city_spinnew);
		areaSpinner = (MySpinnerView) findViewById(R.id.youhui_city_aera_spinnew);
		search = (Button) findViewById(R.id.btn_search);
		listView = (ListView) findViewById(R.id.youhui_shangjia_list);
		citySpinner.setOnClickListener(this);
		areaSpinner.setOnClickListener(this);
		search.setOnClickListener(this);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == citySpinner.getId()) {
			// citys is assigned only when a city is picked, so a dialog left with Back changes
			// nothing. The null checks on citys elsewhere depend on this assignment.
			final String[] cityNames = getResources().getStringArray(R.array.youhui_citys);
			DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					citys = cityNames;
					// Picking the same city again keeps the chosen area. A different city clears
					// the area text and sets areas to null, so search asks for an area again.
					// Because citySelectIndex starts at 0, a first pick of index 0 takes this
					// branch and leaves areas at its initial null.
					if(citySelectIndex == which) {
						citySpinner.setText(citys[citySelectIndex]);
					} else {
						areaSpinner.setText("");
						citySelectIndex = which;
						citySpinner.setText(citys[citySelectIndex]);
						areas=null;
					}
				}
			};
			dialog = new AlertDialog.Builder(getContext());
			ListAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, cityNames);
			dialog.setTitle("请选择优惠商家所在的城市");
			dialog.setAdapter(adapter, onclickListener);
			dialog.create();
			dialog.show();
		} else if(viewId == areaSpinner.getId()) {
			if(citys==null) {
				showToast("请先选择优惠商家所在的城市");
			} else {
				// Each entry of youhui_city_areas holds the areas of the city at the same index in
				// youhui_citys, joined by '-'. For example, the entry "A-B-C" splits into three
				// choices, and areaSelectIndex then indexes that array. areas is assigned only
				// when an area is picked.
				String[] areasStrs = getResources().getStringArray(R.array.youhui_city_areas);
				final String[] cityAreas = areasStrs[citySelectIndex].split("-");
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						areas = cityAreas;
						areaSelectIndex = which;
						areaSpinner.setText(areas[areaSelectIndex]);
					}
				};
				dialog = new AlertDialog.Builder(getContext());
				ListAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, cityAreas);
				dialog.setTitle("请选择优惠商家所在城市的区域");
				dialog.setAdapter(adapter, onclickListener);
				dialog.create();
				dialog.show();
			}
		} else if(viewId == search.getId()) {
			if(citys==null) {
				showToast("请选择城市");
			} else if(areas==null){
				showToast("请选择城市下面的具体区域");
			} else {
				// Each name is URL-encoded as UTF-8 so non-ASCII names survive in the query
				// string.
				String cityStr = null;
				try {
					cityStr = URLEncoder.encode(citys[citySelectIndex],"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String areaStr = null;
				try {
					areaStr = URLEncoder.encode(areas[areaSelectIndex], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String url = getResources().getString(R.string.get_youhui_shangjia_url);
				// For city "X" and area "Y", the URL becomes the resource base + "?sellcity=" +
				// encoded X + "&sellarea=" + encoded Y.
				url += "?sellcity="+cityStr+"&sellarea="+areaStr;
				// Passes this page and the request code, which receive compares with
				// REQUEST_ID_SEARCH_YOUHUI before parsing.
				RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_SEARCH_YOUHUI, getContext());
				request(requestModel);
			}
		}
	}
	
	/**
	 * The new list and the adapter refresh are posted through this Handler, so both happen on the
	 * thread that built this page.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_ID_SEARCH_YOUHUI:
				// Replaces the list reference rather than editing it, so MyAdapter reads the new
				// list on its next getCount and getView calls.
				models = (ArrayList<YouHuiShangJiaListItemModel>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			}
			
		}
	};
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result, int requestCode) {
		// A null result is ignored and the old list stays. getBytes uses the platform default
		// charset, while parseResult reads the bytes as UTF-8. Parsing runs on whatever thread
		// calls receive, and only the finished list passes through the handler.
		if(result != null) {
			InputStream is = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			if(requestCode == REQUEST_ID_SEARCH_YOUHUI) {
				Message msg = new Message();
				msg.what = REQUEST_ID_SEARCH_YOUHUI;
				msg.obj = parseResult(is);
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Walks the pull-parser events. A <sell> start tag creates a model, child tags fill its fields
	 * through nextText, and the </sell> end tag appends it. Tag names are compared
	 * case-sensitively. The "content" tag fills the service items and "special" fills the content.
	 * On a parse or IO error, the stack trace is printed and the items gathered so far are
	 * returned, which may be an empty list but is never null.
	 */
	private ArrayList<YouHuiShangJiaListItemModel> parseResult(InputStream is) {
		ArrayList<YouHuiShangJiaListItemModel> models = new ArrayList<YouHuiShangJiaListItemModel>();
		YouHuiShangJiaListItemModel model = null;
		XmlPullParser parser = Xml.newPullParser(); 
		 try {
			parser.setInput(is,"UTF-8");
			int nodeType = parser.getEventType();
			while( nodeType != XmlPullParser.END_DOCUMENT) {
				switch (nodeType) {
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName(); 
						// Example: <sell><id>7</id><sell_name>N</sell_name></sell> yields one
						// model with id "7" and name "N".
						if(nodeName.equals("sell")) {
							model = new YouHuiShangJiaListItemModel();
						}else if (nodeName.equals("id")) {
							model.setId(parser.nextText());
						}else if (nodeName.equals("sell_name")) {
							model.setName(parser.nextText());
						}else if (nodeName.equals("sell_city")) {
							model.setCity(parser.nextText());
						}else if (nodeName.equals("sell_area")) {
							model.setArea(parser.nextText());
						}else if (nodeName.equals("sell_address")) {
							model.setAddress(parser.nextText());
						}else if (nodeName.equals("sell_image")) {
							model.setImageUrl(parser.nextText());
						}else if (nodeName.equals("sell_telephone")) {
							model.setPhone(parser.nextText());
						}else if (nodeName.equals("content")) {
							model.setServiceItems(parser.nextText());
						}else if (nodeName.equals("special")) {
							model.setContent(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						nodeName = parser.getName();
						if(nodeName.equals("sell")) {
							if(model != null) {
								models.add(model);
							}
						}
						break;
					default:
				}
				// nextText has already moved the parser to the field's end tag, so next()
				// continues with the following sibling.
				nodeType = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return models;
	}
	
	@Override
	public void onBackground() {
		
	}

	@Override
	public void onForeground() {
		// Runs only while nothing is chosen. It requests the base URL with no query, so all
		// merchants load. Once a city has been picked, returning to the foreground keeps the
		// current list and sends no request.
		if(citys==null && areas==null) {
			String url = getResources().getString(R.string.get_youhui_shangjia_url);
			RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_SEARCH_YOUHUI, getContext());
			request(requestModel);
		}
	}
	/**
	 * This list is shared by the handler and MyAdapter. It is replaced as a whole, never changed in
	 * place.
	 */
	private ArrayList<YouHuiShangJiaListItemModel> models = new ArrayList<YouHuiShangJiaListItemModel>();
	/**
	 * Every call reads the outer models field, so assigning a new list and then calling
	 * notifyDataSetChanged is enough to redraw the list.
	 */
	private class MyAdapter extends BaseAdapter {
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
			// The row id is just the position, with no link to the merchant id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				// The inflated row is cast to TextView below, so the root of privilege_youhui_item
				// must be a TextView.
				convertView = inflater.inflate(R.layout.privilege_youhui_item, null);
			}
			YouHuiShangJiaListItemModel model = models.get(position);
			String content = model.getName();
			/* 城市或区域尚未选定时，在商家名称前显示其所在城市 */
			if(citys == null || areas ==null) {
				content = "("+model.getCity()+")"+content;
			}
			((TextView)convertView).setText(content);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the same models list the adapter drew from. putExtra accepts the model
		// only as a Serializable or Parcelable.
		YouHuiShangJiaListItemModel model = models.get(position);
		Intent intent = new Intent(getContext(), YouHuiShangJiaInfoActivity.class);
		intent.putExtra(YouHuiShangJiaInfoActivity.BUNDLE_ID_MODEL, model);
		getContext().startActivity(intent);
	}
}
