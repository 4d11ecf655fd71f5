/*
 * Links a book guid to a download session id and a session id in book_guid_uuid_table through
 * ActiveAndroid, so a book can be matched to rows that carry those ids.
 */
package com.syviria.collection.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 图书相关性
 */
@Table(name = "book_guid_uuid_table")
public class BookRelevanceEntity extends Model {
    /**
     * 图书guid
     */
    @Column(name = "guid")
    private String guid;
    /**
     * With only the default constructor, rows are filled through the setters before they are
     * saved.
     */
    @Column(name = "downloadSessionId")
    private String downloadSessionId;
    @Column(name = "sessionId")
    private String sessionId;

    public String getDownloadSessionId() {
        return downloadSessionId;
    }

    public String getGuid() {
        return guid;
    }

    public String getSessionId() {
        return sessionId;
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
}
