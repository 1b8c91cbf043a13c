/*
 * Plain mutable holder for one road-condition notice with a title, a publish time and a body. All
 * three are strings that stay null until their setters run, and unlike several sibling models it
 * is not Serializable.
 */
package com.lorsatro.carAid.model;

/**
 * 路况信息
 */
public class RoadCondition{
    private String title;//标题
    private String publishTime;//发布时间
    private String content;//内容
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }
    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }
    public String getPublishTime() {
        return publishTime;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getContent() {
        return content;
    }
}
