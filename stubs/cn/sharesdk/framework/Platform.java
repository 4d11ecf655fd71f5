package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform (a third-party sign-in and share target). Nothing goes to the
 * network: showUser and shares report cancel to the listener, unless a test set another outcome
 * with ShareSDK.setNextResult.
 */
public abstract class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    public abstract String getName();

    public abstract int getId();

    public PlatformDb getDb() {
        return db;
    }

    /** True while a completed sign-in left an account in the db. */
    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Kept for the caller; the stand-in has no client app to sign in through either way. */
    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    /**
     * Signs in (when no account is held) and fetches the user's profile; the outcome goes to the
     * listener. A failed or cancelled sign-in is reported with ACTION_AUTHORIZING.
     */
    public void showUser(String account) {
        ShareSDK.deliver(this, isAuthValid() ? ACTION_USER_INFOR : ACTION_AUTHORIZING, ACTION_USER_INFOR, listener);
    }

    /** Shares the params; nothing is sent (ShareSDK keeps them), the outcome goes to the listener. */
    public void share(ShareParams params) {
        ShareSDK.shared(params);
        ShareSDK.deliver(this, ACTION_SHARE, ACTION_SHARE, listener);
    }

    /** What a share sends; OnekeyShare fills it with its fields (title, text, url, ...). */
    public static class ShareParams extends HashMap<String, Object> {
    }
}
