/*
 * Shows one evaluated car passed in the intent extra, copying eleven of its fields into the
 * matching text views. A field that is null, or that holds the literal text "null", is skipped, so
 * the layout's own text stays in place. If the extra is missing or is not a
 * SecondaryCarEvaluateModel, every view keeps its layout text.
 */
package com.lorsatro.carAid;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lorsatro.carAid.model.SecondaryCarEvaluateModel;

import java.io.Serializable;

public class SecondaryCarEvaluationDetailActivity extends ParentActivity {

	/**
	 * The intent extra key under which the list screen puts the model.
	 */
	public static final String BUNDLE_ID_MODEL = "model";

	private TextView carName;

	private TextView carType;

	private TextView buyTime;

	private TextView originalPrice;

	private TextView drivingMiles;

	private TextView color;

	private TextView changeSpeedBox;

	private TextView address;

	private TextView service;

	private TextView otherDes;

	private TextView evaluatePrice;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_secondary_car_evaluation_detail_page);

		carName = (TextView) findViewById(R.id.car_name);
		carType = (TextView) findViewById(R.id.car_type);
		buyTime = (TextView) findViewById(R.id.buy_time);
		originalPrice = (TextView) findViewById(R.id.orginal_price);
		drivingMiles = (TextView) findViewById(R.id.driving_miles);
		color = (TextView) findViewById(R.id.color);
		changeSpeedBox = (TextView) findViewById(R.id.change_speed_box);
		address = (TextView) findViewById(R.id.address);
		service = (TextView) findViewById(R.id.services);
		otherDes = (TextView) findViewById(R.id.other_des);
		evaluatePrice = (TextView) findViewById(R.id.evaluate_price);

		Serializable o = getIntent().getSerializableExtra(BUNDLE_ID_MODEL);
		if (o instanceof SecondaryCarEvaluateModel) {
			SecondaryCarEvaluateModel model = (SecondaryCarEvaluateModel) o;

			String str = model.carName;
			// The reply can carry the word "null" as text, which is treated the same as a missing
			// value.
			if (str != null && !"null".equals(str)) {
				carName.setText(str);
			}
			str = model.carType;
			if (str != null && !"null".equals(str)) {
				carType.setText(str);
			}
			str = model.buyTime;
			if (str != null && !"null".equals(str)) {
				buyTime.setText(str);
			}
			str = model.originalPrice;
			if (str != null && !"null".equals(str)) {
				originalPrice.setText(str);
			}
			str = model.drivingMiles;
			if (str != null && !"null".equals(str)) {
				drivingMiles.setText(str);
			}
			str = model.color;
			if (str != null && !"null".equals(str)) {
				color.setText(str);
			}
			// The gearbox value goes into the change_speed_box view.
			str = model.gearBox;
			if (str != null && !"null".equals(str)) {
				changeSpeedBox.setText(str);
			}
			str = model.address;
			if (str != null && !"null".equals(str)) {
				address.setText(str);
			}
			str = model.service;
			if (str != null && !"null".equals(str)) {
				service.setText(str);
			}
			str = model.otherIntroduce;
			if (str != null && !"null".equals(str)) {
				otherDes.setText(str);
			}
			// The evaluated price shown comes from currentPrice, which the list parser fills from
			// the "usedmoney" tag.
			str = model.currentPrice;
			if (str != null && !"null".equals(str)) {
				evaluatePrice.setText(str);
			}
		}

	}
}
