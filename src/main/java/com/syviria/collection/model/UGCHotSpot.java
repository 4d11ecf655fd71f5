/*
 * Persists a user-generated hot spot in ugc_hot_spot_table through ActiveAndroid. It uses the same
 * session, account, hot id, time, status, device type, isOnline and guid columns as
 * book_hot_read_table, plus a hotType column. Instances come from the no-arg constructor plus
 * setters or from the full constructor, and are stored through the inherited Model methods.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * UGC热点
 */
@Table(name = "ugc_hot_spot_table")
public class UGCHotSpot extends Model {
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
     * 热点类型
     */
    @Column(name = "hotType")
    private int hotType;
    /**
     * isOnline has no initial value and the full constructor does not take one, so it stays 0
     * unless setIsOnline is called before saving.
     */
    @Column(name = "isOnline")
    private int isOnline;
    /**
     * 图书guid
     */
    @Column(name = "guid")
    private String guid;

    /**
     * ActiveAndroid uses this no-arg constructor to rebuild rows, and callers use it when they
     * fill the fields through the setters.
     */
    public UGCHotSpot() {
    }

    /**
     * The ints status, type and hotType sit next to each other, so passing (…, 1, 2, 3, guid) sets
     * status 1, type 2 and hotType 3; swapping them still compiles and stores them in the wrong
     * columns.
     */
    public UGCHotSpot(String sessionId, String readSessionId, String account,
                      String hotId, String startTime, String endTime, int status, int type,
                      int hotType, String guid) {
        this.sessionId = sessionId;
        this.readSessionId = readSessionId;
        this.account = account;
        this.hotId = hotId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.type = type;
        this.hotType = hotType;
        this.guid = guid;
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

    public int getHotType() {
        return hotType;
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

    public void setHotType(int hotType) {
        this.hotType = hotType;
    }

    /**
     * This setter is the only way to set isOnline, because neither constructor assigns it.
     */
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
