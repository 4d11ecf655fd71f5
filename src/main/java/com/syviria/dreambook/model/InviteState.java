/*
 * Wraps one invite state code; the three constants supply the values 1, 2 and 3.
 */
package com.syviria.dreambook.model;

/**
 * 用来记录用户邀请的状态
 * 邀请成功
 * 邀请失败
 * 未邀请
 *
 */
public class InviteState {
    public static final int INVITE_SUCCESS = 1;
    public static final int WITHOUT_INVITE = 2;
    public static final int INVITE_FAILED = 3;

    private int mInviteState;

    /**
     * Accepts any int unchecked, so values outside the three constants are kept as given.
     */
    public InviteState(int state) {
        this.mInviteState = state;
    }

    public int getInviteState() {
        return mInviteState;
    }

    public void setInviteState(int mInviteState) {
        this.mInviteState = mInviteState;
    }
}
