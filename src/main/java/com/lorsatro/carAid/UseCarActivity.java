/*
 * Main screen that holds the button bar and asks for confirmation before closing on back.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.lorsatro.carAid.view.ButtonBar;

public class UseCarActivity extends ParentActivity {
	public static Activity ativity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_car);
		// buttonBar is inherited from ParentActivity and is looked up only after the layout is
		// set.
		buttonBar = (ButtonBar) findViewById(R.id.button_bar);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back action. Only the positive button finishes the activity, and
		// the neutral button has no listener, so it just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("是否退出程序")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UseCarActivity.this.finish();
							}
						})
				.setNeutralButton("否", null).create().show();
	}
}
