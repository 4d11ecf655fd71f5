package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * System notice in the message centre. Serializable because the notice list is cached to a file.
 * mHasread is an int (the server's readStatus), and mDynamicId is 0 for notices not tied to a
 * dynamic.
 */
public class Notice implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mMessageID;
    private String mMessageTitle;
    private String mMessageURL;
    private String mSenderName;
    private String mSenderIcon;
    private String mSendTime;
    private int mHasread;
    private String mMsgType;
    private long mDynamicId;

    public Notice(int mMessageID, String mMessageTitle, String mMessageURL, String mSenderName,
                  String mSenderIcon, String mSendTime, int mHasread) {
        super();
        this.mMessageID = mMessageID;
        this.mMessageTitle = mMessageTitle;
        this.mMessageURL = mMessageURL;
        this.mSenderName = mSenderName;
        this.mSenderIcon = mSenderIcon;
        this.mSendTime = mSendTime;
        this.mHasread = mHasread;
    }

    public Notice(int mMessageID, String mMessageTitle, String mMessageURL, String mSenderName,
                  String mSenderIcon, String mSendTime, int mHasread, String mMsgType) {
        this(mMessageID, mMessageTitle, mMessageURL, mSenderName, mSenderIcon, mSendTime, mHasread);
        this.mMsgType = mMsgType;
    }

    public Notice(int mMessageID, String mMessageTitle, String mMessageURL, String mSenderName,
                  String mSenderIcon, String mSendTime, int mHasread, String mMsgType, long mDynamicId) {
        this(mMessageID, mMessageTitle, mMessageURL, mSenderName, mSenderIcon, mSendTime, mHasread, mMsgType);
        this.mDynamicId = mDynamicId;
    }

    public long getDynamicId() {
        return mDynamicId;
    }

    public String getMsgType() {
        return mMsgType;
    }

    public int getmHasread() {
        return mHasread;
    }

    public int getmMessageID() {
        return mMessageID;
    }

    public String getmMessageTitle() {
        return mMessageTitle;
    }

    public String getmMessageURL() {
        return mMessageURL;
    }

    public String getmSendTime() {
        return mSendTime;
    }

    public String getmSenderIcon() {
        return mSenderIcon;
    }

    public String getmSenderName() {
        return mSenderName;
    }

    public void setmHasread(int mHasread) {
        this.mHasread = mHasread;
    }
}
