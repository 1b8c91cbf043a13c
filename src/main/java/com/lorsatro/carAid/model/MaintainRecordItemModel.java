/*
 * Holds one car maintenance record: date, mileage, amount, service item, shop name and a numeric
 * id. It is Serializable so it can be written out with Java serialization.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

public class MaintainRecordItemModel implements Serializable{
    private static final long serialVersionUID = -3700425156425856756L;
    
    private String date;//保养日期
    private String driverMile;//车公里数
    private String money;//金额
    private String project;//项目
    private String businessName;//商家
    /**
     * Defaults to 0 until one of the setters succeeds.
     */
    private int id;
    
    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }
    public void setDriverMile(String driverMiles) {
        this.driverMile = driverMiles;
    }
    public String getDriverMile() {
        return driverMile;
    }
    public void setMoney(String money) {
        this.money = money;
    }
    public String getMoney() {
        return money;
    }
    public void setProject(String project) {
        this.project = project;
    }
    public String getProject() {
        return project;
    }
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }
    public String getBusinessName() {
        return businessName;
    }
    public void setId(int id) {
        this.id = id;
    }
    /**
     * String overload for ids read as text. Integer.parseInt turns "12" into 12. For null, empty
     * or non-numeric text such as "12a", it prints the stack trace and leaves the previous id
     * unchanged, which is 0 if it was never set.
     */
    public void setId(String id) {
        try {
            this.id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public int getId() {
        return id;
    }    
}
