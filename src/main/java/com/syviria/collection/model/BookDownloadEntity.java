/*
 * Records one book download as a row of book_download_table through ActiveAndroid, which maps each
 * @Column field to a column of the same name. The getters and setters only read and write those
 * fields and validate nothing, so nulls and any int values pass straight into the row.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 图书下载
 */
@Table(name = "book_download_table")
public class BookDownloadEntity extends Model {
    /**
     * Account and sessionId are free text; sessionId also keys the hot-read, read-time, relevance,
     * share and UGC hot-spot tables in this package.
     */
    @Column(name = "account")
    private String account;
    @Column(name = "sessionId")
    private String sessionId;
    /**
     * 图书guid
     */
    @Column(name = "guid")
    private String guid;
    /**
     * 资源类型
     */
    @Column(name = "sourceType")
    private int sourceType;
    /**
     * 下载ID
     */
    @Column(name = "downloadSessionId")
    private String downloadSessionId;
    /**
     * Status is a bare int with no named constants in this class; a row whose status is never set
     * is saved with 0.
     */
    @Column(name = "status")
    private int status;

    public String getAccount() {
        return account;
    }

    public String getDownloadSessionId() {
        return downloadSessionId;
    }

    public String getGuid() {
        return guid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getStatus() {
        return status;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDownloadSessionId(String downloadSessionId) {
        this.downloadSessionId = downloadSessionId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
