/*
 * Holds one row of a driving-licence points deduction result: licence number, driver name, time,
 * points deducted and document number, all kept as unparsed strings.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 扣分查询结果项
 * 
 */
public class KouFenResultItem implements Serializable{
    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
     * adding a method does not by itself break reading items serialized before.
     */
    private static final long serialVersionUID = 3299666947341351752L;
    private String driverNo;//驾驶证编号
    private String driverName;//姓名
    private String time;//扣分时间
    /**
     * Score is a string, so any arithmetic on it needs parsing by the caller.
     */
    private String score;//所扣分数
    private String documentNo;//文书编号
    public void setDriverNo(String driverNo) {
        this.driverNo = driverNo;
    }
    public String getDriverNo() {
        return driverNo;
    }
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
    public String getDriverName() {
        return driverName;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getTime() {
        return time;
    }
    public void setScore(String score) {
        this.score = score;
    }
    public String getScore() {
        return score;
    }
    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }
    public String getDocumentNo() {
        return documentNo;
    }
}
