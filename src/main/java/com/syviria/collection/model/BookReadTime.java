/*
 * Persists reading-time and page-number samples in book_read_time_table through ActiveAndroid.
 * Each row links a session and a read session to a book guid and an account, and adds the page
 * number and the start and end strings of the span. A row is built in one call or through the
 * no-arg constructor and setters, then stored through the inherited Model methods.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 图书阅读  统计时长&页码
 */
@Table(name = "book_read_time_table")
public class BookReadTime extends Model {

    @Column(name = "sessionId")
    private String sessionId;
    @Column(name = "readSessionId")
    private String readSessionId;
    /**
     * The book id column here is named bookGUID, while the other tables in this package name it
     * guid, so a query joining them has to pair the two names.
     */
    @Column(name = "bookGUID")
    private String bookGUID;
    @Column(name = "account")
    private String account;
    /**
     * The page number has no range check, so zero or negative values are stored exactly as given.
     */
    @Column(name = "pageNo")
    private int pageNo;
    @Column(name = "startTime")
    private String startTime;
    @Column(name = "endTime")
    private String endTime;
    @Column(name = "status")
    private int status;
    @Column(name = "type")
    private int type;

    public BookReadTime() {
    }

    /**
     * All nine arguments are assigned in order; pageNo, status and type are all ints, so passing
     * them out of order compiles and stores them in the wrong columns.
     */
    public BookReadTime(String sessionId, String readSessionId, String bookGUID,
                        String account, int pageNo, String startTime, String endTime, int status, int type) {
        this.sessionId = sessionId;
        this.readSessionId = readSessionId;
        this.bookGUID = bookGUID;
        this.account = account;
        this.pageNo = pageNo;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public String getBookGUID() {
        return bookGUID;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getPageNo() {
        return pageNo;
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

    public void setBookGUID(String bookGUID) {
        this.bookGUID = bookGUID;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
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
