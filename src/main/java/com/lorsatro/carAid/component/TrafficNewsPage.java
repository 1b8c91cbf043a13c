/*
 * Wraps a TrafficNewsList with a city label and a button that opens a city picker. After inflation
 * it loads the saved city into both the list and the label, and it passes foreground and
 * background calls on to the list. Picking a city updates the label, points the list at that city,
 * reloads it from page 1 and saves the choice, so the next inflation restores it.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.util.Configs;

public class TrafficNewsPage extends LinearLayout implements Component,View.OnClickListener {
    
    private View citySetBtn;
    /**
     * The CITY_ID_ALL entry stands for all cities, because TrafficNewsList omits the city parameter
     * for ids of zero or below.
     */
    private CityModel[] aeras= {
            new CityModel(Configs.CITY_ID_ALL, "所有城市"),
            new CityModel(Configs.CITY_ID_HZ, "杭州"),
            new CityModel(Configs.CITY_ID_WZ, "温州"),
            new CityModel(Configs.CITY_ID_NB, "宁波"),
            new CityModel(Configs.CITY_ID_SX, "绍兴"),
            new CityModel(Configs.CITY_ID_JH, "金华"),
            new CityModel(Configs.CITY_ID_JX, "嘉兴"),
    };
    private TextView cityTextView;
    private AlertDialog.Builder dialog;
    private TrafficNewsList listView;

    public TrafficNewsPage(Context context) {
        super(context);
    }

    public TrafficNewsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The stored id decides both which news are requested and the label text, and setCityId
        // also resets paging to page 1.
        int cityId = RunTimeManager.getTrafficNewsCityId(getContext());
        // The layout must hold a TrafficNewsList under this id, or the cast fails. listView,
        // citySetBtn and cityTextView are set only here, so onForeground and onClick depend on
        // inflation having finished.
        listView = ((TrafficNewsList)findViewById(R.id.traffic_news_list));
        listView.setCityId(cityId);
        citySetBtn = findViewById(R.id.btn_weather_city_set);
        citySetBtn.setOnClickListener(this);
        cityTextView = (TextView)findViewById(R.id.text_weather_city);
        String cityName = Configs.getCityNameByCode(cityId);
        cityTextView.setText(cityName);
    }


    @Override
    public void onBackground() {
        listView.onBackground();
    }

    @Override
    public void onForeground() {
        listView.onForeground();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == citySetBtn.getId()){
            // The builder and its listener are made on the first click and kept, and each later
            // click shows a dialog from the same builder.
            if(dialog == null){
                DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog entries follow the order of aeras, so which is an index into
                        // it: with seven entries, which 0 picks CITY_ID_ALL and which 6 picks
                        // CITY_ID_JX.
                        CityModel model = aeras[which % aeras.length];
                        cityTextView.setText(model.getCityName());
                        listView.setCityId(model.getCityId());
                        // Reloads the list for the new city right away, from page 1.
                        listView.onForeground();
                        RunTimeManager.saveTrafficNewsCityId(model.getCityId(), getContext());
                    }
                };
                String[] citys  = new String[aeras.length];
                for (int i = 0,len =aeras.length; i < len; i++) {
                    citys[i] = aeras[i].getCityName();
                }
                dialog = new AlertDialog.Builder(getContext());
                ListAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.city_aera_spinner_item, citys);
                dialog.setTitle("请选择城市");
                dialog.setAdapter(adapter, onclickListener);
                dialog.create();
            }
            dialog.show();
        }
        
    }

}
