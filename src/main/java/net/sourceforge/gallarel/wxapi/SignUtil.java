package net.sourceforge.gallarel.wxapi;

import java.security.MessageDigest;

/**
 * MD5 of a pay request's parameter string, as lower-case hex, for its sign field.
 */
public class SignUtil {

    public static String digest(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
