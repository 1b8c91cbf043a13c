/*
 * Shows the traffic police page as one tab's content and asks for confirmation before closing on
 * Back.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

import com.lorsatro.carAid.page.TrafficPolicePage;
import com.lorsatro.carAid.view.ButtonBar;

public class TrafficPoliceActivity extends ParentActivity {

	/**
	 * Latest created instance, read by TabhostActivity.getActivityByTabTag.
	 */
	public static Activity ativity;
	
	private TrafficPolicePage contentView;
	
	private boolean isfristTime = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contentView = (TrafficPolicePage)LayoutInflater.from(this).inflate(R.layout.traffic_police, null);
		setContentView(contentView);
		this.buttonBar = (ButtonBar)findViewById(R.id.button_bar);
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setTitle("是否退出程序")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).setNeutralButton("否", null).create().show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The first onStart directly follows onCreate, so onForeground runs only when the page
		// comes back after being stopped.
		if(isfristTime) {
			isfristTime = false;
		} else {
			contentView.onForeground();
		}
	}
	
}
