package com.lorsatro.carAid.model;

/**
 * 驾驶人信息
 * 
 */
public class DriverInfoModel {
    // 档案编号
    public String dabh;
    // 姓名
    public String name;
    // 准驾驶型
    public String carType;
    //当前记分
    public String currentCode;
    //证件有效期
    public String endTime;
    //电话
    public String phone;
    //地址
    public String address;
    //邮编
    public String postalCode;
    //识别代码 -5位
    public String verifyCode;
    //手机号码
    public String mobilePhoneNum;
    //身份证号
    public String sfzh;
}
