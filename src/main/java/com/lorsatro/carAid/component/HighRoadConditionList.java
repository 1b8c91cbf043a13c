/*
 * A RoadConditionList that, on each foreground call, builds the highway road-condition URL from a
 * string resource and sends it through the inherited request method with request code 0.
 */
package com.lorsatro.carAid.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.model.RequestModel;

public class HighRoadConditionList extends RoadConditionList{

	public HighRoadConditionList(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public HighRoadConditionList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HighRoadConditionList(Context context) {
		super(context);
	}
	
	@Override
	public void onForeground() {
		// The inherited requestPageIndex becomes the pageno query; for example, an index of 2
		// gives a URL ending in "?pageno=2".
		String url = getResources().getString(R.string.high_road_conditions_url)+"?pageno="+requestPageIndex;
		RequestModel requestModel = new RequestModel(this, url,
				0, getContext());
		request(requestModel);
	}

}
