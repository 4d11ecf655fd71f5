package com.syviria.dreambook.model;

/**
 * A user the current user can write letters to.
 */
public class Friend {

    private int mUserId;
    private String mUserName;
    private String mUserIcon;

    public Friend(int mUserId, String mUserName, String mUserIcon) {
        super();
        this.mUserId = mUserId;
        this.mUserName = mUserName;
        this.mUserIcon = mUserIcon;
    }

    public int getmUserId() {
        return mUserId;
    }

    public String getmUserName() {
        return mUserName;
    }

    public String getmUserIcon() {
        return mUserIcon;
    }
}
