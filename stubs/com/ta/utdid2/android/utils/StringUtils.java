package com.ta.utdid2.android.utils;

/**
 * Stand-in for StringUtils of the utdid2 library (bundled with the Alipay SDK).
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
