/*
 * Defines fixed keys for stored settings, integer city codes, phone-type codes and car-type
 * strings, and turns a city code into a Chinese display name. The String overload of
 * getCityNameByCode parses its input and hands the result to the int overload. As a result, both
 * overloads share one switch and one fallback label.
 */
package com.lorsatro.carAid.util;

public class Configs {
	public static final String SP_NAME = "sp_car_aid";
	public static final String SP_KEY_USER_NAME = "sp_key_user_name";
	public static final String SP_KEY_PASSWORD = "sp_key_user_password";
	public static final String SP_KEY_USER_SESSION_id = "sp_key_session_id";
	public static final String SP_KEY_WEATHER_CITY_ID = "sp_key_weather_city_id";
	public static final String SP_KEY_USEFUL_PHONES_CITY_ID = "sp_key_useful_phone_city_id";
	public static final String SP_KEY_ROAD_CONDITION_CITY_ID = "sp_key_road_condition_city_id";
	public static final String SP_KEY_TRAFFIC_NEWS_CITY_ID = "sp_key_traffic_news_city_id";
	public static final String SP_YOUHUI_CITY_ID = "sp_key_youhui_city_id";
	public static final String SP_MIANFEI_PHONES_CITY_ID = "sp_key_mianfei_city_id";

	/**
	 * -1 sits outside the 11–21 city range, so it cannot clash with a real city, and it maps to
	 * the all-cities label.
	 */
	public static final int CITY_ID_ALL = -1;
	public static final int CITY_ID_HZ = 11;
	public static final int CITY_ID_WZ = 12;
	public static final int CITY_ID_SX = 13;
	public static final int CITY_ID_NB = 14;
	public static final int CITY_ID_JX = 15;
	public static final int CITY_ID_JH = 16;
	public static final int CITY_ID_HUZ = 17;
	public static final int CITY_ID_QZ = 18;
	public static final int CITY_ID_ZS = 19;
	public static final int CITY_ID_TZ = 20;
	public static final int CITY_ID_LS = 21;
	
	/**
	 * Phone-type codes run from 101 to 106, so they never overlap the city codes.
	 */
	public static final int PHONE_TYPE_WEIZHANG = 101;
	public static final int PHONE_TYPE_HIGH_ROAD_WEIZHANG = 102;
	public static final int PHONE_TYPE_CAR_YEAR_CHECK = 103;
	public static final int PHONE_TYPE_TRAFFIC_CHANNEL = 104;
	public static final int PHONE_TYPE_BAOXIAN_COMPANY = 105;// 保险公司电话
	public static final int PHONE_TYPE_ZIXUN_PHONE = 106;// 咨询电话
	

	/**
	 * "01" 大车
	 * 
	 */
	public static final String CARTYPE_BIG = "01";

	/**
	 * "02" 小车
	 * 
	 */

	public static final String CARTYPE_SMALL = "02";

	/**
	 * Null or non-numeric input makes parseInt throw NumberFormatException, which is caught, so
	 * the code becomes CITY_ID_ALL and the all-cities label is returned.
	 */
	public static String getCityNameByCode(String code) {
		// Starting from CITY_ID_ALL means a failed parse still leaves a valid code for the int
		// overload.
		int theCode = CITY_ID_ALL;
		try {
			theCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			// The exception is only printed and not rethrown, so callers always get a name back.
			e.printStackTrace();
		}
		// For example, "11" parses to 11, which matches CITY_ID_HZ and gives that city's label.
		return getCityNameByCode(theCode);
	}

	/**
	 * Never returns null. Any code without a case, including CITY_ID_ALL, keeps the initial
	 * all-cities label.
	 */
	public static String getCityNameByCode(final int code) {
		// This default covers every unlisted code, so the CITY_ID_ALL case below returns the same
		// string.
		String name = "所有城市";
		switch (code) {
		case CITY_ID_JH:
			name = "金华";
			break;
		case CITY_ID_LS:
			name = "丽水";
			break;
		case CITY_ID_TZ:
			name = "台州";
			break;
		case CITY_ID_HUZ:
			name = "湖州";
			break;
		case CITY_ID_QZ:
			name = "衢州";
			break;
		case CITY_ID_JX:
			name = "嘉兴";
			break;
		case CITY_ID_NB:
			name = "宁波";
			break;
		case CITY_ID_HZ:
			name = "杭州";
			break;
		case CITY_ID_ZS:
			name = "舟山";
			break;
		case CITY_ID_WZ:
			name = "温州";
			break;
		case CITY_ID_SX:
			name = "绍兴";
			break;
		case CITY_ID_ALL:
			name = "所有城市";
			break;
		}
		return name;
	}
}
