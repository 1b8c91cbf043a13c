/*
 * Shows the traffic-police point-deduction layout and keeps the latest instance in the static
 * `ativity` field.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class SearchDriverScoreActivity extends ParentActivity{

	
	public static Activity ativity = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ativity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_police_koufen_view);
	}
}
