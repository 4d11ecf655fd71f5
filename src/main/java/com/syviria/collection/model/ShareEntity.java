/*
 * Records one share action in share_table through ActiveAndroid, tying an account and a session to
 * a share session id, a channel, a share type, a status and a time. Only the default constructor
 * exists, so each field is set through its setter and the row is then saved through the inherited
 * Model methods.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "share_table")
public class ShareEntity extends Model {
    @Column(name = "account")
    private String account;
    @Column(name = "sessionId")
    private String sessionId;
    @Column(name = "shareSessionId")
    private String shareSessionId;
    /**
     * 分享渠道
     */
    @Column(name = "shareChannel")
    private int shareChannel;
    /**
     * Status, channel and type are ints with no constants in this class; any value is saved as
     * given, and a field that is never set is saved as 0.
     */
    @Column(name = "status")
    private int status;
    /**
     * The share time is kept as a string in whatever format the caller supplies, with no parsing
     * or checking.
     */
    @Column(name = "shareTime")
    private String shareTime;
    /**
     * 分享类型
     */
    @Column(name = "shareType")
    private int shareType;

    public String getAccount() {
        return account;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getShareChannel() {
        return shareChannel;
    }

    public String getShareSessionId() {
        return shareSessionId;
    }

    public String getShareTime() {
        return shareTime;
    }

    public int getShareType() {
        return shareType;
    }

    public int getStatus() {
        return status;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public void setShareSessionId(String shareSessionId) {
        this.shareSessionId = shareSessionId;
    }

    public void setShareTime(String shareTime) {
        this.shareTime = shareTime;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
