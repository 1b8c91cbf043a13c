/*
 * Base activity for the screens: it keeps a stack of content views, wires a back button to finish,
 * and lets subclasses that set buttonBar switch or reload its tab content.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorsatro.carAid.view.ButtonBar;

import java.util.ArrayList;

public class ParentActivity extends Activity{
	
	public static final int ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY = 1;
	
	/**
	 * Only views passed to the View overload of setContentView enter the stack; the layout-id
	 * overload, which the subclasses shown use, is not overridden.
	 */
	private ArrayList<View> viewStack = new ArrayList<View>();
	
	protected ButtonBar buttonBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Trim the stack back to a view already on it, otherwise push the new view
		int replaceIndex = -1;
		for(int i = 0; i < viewStack.size(); i++){
			// Views match by id, so a different view object with the same id counts as the one
			// already stacked.
			if(view.getId() == viewStack.get(i).getId()){
				replaceIndex = i;
				break;
			}
		}
		// Example: stack [A,B,C] with B set gives index 1, 3-1-1 = 1 removal, leaving [A,B]. A
		// match at index 0 leaves [A].
		if(replaceIndex >= 0){
			int moreCount = viewStack.size() - replaceIndex - 1;
			for(int i = 0; i < moreCount; i++){
				viewStack.remove(viewStack.size() - 1);
			}
		}else{
			viewStack.add(view);
		}
	}
	
	private Button backBtn;
	@Override
	protected void onStart() {
		super.onStart();
		// Looked up in onStart because subclasses set their layout after super.onCreate; the null
		// check wires the listener only once.
		if(backBtn == null){
			View view = findViewById(R.id.back);
			if(view instanceof Button){
				backBtn = (Button) view;
				backBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}
	
	public void switchToPage(int tabIndex){
		if(buttonBar != null){
			buttonBar.changeTabContent(tabIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a child started with this code returns, the selected tab is reloaded.
		if(requestCode == ACTIVITY_FINISH_CODE_FROM_LAST_ACTIVITY && buttonBar != null){
			buttonBar.changeTabContent(buttonBar.getSelectedIndex());
		}
	}
	
}
