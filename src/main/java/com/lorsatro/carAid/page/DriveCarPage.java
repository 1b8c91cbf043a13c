/*
 * Shows one of four content views under a four-button bar and swaps them when the selection
 * changes. onFinishInflate finds the bar and the content container and registers this page as the
 * bar's listener. initUI then builds the buttons, inflates each content layout once into contents
 * and shows index 0. The onSelectedChange pair keeps at most one child in the container and calls
 * onBackground and onForeground on outgoing and incoming views that implement Component.
 */
package com.lorsatro.carAid.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.TabhostActivity;
import com.lorsatro.carAid.component.Component;
import com.lorsatro.carAid.model.PageModel;
import com.lorsatro.carAid.view.ButtonBar;

import java.util.ArrayList;

/**
 * “行车” tab
 */
public class DriveCarPage  extends LinearLayout implements Component, ButtonBar.OnSelectedListener {

	/**
	 * Parallel to BUTTONBAR_CONTENT_VIEW_RES_ID: button i shows layout i. Both loops run over the
	 * title count, so the two arrays must be the same length.
	 */
	private static final String[] BUTTONBAR_TITLE = {"交通气象", "高速路况", "市区路况", "交通新闻"};
	private static final int[] BUTTONBAR_CONTENT_VIEW_RES_ID =  {
		R.layout.drive_car_weath_index,
		R.layout.drive_car_highroad_conditions_list,
		R.layout.drive_car_cityhroad_conditions_list,
		R.layout.drive_car_traffic_news_list
	};
	
	
	private ButtonBar buttonBar;
	private RelativeLayout contentContainer;
	private ArrayList<PageModel> contents = new ArrayList<PageModel>();
	
	public DriveCarPage(Context context) {
		super(context);
	}
	
	public DriveCarPage(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.buttonBar = (ButtonBar) findViewById(R.id.button_bar);
		this.buttonBar.setOnSelectedListener(this);
		
		this.contentContainer = (RelativeLayout) findViewById(R.id.button_bar_content);
		
		this.initUI();
	}
	
	private void initUI() {
		this.fillButtonBarContents();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Every page is inflated up front with no root, and each view stays in contents for the
		// page's lifetime. The root layout params are replaced by the FILL_PARENT params given at
		// addView.
		for (int i = 0, size= DriveCarPage.BUTTONBAR_TITLE.length; i < size; i++) {
			PageModel pageModel = new PageModel();
			View view = inflater.inflate(BUTTONBAR_CONTENT_VIEW_RES_ID[i], null);
			pageModel.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
			pageModel.setView(view);
			pageModel.setViewRes(BUTTONBAR_CONTENT_VIEW_RES_ID[i]);
			this.contents.add(pageModel);
		}
		
		// Equal indexes take the first-show path, which adds view 0 to the still-empty container.
		this.onSelectedChange(0, 0);
	}
		
	private void fillButtonBarContents() {
		ArrayList<TextView> buttons = new ArrayList<TextView>();
		for (int i = 0; i < DriveCarPage.BUTTONBAR_TITLE.length; i++) {
			TextView textView = new TextView(getContext());
			textView.setText(BUTTONBAR_TITLE[i]);
			textView.setTextColor(Color.GRAY);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			buttons.add(textView);
		}
		this.buttonBar.setButtons(buttons);
	}
	
	/**
	 * Page-level lifecycle calls do nothing here; only the content views get these calls, from
	 * onSelectedChange.
	 */
	@Override
	public void onForeground() {
		
	}

	@Override
	public void onBackground() {
		
	}
	
	/**
	 * Recovers the old index by matching the container's first child against the stored views by
	 * identity. Example: the child is the view of contents[2] and button 1 is tapped, so (2, 1)
	 * swaps. An unmatched child leaves -1, which the range check rejects. An empty container falls
	 * back to (0, 0) and shows page 0 whatever was tapped.
	 */
	@Override
	public void onSelectedChange(int newIndex) {
		if (this.contentContainer != null 
				&& this.contentContainer.getChildCount() > 0 
				&& this.contents.size() > 0) {
			int oldIndex = -1;
			View view = this.contentContainer.getChildAt(0);
			for (int i = 0, size = this.contents.size(); i < size; i++) {
				PageModel pageModel = this.contents.get(i);
				if (view == pageModel.getView()) {
					oldIndex = i;
				}
			}
			this.onSelectedChange(oldIndex, newIndex);
		} else {
			this.onSelectedChange(0, 0);
		}
		
	}
	
	@Override
	public void onSelectedChange(int oldIndex, int newIndex) {
		// Indexes outside 0..size-1, including the -1 from the lookup, are ignored.
		int tabSize = this.contents.size();
		if (oldIndex >= tabSize || newIndex >= tabSize 
				|| oldIndex < 0 || newIndex < 0) {
			return;
		}
		// The same index re-foregrounds the current view and adds it only when the container is
		// empty, so repeated taps never stack children.
		if (oldIndex == newIndex) {
			View newView = this.contents.get(newIndex).getView();
			if (this.contentContainer.getChildCount() == 0) {
				RelativeLayout.LayoutParams lp = 
					new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				this.contentContainer.addView(newView, lp);
			}
			if(newView instanceof Component) {
				((Component) newView).onForeground();
			}
			
		} else if (this.contentContainer != null) {
			// Clearing first leaves exactly one child, which the lookup in onSelectedChange(int)
			// depends on.
			this.contentContainer.removeAllViews();
			RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			View oldView = this.contents.get(oldIndex).getView();
			View newView = this.contents.get(newIndex).getView();
			if(oldView instanceof Component) {
				((Component) oldView).onBackground();
			}
			if(newView instanceof Component) {
				((Component) newView).onForeground();
			}
			
			this.contentContainer.addView(this.contents.get(newIndex).getView(), lp);
		}
	}
}
