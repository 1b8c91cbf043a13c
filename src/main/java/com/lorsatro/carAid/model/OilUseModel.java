/*
 * Holds one fuel-use record: distance driven, total fuel spend, fuel used per 100 of that
 * distance, cost per unit of distance, fuel price, distance per litre, a date string and an id.
 * Each numeric field has a float setter and a String setter. The String setters parse the text
 * and, when it cannot be parsed, print the stack trace and keep the field's current value. No
 * field is computed from the others here, so callers must supply the derived figures consistently.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 用油量数据model
 * 
 */
public class OilUseModel implements Serializable{
  
    private static final long serialVersionUID = -2197151985645579842L;
    
    //行驶公里
    private float mile;
    //加油总金额
    private float totalMoney;
    //百公里耗油量
    private float oilUseIn100Mile;
    //每公里多少钱
    private float moneyInPerMile;
    //油价
    private float oilPrice;
    //每升能跑多少公里
    private float driverMilesInPerOil;
    //日期
    private String date;
    
    /**
     * Stays 0 until a setter succeeds, like every float field here.
     */
    private int id;
    
    public void setMile(float mile) {
        this.mile = mile;
    }
    /**
     * Float.parseFloat accepts forms such as "12.5", " 12.5 " (surrounding whitespace is trimmed)
     * and "1e3". A null argument throws NullPointerException rather than NumberFormatException, so
     * this catch does not cover it.
     */
    public void setMile(String mile) {
        try {
            this.mile = Float.parseFloat(mile);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getMile() {
        return mile;
    }
    public void setTotalMoney(float totalMoney) {
        this.totalMoney = totalMoney;
    }
    /**
     * Same parse rule as setMile: "150" becomes 150.0f, while unparsable text leaves the old total
     * in place.
     */
    public void setTotalMoney(String totalMoney) {
        try {
            this.totalMoney = Float.parseFloat(totalMoney);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getTotalMoney() {
        return totalMoney;
    }
    public void setOilUseIn100Mile(float oilUseIn100Mile) {
        this.oilUseIn100Mile = oilUseIn100Mile;
    }
    public void setOilUseIn100Mile(String oilUseIn100Mile) {
        try {
            this.oilUseIn100Mile = Float.parseFloat(oilUseIn100Mile);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getOilUseIn100Mile() {
        return oilUseIn100Mile;
    }
    public void setMoneyInPerMile(float moneyInPerMile) {
        this.moneyInPerMile = moneyInPerMile;
    }
    public void setMoneyInPerMile(String moneyInPerMile) {
        try {
            this.moneyInPerMile = Float.parseFloat(moneyInPerMile);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getMoneyInPerMile() {
        return moneyInPerMile;
    }
    public void setOilPrice(float oilPrice) {
        this.oilPrice = oilPrice;
    }
    public void setOilPrice(String oilPrice) {
        try {
            this.oilPrice = Float.parseFloat(oilPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getOilPrice() {
        return oilPrice;
    }
    public void setDriverMilesInPerOil(float driverMilesInPerOil) {
        this.driverMilesInPerOil = driverMilesInPerOil;
    }
    public void setDriverMilesInPerOil(String driverMilesInPerOil) {
        try {
            this.driverMilesInPerOil = Float.parseFloat(driverMilesInPerOil);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public float getDriverMilesInPerOil() {
        return driverMilesInPerOil;
    }
    /**
     * The date is kept exactly as given, with no format check.
     */
    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }
    /**
     * Unlike Float.parseFloat, Integer.parseInt reports null as NumberFormatException, so a null
     * id is caught here and leaves the id unchanged.
     */
    public void setId(String id) {
        try {
            this.id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }   
}
