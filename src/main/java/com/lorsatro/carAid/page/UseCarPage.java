/*
 * Shows a bar of three titled buttons over a content area and places one pre-inflated page there
 * for each selected button. After inflation it binds its bar and container, builds the buttons,
 * inflates each layout once into a PageModel and shows index 0. Switching puts the outgoing
 * Component page in the background, brings the incoming one to the foreground, clears the incoming
 * view's focus and replaces the container's content.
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

public class UseCarPage extends LinearLayout implements Component,ButtonBar.OnSelectedListener{
	
	/**
	 * Paired by index with the titles; initUI reads one layout per title.
	 */
	private final static String[] BUTTONBAR_TITLE = new String[]{"油耗计算","历史油耗","维保记录"};
	private final static int[] BUTTONBAR_CONTENT_VIEW_RES_ID = new int[]{R.layout.use_car_oil_calculate
																		,R.layout.use_car_history_oild_use
																		,R.layout.use_car_maintain_record
	};
	
	
	private ArrayList<PageModel> contents = new ArrayList<PageModel>();

	
	private ButtonBar buttonBar;
	private RelativeLayout contentContainer;
	
	
	public UseCarPage(Context context) {
		super(context);
	}

	public UseCarPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The bar is bound before initUI, which fills it and needs the container to show page 0.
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
			// Inflated without a parent, so the MATCH_PARENT params given when adding decide its
			// size.
			View view = layoutInflater.inflate(BUTTONBAR_CONTENT_VIEW_RES_ID[i], null);
			pageModel.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
			pageModel.setView(view);
			pageModel.setViewRes(BUTTONBAR_CONTENT_VIEW_RES_ID[i]);
			contents.add(pageModel);
		}
		
		
		
		
		onSelectedChange(0, 0);
	
	
	}

	private void fillButtonBarContents(){
		ArrayList<TextView> buttons = new ArrayList<TextView>();
		TextView textView;
		for(int i = 0 ; i < UseCarPage.BUTTONBAR_TITLE.length ; i++){
			textView = new TextView(getContext());
			textView.setText(UseCarPage.BUTTONBAR_TITLE[i]);
			textView.setTextColor(Color.GRAY);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			buttons.add(textView);
		}
		buttonBar.setButtons(buttons);
	}

	
	@Override
	public void onSelectedChange(int oldIndex, int newIndex) {
		View newView;
		View oldView;

		int size = contents.size();
		if((oldIndex >= size) || (newIndex >= size) || (oldIndex < 0) || (newIndex < 0)){
			return ;
		}
		
		
		// Same index: the view is added only into an empty container, so repeating the call never
		// stacks a second child. Whatever is already shown stays, even if it is another page.
		if(oldIndex == newIndex){

			newView = contents.get(newIndex).getView();
			if( contentContainer.getChildCount() == 0){
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				contentContainer.addView(newView, layoutParams);
			}
			if(newView instanceof Component){
				((Component)newView).onForeground();
				newView.clearFocus();
			}
				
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
			// In this branch, focus is cleared for every incoming page, Component or not, before
			// it is attached.
			newView.clearFocus();
			contentContainer.addView(newView,layoutParams);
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

	/**
	 * Empty: bringing this page forward sends the shown content page no callback.
	 */
	@Override
	public void onForeground() {
		
	}

	
	
}
