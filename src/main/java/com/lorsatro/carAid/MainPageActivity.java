/*
 * Shows the home grid of feature shortcuts and owns the spinner dialog shown during network
 * requests. onCreate fills gridItems, binds AppsAdapter and gives progressDialogHandler to
 * ConnectionManager.initInstance. That handler reacts to SHOW_PROGRESS_DIALOG and
 * DISMISS_PROGRESS_DIALOG messages carrying the submitting RequestModel. Tapping a cell opens
 * LoginActivity when the user is not logged in. Otherwise it reads the GridItemModel stored on the
 * cell view and asks the tab host to switch to that item's tab and sub-tab. The static ativity
 * field exposes the most recently created instance to other code.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatro.carAid.component.GridItem;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.GridItemModel;
import com.lorsatro.carAid.model.PageSwitchActionModel;
import com.lorsatro.carAid.model.RequestModel;

import java.util.ArrayList;

/**
 * 主页面
 */
public class MainPageActivity extends ParentActivity implements AdapterView.OnItemClickListener {

	/**
	 * List order is grid order. The adapter reads entries by position, and getCount returns this
	 * list's size, so positions always stay within range.
	 */
	private ArrayList<GridItemModel> gridItems = new ArrayList<GridItemModel>();
	private GridView gridView;
	private ProgressDialog progressDialog;
	/**
	 * Reassigned in every onCreate, so it refers to the latest instance even after that instance
	 * is finished.
	 */
	public static Activity ativity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		initGridItems();
		gridView = (GridView) findViewById(R.id.functionas_grid);
		AppsAdapter adapter = new AppsAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		// The handler registered here is the one the progress messages below arrive on.
		// LoginActivity reaches the manager afterwards through getInstance.
		ConnectionManager.initInstance(progressDialogHandler);
	}

	public void onBackPressed() {
		// Back only asks for confirmation. The positive button finishes the activity; the neutral
		// button has no listener and just closes the dialog.
		new AlertDialog.Builder(this).setTitle("是否退出程序").setPositiveButton("是",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNeutralButton("否", null).create().show();
	}

	/**
	 * 初始化栅格布局子项集合
	 */
	private void initGridItems() {
		// Grid position follows insertion order, not the sub-tab index. Each item carries the tab
		// tag and sub-tab index passed to switchPage, so TAB_TAG_EXPERT index 0 sits after indices 1
		// and 2.
		PageSwitchActionModel action0 = new PageSwitchActionModel();
		action0.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
		action0.setSubTabIndex(0);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_break_rule_info),
				R.drawable.grid_item_break_rule_info, action0));
		PageSwitchActionModel action1 = new PageSwitchActionModel();
		action1.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
		action1.setSubTabIndex(1);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_koufen),
				R.drawable.grid_item_koufen, action1));
		PageSwitchActionModel action2 = new PageSwitchActionModel();
		action2.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
		action2.setSubTabIndex(2);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_edit_info),
				R.drawable.grid_item_edit_info, action2));
		PageSwitchActionModel action3 = new PageSwitchActionModel();
		action3.setTabTag(TabhostActivity.TAB_TAG_TRAFFIC_POLICE);
		action3.setSubTabIndex(3);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_useful_phones),
				R.drawable.grid_item_useful_phones, action3));
		PageSwitchActionModel action4 = new PageSwitchActionModel();
		action4.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
		action4.setSubTabIndex(0);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_traffic_weather),
				R.drawable.grid_item_traffic_weather, action4));
		PageSwitchActionModel action5 = new PageSwitchActionModel();
		action5.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
		action5.setSubTabIndex(1);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_high_road_conditions),
				R.drawable.grid_item_high_road_conditions, action5));
		PageSwitchActionModel action6 = new PageSwitchActionModel();
		action6.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
		action6.setSubTabIndex(2);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_city_center_road_conditions),
				R.drawable.grid_item_city_center_road_conditions, action6));
		PageSwitchActionModel action7 = new PageSwitchActionModel();
		action7.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
		action7.setSubTabIndex(3);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_traffic_news),
				R.drawable.grid_item_traffic_news, action7));
		PageSwitchActionModel action8 = new PageSwitchActionModel();
		action8.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
		action8.setSubTabIndex(1);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_new_car_guide),
				R.drawable.grid_item_new_car_guide, action8));
		PageSwitchActionModel action9 = new PageSwitchActionModel();
		action9.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
		action9.setSubTabIndex(2);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_second_car_estimate),
				R.drawable.grid_item_second_car_estimate, action9));
		PageSwitchActionModel action10 = new PageSwitchActionModel();
		// The use-car tab is linked with sub-tabs 0 and 2 only; no grid item points at its sub-tab
		// 1.
		action10.setTabTag(TabhostActivity.TAB_TAG_USE_CAR);
		action10.setSubTabIndex(0);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_oil_use_caculator),
				R.drawable.grid_item_oil_use_caculator, action10));
		PageSwitchActionModel action11 = new PageSwitchActionModel();
		action11.setTabTag(TabhostActivity.TAB_TAG_USE_CAR);
		action11.setSubTabIndex(2);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_maintain_service_info),
				R.drawable.grid_item_maintain_service_info, action11));
		PageSwitchActionModel action12 = new PageSwitchActionModel();
		action12.setTabTag(TabhostActivity.TAB_TAG_EXPERT);
		action12.setSubTabIndex(0);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_maintain_service_answer),
				R.drawable.grid_item_maintain_service_answer, action12));
		PageSwitchActionModel action13 = new PageSwitchActionModel();
		action13.setTabTag(TabhostActivity.TAB_TAG_PRIVILEGE);
		action13.setSubTabIndex(0);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_free_relative),
				R.drawable.grid_item_free_relative, action13));
		PageSwitchActionModel action14 = new PageSwitchActionModel();
		action14.setTabTag(TabhostActivity.TAB_TAG_PRIVILEGE);
		action14.setSubTabIndex(1);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_cash_voucher),
				R.drawable.grid_item_cash_voucher, action14));
		PageSwitchActionModel action15 = new PageSwitchActionModel();
		action15.setTabTag(TabhostActivity.TAB_TAG_PRIVILEGE);
		action15.setSubTabIndex(2);
		this.gridItems.add(new GridItemModel(getResources().getString(R.string.grid_item_free_merchant),
				R.drawable.grid_item_free_merchant, action15));
	}

	/**
	 * 栅格布局适配器
	 */
	public class AppsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		{
			// Runs when the adapter is constructed in onCreate, after the activity exists, so it
			// can serve as the inflater's context.
			inflater = LayoutInflater.from(MainPageActivity.this);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			LinearLayout ret = null;
			// A recycled cell is reused as is. A new one is inflated with no parent, so the grid
			// supplies its layout parameters.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_item, null);
				ret = (LinearLayout) convertView;
			} else {
				ret = (LinearLayout) convertView;
			}
			GridItemModel myItem = gridItems.get(index);

			// Both child views are looked up on every call, for new and recycled cells alike. The
			// model is attached only when the root view is a GridItem, and onItemClick depends on
			// that to find the cell's action.
			ImageView itemView = (ImageView) ret.findViewById(R.id.grid_item_image);
			TextView text = (TextView) ret.findViewById(R.id.grid_item_text);

			// 设置图片
			itemView.setImageDrawable(getResources().getDrawable(myItem.getImgResId()));

			// 设置文字
			text.setText(myItem.getName());

			// 设置扩展信息
			if (ret instanceof GridItem) {
				((GridItem) ret).setItemModel(myItem);
			}
			return ret;
		}

		@Override
		public final int getCount() {
			return gridItems.size();
		}

		@Override
		public final Object getItem(int position) {
			return gridItems.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Position doubles as the id because the list is fixed once onCreate has filled it.
			return position;
		}

	}

	/**
	 * 当网络连接时，显示提示对话框的消息标记
	 */
	public static final int SHOW_PROGRESS_DIALOG = 0;

	/**
	 * 当网络连接时，取消，显示提示对话框的消息标记
	 */
	public static final int DISMISS_PROGRESS_DIALOG = 1;

	/**
	 * 控制网络连接时，显示提示对话框的事件循环机制
	 */
	private Handler progressDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A show message whose obj is not a RequestModel is ignored. The dialog is built on
			// requestModel.context, so it appears over the screen that made the request, such as
			// LoginActivity.
			if (msg.what == SHOW_PROGRESS_DIALOG) {
				if (msg.obj instanceof RequestModel) {
					RequestModel requestModel = (RequestModel) msg.obj;
					// 创建对话框
					progressDialog = new ProgressDialog(requestModel.context) {
						@Override
						public void cancel() {
							super.cancel();
							// 取消该请求
							ConnectionManager.getInstance().ignoreRequest();
						}
					};
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					String loadingMsg = requestModel.loadingMsg;
					// A null or empty loadingMsg falls back to the generic text; LoginActivity
					// supplies its own message.
					if (loadingMsg == null || loadingMsg.length() == 0) {
						loadingMsg = "正在请求数据...";
					}
					progressDialog.setMessage(loadingMsg);
					progressDialog.show();
				}
			} else if (msg.what == DISMISS_PROGRESS_DIALOG) {
				// A dismiss arriving with no open dialog only clears the field. Clearing the field
				// means a repeated dismiss does nothing.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
	};

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 判断是否登录
		if (!RunTimeManager.isLogin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (view instanceof GridItem) {
			GridItem gridItem = (GridItem) view;
			GridItemModel itemModel = gridItem.getItemModel();
			if (itemModel != null) {
				PageSwitchActionModel action = itemModel.getActionModel();
				// The tab host is reached through its static field, which must be set before any
				// cell can switch pages.
				TabhostActivity.tabhostActivity.switchPage(action);
			}
		}
	}

}
