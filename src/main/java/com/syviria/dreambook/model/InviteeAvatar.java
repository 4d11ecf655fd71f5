/*
 * Holds an invitee's numeric ID, display name and logo string, set and read through plain
 * accessors; the ID defaults to 0 and both strings to null until set.
 */
package com.syviria.dreambook.model;

/**
 * 保存被邀请用户的头像图标及姓名
 *
 */
public class InviteeAvatar {
    private int inviteeId;
    private String inviteeName;
    private String inviteeLogo;

    public int getInviteeId() {
        return inviteeId;
    }
    public String getInviteeLogo() {
        return inviteeLogo;
    }
    public String getInviteeName() {
        return inviteeName;
    }
    public void setInviteeId(int inviteeId) {
        this.inviteeId = inviteeId;
    }
    public void setInviteeLogo(String inviteeLogo) {
        this.inviteeLogo = inviteeLogo;
    }
    public void setInviteeName(String inviteeName) {
        this.inviteeName = inviteeName;
    }
}
