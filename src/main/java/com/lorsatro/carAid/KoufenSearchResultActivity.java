/*
 * Displays one KouFenResultItem that arrives through the launching intent as a serializable extra,
 * copying its licence number, record number, name, time and score into the result layout's text
 * views.
 */
package com.lorsatro.carAid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lorsatro.carAid.model.KouFenResultItem;

import java.io.Serializable;

public class KoufenSearchResultActivity extends ParentActivity {
    /**
     * Extra key that launchers must use when they put the item into the intent.
     */
    public static final String BUNDLE_KEY_DATA = "datas";

    public static Activity ativity;
    private TextView documentNoTextView;
    private TextView driverNoTextView;
    private TextView driverNameTextView;
    private TextView timeTextView;
    private TextView scoreTextView;

    private KouFenResultItem model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ativity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.traffic_police_koufen_search_result);

        driverNoTextView = (TextView) findViewById(R.id.driver_license_no);
        documentNoTextView = (TextView) findViewById(R.id.record_no);
        driverNameTextView = (TextView) findViewById(R.id.driver_name);
        timeTextView = (TextView) findViewById(R.id.driver_end_day);
        scoreTextView = (TextView) findViewById(R.id.current_score);
        Serializable data = getIntent().getSerializableExtra(BUNDLE_KEY_DATA);
        // A missing extra, or one of another type, leaves the text views as the layout defines
        // them; instanceof is false for null, so no separate null check is needed.
        if (data instanceof KouFenResultItem) {
            model = (KouFenResultItem) data;
            driverNoTextView.setText(model.getDriverNo());
            documentNoTextView.setText(model.getDocumentNo());
            driverNameTextView.setText(model.getDriverName());
            timeTextView.setText(model.getTime());
            scoreTextView.setText(model.getScore());
        }
    }

}
