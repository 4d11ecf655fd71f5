package com.syviria.mcl;

/**
 * The camera library's log; it writes to the Android log.
 */
public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
