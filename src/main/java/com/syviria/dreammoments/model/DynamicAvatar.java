package com.syviria.dreammoments.model;

/**
 * A user who praised a dynamic, with the time of the praise.
 */
public class DynamicAvatar {

    private int userID;
    private String username;
    private String avatar;
    private String createTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
