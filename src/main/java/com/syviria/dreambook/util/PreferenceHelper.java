package com.syviria.dreambook.util;

import android.content.Context;

/**
 * Flags that tell a screen to reload when the user returns to it.
 */
public class PreferenceHelper {
    private static PreferenceHelper instance = null;

    private PreferenceHelper() {
    }

    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    /** Set when coins were earned on a page, so the coin views are refreshed. */
    public void saveRefreshFlag(Context context, boolean refresh) {
        PreferenceUtil.putBoolean(context, "refresh_flag", refresh);
    }
}
