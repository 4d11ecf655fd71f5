package com.alipay;

/**
 * Stand-in for the Base64 helper of the Alipay SDK: standard Base64 on one line.
 */
public final class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
