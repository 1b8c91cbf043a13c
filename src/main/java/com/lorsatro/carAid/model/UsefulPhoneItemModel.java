/*
 * Serializable bean for one entry in a list of useful phone numbers. All six fields are strings
 * set through setters, with no parsing or checks. The number is kept as text, so leading zeros and
 * separators survive as given.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 常用电话项
 */
public class UsefulPhoneItemModel implements Serializable{
    /**
     * Changing this value makes previously serialized entries fail to deserialize.
     */
    private static final long serialVersionUID = 3741603982383516983L;
    private String id;//id
    private String name;//名称
    /**
     * Held as a String, while CityModel.getCityId returns an int, so matching the two needs a
     * conversion such as String.valueOf.
     */
    private String cityId;//城市
    private String address;//地址
    private String type;//类型
    private String phone;//电话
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
    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }
}
