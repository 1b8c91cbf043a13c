/*
 * A menu page with two tappable rows. One opens CarInfoChangeActivity and the other
 * DriverInfoChangeActivity, each started with a plain intent from the page's context.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorsatro.carAid.CarInfoChangeActivity;
import com.lorsatro.carAid.DriverInfoChangeActivity;
import com.lorsatro.carAid.R;

public class InfoModifyMainPage extends LinearLayout implements View.OnClickListener {

	private LinearLayout carInfoChangeBtn;
	private LinearLayout driverInfoChangeBtn;

	public InfoModifyMainPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfoModifyMainPage(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		carInfoChangeBtn = (LinearLayout) findViewById(R.id.car_info_change_btn);
		driverInfoChangeBtn = (LinearLayout) findViewById(R.id.driver_info_change_btn);
		carInfoChangeBtn.setOnClickListener(this);
		driverInfoChangeBtn.setOnClickListener(this);
	}

	/**
	 * Shows a short toast centred on the screen.
	 */
	private void showToast(String text) {
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id, so the two rows must carry distinct ids in the layout.
		int ID = v.getId();
		if (carInfoChangeBtn.getId() == ID) {
			Intent intent = new Intent(getContext(),
					CarInfoChangeActivity.class);
			getContext().startActivity(intent);
		} else if (driverInfoChangeBtn.getId() == ID) {
			Intent intent = new Intent(getContext(),
					DriverInfoChangeActivity.class);
			getContext().startActivity(intent);

		}

	}

}
