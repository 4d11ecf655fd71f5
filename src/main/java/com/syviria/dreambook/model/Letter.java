/*
 * One entry of a message list between a sender and a receiver, with names, icons, the latest time
 * and content, and a read flag. Identity rests only on the message-list ID: equals and hashCode
 * both use it, so letters with the same ID count as one in sets and maps, whatever their other
 * fields hold.
 */
package com.syviria.dreambook.model;

public class Letter {

    private int mMessageListID;

    private int mSenderId;
    private int mReceiverId;

    private String mReceiverName;
    private String mSenderName;

    private String mSenderIcon;
    private String mReceiverIcon;

    /**
     * Time and content are kept as the strings given; nothing here parses them.
     */
    private String mLastestTime;
    private String mLastestContent;

    private int mHasread;

    public Letter() {

    }

    /**
     * Arguments run list ID, sender name, sender icon, time, content, read flag, sender ID,
     * receiver ID, receiver name, receiver icon, which differs from the field order, so check
     * positions when calling.
     */
    public Letter(int mMessageListID, String mSenderName, String mSenderIcon,
                  String mLastestTime, String mLastestContent, int mHasread,
                  int mSenderId, int mReceiverId, String mReceiverName,
                  String mReceiverIcon) {
        super();
        this.mMessageListID = mMessageListID;
        this.mSenderName = mSenderName;
        this.mSenderIcon = mSenderIcon;
        this.mLastestTime = mLastestTime;
        this.mLastestContent = mLastestContent;
        this.mHasread = mHasread;
        this.mSenderId = mSenderId;
        this.mReceiverId = mReceiverId;
        this.mReceiverName = mReceiverName;
        this.mReceiverIcon = mReceiverIcon;

    }

    public String getReceiverIcon() {
        return mReceiverIcon;
    }

    public String getReceiverName() {
        return mReceiverName;
    }

    public int getmHasread() {
        return mHasread;
    }

    public String getmLastestContent() {
        return mLastestContent;
    }

    public String getmLastestTime() {
        return mLastestTime;
    }

    public int getmMessageListID() {
        return mMessageListID;
    }

    public int getmReceiverId() {
        return mReceiverId;
    }

    public String getmSenderIcon() {
        return mSenderIcon;
    }

    public int getmSenderId() {
        return mSenderId;
    }

    public String getmSenderName() {
        return mSenderName;
    }

    public void setReceiverIcon(String mReceiverIcon) {
        this.mReceiverIcon = mReceiverIcon;
    }

    public void setReceiverName(String mReceiverName) {
        this.mReceiverName = mReceiverName;
    }

    public void setmHasread(int mHasread) {
        this.mHasread = mHasread;
    }

    public void setmLastestContent(String mLastestContent) {
        this.mLastestContent = mLastestContent;
    }

    public void setmLastestTime(String mLastestTime) {
        this.mLastestTime = mLastestTime;
    }

    public void setmMessageListID(int mMessageListID) {
        this.mMessageListID = mMessageListID;
    }

    public void setmReceiverId(int mReceiverId) {
        this.mReceiverId = mReceiverId;
    }

    public void setmSenderIcon(String mSenderIcon) {
        this.mSenderIcon = mSenderIcon;
    }

    public void setmSenderId(int mSenderId) {
        this.mSenderId = mSenderId;
    }

    public void setmSenderName(String mSenderName) {
        this.mSenderName = mSenderName;
    }
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (object != null
                && this.getmMessageListID() == ((Letter) object)
                .getmMessageListID()) {
            isEqual = true;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return mMessageListID;
    }
}
