package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ShareSDK's ShareSDK entry class. It holds the outcome the next sign-in or share
 * reports: cancel, unless a test's own call to setNextResult chose complete or error.
 */
public class ShareSDK {

    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_COMPLETE = 2;

    private static int nextResult = RESULT_CANCEL;
    private static Map<String, String> nextUser;
    private static boolean removeCookieOnAuthorize;
    private static Map<String, Object> lastShared;

    public static void removeCookieOnAuthorize(boolean remove) {
        removeCookieOnAuthorize = remove;
    }

    /**
     * Test hook: the outcome of the next sign-in or share only (later ones report cancel again).
     * On RESULT_COMPLETE the user map (keys as in PlatformDb) fills the platform's db.
     */
    public static synchronized void setNextResult(int result, Map<String, String> user) {
        nextResult = result;
        nextUser = user;
    }

    /** Test hook: what the last share handed to a platform (title, text, url, ...); null before any. */
    public static synchronized Map<String, Object> getLastShared() {
        return lastShared;
    }

    static synchronized void shared(Map<String, Object> params) {
        lastShared = new HashMap<String, Object>(params);
    }

    /**
     * Reports the pending outcome to the listener on the main thread, as the SDK does: complete
     * with doneAction, error or cancel with failAction.
     */
    static void deliver(final Platform platform, final int failAction, final int doneAction,
                        final PlatformActionListener listener) {
        final int result;
        final Map<String, String> user;
        synchronized (ShareSDK.class) {
            result = nextResult;
            user = nextUser;
            nextResult = RESULT_CANCEL;
            nextUser = null;
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == RESULT_COMPLETE) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    if (user != null) {
                        for (Map.Entry<String, String> e : user.entrySet()) {
                            platform.getDb().put(e.getKey(), e.getValue());
                            res.put(e.getKey(), e.getValue());
                        }
                    }
                    listener.onComplete(platform, doneAction, res);
                } else if (result == RESULT_ERROR) {
                    listener.onError(platform, failAction, new Throwable("no network service in this build"));
                } else {
                    listener.onCancel(platform, failAction);
                }
            }
        });
    }
}
