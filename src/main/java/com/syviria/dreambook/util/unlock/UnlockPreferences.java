/*
 * Static helpers over the unlocktest shared preferences, always opened through the application
 * context. Plain strings are stored under caller keys, and unlock flags are booleans keyed by
 * username followed by unlockKey.
 */
package com.syviria.dreambook.util.unlock;

import android.content.Context;
import android.content.SharedPreferences;

public class UnlockPreferences {

    public static String getValue(Context context, String key) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("unlocktest", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Returns an empty string, not null, when the key is absent.
        return preferences.getString(key, "");
    }

    public static void putValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("unlocktest", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void markUnlocked(Context context, String username, String unlockKey) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "unlocktest", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        // The key is a plain concatenation, so user "ab" with key "c" and user "a" with key "bc"
        // share one flag.
        editor.putBoolean(username + unlockKey, true);
        editor.commit();
    }

    public static void clearUnlocked(Context context, String username, String unlockKey) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "unlocktest", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes false instead of removing the key; isUnlocked reads false and an absent key the
        // same way.
        editor.putBoolean(username + unlockKey, false);
        editor.commit();
    }

    public static boolean isUnlocked(Context context, String username, String unlockKey) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "unlocktest", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        return preferences.getBoolean(username + unlockKey, false);
    }
}
