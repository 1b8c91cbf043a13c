/*
 * Serializable bean for one merchant in a YouHuiShangJia list. It holds contact details, an image
 * address and descriptive text, all as strings set through setters. City and area are names or
 * codes in text form rather than CityModel objects.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 特约商家
 */
public class YouHuiShangJiaListItemModel implements Serializable{
    /**
     * Changing this value breaks deserialization of merchants saved earlier.
     */
    private static final long serialVersionUID = 968196408185819179L;
    private String id;//id
    private String name;//名称
    /**
     * A String, unlike CityModel's int id, so matching a merchant to a CityModel needs a
     * conversion.
     */
    private String city;//城市
    private String area;//区域
    private String address;//地址
    /**
     * UtilTool.getBitMap accepts such a string and returns null when it is null or empty, so a
     * missing image needs no separate check before that call.
     */
    private String imageUrl;//图片地址
    private String phone;//电话
    /**
     * Kept as one string; any splitting into separate items happens outside this class.
     */
    private String serviceItems;//服务项目
    private String content;//特色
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
    public void setCity(String city) {
        this.city = city;
    }
    public String getCity() {
        return city;
    }
    public void setArea(String area) {
        this.area = area;
    }
    public String getArea() {
        return area;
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
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }
    public void setServiceItems(String serviceItems) {
        this.serviceItems = serviceItems;
    }
    public String getServiceItems() {
        return serviceItems;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getContent() {
        return content;
    }
}
