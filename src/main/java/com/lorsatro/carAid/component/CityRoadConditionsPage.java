/*
 * Shows road conditions for one of six fixed cities and lets the user switch city. When inflated,
 * it reads the saved city id from RunTimeManager; if that id matches an entry in aeras, it points
 * the list at that city and shows the city's name. The settings button opens a pick-list dialog,
 * and the chosen city updates the label, reloads the list and is saved for next time. Background
 * and foreground calls are passed straight to the embedded list.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.util.Configs;

public class CityRoadConditionsPage extends LinearLayout implements Component,
		View.OnClickListener {
	/**
	 * Fixed city table. A row's position in the pick list is its index here, so both the dialog
	 * names and the click handler depend on this order.
	 */
	private CityModel[] aeras = new CityModel[] { new CityModel(Configs.CITY_ID_HZ, "杭州"),
			new CityModel(Configs.CITY_ID_WZ, "温州"), new CityModel(Configs.CITY_ID_NB, "宁波"),
			new CityModel(Configs.CITY_ID_SX, "绍兴"), new CityModel(Configs.CITY_ID_JH, "金华"),
			new CityModel(Configs.CITY_ID_JX, "嘉兴"), };

	public CityRoadConditionsPage(Context context) {
		super(context);
	}

	public CityRoadConditionsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CityRoadConditionList listView;
	private View citySetBtn;
	private TextView cityTextView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (CityRoadConditionList) findViewById(R.id.cityroad_conditions_list);
		citySetBtn = findViewById(R.id.btn_weather_city_set);
		citySetBtn.setOnClickListener(this);
		cityTextView = (TextView) findViewById(R.id.text_weather_city);
		// If the saved id matches no entry, the loop ends without a break: the list gets no city
		// id and the label keeps the text from the layout.
		int aeraID = RunTimeManager.getRoadConditionCityId(getContext());
		int len = aeras.length;
		for (int i = 0; i < len; i++) {
			if (aeraID == aeras[i].getCityId()) {
				listView.setCityId(aeraID);
				cityTextView.setText(aeras[i].getCityName());
				break;
			}
		}
	}

	@Override
	public void onBackground() {
		listView.onBackground();
	}

	@Override
	public void onForeground() {
		listView.onForeground();
	}

	/**
	 * Built on the first click and reused after that, so the adapter and listener are created only
	 * once per page.
	 */
	private AlertDialog.Builder dialog;

	@Override
	public void onClick(View v) {
		if (v.getId() == citySetBtn.getId()) {
			if (dialog == null) {
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is a row index in an adapter built from aeras, so it is already in
						// range; row 2 gives aeras[2], CITY_ID_NB.
						int currentIndex = which % aeras.length;
						CityModel model = aeras[currentIndex];
						cityTextView.setText(model.getCityName());
						listView.setCityId(model.getCityId());
						// Reloads the list at once for the new city instead of waiting for the
						// next foreground call.
						listView.onForeground();
						RunTimeManager.saveRoadConditionCityId(
								model.getCityId(), getContext());

					}
				};
				// Names are copied in aeras order, so adapter row i shows aeras[i].
				String[] citys = new String[aeras.length];
				int len = aeras.length;
				for (int i = 0; i < len; i++) {
					citys[i] = aeras[i].getCityName();
				}
				dialog = new AlertDialog.Builder(getContext());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
						R.layout.city_aera_spinner_item, citys);
				dialog.setTitle("请选择城市");
				dialog.setAdapter(adapter, onclickListener);
				dialog.create();
			}
			dialog.show();

		}

	}

}
