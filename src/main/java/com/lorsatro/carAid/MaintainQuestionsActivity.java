/*
 * Lists maintenance questions fetched from the server for the user name held by RunTimeManager,
 * and opens a detail screen for a tapped question. onCreate wires up the views and adapter, then
 * posts one request through ConnectionManager. receive turns the XML reply into a list with
 * parseQuestions and passes it to the handler, which swaps it into dataList and refreshes the
 * adapter. The adapter and the item-click handler both index dataList by row position. An empty
 * list hides the list view and shows a button that closes this screen and switches the tab host to
 * the expert tab.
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
import com.lorsatro.carAid.model.MaintainQuestionModel;
import com.lorsatro.carAid.model.PageSwitchActionModel;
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
 * 保养问答
 *
 */
public class MaintainQuestionsActivity extends ParentActivity implements NetWorkClient, OnClickListener, OnItemClickListener {
	private Button submitQuestionBtn;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Starts empty rather than null, so the adapter can report zero rows before any reply arrives.
	 * The handler replaces this reference instead of filling it in place.
	 */
	private ArrayList<MaintainQuestionModel> dataList = new ArrayList<MaintainQuestionModel>();
	/**
	 * A Handler built with no Looper binds to the thread that creates the activity. It uses
	 * adapter, listView and submitQuestionBtn, so onCreate must assign all three before any reply
	 * can arrive.
	 */
	private Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// parseQuestions returns null on a parse or read error; that null arrives here as
			// msg.obj, and the list already shown is kept.
			if(msg.obj!=null){
				dataList=(ArrayList<MaintainQuestionModel>) msg.obj;
			}
			adapter.notifyDataSetChanged();
			// Only an empty list switches views, and nothing switches them back. A reply with at
			// least one problem element leaves the layout's default visibility.
			if(dataList.size()==0){
				listView.setVisibility(View.GONE);
				submitQuestionBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_maintain_questions);
		submitQuestionBtn = (Button)findViewById(R.id.go_to_submit_question);
		submitQuestionBtn.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.questions_list);
		adapter = new MyAdapter();
		// The adapter is attached before request is sent, because the handler calls
		// notifyDataSetChanged on it.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// receive data from server
		String url = getResources().getString(R.string.get_maintain_questions_url);
		// Posted as form parameters: the user name, pageno "1" and classid "1". Only this first
		// page is ever requested here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userName = RunTimeManager.getUserName();
		params.add(new BasicNameValuePair("username",userName));
		params.add(new BasicNameValuePair("pageno","1"));
		params.add(new BasicNameValuePair("classid","1"));
		RequestModel model = new RequestModel(MaintainQuestionsActivity.this,url,0,this);
		model.postParams = params;
		model.isPostRequest = true;
		request(model);
	}

	@Override
	public void onClick(View v) {
		// Compares view ids, so only the submit button reacts; no other view registers this
		// listener.
		if(v.getId()==submitQuestionBtn.getId()){
			// The activity finishes first, then the shared tab host switches to the first sub-tab
			// of TAB_TAG_EXPERT.
			MaintainQuestionsActivity.this.finish();
			PageSwitchActionModel action = new PageSwitchActionModel();
			action.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
			action.setSubTabIndex(0);
			TabhostActivity.tabhostActivity.switchPage(action);
		}
	}
	/**
	 * Reads the outer dataList field on every call, so rows follow whichever list the handler last
	 * stored.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(MaintainQuestionsActivity.this);
		public MyAdapter(){
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int index) {
			return dataList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only its text is overwritten below.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.text_small_font_view,null);
			}
			MaintainQuestionModel itemModel = dataList.get(position);
			// The text is set only when the inflated root is itself a TextView; any other root
			// shows no title.
			if(convertView instanceof TextView){
				((TextView)convertView).setText(itemModel.getTitle());
			}
			return convertView;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The row position indexes dataList directly, matching the order in which parseQuestions
		// added the items.
		MaintainQuestionModel model = dataList.get(position);
		Intent intent = new Intent(MaintainQuestionsActivity.this,MaintainQuestionDetailActivity.class);
		// The model goes in as an extra under the detail screen's BUNDLE_ID_MODEL key.
		intent.putExtra(MaintainQuestionDetailActivity.BUNDLE_ID_MODEL,model);
		MaintainQuestionsActivity.this.startActivity(intent);
	}
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
		
	}
	@Override
	public void receive(String result,int requestCode) {
		// A null result sends no message, so the list and the empty state stay as they were.
		if(result!=null){
			// getBytes uses the platform default charset, which is UTF-8 on Android, matching the
			// encoding given to the parser.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			ArrayList<MaintainQuestionModel> models = parseQuestions(dis);
			// The handler puts the list in place, on the thread that lays it out.
			handler.sendMessage(handler.obtainMessage(0, models));
		}
	}
	/**
	 * Builds one MaintainQuestionModel per problem element. For example,
	 * <problem><id>7</id><title>T</title></problem> yields one model with id "7" and title "T".
	 * Returns null if the XML is malformed or cannot be read.
	 */
	private ArrayList<MaintainQuestionModel> parseQuestions( InputStream is ) {
        ArrayList<MaintainQuestionModel> models = null;
        MaintainQuestionModel item = null;
        XmlPullParser pullParser = Xml.newPullParser();
        try{
            pullParser.setInput(is, "UTF-8");
            int eventType = pullParser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {  
                  case XmlPullParser.START_DOCUMENT:
                      // The list exists from the first event, so a well-formed document with no
                      // problem elements gives an empty list, not null.
                      models = new ArrayList<MaintainQuestionModel>();
                      break;  
                  case XmlPullParser.START_TAG: { 
                	  
                      // Tag names match case-sensitively, so the content tag must be spelled
                      // exactly "Cont". Unknown tags are skipped.
                      String name = pullParser.getName(); 
                      
                      /**parsing data*/
                      if ( name.equals("problem") ) {
    						item = new MaintainQuestionModel();
    					} else if ( name.equals("id") ) {
    						// nextText reads the element's text and leaves the parser on its
    						// END_TAG. The END_TAG branch then sees that name, which it ignores.
    						item.setId(pullParser.nextText());
    					} else if ( name.equals("title") ) {
    						item.setTitle(pullParser.nextText());
    					} else if ( name.equals("Cont") ) {
    						item.setContent(pullParser.nextText());
    					} else if ( name.equals("addtime") ) {
    						item.setAddTime(pullParser.nextText());
    					} else if ( name.equals("answer") ) {
    						item.setAnswer(pullParser.nextText());
    					} else if ( name.equals("answertime") ) {
    						item.setAnswerTime(pullParser.nextText());
    					}  else if ( name.equals("answeruser") ) {
    						item.setAnswerUser(pullParser.nextText());
    					}
                      break;  
                  }  
                  case XmlPullParser.END_TAG: {  
                	  String name = pullParser.getName(); 
                	  
                      // The item is added only when its closing problem tag is reached, so fields
                      // read after that tag are never stored.
                      if ( name.equals("problem") && item != null) {
                    	  models.add(item);
                      } 
                      break;  
                  }  
                }
                eventType = pullParser.next();
            }
            is.close();
            return models;
        }catch (XmlPullParserException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return null;
	}
}
