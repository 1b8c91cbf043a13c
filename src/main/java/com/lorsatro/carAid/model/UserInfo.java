/*
 * Holds the current user's name, password and session id as plain strings. userName is public, so
 * it can be read or written directly as well as through its accessors, and nothing here keeps the
 * three values consistent.
 */
package com.lorsatro.carAid.model;

/**
 * 当前用户：用户名、密码和服务器会话id
 */
public class UserInfo {
    public String userName;//用户名
    private String password;//密码
    private String sessionId;//会话id
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserName() {
        return userName;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return password;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public String getSessionId() {
        return sessionId;
    }
}
