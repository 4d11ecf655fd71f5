package com.syviria.dreambook.util;

/**
 * Account-side facts about the device.
 */
public class AccountUtil {
    private static AccountUtil instance = null;

    private AccountUtil() {
    }

    public static synchronized AccountUtil getInstance() {
        if (instance == null) {
            instance = new AccountUtil();
        }
        return instance;
    }

    /** Maker, model and Android version of the device, as sent with a GUID request. */
    public String getDeviceInfo() {
        return AppUtil.getInstance().getDeviceInfo();
    }
}
