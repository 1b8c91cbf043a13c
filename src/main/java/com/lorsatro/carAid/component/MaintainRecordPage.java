/*
 * Shows a user's maintenance records in a list and opens screens to add or edit them. Once
 * inflation has wired the list, adapter and button, onForeground posts a request for page 1 with
 * the current user name through ConnectionManager. receive parses the XML reply on whatever thread
 * delivers it and hands the new list to the handler, which swaps it into models and notifies the
 * adapter. The adapter reads models on each call, and after inflation the handler is the only code
 * that assigns that field. onFinishInflate must have run before any reply arrives, since the
 * handler calls the adapter created there.
 */
package com.lorsatro.carAid.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.AddMaintainRecordActivity;
import com.lorsatro.carAid.ParentActivity;
import com.lorsatro.carAid.R;
import com.lorsatro.carAid.UpdateMaintainRecordActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.MaintainRecordItemModel;
import com.lorsatro.carAid.model.RequestModel;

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
 * Both click paths cast getContext() to Activity, so the page expects to be inflated with an
 * Activity as its context.
 */
public class MaintainRecordPage extends LinearLayout implements View.OnClickListener, NetWorkClient, Component, AdapterView.OnItemClickListener{
	private MyAdapter adapter;
	private Button addNewRecordBtn;
	private ListView listView;
	private ArrayList<MaintainRecordItemModel> models;
	/**
	 * True until the first onForeground call; later calls turn off the waiting dialog on the
	 * request.
	 */
	private boolean firstTimeLoad = true;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the view and runs handleMessage there; msg.obj is expected to be an ArrayList of
	 * records and replaces models outright.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			models = (ArrayList<MaintainRecordItemModel>) msg.obj;
			adapter.notifyDataSetChanged();
		}
	};

	public MaintainRecordPage(Context context) {
		super(context);
	}

	public MaintainRecordPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * models starts as an empty list so getCount returns 0 before the first reply; the list and
	 * button can be found only once the children are inflated, which is why the wiring happens
	 * here and not in the constructors.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		models = new ArrayList<MaintainRecordItemModel>();
		
		listView = (ListView) findViewById(R.id.maintain_record_list);
		
		addNewRecordBtn = (Button) findViewById(R.id.btn_add_new_record);
		addNewRecordBtn.setOnClickListener(this);
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}


	/**
	 * The started activity reports back through the hosting Activity's onActivityResult with the
	 * request code ParentActivity.ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY, not through this view.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == addNewRecordBtn.getId()){
			Intent intent = new Intent(getContext(), AddMaintainRecordActivity.class);
			((Activity)getContext()).startActivityForResult(intent,
					ParentActivity.ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY);
		}
	}


	/**
	 * Nothing is paused when the page leaves the screen.
	 */
	@Override
	public void onBackground() {
	}


	/**
	 * Each call asks again for page 1, so the reply replaces the whole list rather than adding to
	 * it.
	 */
	@Override
	public void onForeground() {
		String url = getResources().getString(R.string.get_maintain_record_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageno", "1"));
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		RequestModel requestModel = new RequestModel(this, url, 0, getContext());
		requestModel.isPostRequest = true;
		requestModel.postParams = params;
		
		// only the first load shows the waiting dialog
		if(firstTimeLoad){
			firstTimeLoad = false;
		}else{
			requestModel.needWaitingDialog = false;
		}
		request(requestModel);
	}
	
	
	/**
	 * Row ids are the positions themselves; every count and lookup goes to the outer models field.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public MyAdapter(){
			inflater = LayoutInflater.from(getContext());
		}
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled in all four text fields below, so no text from an earlier
			// record remains.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.use_car_maintain_record_list_item, null);
			}
			
			MaintainRecordItemModel model = models.get(position);
			TextView dateView = (TextView) convertView.findViewById(R.id.date);
			dateView.setText(model.getDate());
			
			TextView mileView = (TextView) convertView.findViewById(R.id.mile);
			mileView.setText(model.getDriverMile());
			
			TextView moneyView = (TextView) convertView.findViewById(R.id.money);
			moneyView.setText(model.getMoney());
			
			TextView projectView = (TextView) convertView.findViewById(R.id.project);
			projectView.setText(model.getProject());
			
			return convertView;
		}
		
	}


	/**
	 * The record goes into the intent as an extra, which the putExtra overloads allow only for
	 * Serializable or Parcelable values; position indexes models directly because the adapter adds
	 * no extra rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MaintainRecordItemModel model = models.get(position);
		Intent intent = new Intent(getContext(), UpdateMaintainRecordActivity.class);
		intent.putExtra(UpdateMaintainRecordActivity.RECORD_ITEM_MODE, model);
		((Activity)getContext()).startActivityForResult(intent,
				ParentActivity.ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY);
	}


	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}


	/**
	 * A null or empty reply and a failed parse both return early, leaving the list on screen
	 * unchanged.
	 */
	@Override
	public void receive(String result, int requestCode) {
		if(result == null || result.length() == 0){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		ArrayList<MaintainRecordItemModel> parsed = parseRecordResult(dis);
		if(parsed == null){
			return;
		}
		// The whole list is replaced, not merged, by the handler on the thread that lays the list
		// out. The adapter reads this field on each call, so it sees the new list once notified.
		handler.sendMessage(handler.obtainMessage(0, parsed));
	}
	
	/**
	 * Walks the pull-parser events: the start of the document creates the list, each repair start
	 * tag begins a new record, the listed child tags fill its fields from their text, and each
	 * repair end tag appends it; other tags are skipped. For example, a repair element holding id
	 * 7 and repaircont brakes yields one record with id "7" and project "brakes". Returns null on
	 * a parse or read error.
	 */
	private ArrayList<MaintainRecordItemModel> parseRecordResult(InputStream is){
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		try {
			xmlPullParser.setInput(is, "UTF-8");
			MaintainRecordItemModel model = null;
			// This local list shadows the field, so parsing never touches what the adapter is
			// showing.
			ArrayList<MaintainRecordItemModel> models = null;
			
			int eventType = xmlPullParser.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						models = new ArrayList<MaintainRecordItemModel>();
						break;
						
					case XmlPullParser.START_TAG:
						String tagName = xmlPullParser.getName();
						
						if(tagName.equals("repair")){
							model = new MaintainRecordItemModel();
						}else if(tagName.equals("id")){
							model.setId(xmlPullParser.nextText());
						}else if(tagName.equals("repairtime")){
							model.setDate(xmlPullParser.nextText());
						}else if(tagName.equals("driving")){
							model.setDriverMile(xmlPullParser.nextText());
						}else if(tagName.equals("repairmoney")){
							model.setMoney(xmlPullParser.nextText());
						}else if(tagName.equals("repaircont")){
							model.setProject(xmlPullParser.nextText());
						}else if (tagName.equals("repairbusiness")){
							model.setBusinessName(xmlPullParser.nextText());
						}
						break;
						
					case XmlPullParser.END_TAG:
						tagName = xmlPullParser.getName();
						if(tagName.equals("repair") && model != null){
							models.add(model);
						}
						break;
				}
				
				eventType = xmlPullParser.next();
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

}
