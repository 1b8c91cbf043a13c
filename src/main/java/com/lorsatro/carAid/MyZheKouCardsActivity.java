/*
 * Lists the discount coupons the server reports for the user name from RunTimeManager. It posts
 * the shared coupon-list URL with type "iszk". After onCreate builds the views, one request goes
 * through ConnectionManager. receive parses the XML reply with parseYouhuiList, and the handler
 * takes any non-null result, stores it in models and refreshes the adapter. A tapped row opens
 * YouhuiItemInfoActivity flagged as downloaded. When the list is empty, a button replaces it that
 * closes this screen and opens the second privilege sub-tab.
 */
package com.lorsatro.carAid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.PageSwitchActionModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.YouhuiModel;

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
 * 折扣券
 *
 */
public class MyZheKouCardsActivity extends ParentActivity implements NetWorkClient, OnClickListener, OnItemClickListener {

	/**
	 * Begins as an empty list so the adapter has a size before data arrives. The handler later
	 * replaces the reference wholesale.
	 */
	private ArrayList<YouhuiModel> models = new ArrayList<YouhuiModel>();
	private Button gotoDownLoadBtn;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Created on the activity's construction thread and bound to its Looper. It touches adapter,
	 * listView and gotoDownLoadBtn, all set in onCreate before request runs.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Never null, since receive forwards only non-null parse results.
			models = (ArrayList<YouhuiModel>) msg.obj;
			adapter.notifyDataSetChanged();
			// Only an empty result switches views, and nothing switches them back later.
			if(models.size()==0){
				listView.setVisibility(View.GONE);
				gotoDownLoadBtn.setVisibility(View.VISIBLE);
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_my_zhekous);
		gotoDownLoadBtn = (Button)findViewById(R.id.go_to_download);
		gotoDownLoadBtn.setOnClickListener(this);
		
		/******************** Request server for data****************************/
		listView = (ListView)findViewById(R.id.youhui_list);
		listView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		String url = getResources().getString(R.string.get_download_youhui_list_url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userName = RunTimeManager.getUserName();
		params.add(new BasicNameValuePair("username",userName));
		// "iszk" selects this list; the free-coupon screen uses the same URL with "isyh".
		params.add(new BasicNameValuePair("type","iszk"));
		RequestModel model = new RequestModel(MyZheKouCardsActivity.this,url,0,this);
		model.postParams = params;
		model.isPostRequest = true;
		request(model);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==gotoDownLoadBtn.getId()){
			// Finishes this screen, then opens the second sub-tab (index 1) of TAB_TAG_PRIVILEGE.
			MyZheKouCardsActivity.this.finish();
			PageSwitchActionModel action = new PageSwitchActionModel();
			action.setTabTag(TabhostActivity.TAB_TAG_PRIVILEGE);
			action.setSubTabIndex(1);
			TabhostActivity.tabhostActivity.switchPage(action);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The position maps straight into models, which keeps document order.
		YouhuiModel model = models.get(position);
		Intent intent = new Intent(MyZheKouCardsActivity.this,YouhuiItemInfoActivity.class);
		intent.putExtra(YouhuiItemInfoActivity.BUNDLE_ID_MODEL,model);
		// Marks the coupon as already downloaded for the detail screen.
		intent.putExtra(YouhuiItemInfoActivity.BUNDLE_ID_HAS_DOWNLOADED,true);
		MyZheKouCardsActivity.this.startActivity(intent);
	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	@Override
	public void receive(String result,int requestCode) {
		// Null or empty replies are dropped without touching the current list.
		if(result!=null&&result.length()!=0){
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			ArrayList<YouhuiModel> parsed = parseYouhuiList(dis);
			// A parse error returns null, so the list already shown stays in place and the empty
			// state is not offered.
			if(parsed!=null){
				handler.sendMessage(handler.obtainMessage(0, parsed));
			}
		}
	}
	/**
	 * Turns each userdata element into a YouhuiModel, matching tags case-insensitively. For
	 * instance, <userdata><content>B</content><numid>3</numid></userdata> gives a model with
	 * content "B" and numId "3". Any XmlPullParserException or IOException yields null.
	 */
	public ArrayList<YouhuiModel> parseYouhuiList( InputStream is ) {
        ArrayList<YouhuiModel> youhuiModels = null;
        YouhuiModel model = null;
        XmlPullParser pullParser = Xml.newPullParser();
        try{
            pullParser.setInput(is, "UTF-8");
            int eventType = pullParser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {  
                  case XmlPullParser.START_DOCUMENT:
                	  // Made at START_DOCUMENT, so a reply with no coupons parses to an empty
                	  // list.
                	  youhuiModels = new ArrayList<YouhuiModel>();
                      break;  
                  case XmlPullParser.START_TAG: { 
                	  
                      String name = pullParser.getName(); 
                      
                      /**parsing data*/
                      if ( name.equalsIgnoreCase("userdata") ) {
    						model = new YouhuiModel();
    					} else if ( name.equalsIgnoreCase("id") ) {
    						model.setId(pullParser.nextText());
    					} else if ( name.equalsIgnoreCase("username") ) {
    						model.setName(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("city") ) {
    						model.setCityId(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("address") ) {
    						model.setAddress(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("image") ) {
    						model.setImageUrl(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("telephone") ) {
    						model.setTelephone(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("content") ) {
    						model.setContent(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("num") ) {
    						model.setNum(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("numid") ) {
    						model.setNumId(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("starttime") ) {
    						model.setStartTime(pullParser.nextText());
    					}else if ( name.equalsIgnoreCase("endtime") ) {
    						model.setEndTime(pullParser.nextText());
    					}
                      break;  
                  }  
                  // nextText has already consumed each field's closing tag, so this branch acts
                  // only on closing userdata tags.
                  case XmlPullParser.END_TAG: {  
                	  String name = pullParser.getName(); 
                	  
                      // Adds the model when its element closes; each new userdata tag starts a new
                      // object.
                      if ( name.equalsIgnoreCase("userdata") && model != null) {
                    	  youhuiModels.add(model);
                      } 
                      break;  
                  }  
                }
                eventType = pullParser.next();
            }
            is.close();
            return youhuiModels;
        }catch (XmlPullParserException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return null;
	}
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater = LayoutInflater.from(MyZheKouCardsActivity.this);
		public MyAdapter(){
		}
		@Override
		public int getCount() {
			// Reads the models field live, so it tracks the handler's latest list.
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
			// Views are recycled; both TextViews are overwritten below for the new position.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.account_my_youhui_item,null);
			}
			YouhuiModel model = models.get(position);
			// Formats as name(content), e.g. "Shop" and "20%" give "Shop(20%)".
			String title = model.getName()+"("+model.getContent()+")";
			TextView titleText = (TextView)convertView.findViewById(R.id.title);
			titleText.setText(title);
			TextView numIdText = (TextView)convertView.findViewById(R.id.num_id);
			// Embeds numId in a fixed Chinese phrase, e.g. numId 12 gives 您是第12个下载该券.
			numIdText.setText("您是第"+model.getNumId()+"个下载该券");
			return convertView;
		}
		
	}
}
