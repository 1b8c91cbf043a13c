/*
 * Shows a bar of four titled buttons over a content area and swaps one pre-inflated page into that
 * area for each selected button. After inflation the page binds its bar and container, builds the
 * buttons, inflates each content layout once into a PageModel and shows index 0. On a switch, the
 * current view is removed. An outgoing Component page is put in the background, an incoming one in
 * the foreground, and the new view is added.
 */
package com.lorsatro.carAid.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.TabhostActivity;
import com.lorsatro.carAid.component.Component;
import com.lorsatro.carAid.model.PageModel;
import com.lorsatro.carAid.view.ButtonBar;

import java.util.ArrayList;

public class TrafficPolicePage extends LinearLayout implements Component,ButtonBar.OnSelectedListener{
	
	/**
	 * Titles and layouts pair by index. initUI loops over the title count, so each title needs a
	 * layout at the same position.
	 */
	private final static String[] BUTTONBAR_TITLE = new String[]{"违章查询","扣分查询","信息变更","常用电话"};
	private final static int[] BUTTONBAR_CONTENT_VIEW_RES_ID = new int[]{R.layout.traffic_police_weizhang_binging_car_list
																		,R.layout.traffic_police_koufen_binging_driver_list
																		,R.layout.traffic_police_info_modify
																		,R.layout.traffic_police_useful_phone_types
																		
	};
	
	
	private ArrayList<PageModel> contents = new ArrayList<PageModel>();

	
	private ButtonBar buttonBar;
	private RelativeLayout contentContainer;
	
	
	public TrafficPolicePage(Context context) {
		super(context);
	}

	public TrafficPolicePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The children exist once this runs, so both lookups succeed. initUI must come last because it
	 * fills the bar and shows the first page.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		buttonBar = (ButtonBar) findViewById(R.id.button_bar);
		buttonBar.setOnSelectedListener(this);
		contentContainer = (RelativeLayout) findViewById(R.id.button_bar_content);
		initUI();
	}
	


	private void initUI(){
	
		fillButtonBarContents();
		
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		
		
		int contenViewLength = BUTTONBAR_TITLE.length;
		
		
		for(int i=0 ; i < contenViewLength ; i++){
			PageModel pageModel = new PageModel();
			// With no parent, the layout's root params are dropped, so onSelectedChange adds each
			// view with MATCH_PARENT params.
			View view = layoutInflater.inflate(BUTTONBAR_CONTENT_VIEW_RES_ID[i], null);
			pageModel.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
			pageModel.setView(view);
			pageModel.setViewRes(BUTTONBAR_CONTENT_VIEW_RES_ID[i]);
			contents.add(pageModel);
		}
		
		
		
		
		// This must follow the loop: while contents is empty, the range check rejects index 0 and
		// nothing is shown.
		onSelectedChange(0, 0);
	
	
	}

	/**
	 * Passing the selected index as both old and new rebuilds the container and runs that page's
	 * onForeground again.
	 */
	private void refresh(){
		int newIndex = buttonBar.getSelectedIndex();
		onSelectedChange(newIndex, newIndex);
	}
	
	private void fillButtonBarContents(){
		ArrayList<TextView> buttons = new ArrayList<TextView>();
		TextView textView;
		for(int i = 0 ; i < TrafficPolicePage.BUTTONBAR_TITLE.length ; i++){
			textView = new TextView(getContext());
			textView.setText(TrafficPolicePage.BUTTONBAR_TITLE[i]);
			textView.setTextColor(Color.GRAY);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			buttons.add(textView);
		}
		buttonBar.setButtons(buttons);
	}

	
	@Override
	public void onSelectedChange(int oldIndex, int newIndex) {
		
		View oldView;
		View newView;
		
		int size = contents.size();
		// This also covers the -1 that the one-argument overload yields when no stored view
		// matches the shown child.
		if((oldIndex >= size) || (newIndex >= size) || (oldIndex < 0) || (newIndex < 0)){
			return ;
		}
		
		if(oldIndex == newIndex){
			
			contentContainer.removeAllViews();

			newView = contents.get(newIndex).getView();
		
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			
			contentContainer.addView(newView, layoutParams);
			
			if(newView instanceof Component)
				((Component)newView).onForeground();
			return;
		}else {
			if(contentContainer == null)return;
			contentContainer.removeAllViews();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			oldView = contents.get(oldIndex).getView();
			newView = contents.get(newIndex).getView();
			if (oldView instanceof Component) {
				((Component) (oldView)).onBackground();
			}
			if(newView instanceof Component){
				((Component) (newView)).onForeground();
			}
			contentContainer.addView(contents.get(newIndex).getView(),layoutParams);
		}
	}

	@Override
	public void onSelectedChange(int newIndex) {
		if(contentContainer == null || contentContainer.getChildCount() <= 0 || contents.size() <= 0 ) {
			onSelectedChange(0, 0);
			return;
		}
		int oldIndex = -1;
		View view = contentContainer.getChildAt(0);
		
		int size = contents.size();
		for(int i = 0 ; i < size ; i++){
			PageModel pageModel = contents.get(i);
			if(view == pageModel.getView()){
				oldIndex = i;
			}
		}
		onSelectedChange(oldIndex, newIndex);
		
	}

	@Override
	public void onBackground() {
		
	}

	@Override
	public void onForeground() {
		refresh();
		
	}

	
	
}
