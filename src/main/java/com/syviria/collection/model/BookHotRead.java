/*
 * Stores one hot-read record in book_hot_read_table through ActiveAndroid. Each record ties a
 * session and read session to an account, a hot item, a book guid and a start and end time. A
 * record is built either with the no-arg constructor plus setters or with the full constructor,
 * which assigns every column, and is then stored through the inherited Model methods. Times are
 * held as strings, so nothing checks that the end time comes after the start time.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "book_hot_read_table")
public class BookHotRead extends Model {

    @Column(name = "sessionId")
    private String sessionId;
    @Column(name = "readSessionId")
    private String readSessionId;
    @Column(name = "account")
    private String account;
    @Column(name = "hotId")
    private String hotId;
    @Column(name = "startTime")
    private String startTime;
    @Column(name = "endTime")
    private String endTime;
    @Column(name = "status")
    private int status;
    /**
     * 设备类型
     */
    @Column(name = "type")
    private int type;
    /**
     * 图书guid
     */
    @Column(name = "guid")
    private String guid;
    /**
     * isOnline is given an explicit initial value of 0, so a record built with the no-arg
     * constructor and never passed to setIsOnline is saved with 0.
     */
    @Column(name = "isOnline")
    private int isOnline = 0;

    /**
     * ActiveAndroid uses this empty constructor to rebuild instances from rows, and callers use it
     * when they fill the fields one by one.
     */
    public BookHotRead() {
    }

    /**
     * Arguments are assigned by position, and sessionId, readSessionId, account, hotId, startTime,
     * endTime and guid are all Strings, so swapped arguments still compile and are silently stored
     * in the wrong columns.
     */
    public BookHotRead(String sessionId, String readSessionId, String account,
                       String hotId, String startTime, String endTime, int status, int type,
                       String guid, int isOnline) {
        this.sessionId = sessionId;
        this.readSessionId = readSessionId;
        this.account = account;
        this.hotId = hotId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.type = type;
        this.guid = guid;
        this.isOnline = isOnline;
    }

    public String getAccount() {
        return account;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getGuid() {
        return guid;
    }

    public String getHotId() {
        return hotId;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public String getReadSessionId() {
        return readSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setHotId(String hotId) {
        this.hotId = hotId;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setReadSessionId(String readSessionId) {
        this.readSessionId = readSessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }
}
