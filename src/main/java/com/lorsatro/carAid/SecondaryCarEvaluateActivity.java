/*
 * Loads the user's evaluated cars: onCreate posts the current user name with page 1, receive
 * parses the XML reply, and `handler` swaps the result into `dataList` on the UI thread. MyAdapter
 * draws `dataList`, so any change must be followed by notifyDataSetChanged. A row tap passes that
 * row's model to SecondaryCarEvaluationDetailActivity as a Serializable extra. When the list ends
 * up empty, it is hidden and the submit button is shown.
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
import com.lorsatro.carAid.model.PageSwitchActionModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.SecondaryCarEvaluateModel;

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
 * Lists the current user's evaluated cars. Tapping a row opens its detail page. The submit button
 * leaves this screen for a sub-tab of TAB_TAG_EXPERT.
 */
public class SecondaryCarEvaluateActivity extends ParentActivity implements
		NetWorkClient, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Replaced as a whole by the handler rather than changed in place. MyAdapter reads it on every
	 * call.
	 */
	private ArrayList<SecondaryCarEvaluateModel> dataList = new ArrayList<SecondaryCarEvaluateModel>();

	private Button submitQuestionBtn;

	private ListView listView;

	private MyAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_secondary_car_evaluation_questions);

		submitQuestionBtn = (Button) findViewById(R.id.go_to_submit_question);
		submitQuestionBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.questions_list);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		String url = getResources().getString(
				R.string.get_secondary_car_evaluation_questions_url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", RunTimeManager
				.getUserName()));
		// Only the first page is requested. Nothing here asks for later pages.
		params.add(new BasicNameValuePair("pageno", "1"));

		RequestModel requestModel = new RequestModel(this, url, 0, this);
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);

	}

	/**
	 * Each row is a single text view, and a row's id is simply its position.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(SecondaryCarEvaluateActivity.this);

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int index) {
			return dataList.get(index);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one. Car name, type, gearbox and colour are joined with no
		 * separator, and null parts are skipped. For example, name "A", type null, gearbox "B" and
		 * colour null give "AB". If the inflated root is not a TextView, it is returned without
		 * text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.text_small_font_view,
						null);

			}

			SecondaryCarEvaluateModel itemModel = dataList.get(position);
			if (convertView instanceof TextView) {
				StringBuffer sb = new StringBuffer();
				if (itemModel.carName != null) {
					sb.append(itemModel.carName);
				}
				if (itemModel.carType != null) {
					sb.append(itemModel.carType);
				}
				if (itemModel.gearBox != null) {
					sb.append(itemModel.gearBox);
				}
				if (itemModel.color != null) {
					sb.append(itemModel.color);
				}

				((TextView) convertView).setText(sb.toString());
			}

			return convertView;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SecondaryCarEvaluateModel model = dataList.get(position);
		Intent intent = new Intent(this,
				SecondaryCarEvaluationDetailActivity.class);
		// The detail screen reads this extra under the same key. It fills its fields only if the
		// extra is a SecondaryCarEvaluateModel.
		intent.putExtra(SecondaryCarEvaluationDetailActivity.BUNDLE_ID_MODEL, model);
		startActivity(intent);
	}

	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	public void receive(String result, int requestCode) {
		if (result != null) {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(result.getBytes()));
			ArrayList<SecondaryCarEvaluateModel> questions = parseQuestions(dis);
			// obj is null when parsing failed. The handler then keeps the old list.
			handler.sendMessage(handler.obtainMessage(0, questions));
		}

	}

	/**
	 * Closes this screen, then asks the tab host to show sub-tab 2 of the expert tab. This relies
	 * on the static TabhostActivity.tabhostActivity having been set.
	 */
	public void onClick(View v) {
		if (v.getId() == submitQuestionBtn.getId()) {
			this.finish();
			PageSwitchActionModel actionModel = new PageSwitchActionModel();
			actionModel.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
			actionModel.setSubTabIndex(2);
			TabhostActivity.tabhostActivity.switchPage(actionModel);

		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// keep the current list when the response could not be parsed
			if (msg.obj != null) {
				dataList = (ArrayList<SecondaryCarEvaluateModel>) msg.obj;
			}
			adapter.notifyDataSetChanged();
			// This also runs when obj was null and the list was still empty. Nothing here makes
			// the list visible again.
			if (dataList.size() == 0) {
				listView.setVisibility(View.GONE);
				submitQuestionBtn.setVisibility(View.VISIBLE);
			}
		};
	};

	/**
	 * Builds one model per "car" element. The list is created at the start of the document, a
	 * "car" start tag begins a new model, the known child tags fill its fields, and the "car" end
	 * tag appends it. Tag names are case-sensitive ("Author" is capitalised), and unknown tags are
	 * skipped. For example, a car element with id 7 and carname X yields one model with id "7" and
	 * carName "X". A parse or IO error returns null instead of a partial list.
	 */
	private ArrayList<SecondaryCarEvaluateModel> parseQuestions(InputStream is) {
		ArrayList<SecondaryCarEvaluateModel> models = null;
		SecondaryCarEvaluateModel model = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			String tag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					models = new ArrayList<SecondaryCarEvaluateModel>();
					break;
				case XmlPullParser.START_TAG:
					tag = pullParser.getName();
					if (tag.equals("car")) {
						model = new SecondaryCarEvaluateModel();
					} else if (tag.equals("id")) {
						model.id = pullParser.nextText();
					} else if (tag.equals("carname")) {
						model.carName = pullParser.nextText();
					} else if (tag.equals("model")) {
						model.carType = pullParser.nextText();
					} else if (tag.equals("buytime")) {
						model.buyTime = pullParser.nextText();
					} else if (tag.equals("buymoney")) {
						model.originalPrice = pullParser.nextText();
					} else if (tag.equals("driving")) {
						model.drivingMiles = pullParser.nextText();
					} else if (tag.equals("carcolor")) {
						model.color = pullParser.nextText();
					} else if (tag.equals("gearbox")) {
						model.gearBox = pullParser.nextText();
					} else if (tag.equals("address")) {
						model.address = pullParser.nextText();
					} else if (tag.equals("service")) {
						model.service = pullParser.nextText();
					} else if (tag.equals("cont")) {
						model.cont = pullParser.nextText();
					} else if (tag.equals("addtime")) {
						model.addTime = pullParser.nextText();
					} else if (tag.equals("Author")) {
						model.author = pullParser.nextText();
					} else if (tag.equals("usedmoney")) {
						model.currentPrice = pullParser.nextText();
					} else if (tag.equals("introduce")) {
						model.otherIntroduce = pullParser.nextText();
					} else if (tag.equals("assesser")) {
						model.assesser = pullParser.nextText();
					} else if (tag.equals("assesstime")) {
						model.assessetime = pullParser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String name = pullParser.getName();
					if (name.equals("car") && model != null) {
						models.add(model);
					}
					break;
				}
				event = pullParser.next();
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
