/*
 * Shows road-condition notices in a list loaded page by page, with a trailing "more" row. receive
 * parses an XML reply of newsroad entries plus pagecount and pageno values, updates the paging
 * fields as it goes, and hands the resulting list to the handler, which swaps it into conditions
 * and notifies the adapter. When the reply's page number is past the current one, its entries are
 * appended to a copy of those already loaded; otherwise they replace them. Clicking the "more" row
 * sets requestPageIndex to the next page and calls onForeground while pageCount says pages remain.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.RoadCondition;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoadConditionList extends ListView implements Component, NetWorkClient, AdapterView.OnItemClickListener{
	private MyAdapter adapter;
	private ArrayList<RoadCondition> conditions;
	/**
	 * Total pages from the last reply that gave a positive count; it starts at 0, so the "more"
	 * row does nothing until such a count arrives.
	 */
	protected int pageCount;
	/**
	 * Highest page merged into conditions so far; raised only by parseRoadConditions.
	 */
	protected int currentPageIndex = 1;
	/**
	 * The page to ask for next, set by a click on the "more" row.
	 */
	protected int requestPageIndex = 1;
	/**
	 * Bound to the creating thread's looper; replaces conditions with the list in msg.obj and
	 * redraws.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			conditions = (ArrayList<RoadCondition>) msg.obj;
			adapter.notifyDataSetChanged();
		}
	};

	public RoadConditionList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must be set before init, since setAdapter asks the adapter for its count, which reads
		// conditions.
		conditions = new ArrayList<RoadCondition>();
		init();
	}
	
	/**
	 * Both shorter constructors chain to the three-argument one, so the list and adapter are set
	 * up on every path.
	 */
	public RoadConditionList(Context context){
		this(context, null);
	}

	public RoadConditionList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void init(){
		adapter = new MyAdapter();
		setAdapter(adapter);
		setOnItemClickListener(this);
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	/**
	 * Null or empty replies and parse failures leave the current list as it is.
	 */
	@Override
	public void receive(String result, int requestCode) {
		if(result == null || result.length() == 0){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		ArrayList<RoadCondition> parsed = parseRoadConditions(dis);
		if(parsed == null){
			return;
		}
		// the handler puts it in conditions, on the thread that lays the list out
		handler.sendMessage(handler.obtainMessage(0, parsed));
	}
	

	@Override
	public void onBackground() {
	}

	@Override
	public void onForeground(){
	}
	
	
	/**
	 * With ten notices, positions 0 to 9 are notices and position 10 is the "more" row; if
	 * pageCount is 3 and currentPageIndex is 1, requestPageIndex becomes 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the last row is the "more" item
		if(position == conditions.size()){
			// The next page is requested only while pages remain.
			if(pageCount > currentPageIndex){
				requestPageIndex = currentPageIndex + 1;
				onForeground();
			}
		}
	}
	
	/**
	 * Public, but it writes this.pageCount and this.currentPageIndex before returning, so calling
	 * it outside receive moves the paging state too. Its locals shadow the fields of the same
	 * names, which is why the fields are reached through this. The start and end of each newsroad
	 * element open and close an entry, with title, happentime and cont filling it; those tag
	 * matches ignore case, while pagecount and pageno must match exactly. Returns null on a parse
	 * or read error.
	 */
	public ArrayList<RoadCondition> parseRoadConditions(InputStream is){
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(is, "UTF-8");
			RoadCondition condition = null;
			ArrayList<RoadCondition> conditions = null;
			
			int eventType = xmlPullParser.getEventType();
			
			// -1 marks a value that was missing or not a number; such a value leaves the matching
			// field unchanged.
			int pageCount = -1, currentPageIndex = -1;
			
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						conditions = new ArrayList<RoadCondition>();
						break;
						
					case XmlPullParser.START_TAG:
						String tagName = xmlPullParser.getName();
						
						if(tagName.equalsIgnoreCase("newsroad")){
							condition = new RoadCondition();
						}else if(tagName.equalsIgnoreCase("title")){
							condition.setTitle(xmlPullParser.nextText());
						}else if(tagName.equalsIgnoreCase("happentime")){
							condition.setPublishTime(xmlPullParser.nextText());
						}else if(tagName.equalsIgnoreCase("cont")){
							condition.setContent(xmlPullParser.nextText());
						}else if(tagName.equals("pagecount")){
							try{
								pageCount = Integer.parseInt(xmlPullParser.nextText());
							}catch(NumberFormatException e){}
						}else if(tagName.equals("pageno")){
							try{
								currentPageIndex = Integer.parseInt(xmlPullParser.nextText());
							}catch(NumberFormatException e){}
						}
						
						break;
						
					case XmlPullParser.END_TAG:
						tagName = xmlPullParser.getName();
						if(tagName.equalsIgnoreCase("newsroad") && condition != null){
							conditions.add(condition);
						}
						break;
				}
				
				eventType = xmlPullParser.next();
			}
			is.close();
			
			if(pageCount > 0){
				this.pageCount = pageCount;
			}
			
			// a later page follows a copy of the conditions already loaded
			if(currentPageIndex > 0 && this.currentPageIndex < currentPageIndex){
				// For example, with page 1's ten notices loaded and a reply for page 2 with ten
				// more, the result holds twenty and currentPageIndex becomes 2; a reply for page 1
				// again returns just its own entries. The copy leaves the field untouched until
				// the handler swaps it.
				ArrayList<RoadCondition> all = new ArrayList<RoadCondition>(this.conditions);
				for(RoadCondition rcon : conditions){
					all.add(rcon);
				}
				this.currentPageIndex = currentPageIndex;
				
				return all;
			}
			
			return conditions;
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}
	
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public MyAdapter(){
			inflater = LayoutInflater.from(getContext());
		}
		

		@Override
		public int getCount() {
			// one extra row for the "more" item
			return conditions.size() > 0 ? conditions.size() + 1 : 0;
		}

		@Override
		public Object getItem(int index) {
			// The "more" row has no item, so it gives null.
			return index < conditions.size() ? conditions.get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is never reused; each row is inflated afresh, so a recycled "more" row can't
		 * be filled as a notice row or the reverse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(position == conditions.size()){
				// The text_view layout's root must be a TextView for the cast below.
				view = inflater.inflate(R.layout.text_view, null);
				((TextView)view).setText("更多");			
			}else{
			
				view = inflater.inflate(R.layout.road_condition_list_item, null);
				RoadCondition condition = conditions.get(position);
				
				View titleView = view.findViewById(R.id.highroad_title);
				if(titleView instanceof TextView){
					((TextView)titleView).setText(condition.getTitle());
				}
				
				View timeView = view.findViewById(R.id.message_time);
				if(timeView instanceof TextView){
					((TextView)timeView).setText(condition.getPublishTime());
				}
				
				View contentView = view.findViewById(R.id.message_content);
				if(contentView instanceof TextView){
					((TextView)contentView).setText(condition.getContent());
				}
				
				View tipView = view.findViewById(R.id.new_msg_tip);
				if(tipView instanceof ImageView){
					// Positions 0 to 9 show the tip and later ones hide it; INVISIBLE still keeps
					// its space in the row.
					if(position > 9){
						tipView.setVisibility(View.INVISIBLE);
					}else{
						tipView.setVisibility(View.VISIBLE);
					}
				}
			}
			
			return view;
		}
	}

}
