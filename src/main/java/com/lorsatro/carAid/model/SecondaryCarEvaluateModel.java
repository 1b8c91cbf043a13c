/*
 * Holds one used-car evaluation record as public string fields: who assessed it and when, the
 * car's name, type and colour, its prices, purchase time, mileage, gearbox, service and address.
 * It has no behaviour of its own.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

public class SecondaryCarEvaluateModel implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized records readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1515997648185528070L;

    /** 评估的id */
    public String id;

    /** 评估作者 */
    public String author;

    /** 评估时间 */
    public String assessetime;

    /** 车名称 */
    public String carName;

    /** 车的评估类型 */
    public String carType;

    /** 评估员 */
    public String assesser;

    /** 车的颜色 */
    public String color;

    /** 原始价格 */
    public String originalPrice;

    /** 车的购买时间 */
    public String buyTime;

    /** 行驶多少公里 */
    public String drivingMiles;

    /** 车现在的价格 */
    public String currentPrice;

    /** 服务 */
    public String service;

    /** 车的变速箱 */
    public String gearBox;

    /** 其他介绍 */
    public String otherIntroduce;

    /** 车的评估摘要 */
    public String cont;

    /** 车的所在地址 */
    public String address;

    /** 车的添加时间 */
    public String addTime;
}
