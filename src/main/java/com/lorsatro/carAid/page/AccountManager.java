/*
 * Builds the account screen's list of actions and runs the one tapped. After inflation,
 * onFinishInflate fills models with eight id and label pairs; MyAdapter shows them in that order,
 * and onItemClick reads them back by position. If RunTimeManager reports no login, a tap opens
 * LoginActivity. Otherwise the action id picks one of four things: a sub-tab switch on the
 * traffic-police tab, a question-type dialog, an activity start, or sign-out. Sign-out posts
 * through ConnectionManager and receive parses the XML reply. The result then reaches handler,
 * which on success clears stored user info, opens the login screen and marks the user logged out.
 */
package com.lorsatro.carAid.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.ChangePasswordActivity;
import com.lorsatro.carAid.LoginActivity;
import com.lorsatro.carAid.MaintainQuestionsActivity;
import com.lorsatro.carAid.MemberCardActivity;
import com.lorsatro.carAid.MyFreeCardsActivity;
import com.lorsatro.carAid.MyZheKouCardsActivity;
import com.lorsatro.carAid.NewCarGuideQuestionsActivity;
import com.lorsatro.carAid.R;
import com.lorsatro.carAid.SecondaryCarEvaluateActivity;
import com.lorsatro.carAid.TabhostActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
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
 * 个人信息
 */
public class AccountManager extends LinearLayout implements AdapterView.OnItemClickListener, 
					NetWorkClient {
	/**
	 * These ids are only switch keys compared in onItemClick. A row's place in the list comes from
	 * the order of adds in onFinishInflate, not from these values.
	 */
	private static final int ACTION_ID_BINDING_CAR_LIST = 0;
	private static final int ACTION_ID_BINDING_DRIVER_LIST = 1;
	private static final int ACTION_ID_VIEW_MY_QUESTIONS = 3;
	private static final int ACTION_ID_MY_FREE_CARD = 4;
	private static final int ACTION_ID_MY_ZHEKOU_CARD = 5;
	private static final int ACTION_ID_MY_USER_CARD = 6;
	private static final int ACTION_ID_CHANGE_PASSWORD = 7;
	private static final int ACTION_ID_SIGN_OUT = 8;
	/**
	 * Passed to RequestModel with the sign-out post and matched in receive to choose the parser;
	 * it is also the what of the handler message.
	 */
	private static final int REQUEST_ID_SIGN_OUT = 0;
	
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * MyAdapter and onItemClick both read this list, so list position p maps to models.get(p).
	 */
	private ArrayList<ActionModel>models = new ArrayList<ActionModel>();
	
	public AccountManager(Context context) {
		super(context);
	}
	
	public AccountManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views can be found only after inflation finishes, which is why the lookup waits
		// for onFinishInflate. If the layout lacks functionality_list, setAdapter below throws a
		// NullPointerException.
		listView = (ListView) this.findViewById(R.id.functionality_list);
		
		// Add order sets row order, so sign-out, added last, is the bottom row at position 7.
		ActionModel model = new ActionModel(ACTION_ID_BINDING_CAR_LIST, "我已绑定的车牌号列表");
		models.add(model);
		model = new ActionModel(ACTION_ID_BINDING_DRIVER_LIST, "我已绑定的驾驶人列表");
		models.add(model);
		model = new ActionModel(ACTION_ID_VIEW_MY_QUESTIONS, "我咨询过的问题");
		models.add(model);
		model = new ActionModel(ACTION_ID_MY_FREE_CARD, "我的免费券");
		models.add(model);		
		model = new ActionModel(ACTION_ID_MY_ZHEKOU_CARD, "我的折扣券");
		models.add(model);
		model = new ActionModel(ACTION_ID_MY_USER_CARD, "我的会员卡");
		models.add(model);
		model = new ActionModel(ACTION_ID_CHANGE_PASSWORD, "修改密码");
		models.add(model);
		model = new ActionModel(ACTION_ID_SIGN_OUT, "退出登录");
		models.add(model);
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Every row, sign-out included, is gated on login; a logged-out tap only opens the login
		// screen.
		if (!RunTimeManager.isLogin()) {
			this.gotoLoginPage();
		} else {
		
			int actionId = models.get(position).actionId;
			switch(actionId) {
			case ACTION_ID_BINDING_CAR_LIST:
				// Both binding rows switch to the traffic-police tab through the static
				// tabhostActivity. They differ only in sub-tab index: 0 for the car-list row, 1
				// for the driver-list row.
				PageSwitchActionModel actionModel = new PageSwitchActionModel();
				actionModel.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
				actionModel.setSubTabIndex(0);
				TabhostActivity.tabhostActivity.switchPage(actionModel);
				break;
			case ACTION_ID_BINDING_DRIVER_LIST:
				PageSwitchActionModel actionModel2 = new PageSwitchActionModel();
				actionModel2.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
				actionModel2.setSubTabIndex(1);
				TabhostActivity.tabhostActivity.switchPage(actionModel2);
				break;
			case ACTION_ID_VIEW_MY_QUESTIONS:
				this.showSelectZixunQuestionTypeDialog();
				break;
			case ACTION_ID_MY_FREE_CARD:
				Intent intent = new Intent(getContext(), MyFreeCardsActivity.class);
				getContext().startActivity(intent);
				break;		
			case ACTION_ID_MY_ZHEKOU_CARD:
				intent = new Intent(getContext(), MyZheKouCardsActivity.class);
				getContext().startActivity(intent);
				break;
			case ACTION_ID_MY_USER_CARD:
				intent = new Intent(getContext(), MemberCardActivity.class);
				getContext().startActivity(intent);
				break;
			case ACTION_ID_CHANGE_PASSWORD:
				intent = new Intent(getContext(), ChangePasswordActivity.class);
				getContext().startActivity(intent);
				break;
			case ACTION_ID_SIGN_OUT:
				this.signOut();
				break;
			}
		}
		
	}
		
	/**
	 * Offers three question types. The dialog's which index (0, 1 or 2) picks the matching
	 * question activity; any other index starts nothing.
	 */
	private void showSelectZixunQuestionTypeDialog() {
		String[] types = {"维修答疑", "新车导购", "二手车评估"};
		DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if (which == 0) {
					Intent intent = new Intent(getContext(), 
							MaintainQuestionsActivity.class);
					getContext().startActivity(intent);
				} else if (which == 1) {
					Intent intent = new Intent(getContext(), 
							NewCarGuideQuestionsActivity.class);
					getContext().startActivity(intent);
				} else if (which == 2) {
					Intent intent = new Intent(getContext(), 
							SecondaryCarEvaluateActivity.class);
					getContext().startActivity(intent);
				}
			}
		};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		// This local adapter feeds only the dialog and hides the field of the same name inside
		// this method.
		ListAdapter adapter = new ArrayAdapter<String>(getContext(), 
					R.layout.city_aera_spinner_item, types);
		
		dialog.setTitle("请选择问题类型");
		dialog.setAdapter(adapter, onclickListener);
		dialog.create();
		dialog.show();
	}
	
	private void signOut() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The current session id goes out under the key sionid.
		params.add(new BasicNameValuePair("sionid", RunTimeManager.getSessionId()));
		String url = getResources().getString(R.string.signout_url);
		RequestModel requestModel = new RequestModel(this, url, REQUEST_ID_SIGN_OUT, getContext());
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		// Goes through this class's own request, which hands the model to the ConnectionManager
		// singleton. The reply comes back via receive with REQUEST_ID_SIGN_OUT as requestCode.
		this.request(requestModel);
	}
	
	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}
	
	@Override
	public void receive(String result, int requestCode) {
		// A null result sends no message, so login state and stored user info stay as they were
		// and nothing is shown.
		if (result != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
			if (requestCode == REQUEST_ID_SIGN_OUT) {
				Boolean signOutSuccess = this.parseIsSignOutSuccessXml(dis);
				
				Message msg = new Message();
				msg.what = REQUEST_ID_SIGN_OUT;
				msg.obj = signOutSuccess;
				handler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * Created without a Looper argument, this Handler binds to the thread that builds the view. So
	 * the login-screen start and state changes in handleMessage run on that thread, whatever
	 * thread calls receive.
	 */
	private Handler handler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a Boolean payload counts; false leaves the user logged in and shows nothing.
			if (msg.obj instanceof Boolean) {
				boolean signOutSuccess = (Boolean)msg.obj;
				if (signOutSuccess) {
					RunTimeManager.delUserInfo(getContext());
					gotoLoginPage();
					RunTimeManager.setLogin(false);
				}
			}
		}		
	};
	
	private void gotoLoginPage() {
		Intent intent = new Intent(getContext(), LoginActivity.class);
		getContext().startActivity(intent);
	}
	
	/**
	 * Walks the pull-parser events. A code tag whose text is exactly 1 marks success, and the text
	 * of a result tag is kept. For <code>1</code><result>abc</result> it returns true and stores
	 * abc as the session id; on success with no result tag, null is stored. Parse or read errors
	 * are printed, and the method returns whatever success held by then.
	 */
	private boolean parseIsSignOutSuccessXml(InputStream is) {
		boolean success = false;
		
		String eventName = null;
		XmlPullParser parser = Xml.newPullParser();
		String sessionId = null;
		try {
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					eventName = parser.getName();
					// Tag names match ignoring case, so CODE or Code also count.
					if (eventName.equalsIgnoreCase("code")) {
						String text = parser.nextText();
						if ("1".equals(text)) {
							success = true;
						}
					} else if (eventName.equalsIgnoreCase("result")) {
						sessionId = parser.nextText();
					} 
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// nextText has already moved the parser to the element's end tag, so next()
				// continues after that element.
				event = parser.next();
			}
			is.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (success) {
			RunTimeManager.setSessionId(sessionId);
		}
		return success;		
	}
	
	/**
	 * Serves rows straight from the outer models list; each row's id is its position.
	 */
	private class MyAdapter extends BaseAdapter {
		 LayoutInflater inflater = LayoutInflater.from(getContext());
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
			// Recycled rows are only relabelled. New rows are inflated with no parent, so the item
			// layout's root layout params are not applied.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.account_functionality_list_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.function_name);
			tv.setText(models.get(position).actionName);
			return convertView;
		}
	}
	
	/**
	 * One row: the id onItemClick switches on and the label getView shows.
	 */
	private class ActionModel {
		public int actionId;
		public String actionName;
		public ActionModel(int actionId, String actionName) {
			this.actionId = actionId;
			this.actionName = actionName;
		}
	}
}
