/*
 * Mutable bean for one consultation question and its reply. Every field, the times included, is a
 * string set through setters, so nothing here parses or validates a value. It is Serializable, so
 * an instance can be written out and read back whole.
 */
package com.lorsatro.carAid.model;

import java.io.Serializable;

/**
 * 咨询问题
 */
public class MaintainQuestionModel implements Serializable{
    /**
     * A fixed serialVersionUID keeps earlier serialized data readable after compatible edits;
     * changing it makes such data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7674918311415852851L;
    private String id;//id
    private String title;//标题
    private String content;//内容
    private String addTime;//提问时间
    private String answer;//回答
    private String answerTime;//回答时间
    private String answerUser;//回答人
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getContent() {
        return content;
    }
    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
    public String getAddTime() {
        return addTime;
    }
    /**
     * Null until set; no default text is supplied here.
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }
    public String getAnswer() {
        return answer;
    }
    public void setAnswerTime(String answerTime) {
        this.answerTime = answerTime;
    }
    public String getAnswerTime() {
        return answerTime;
    }
    public void setAnswerUser(String answerUser) {
        this.answerUser = answerUser;
    }
    public String getAnswerUser() {
        return answerUser;
    }
}
