/*
 * Immutable city record that pairs a numeric id with a display name and an optional pinyin
 * spelling.
 */
package com.lorsatro.carAid.model;

/**
 * 城市
 */
public class CityModel {
    private int cityId;//城市编号
    private String cityName;//城市名称
    private String cityPingYin;//城市拼音
    public CityModel(int cityId, String cityName) {
        this(cityId, cityName, null);
    }
    public CityModel(int cityId, String cityName, String cityPingYin) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.cityPingYin = cityPingYin;
    }
    public int getCityId() {
        return cityId;
    }
    public String getCityName() {
        return cityName;
    }
    /**
     * Null for cities built with the two-argument constructor, so callers must allow for it.
     */
    public String getCityPingYin() {
        return cityPingYin;
    }
}
