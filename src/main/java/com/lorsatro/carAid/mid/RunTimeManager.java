/*
 * Keeps the app's process-wide runtime state in static fields and persists chosen values to one
 * private SharedPreferences file named by Configs.SP_NAME. Six save/get pairs store the last city
 * id picked on each page, and every getter falls back to -1 when nothing was saved. The current
 * user lives in a static UserInfo that setUserInfo or loadUerInfo fills. saveUserInfo copies its
 * name, session id and password into the same file, loadUerInfo reads them back, and delUserInfo
 * wipes the file. The login flag is kept apart and is not tied to whether a user object exists.
 */
package com.lorsatro.carAid.mid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorsatro.carAid.TabhostActivity;
import com.lorsatro.carAid.model.UserInfo;
import com.lorsatro.carAid.util.Configs;

/**
 * 主要负责一些运行时变量的维护
 *
 */
public class RunTimeManager {

    /**
     * Shared by every static user method. It is null until setUserInfo or loadUerInfo runs, and
     * loadUerInfo leaves it non-null even when nothing was saved.
     */
    private static UserInfo userInfo;
    /**
     * Defaults to false and only setLogin changes it, so it can disagree with whether userInfo is
     * set.
     */
    private static boolean login;
    public static boolean isLogin() {
        return login;
    }

    public static void setLogin(boolean loginInfo) {
        RunTimeManager.login = loginInfo;
    }

    /**
     * 保存使用的实用电话页面城市id
     */
    public static void saveUseFulPhoneCityId(int id, Context context) {
        // Every key in this class goes into this same private preferences file. commit writes
        // synchronously on the calling thread, so this call blocks until the id is stored.
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_KEY_USEFUL_PHONES_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次使用实用电话页面的城市id
     */
    public static int getUseFulPhoneCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        // All six city getters use the same -1 default, so a stored id of -1 cannot be told apart
        // from no saved choice.
        return sp.getInt(Configs.SP_KEY_USEFUL_PHONES_CITY_ID, -1);
    }

    /**
     * 保存使用的优惠专区页面城市id
     */
    public static void saveYouHuiCityId(int id, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_YOUHUI_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次使用优惠中心页面的城市id
     */
    public static int getYouHuiCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        return sp.getInt(Configs.SP_YOUHUI_CITY_ID, -1);
    }

    /**
     * 保存使用的免费中心页面城市id
     */
    public static void saveMianFeiCityId(int id, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_MIANFEI_PHONES_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次使用免费中心页面的城市id
     */
    public static int getMianFeiCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        return sp.getInt(Configs.SP_MIANFEI_PHONES_CITY_ID, -1);
    }

    /**
     * 保存上次看天气页面时使用的城市id
     *
     * @param id 城市id
     */
    public static void saveWeatherCityId(int id, Context cx) {
        SharedPreferences sp = cx.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_KEY_WEATHER_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次看天气的城市id
     */
    public static int getWeatherCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        return sp.getInt(Configs.SP_KEY_WEATHER_CITY_ID, -1);
    }

    /**
     * 保存上次看交通消息页面时使用的城市id
     *
     * @param id 城市id
     */
    public static void saveTrafficNewsCityId(int id, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_KEY_TRAFFIC_NEWS_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次浏览交通消息页面时使用的城市id
     */
    public static int getTrafficNewsCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        return sp.getInt(Configs.SP_KEY_TRAFFIC_NEWS_CITY_ID, -1);
    }

    /**
     * 保存上次看交路况页面时使用的城市id
     *
     * @param id 城市id
     */
    public static void saveRoadConditionCityId(int id, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(Configs.SP_KEY_ROAD_CONDITION_CITY_ID, id);
        e.commit();
    }

    /**
     * 取上次浏览交路况页面时使用的城市id
     */
    public static int getRoadConditionCityId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);

        return sp.getInt(Configs.SP_KEY_ROAD_CONDITION_CITY_ID, -1);
    }

    /**
     * 设置当前登陆的用户信息
     */
    public static void setUserInfo(UserInfo userInfo) {
        RunTimeManager.userInfo = userInfo;
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Does nothing when no user is set, so the session id is dropped rather than kept for later.
     */
    public static void setSessionId(String sessionId) {
        if (userInfo != null) {
            userInfo.setSessionId(sessionId);
        }
    }

    /**
     * Returns null both when no user is set and when the user has no session id.
     */
    public static String getSessionId() {
        String sessionId = null;
        if (userInfo != null) {
            sessionId = userInfo.getSessionId();
        }
        return sessionId;
    }

    public static String getUserName() {
        String userName = null;
        if (userInfo != null) {
            userName = userInfo.getUserName();
        }
        return userName;
    }

    /**
     * 删除已经保存的用户信息
     */
    public static void delUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // clear removes every key in the shared file, including the six city ids, not just the
        // user name, session id and password.
        e.clear();
        e.commit();
    }

    /**
     * 保存用户信息（登陆用）
     */
    public static void saveUserInfo(Context context) {
        // With no current user nothing is written, and any login saved earlier stays in place.
        if (userInfo != null) {
            SharedPreferences sp = context.getSharedPreferences(
                    Configs.SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            e.putString(Configs.SP_KEY_USER_NAME, userInfo.getUserName());
            e.putString(Configs.SP_KEY_USER_SESSION_id, userInfo.getSessionId());
            e.putString(Configs.SP_KEY_PASSWORD, userInfo.getPassword());
            e.commit();
        }

    }

    /**
     * 返回一个保存的用户的用户信息，没有保存的用户名或密码时返回null
     */
    public static UserInfo loadUerInfo(Context context) {
        UserInfo ui = null;
        SharedPreferences sp = context.getSharedPreferences(
                Configs.SP_NAME, Context.MODE_PRIVATE);
        // Creates the shared instance up front, so even a null return leaves getUserInfo non-null
        // afterwards.
        if(userInfo == null){
            userInfo = new UserInfo();
        }
        String name = sp.getString(Configs.SP_KEY_USER_NAME, null);
        // A saved name alone is not enough, because name and password must both exist. A missing
        // session id is simply set as null.
        if (name != null) {
            String sesssionId = sp.getString(Configs.SP_KEY_USER_SESSION_id, null);
            String password = sp.getString(Configs.SP_KEY_PASSWORD, null);
            if (password != null) {
                userInfo.setPassword(password);
                userInfo.setSessionId(sesssionId);
                userInfo.setUserName(name);
                // Returns the shared instance itself, so later changes made through the result
                // also change what getUserInfo returns.
                ui = userInfo;
            }
        }

        return ui;
    }

    /**
     * 退出应用
     */
    public static void exitApp(Context context) {
        // Inside TabhostActivity this finishes that activity. From any other context it starts
        // TabhostActivity instead of closing anything.
        if (context instanceof TabhostActivity) {
            ((TabhostActivity) context).finish();
        } else {
            Intent intent = new Intent(context, TabhostActivity.class);
            context.startActivity(intent);
        }
    }
}
