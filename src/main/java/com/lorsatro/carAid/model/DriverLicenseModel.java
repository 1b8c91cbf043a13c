/*
 * Plain data holder for one saved driver's licence entry: a local record id, the owning city's id
 * and name, the licence number and the record card number. All are strings with matching getters
 * and setters and no validation.
 */
package com.lorsatro.carAid.model;

/**
 * 驾驶证数据model
 * 
 */
public class DriverLicenseModel {
    /**
     * Every field starts as null until its setter runs, since no constructor fills them.
     */
    private String id;//本地记录的id
    private String cityId;//所属城市
    private String cityName;//城市名字
    private String licenseNo;//驾驶证号
    private String recordNo;//记录卡号
    
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
    public String getCityName() {
        return cityName;
    }
    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
    public String getCityId() {
        return cityId;
    }
    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
    }
    public String getLicenseNo() {
        return licenseNo;
    }
    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }
    public String getRecordNo() {
        return recordNo;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
}
