/*
 * Mutable record of one bound vehicle, used as the set of conditions for a WeiZhang lookup. The
 * vehicle identifiers are strings stored exactly as typed, and the city is an int id.
 */
package com.lorsatro.carAid.model;

/**
 * 绑定的车辆（违章查询条件）
 */
public class WeiZhangConditionsModel{
    private String id;//id
    private String carBrandNo;//车牌号
    private String carFrameNo;//车架号
    private String carEngineNo;//发动机号
    /**
     * An int like CityModel's id, so it can be compared with CityModel.getCityId directly; it is 0
     * until set.
     */
    private int cityId;//城市
    private String carType;//车辆类型
    /**
     * Kept beside carType, and no code here keeps the two in step; setting one leaves the other
     * unchanged.
     */
    private String carTypeName;//车辆类型名称
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setCarBrandNo(String carBrandNo) {
        this.carBrandNo = carBrandNo;
    }
    public String getCarBrandNo() {
        return carBrandNo;
    }
    public void setCarFrameNo(String carFrameNo) {
        this.carFrameNo = carFrameNo;
    }
    public String getCarFrameNo() {
        return carFrameNo;
    }
    public void setCarEngineNo(String carEngineNo) {
        this.carEngineNo = carEngineNo;
    }
    public String getCarEngineNo() {
        return carEngineNo;
    }
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
    public int getCityId() {
        return cityId;
    }
    public void setCarType(String carType) {
        this.carType = carType;
    }
    public String getCarType() {
        return carType;
    }
    public void setCarTypeName(String carTypeName) {
        this.carTypeName = carTypeName;
    }
    public String getCarTypeName() {
        return carTypeName;
    }
}
