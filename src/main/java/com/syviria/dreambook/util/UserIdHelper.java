package com.syviria.dreambook.util;

import android.content.Context;

/**
 * Keeps the id of the user now logged in ("user_id" setting) and tells the data collection.
 */
public class UserIdHelper {

    public static void update(Context context, String userId) {
        PreferenceUtil.putValue(context, "user_id", userId);
        AppUtil.getInstance().reportCurrentUser(context);
    }
}
