/*
 * Holds one forecast entry: the high temperature, the low temperature and a conditions text, all
 * stored as strings exactly as supplied.
 */
package com.lorsatro.carAid.model;

/**
 * 天气数据model
 * 
 */
public class WeathModel {
    /**
     * Temperatures are strings, so callers must parse them before comparing the high and low
     * values.
     */
    private String highTemp;//最高温度
    private String lowTemp;//最低温度
    private String conditions;//天气状况，如（晴~阴）
    
    public void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }
    public String getHighTemp() {
        return highTemp;
    }
    public void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }
    public String getLowTemp() {
        return lowTemp;
    }
    public void setConditions(String conditions) {
        this.conditions = conditions;
    }
    public String getConditions() {
        return conditions;
    }
    
    
}
