/*
 * Shows the results of a lookup for one car plate: the plate heads the screen, and each result
 * item fills a row of text fields. Both come from intent extras, the list under "datas" and the
 * plate under "car_plate". The private adapter reads the dataList field directly.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.model.WeiZhangResultItem;

import java.util.ArrayList;

public class WeiZhangSearchResultActivity extends ParentActivity {
	public static Activity ativity;
	private ArrayList<WeiZhangResultItem> dataList;
	private ListView listView;
	private MyAdapter adapter;
	public static final String BUNDLE_KEY_DATA_LIST_STR = "datas";
	public static final String BUNDLE_KEY_CAR_PLATE = "car_plate";
	private TextView carNoTextView;
	private TextView weiZhangCountsTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_police_weizhang_search_result);
		listView = (ListView) findViewById(R.id.search_result_list);
		
		// A missing or non-ArrayList extra leaves dataList null. The check below then replaces it
		// with an empty list, so getCount returns 0.
		Object obj = getIntent().getSerializableExtra(BUNDLE_KEY_DATA_LIST_STR);
		if(obj instanceof ArrayList){
			dataList = (ArrayList<WeiZhangResultItem>) obj;
		}
		if(dataList == null){
			dataList = new ArrayList<WeiZhangResultItem>();
		}
		
		carNoTextView = (TextView) findViewById(R.id.weizhang_car_no);
		weiZhangCountsTextView = (TextView) findViewById(R.id.weizhang_counts);
		// getStringExtra returns null when the extra is absent, and string concatenation then
		// shows the word null before the suffix.
		String carNo = getIntent().getStringExtra(BUNDLE_KEY_CAR_PLATE);
		carNoTextView.setText(carNo + "查询结果");
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(WeiZhangSearchResultActivity.this);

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
			// Recycled rows are reused. Each field found as a TextView below is rewritten on every
			// call, so it never shows another item's value.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.traffic_police_weizhang_list_item, null);
			}
			WeiZhangResultItem model = dataList.get(position);
			View time = convertView.findViewById(R.id.weizhang_time);
			// The instanceof test also covers a missing id: findViewById then returns null, which
			// fails the test, so that field is skipped.
			if(time instanceof TextView){
				TextView timeTextView = (TextView) time;
				timeTextView.setText(model.getAddTime());
			}
			
			View address = convertView.findViewById(R.id.weizhang_address);
			if(address instanceof TextView){
				TextView timeTextView = (TextView) address;
				timeTextView.setText("地点 ：" + model.getAddress());
			}
			
			View action = convertView.findViewById(R.id.weizhang_action);
			if(action instanceof TextView){
				TextView timeTextView = (TextView) action;
				timeTextView.setText("行为 ：" + model.getAction());
			}
			
			View status = convertView.findViewById(R.id.weizhang_status);
			if(status instanceof TextView){
				TextView timeTextView = (TextView) status;
				timeTextView.setText(model.getState());
			}
			return convertView;
		}
		
	}
}
