/*
 * Shows a list of phone entries passed in as a serialized ArrayList extra. onCreate takes the
 * list, and a private BaseAdapter reads the same models field to build one row per entry. When the
 * extra is missing, the list is simply empty.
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

import com.lorsatro.carAid.model.UsefulPhoneItemModel;

import java.util.ArrayList;

public class UsefulPhonesListActivity extends ParentActivity {
	private ListView listView;
	/**
	 * Starts empty so the adapter has a valid list when the extra is absent or is not an
	 * ArrayList.
	 */
	private ArrayList<UsefulPhoneItemModel> models = new ArrayList<UsefulPhoneItemModel>();
	private MyAdapter adapter;
	public static Activity ativity;
	public static final String BUNDLE_ID_MODEL = "model";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_police_useful_phone_nums_list);
		listView = (ListView) findViewById(R.id.phones_num_list);
		
		Object obj = getIntent().getSerializableExtra(BUNDLE_ID_MODEL);
		if(obj instanceof ArrayList<?>){
			// Only the container type is checked here. Each element is cast to
			// UsefulPhoneItemModel only when getView reads it.
			this.models = (ArrayList<UsefulPhoneItemModel>)obj;
		}
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(UsefulPhonesListActivity.this);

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
			// The position serves as the id, since the list is never reordered here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. All three text fields are rewritten on
			// every call, so no values from an earlier item remain.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.traffic_police_useful_phone_num_item, null);
			}
			UsefulPhoneItemModel model = models.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(model.getName());
			
			TextView phone = (TextView) convertView.findViewById(R.id.phone);
			phone.setText(model.getPhone());
			
			TextView address = (TextView) convertView.findViewById(R.id.address);
			address.setText("地址: " + model.getAddress());
			
			return convertView;
		}

	}
}
