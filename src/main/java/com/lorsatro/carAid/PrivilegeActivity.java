/*
 * Top-level screen that holds the ButtonBar; it exposes itself through a static field and asks for
 * confirmation before finishing on back.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.lorsatro.carAid.view.ButtonBar;

public class PrivilegeActivity extends ParentActivity {
	
	public static Activity ativity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privilege);
		// Looked up after setContentView so the bar exists; ParentActivity's tab methods use it.
		buttonBar = (ButtonBar)findViewById(R.id.button_bar);
	}
	
	@Override
	public void onBackPressed() {
		// The neutral button has no listener, so choosing it only dismisses the dialog.
		new AlertDialog.Builder(PrivilegeActivity.this).setTitle("是否退出程序")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNeutralButton("否", null).create().show();
	}
	
}
