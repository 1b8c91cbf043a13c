package com.lorsatro.carAid.model;

/**
 * 车辆信息model
 *
 */
public class CarInfoModel {
    //车牌号
    public String carNo;
    //车架号后六位
    public String carFrameNo;
    //姓名
    public String name;
    //身份证号
    public String sfzh;
    //联系电话
    public String lxdh;
    //地址
    public String address;
    //邮编
    public String postalCode;
    //手机
    public String mobilePhoneNo;
    //车的识别代码
    public String verifyCode;
    //车型
    public String carType;
}
