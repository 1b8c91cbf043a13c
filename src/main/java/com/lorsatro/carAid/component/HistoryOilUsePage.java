/*
 * Lists the user's fuel history in a table whose left column stays fixed while the other columns
 * scroll sideways. onForeground posts the username and page 1 to the oil-history URL through
 * ConnectionManager. receive parses the XML reply into OilUseModel rows and hands them to a
 * Handler, which swaps dataList and refreshes the adapter. The adapter reads dataList by position
 * and registers each row's movable half in mArrayListMovable, so ScrollListView can shift those
 * halves together. Tapping a row opens UpdateOildUseActivity with that row's model and waits for a
 * result.
 */
package com.lorsatro.carAid.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.ParentActivity;
import com.lorsatro.carAid.R;
import com.lorsatro.carAid.UpdateOildUseActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.OilUseModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.view.ScrollListView;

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

public class HistoryOilUsePage extends ScrollView implements NetWorkClient,
		Component {

	private ScrollListView scrollListView;
	private ScrollListViewAdapter adapter;
	/**
	 * Replaced as a whole by the handler rather than edited in place; the adapter and the row
	 * click both read it by position.
	 */
	private ArrayList<OilUseModel> dataList = new ArrayList<OilUseModel>();
	/**
	 * Only the first foreground load shows the waiting dialog; later refreshes run without it.
	 */
	private boolean firstTimeLoad = true;

	public HistoryOilUsePage(Context context) {
		super(context);
	}

	public HistoryOilUsePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shared with ScrollListView; getView adds each row's scrolling child here so the list can
	 * move them by the same amount.
	 */
	private ArrayList<View> mArrayListMovable = new ArrayList<View>();

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		scrollListView = (ScrollListView) findViewById(R.id.scrollListView);

		adapter = new ScrollListViewAdapter();
		scrollListView.setScrollListViewAdapter(adapter);
		// 设置需要进入左右移动的view的数组
		scrollListView.setMovabaleView(mArrayListMovable);
		// 设置列表条目点击事件监听
		scrollListView.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes dataList directly, which holds because the adapter's count
				// is dataList.size().
				OilUseModel model = dataList.get(position);
				Intent intent = new Intent(getContext(),
						UpdateOildUseActivity.class);
				intent.putExtra(UpdateOildUseActivity.OIL_USE_DATA_KET, model);
				((Activity) getContext()).startActivityForResult(intent,
						ParentActivity.ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY);

			}
		});
		// 设置表头点击事件监听(可用于排序)
		scrollListView
				.setOnHeaderClickedListener(new ScrollListView.OnHeaderClickedListener() {
					@Override
					public void onClick(int headerID, int direction) {
						// 表头为点击事件,通过该方法返回的两个参数可对列表进行相应操作
						Toast.makeText(getContext(), "headerID" + headerID,
								Toast.LENGTH_SHORT).show();

					}
				});
	}

	class ScrollListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the model; callers read dataList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// 重写该方法(必须步骤)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new layout is built on every call, but it is only used when convertView is null;
			// otherwise the recycled row replaces it.
			LinearLayout viewGroup = new LinearLayout(getContext());
			viewGroup.setOrientation(LinearLayout.HORIZONTAL);
			if (convertView == null) {
				// 加载固定的条目
				View viewFix = LayoutInflater.from(getContext()).inflate(
						R.layout.funds_list_fix_items, parent, false);
				// 加载可移动的条目
				View viewMovable = LayoutInflater.from(getContext()).inflate(
						R.layout.funds_list_movable_items, parent, false);
				// Child 0 is the fixed column and child 1 the movable one; the getChildAt(1) call
				// below depends on this order.
				viewGroup.addView(viewFix);
				viewGroup.addView(viewMovable);
				Log.e("TEST", "测试getView次数");
			} else {
				viewGroup = (LinearLayout) convertView;
			}
			// Recycled rows already carry their holder in the tag, so the findViewById lookups run
			// once per row view.
			ViewHolder holder = (ViewHolder) viewGroup.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.fixTxt01 = (TextView) viewGroup
						.findViewById(R.id.fixTxt01);
				holder.txt01 = (TextView) viewGroup.findViewById(R.id.txt01);
				holder.txt02 = (TextView) viewGroup.findViewById(R.id.txt02);
				holder.txt03 = (TextView) viewGroup.findViewById(R.id.txt03);
				holder.txt04 = (TextView) viewGroup.findViewById(R.id.txt04);
				holder.txt05 = (TextView) viewGroup.findViewById(R.id.txt05);
				holder.txt06 = (TextView) viewGroup.findViewById(R.id.txt06);
				viewGroup.setTag(holder);
			}
			// 加载固定条目的显示
			holder.fixTxt01.setText(dataList.get(position).getDate());
			// 加载可移动条目的显示
			holder.txt01.setText(dataList.get(position).getMile() + "");
			holder.txt02.setText(dataList.get(position).getTotalMoney() + "");
			holder.txt03.setText(dataList.get(position).getOilPrice() + "");
			holder.txt04.setText(dataList.get(position).getOilUseIn100Mile()
					+ "");
			holder.txt05.setText(dataList.get(position)
					.getDriverMilesInPerOil() + "");
			holder.txt06.setText(dataList.get(position).getMoneyInPerMile()
					+ "");
			// 把需要跟着滑动的View添加到ArrayList数组里面(必须步骤)
			mArrayListMovable.add(viewGroup.getChildAt(1));
			return viewGroup;
		}
	}

	class ViewHolder {
		TextView fixTxt01;
		TextView fixTxt02;
		TextView txt01;
		TextView txt02;
		TextView txt03;
		TextView txt04;
		TextView txt05;
		TextView txt06;

	}

	@Override
	public void onBackground() {

	}

	@Override
	public void onForeground() {
		// Always asks for page 1, and the reply replaces the whole list.
		String url = getResources().getString(R.string.get_oil_using_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageno", "1"));
		params.add(new BasicNameValuePair("username", RunTimeManager
				.getUserName()));
		RequestModel model = new RequestModel(this, url, 0, getContext());
		model.postParams = params;
		model.isPostRequest = true;
		if (firstTimeLoad) {
			firstTimeLoad = false;
		} else {
			model.needWaitingDialog = false;
		}
		request(model);

	}

	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}

	/**
	 * A Handler made this way binds to the looper of the thread that constructs the page. Each
	 * message carries the parsed list in obj, which is null when parsing failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 解析失败时保留原有数据
			if (msg.obj != null) {
				dataList = (ArrayList<OilUseModel>) msg.obj;
			}
			// The adapter is notified even when obj is null, which redraws the old rows.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void receive(String result, int requestCode) {
		// An empty or missing reply is dropped without a message, so the list stays as it was.
		if (result == null || result.length() == 0) {
			return;
		}
		// Wraps the reply string as a stream for the pull parser.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				result.getBytes()));
		ArrayList<OilUseModel> parsed = parseOilHistoryResult(dis);
		// the handler puts it in dataList, on the thread that lays the list out
		handler.sendMessage(handler.obtainMessage(0, parsed));

	}

	/**
	 * Walks the pull-parser events once. START_DOCUMENT creates the list, an oil start tag creates
	 * a model, each known child tag sets one field from its text, and an oil end tag appends the
	 * model; unknown tags are ignored. For example, <oil><driving>120</driving></oil> yields one
	 * model whose mile is "120". Returns null on a parse or read error.
	 */
	private ArrayList<OilUseModel> parseOilHistoryResult(InputStream is) {
		ArrayList<OilUseModel> result = null;
		OilUseModel model = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(is, "UTF-8");
			int type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<OilUseModel>();
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name.equals("oil")) {
						model = new OilUseModel();
					} else if (name.equals("addoiltime")) {
						// nextText moves the parser to the tag's end, so the following next() goes
						// on to the next sibling.
						model.setDate(pullParser.nextText());
					} else if (name.equals("driving")) {
						model.setMile(pullParser.nextText());
					} else if (name.equals("allmoney")) {
						model.setTotalMoney(pullParser.nextText());
					} else if (name.equals("oilmoney")) {
						model.setOilPrice(pullParser.nextText());
					} else if (name.equals("drivoil")) {
						model.setOilUseIn100Mile(pullParser.nextText());
					} else if (name.equals("oildriv")) {
						model.setDriverMilesInPerOil(pullParser.nextText());
					} else if (name.equals("drivmoney")) {
						model.setMoneyInPerMile(pullParser.nextText());
					} else if (name.equals("id")) {
						model.setId(pullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					name = pullParser.getName();
					if (name.equals("oil") && model != null) {
						result.add(model);
					}
				}
				type = pullParser.next();
			}
			// The stream is closed only on this path; on an exception the method falls through and
			// returns null.
			is.close();
			return result;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
