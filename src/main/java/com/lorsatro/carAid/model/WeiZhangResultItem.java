/*
 * Serializable bean for one row of a WeiZhang lookup result. Every field is a string filled
 * through setters, so points and fines stay as text and nothing is validated. Serializability lets
 * a whole result item be written out and read back, for example to hand a row to another
 * component.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 违章查询结果项
 */
public class WeiZhangResultItem implements Serializable{
    /**
     * A fixed value, so items serialized earlier stay readable after compatible changes to the
     * field list.
     */
    private static final long serialVersionUID = 8842514861359412280L;
    private String carPlate;//车牌号
    private String carType;//车辆类型
    private String addTime;//违章时间
    private String address;//违章地点
    private String action;//违章行为
    /**
     * Points and fine are text, so any sum or comparison must parse them first, and a non-numeric
     * value would fail at that step rather than here.
     */
    private String score;//扣分
    private String money;//罚款
    private String dealPOliceAddress;//处理地点
    /**
     * Free text; no set of allowed values is enforced by this class.
     */
    private String state;//处理状态
    public void setCarPlate(String carPlate) {
        this.carPlate = carPlate;
    }
    public String getCarPlate() {
        return carPlate;
    }
    public void setCarType(String carType) {
        this.carType = carType;
    }
    public String getCarType() {
        return carType;
    }
    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
    public String getAddTime() {
        return addTime;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getAddress() {
        return address;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getAction() {
        return action;
    }
    public void setScore(String score) {
        this.score = score;
    }
    public String getScore() {
        return score;
    }
    public void setMoney(String money) {
        this.money = money;
    }
    public String getMoney() {
        return money;
    }
    public void setDealPOliceAddress(String dealPOliceAddress) {
        this.dealPOliceAddress = dealPOliceAddress;
    }
    public String getDealPOliceAddress() {
        return dealPOliceAddress;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getState() {
        return state;
    }
}
