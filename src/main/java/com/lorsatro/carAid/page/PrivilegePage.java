/*
 * Shows one of three privilege content views under a three-button bar and swaps them when the
 * selection changes. onFinishInflate finds the bar and the content container and registers as the
 * bar's listener. initUI then builds the buttons, inflates each layout once into contents and
 * shows index 0. onSelectedChange keeps a single child in the container, sends onBackground and
 * onForeground to outgoing and incoming Component views, and clears focus on the incoming view.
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

public class PrivilegePage  extends LinearLayout implements Component, ButtonBar.OnSelectedListener {

	/**
	 * Parallel to BUTTONBAR_CONTENT_VIEW_RES_ID: button i shows layout i. Both loops use the title
	 * count, so the arrays must be the same length.
	 */
	private static final String[] BUTTONBAR_TITLE = {"优惠券", "折扣券", "特约商家"};
	private static final int[] BUTTONBAR_CONTENT_VIEW_RES_ID =  {
		R.layout.privilege_youhui,
		R.layout.privilege_zhekou,
		R.layout.privilege_youhui_shangjia
	};
	
	
	private ButtonBar buttonBar;
	private RelativeLayout contentContainer;
	private ArrayList<PageModel> contents = new ArrayList<PageModel>();
	
	public PrivilegePage(Context context) {
		super(context);
	}
	
	public PrivilegePage(Context context, AttributeSet attr) {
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
		// Each page is inflated once with no root and reused on every switch. The PageModel is
		// tagged with TAB_TAG_DRIVE_CAR.
		for (int i = 0, size= PrivilegePage.BUTTONBAR_TITLE.length; i < size; i++) {
			PageModel pageModel = new PageModel();
			View view = inflater.inflate(BUTTONBAR_CONTENT_VIEW_RES_ID[i], null);
			pageModel.setTabTag(TabhostActivity.TAB_TAG_DRIVE_CAR);
			pageModel.setView(view);
			pageModel.setViewRes(BUTTONBAR_CONTENT_VIEW_RES_ID[i]);
			this.contents.add(pageModel);
		}
		
		// Equal indexes take the first-show path, putting view 0 into the empty container.
		this.onSelectedChange(0, 0);
	}
		
	private void fillButtonBarContents() {
		ArrayList<TextView> buttons = new ArrayList<TextView>();
		for (int i = 0; i < PrivilegePage.BUTTONBAR_TITLE.length; i++) {
			TextView textView = new TextView(getContext());
			textView.setText(BUTTONBAR_TITLE[i]);
			textView.setTextColor(Color.GRAY);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			buttons.add(textView);
		}
		this.buttonBar.setButtons(buttons);
	}
	
	@Override
	public void onForeground() {
		
	}

	@Override
	public void onBackground() {
		
	}
	
	/**
	 * Finds the old index by identity match of the container's first child against the stored
	 * views. Example: showing contents[0] and tapping 2 gives (0, 2). An unmatched child gives -1
	 * and nothing happens. An empty container falls back to (0, 0).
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
		// Any index outside 0..size-1 makes the call do nothing.
		int tabSize = this.contents.size();
		if (oldIndex >= tabSize || newIndex >= tabSize 
				|| oldIndex < 0 || newIndex < 0) {
			return;
		}
		// The same index adds the view only when the container is empty, so repeated selection
		// never stacks children.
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
				// Here focus is cleared only for Component views; the swap path clears it for
				// every incoming view.
				newView.clearFocus();
			}
			
		} else if (this.contentContainer != null) {
			// Removing all children first leaves a single child, which the lookup in
			// onSelectedChange(int) depends on.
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
			newView.clearFocus();
			this.contentContainer.addView(newView, lp);
		}
	}
}
