/*
 * Holds three driving-related indices, for car washing, road surface and traffic. Each is a short
 * value paired with a descriptive text, all stored as strings with plain getters and setters.
 */
package com.lorsatro.carAid.model;

public class WeathConditions {
    /**
     * Every field is null until set, and no parsing or range check is done on the index values.
     */
    private String washCarIndex;//洗车指数
    private String washCarIndexCont;//洗车指数说明
    private String roadSecutityIndex;//路面指数
    private String roadSecutityIndexCont;//路面指数说明
    private String trafficIndex;//交通指数
    private String trafficIndexCont;//交通指数说明
    
    public void setWashCarIndex(String washCarIndex) {
        this.washCarIndex = washCarIndex;
    }
    public String getWashCarIndex() {
        return washCarIndex;
    }
    public void setWashCarIndexCont(String washCarIndexCont) {
        this.washCarIndexCont = washCarIndexCont;
    }
    public String getWashCarIndexCont() {
        return washCarIndexCont;
    }
    /**
     * The parameter is named roadIndex, but it fills roadSecutityIndex, the same field its getter
     * returns.
     */
    public void setRoadSecutityIndex(String roadIndex) {
        this.roadSecutityIndex = roadIndex;
    }
    public String getRoadSecutityIndex() {
        return roadSecutityIndex;
    }
    public void setRoadSecutityIndexCont(String roadIndexCont) {
        this.roadSecutityIndexCont = roadIndexCont;
    }
    public String getRoadSecutityIndexCont() {
        return roadSecutityIndexCont;
    }
    public void setTrafficIndex(String trafficIndex) {
        this.trafficIndex = trafficIndex;
    }
    public String getTrafficIndex() {
        return trafficIndex;
    }
    public void setTrafficIndexCont(String trafficIndexCont) {
        this.trafficIndexCont = trafficIndexCont;
    }
    public String getTrafficIndexCont() {
        return trafficIndexCont;
    }
}
