/*
 * Loads the road-condition list for a single city. Each foreground POSTs the city id and the page
 * number to the city road-conditions URL, and the parent RoadConditionList handles the reply under
 * request code 0.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.util.Configs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 城市路况列表
 * 
 */
public class CityRoadConditionList extends RoadConditionList {

	/**
	 * This city is used until setCityId changes it.
	 */
	private int cityId = Configs.CITY_ID_HZ;

	public CityRoadConditionList(Context context) {
		super(context);
	}

	public CityRoadConditionList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CityRoadConditionList(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onForeground() {
		RequestModel requestModel = new RequestModel(this, getResources().getString(R.string.city_road_conditions_url),
				0, getContext());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("city",cityId+""));
		// The page sent is whatever requestPageIndex holds when this runs; setCityId resets it to
		// 1.
		params.add(new BasicNameValuePair("pageno",requestPageIndex+""));
		requestModel.postParams = params;
		requestModel.isPostRequest = true;
		request(requestModel);
	}

	/**
	 * Takes effect on the next onForeground, which starts the city at page 1; it does not reload
	 * by itself.
	 */
	public void setCityId(int cityId){
		this.cityId = cityId;
		requestPageIndex = currentPageIndex = 1;
	}
	
	public int getCityId(){
		return this.cityId;
	}
}
