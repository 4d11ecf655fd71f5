/*
 * Plain holder for one book-collection record: a book GUID, an integer source type, a source key
 * and a device id. Each field has its own getter and setter with no checks, so a null string or
 * any int value is stored exactly as given.
 */
package com.syviria.dreambook.model;

/**
 * 类名称：BookCollection
 * 类描述：书收藏的实体类
 */
public class BookCollection {
    private String mBookGuid;
    private int mSourceType;
    private String mSourceKey;
    private String mDeviceId;

    public String getBookGuid() {
        return mBookGuid;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getSourceKey() {
        return mSourceKey;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public void setBookGuid(String bookGuid) {
        this.mBookGuid = bookGuid;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setSourceKey(String sourceKey) {
        this.mSourceKey = sourceKey;
    }

    public void setSourceType(int sourceType) {
        this.mSourceType = sourceType;
    }

}
