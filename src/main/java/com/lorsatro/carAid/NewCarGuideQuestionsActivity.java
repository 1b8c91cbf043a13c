/*
 * Shows a list of question titles loaded from a server, and lets the user open one or switch to
 * another tab. onCreate builds the list and sends a post request through the connection manager,
 * which later hands the response text to receive. receive parses the XML into models and posts
 * them to a handler. The handler swaps dataList, which the adapter and onItemClick both read, and
 * then refreshes the list. An empty result hides the list and shows the submit button instead.
 */
package com.lorsatro.carAid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

public class NewCarGuideQuestionsActivity extends ParentActivity implements
		NetWorkClient, View.OnClickListener, AdapterView.OnItemClickListener {

	private Button submitQuestionBtn;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Starts empty, so the adapter reports zero rows until the handler installs the parsed list;
	 * the adapter and onItemClick both index into whatever list this field holds at the time.
	 */
	private ArrayList<MaintainQuestionModel> dataList = new ArrayList<MaintainQuestionModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_new_car_guide_questions);
		submitQuestionBtn = (Button) findViewById(R.id.go_to_submit_question);
		submitQuestionBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.questions_list);
		listView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		
		// Only page 1 is requested and nothing here asks for later pages; the request code 0 is
		// not checked in receive.
		String url = getResources().getString(R.string.get_maintain_questions_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", RunTimeManager.getUserName()));
		params.add(new BasicNameValuePair("pageno", "1"));
		params.add(new BasicNameValuePair("classid", "3"));
		RequestModel requestModel = new RequestModel(this, url, 0, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions line up with dataList because the adapter draws its rows from that list in
		// order.
		MaintainQuestionModel model = dataList.get(position);
		Intent intent = new Intent(this, NewCarBuyGuideDetailActivity.class);
		intent.putExtra(NewCarBuyGuideDetailActivity.BUNDLE_ID_MODEL, model);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// This page is finished before the tab host is asked to show sub-tab 1 of TAB_TAG_EXPERT.
		if(v.getId() == submitQuestionBtn.getId()){
			finish();
			PageSwitchActionModel actionModel = new PageSwitchActionModel();
			actionModel.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
			actionModel.setSubTabIndex(1);
			TabhostActivity.tabhostActivity.switchPage(actionModel);
		}
	}

	/**
	 * Reads the outer dataList field on every call instead of keeping its own copy, so replacing
	 * the field and calling notifyDataSetChanged is enough to show new data.
	 */
	class MyAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public MyAdapter() {
			inflater = LayoutInflater.from(NewCarGuideQuestionsActivity.this);
		}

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
			// A recycled row is reused as it is and only its text changes; a fresh row is inflated
			// without a parent.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.text_small_font_view, null);
			}
			
			MaintainQuestionModel itemModel = dataList.get(position);
			// Text is set only when the inflated root is a TextView; any other root is returned
			// unchanged.
			if(convertView instanceof TextView){
				((TextView)convertView).setText(itemModel.getTitle());
			}
			return convertView;
		}
		
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager manager = ConnectionManager.getInstance();
		manager.request(requestModel);
	}

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that builds the
	 * activity, which is the main thread where view updates must run.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dataList = (ArrayList<MaintainQuestionModel>) msg.obj;
			adapter.notifyDataSetChanged();
			// Only the empty case changes visibility; a non-empty result leaves both views as the
			// layout set them.
			if(dataList.size() == 0){
				listView.setVisibility(View.GONE);
				submitQuestionBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void receive(String result, int requestCode) {
		// A null result does nothing, so the list stays empty and the button keeps its layout
		// visibility.
		if(result != null){
			// getBytes uses the platform default charset, UTF-8 on Android, which matches the
			// encoding given to the parser.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			// The handler replaces the field itself, on the thread that lays the list out. The
			// adapter reads the field on each call, so it sees the new list after notify.
			handler.sendMessage(handler.obtainMessage(0, parseQuestions(dis)));
		}
	}
	
	/**
	 * Collects one model per problem element: a problem start tag creates a model, the known child
	 * tags fill its fields from their text, and the problem end tag adds it. Tag names are case
	 * sensitive, so Cont must match exactly. On a parse or read error the models finished so far
	 * are returned, so a broken response gives a partial or empty list rather than an exception.
	 */
	private ArrayList<MaintainQuestionModel> parseQuestions(InputStream is){
		ArrayList<MaintainQuestionModel> models = new ArrayList<MaintainQuestionModel>();
		MaintainQuestionModel model = null;
		XmlPullParser parser = Xml.newPullParser();
		try{
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<MaintainQuestionModel>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("problem")) {
						model = new MaintainQuestionModel();
					} else if (name.equals("id")) {
						model.setId(parser.nextText());
					} else if (name.equals("title")) {
						model.setTitle(parser.nextText());
					} else if (name.equals("Cont")) {
						model.setContent(parser.nextText());
					} else if (name.equals("addtime")) {
						model.setAddTime(parser.nextText());
					} else if (name.equals("answer")) {
						model.setAnswer(parser.nextText());
					} else if (name.equals("answertime")) {
						model.setAnswerTime(parser.nextText());
					} else if (name.equals("answeruser")) {
						model.setAnswerUser(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					String endName = parser.getName();
					// The null check skips a closing problem tag that comes before any opening
					// one.
					if (endName.equals("problem") && model != null) {
						models.add(model);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			is.close();
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return models;
	}
	
}
