/*
 * Serializable bean for one coupon. It holds the issuing place, its contact details and image, the
 * text of the offer, a count, a download number and a validity window. Every value, the count and
 * times included, is a string filled through setters, so no arithmetic or date checks happen here.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 优惠券/折扣券
 */
public class YouhuiModel implements Serializable{
    /**
     * Changing this value makes coupons serialized earlier unreadable.
     */
    private static final long serialVersionUID = 545363681616962640L;
    private String id;//id
    private String name;//名称
    /**
     * A String like UsefulPhoneItemModel.cityId, while CityModel keeps an int.
     */
    private String cityId;//城市
    private String address;//地址
    private String imageUrl;//图片地址
    private String telephone;//电话
    private String content;//内容
    /**
     * Text rather than a number, so decrementing or comparing it needs parsing first.
     */
    private String num;//数量
    private String numId;//下载编号
    /**
     * Start and end are unparsed strings, so deciding whether a coupon is current means parsing
     * both in a format agreed elsewhere.
     */
    private String startTime;//开始时间
    private String endTime;//结束时间
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
    public String getCityId() {
        return cityId;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getAddress() {
        return address;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
    public String getTelephone() {
        return telephone;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getContent() {
        return content;
    }
    public void setNum(String num) {
        this.num = num;
    }
    public String getNum() {
        return num;
    }
    public void setNumId(String numId) {
        this.numId = numId;
    }
    public String getNumId() {
        return numId;
    }
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    public String getStartTime() {
        return startTime;
    }
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
    public String getEndTime() {
        return endTime;
    }
}
