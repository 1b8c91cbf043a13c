/*
 * Lists six phone-number categories for a chosen city and fetches the numbers of a category when
 * its row is tapped. The city comes from a saved id restored after inflation, and picking another
 * city in a dialog saves it and rebuilds the rows. A tap posts the category type, plus the city id
 * for city-bound types, through ConnectionManager. The reply arrives in receive and is parsed into
 * UsefulPhoneItemModel objects. A Handler then opens UsefulPhonesListActivity with them, or shows
 * a toast when there are none.
 */
package com.lorsatro.carAid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatro.carAid.R;
import com.lorsatro.carAid.UsefulPhonesListActivity;
import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.model.CityModel;
import com.lorsatro.carAid.model.RequestModel;
import com.lorsatro.carAid.model.UsefulPhoneItemModel;
import com.lorsatro.carAid.util.Configs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UseFulPhoneNumPage extends LinearLayout implements Component,View.OnClickListener,NetWorkClient,AdapterView.OnItemClickListener {
    
    private View citySetBtn;
    /**
     * Unlike the traffic news picker, this list has no all-cities entry, and the first city is the
     * default.
     */
    private CityModel[] aeras= {
            new CityModel(Configs.CITY_ID_HZ, "杭州"),
            new CityModel(Configs.CITY_ID_WZ, "温州"),
            new CityModel(Configs.CITY_ID_NB, "宁波"),
            new CityModel(Configs.CITY_ID_SX, "绍兴"),
            new CityModel(Configs.CITY_ID_JH, "金华"),
            new CityModel(Configs.CITY_ID_JX, "嘉兴"),
    };
    private CityModel cityModel = aeras[0];
    protected int currentPageIndex = 1;
    protected int pageCount;
    protected int requestPageIndex = 1;
    private TextView cityTextView;
    private AlertDialog.Builder dialog;
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Rows of the category list. A row's list position is its index here, which onItemClick relies
     * on.
     */
    private ArrayList<ListItemModel> models = new ArrayList<UseFulPhoneNumPage.ListItemModel>();

    public UseFulPhoneNumPage(Context context) {
        super(context);
    }

    public UseFulPhoneNumPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView)findViewById(R.id.phones_type_list);
        citySetBtn = findViewById(R.id.city_set);
        citySetBtn.setOnClickListener(this);
        cityTextView = (TextView)findViewById(R.id.youhui_city);
        // Shows the default city first, and the loop below overwrites it when the saved id matches
        // an entry.
        cityTextView.setText(cityModel.getCityName());
        // The adapter has to be set before initModels runs, because initModels ends with
        // adapter.notifyDataSetChanged.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        int cityId = RunTimeManager.getUseFulPhoneCityId(getContext());
        for (int i = 0,count =aeras.length; i < count; i++) {
			// The first match wins, and an id not in aeras leaves the default city in place. For
			// example, a saved CITY_ID_NB selects aeras[2].
			if(cityId ==aeras[i].getCityId()){
				cityTextView.setText(aeras[i].getCityName());
				cityModel = aeras[i];
				break;
			}
		}
        initModels();
    }
    
    
    /**
     * Rebuilds the six category rows for the current city. The first three types carry the city
     * name, while the last three are province-wide, matching the city filter in requestPhones.
     */
    private void initModels(){
    	models.clear();
    	String cityName = cityModel.getCityName();
    	ListItemModel model = new ListItemModel();
		model.itemText = cityName+"市违章处理地址和电话";
    	model.phoneType = Configs.PHONE_TYPE_WEIZHANG;
    	models.add(model);
    	
    	model = new ListItemModel();
    	model.itemText = cityName+"市高速违章处理地址和电话";
    	model.phoneType = Configs.PHONE_TYPE_HIGH_ROAD_WEIZHANG;
    	models.add(model);
    	
    	model = new ListItemModel();
    	model.itemText = cityName+"市车辆年检地址和电话";
    	model.phoneType = Configs.PHONE_TYPE_CAR_YEAR_CHECK;
    	models.add(model);
    	
    	model = new ListItemModel();
    	model.itemText = "省内主要交通电台热线电话";
    	model.phoneType = Configs.PHONE_TYPE_TRAFFIC_CHANNEL;
    	models.add(model);
    	
    	model = new ListItemModel();
    	model.itemText = "省内主要保险公司电话";
    	model.phoneType = Configs.PHONE_TYPE_BAOXIAN_COMPANY;
    	models.add(model);
    	
    	model = new ListItemModel();
    	model.itemText = "咨询投诉和救援电话";
    	model.phoneType = Configs.PHONE_TYPE_ZIXUN_PHONE;
    	models.add(model);
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * itemText is the row label, and phoneType is sent as the type parameter in requestPhones.
     */
    private class ListItemModel{
    	public String itemText;
    	public int phoneType;
    }

    @Override
    public void onBackground() {
        
    }

    /**
     * No request is made when the page comes to the foreground. Numbers are fetched only from
     * onItemClick.
     */
    @Override
    public void onForeground() {
        
    }
    
    @Override
    public void onClick(View v) {
        if(v.getId() == citySetBtn.getId()){
            // The builder and listener are made once and kept, so later clicks show the same city
            // list.
            if(dialog == null){
                DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog entries follow the order of aeras, so which is an index into
                        // it. With six entries, the modulo maps each index to itself.
                        UseFulPhoneNumPage.this.cityModel = aeras[which % aeras.length];
                        // Saved at once, so the next onFinishInflate restores this city.
                        RunTimeManager.saveUseFulPhoneCityId(UseFulPhoneNumPage.this.cityModel.getCityId(), getContext());
                        cityTextView.setText(UseFulPhoneNumPage.this.cityModel.getCityName());
                        initModels();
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


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position matches the index in models because getCount returns models.size().
		ListItemModel model = models.get(position);
		requestPhones(cityModel, model.phoneType);
		
	}
	
	/**
	 * The city parameter is taken from the cityModel field. For example, a tap on the first row
	 * with the city set to CITY_ID_HZ posts PHONE_TYPE_WEIZHANG as type and CITY_ID_HZ as city,
	 * while the PHONE_TYPE_BAOXIAN_COMPANY row posts only its type.
	 */
	private void requestPhones(CityModel model,int type){
		String uri = getResources().getString(R.string.useful_phone_url);
		List<NameValuePair> paraParams = new ArrayList<NameValuePair>();
		paraParams.add(new BasicNameValuePair("type", type+""));
		// province-wide types are not filtered by city
		if(cityModel!=null && type!= Configs.PHONE_TYPE_TRAFFIC_CHANNEL
				&& type!=Configs.PHONE_TYPE_BAOXIAN_COMPANY && type !=Configs.PHONE_TYPE_ZIXUN_PHONE){
			paraParams.add(new BasicNameValuePair("city", cityModel.getCityId()+""));
		}
		// receive does not check request code 0, so every reply is treated as a phone list.
		RequestModel requestModel = new RequestModel(this, uri, 0, getContext());
		requestModel.postParams = paraParams;
		requestModel.isPostRequest = true;
        request(requestModel);
	}
	
	
	private class MyAdapter extends BaseAdapter{
		
		private LayoutInflater inflater = LayoutInflater.from(getContext());
		
		
		@Override
		public int getCount() {
			return models.size();
		}

		@Override
		public Object getItem(int position) {
			return models.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only relabelled. The root of the row layout must be a
			// TextView, because it is cast to one below.
			if(convertView == null){			
				convertView = inflater.inflate(R.layout.traffic_police_useful_phone_type_item, null);
			}
			ListItemModel model = models.get(position);
			((TextView)convertView).setText(model.itemText);
			return convertView;
		}
	}


	private void showToast(String text){
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	@Override
	public void request(RequestModel requestModel) {
		ConnectionManager.getInstance().request(requestModel);
	}


	@Override
	public void receive(String result,int requestCode) {
		if(result == null || result.length() == 0){
			return ;
		}
		// The reply string is turned back into bytes so the pull parser can read it as a stream.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result.getBytes()));
		// Parsing runs on the thread that called receive. Only the result goes to the handler, and
		// it is null after a parse error.
		ArrayList<UsefulPhoneItemModel> models = parseUsefulPhoneList(dis);
		Message msg = new Message();
		msg.obj = models;
		handler.sendMessage(msg);
	}
	
	/**
	 * The Handler is made when the view is constructed, so the activity launch and the toast
	 * happen on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null list from a parse error fails this check and an empty list fails the size
			// check, so both end in the same not-found toast.
			if(msg.obj instanceof ArrayList<?>){
				@SuppressWarnings("unchecked")
				ArrayList<UsefulPhoneItemModel> models = (ArrayList<UsefulPhoneItemModel>) msg.obj;
				if(models != null && models.size()!=0){
					Intent intent = new Intent(getContext(), UsefulPhonesListActivity.class);
					// ArrayList is Serializable, so the list goes through that putExtra overload
					// and its items are serialized with it.
					intent.putExtra(UsefulPhonesListActivity.BUNDLE_ID_MODEL, models);
					getContext().startActivity(intent);
				}else{
					showToast("没有找到相应的电话号码");
				}
			}else{
				showToast("没有找到相应的电话号码");
			}
		}
	};
	
	/**
	 * Builds one model per usphone element, filled from the id, govername, city, address, type and
	 * telephone tags inside it, all matched case-insensitively. Those tags need an open usphone
	 * element before them, since they write into its model. Returns an empty list when there is no
	 * usphone element, and null on a read or parse error.
	 */
	public ArrayList<UsefulPhoneItemModel> parseUsefulPhoneList(InputStream is){
		ArrayList<UsefulPhoneItemModel> list = null;
		UsefulPhoneItemModel model = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(is, "UTF-8");
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<UsefulPhoneItemModel>();
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if(name.equalsIgnoreCase("usphone")){
						model = new UsefulPhoneItemModel();
					}else if(name.equalsIgnoreCase("id")){
						model.setId(pullParser.nextText());
					}else if(name.equalsIgnoreCase("govername")){
						model.setName(pullParser.nextText());
					}else if(name.equalsIgnoreCase("city")){
						model.setCityId(pullParser.nextText());
					}else if(name.equalsIgnoreCase("address")){
						model.setAddress(pullParser.nextText());
					}else if(name.equalsIgnoreCase("type")){
                        model.setType(pullParser.nextText());
                    }else if(name.equalsIgnoreCase("telephone")){
                        model.setPhone(pullParser.nextText());
                    }
					break;
				case XmlPullParser.END_TAG:
					if(pullParser.getName().equalsIgnoreCase("usphone")){
						if(model != null){
							list.add(model);
						}
					}
					break;
				}
				eventType = pullParser.next();
			}
			is.close();
			return  list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an exception. receive passes this null on, and the handler shows the
		// not-found toast.
		return  null;
	}

}
