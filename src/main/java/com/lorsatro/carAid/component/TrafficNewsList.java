package com.lorsatro.carAid.component;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.TrafficNewActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.TrafficNewsModel;
import com.lorsatro.carAid.util.Configs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * List of traffic news fetched page by page. The adapter adds one trailing "more" row after the
 * news rows, so row positions run from 0 to news.size().
 */
public class TrafficNewsList extends ListView implements Component,NetWorkClient,AdapterView.OnItemClickListener {

    private MyAdapter adapter;
    private ArrayList<TrafficNewsModel> news = new ArrayList<TrafficNewsModel>();
    protected int currentPageIndex = 1;
    protected int pageCount;
    /**
     * Page number sent as "pageno" on the next request. It only moves forward when pageCount is
     * greater than currentPageIndex.
     */
    protected int requestPageIndex = 1;
    /**
     * Ids of zero or below send no "city" parameter, so the default CITY_ID_ALL requests news for
     * all cities.
     */
    private int cityId = Configs.CITY_ID_ALL;


    public TrafficNewsList(Context context) {
        this(context,null);
    }

    public TrafficNewsList(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TrafficNewsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        init();
    }
    private void init(){
    	adapter  = new MyAdapter();
    	this.setAdapter(adapter);
    	this.setOnItemClickListener(this);
    }

    @Override
    public void request(RequestModel requestModel) {
        ConnectionManager.getInstance().request(requestModel);
    }

    @Override
    public void receive(String result,int requestCode) {
        if (result == null || result.length() == 0) {
            return;
        }
        // The reply is wrapped back into a byte stream because the parser reads from an
        // InputStream.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
        ArrayList<TrafficNewsModel> parsed = parseMemberShip(dis);
        // The list must be replaced and the adapter notified on the thread that owns the view. The
        // handler is created with the view, so it runs there.
        handler.sendMessage(handler.obtainMessage(0, parsed));
    }
    
    private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// A failed parse returns null. The current list is then kept, and the adapter is still
    		// refreshed below.
    		if (msg.obj != null) {
    			news = (ArrayList<TrafficNewsModel>) msg.obj;
    		}
    		adapter.notifyDataSetChanged();
    	}
    };

    @Override
    public void onBackground() {

    }

    @Override
    public void onForeground() {
        String uri = getResources().getString(R.string.traffic_news_url);
        // Example: with requestPageIndex 2 and cityId 11, the request ends in "?pageno=2&city=11".
        uri = uri + "?pageno="+requestPageIndex;
        if(cityId>0){
        	uri = uri + "&city="+cityId;
        }
        RequestModel requestModel = new RequestModel(this,uri,0,getContext());
        request(requestModel);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // the row after the last news item is the "more" row
        if(position == news.size()){
            // The next page is requested only while pages remain.
            if(pageCount > currentPageIndex){
                requestPageIndex = currentPageIndex +1;
                onForeground();
            }
        }else {
            // Positions below news.size() map directly onto news entries.
            TrafficNewsModel model = news.get(position);
            gotoTrafficNewPage(model.getContentUrl());
        }
        
    }
    
    private void gotoTrafficNewPage(String url){
    	Intent intent = new Intent(getContext(), TrafficNewActivity.class);
    	intent.putExtra(TrafficNewActivity.BUNDLE_ID_URL, url);
    	getContext().startActivity(intent);
    }

    private class MyAdapter extends BaseAdapter{

        private LayoutInflater inflater = LayoutInflater.from(getContext());

        public MyAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // one extra row for the "more" entry when there is any news
            return news.size() >0?news.size() + 1:0;
        }

        @Override
        public Object getItem(int position) {
            // The "more" row has no model behind it, so it yields null.
            return position<news.size()?news.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            
            View view = null;
            // The "more" row uses the text_view layout, and the cast below needs that layout's
            // root to be a TextView.
            if(position == news.size()){
                view = inflater.inflate(R.layout.text_view, null);
                ((TextView)view).setText("更多");
            }else {
                // Rows are inflated fresh instead of reusing convertView, so a "more" TextView is
                // never handed to a news row or the other way round.
                view = inflater.inflate(R.layout.traffic_news_list_item, null);
                TrafficNewsModel model = news.get(position);
                View title = view.findViewById(R.id.news_title);
                if(title instanceof TextView){
                    ((TextView)title).setText(model.getTitle());
                }
                View time = view.findViewById(R.id.message_time);
                if(time instanceof TextView){
                    ((TextView)time).setText(model.getPublishTime());
                }
                View newTips = view.findViewById(R.id.new_msg_tip);
                if(newTips instanceof ImageView){
                	// Only the first ten rows (positions 0 to 9) show the new-message marker.
                	if(position>9){
                		newTips.setVisibility(View.GONE);
                	}else{
                		newTips.setVisibility(View.VISIBLE);
                	}
                }
            }
            return view;
        }
        
    }

    /**
     * Turns "news" elements into models. The child tags title, addtime, id and url fill the model
     * opened by the latest "news" start tag. As in RoadConditionList, pagecount and pageno are
     * matched case-sensitively and a non-numeric value is ignored. Returns null on a parse or read
     * error, and an empty list when the document holds no news.
     */
    public ArrayList<TrafficNewsModel> parseMemberShip(InputStream is){
        ArrayList<TrafficNewsModel> list = null;
        TrafficNewsModel model = null;
        int pageCount = -1;
        int pageIndex = -1;
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setInput(is, "UTF-8");
            int eventType = pullParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The list is created at the document start, so the END_TAG case always has a
                    // list to add to.
                    list = new ArrayList<TrafficNewsModel>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = pullParser.getName();
                    if(name.equalsIgnoreCase("news")){
                        model = new TrafficNewsModel();
                    }else if(name.equalsIgnoreCase("title")){
                        // nextText also consumes the matching end tag, so these child end tags
                        // never reach the END_TAG case.
                        model.setTitle(pullParser.nextText());
                    }else if(name.equalsIgnoreCase("addtime")){
                        model.setPublishTime(pullParser.nextText());
                    }else if(name.equalsIgnoreCase("id")){
                        model.setId(pullParser.nextText());
                    }else if(name.equalsIgnoreCase("url")){
                        model.setContentUrl(pullParser.nextText());
                    }else if(name.equals("pagecount")){
                        try{
                            pageCount = Integer.parseInt(pullParser.nextText());
                        }catch(NumberFormatException e){}
                    }else if(name.equals("pageno")){
                        try{
                            pageIndex = Integer.parseInt(pullParser.nextText());
                        }catch(NumberFormatException e){}
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // A model is added each time its "news" element closes.
                    if(pullParser.getName().equalsIgnoreCase("news")){
                        if(model != null){
                            list.add(model);
                        }
                    }
                    break;
                }
                eventType = pullParser.next();
            }
            is.close();
            if(pageCount >0){
                this.pageCount = pageCount;
            }
            // When the parsed page is later than the one shown, its items follow a copy of the
            // current list and that copy is returned. Otherwise the parsed list replaces the
            // current one.
            if(pageIndex > 0 && this.currentPageIndex < pageIndex){
            	ArrayList<TrafficNewsModel> all = new ArrayList<TrafficNewsModel>(news);
            	for(TrafficNewsModel m : list){
            		all.add(m);
            	}
            	this.currentPageIndex = pageIndex;
            	return all;
			}
            return list;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  null;
    }

	/**
	 * Takes effect on the next onForeground request, which starts the city at page 1.
	 */
	public void setCityId(int cityId) {
		this.cityId = cityId;
		requestPageIndex = currentPageIndex = 1;
	}

	public int getCityId() {
		return cityId;
	}
}
