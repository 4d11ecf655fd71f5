package com.mob;

import android.content.Context;

/**
 * Stand-in for MobSDK (the Mob platform entry that ShareSDK and SMSSDK share). The stand-ins of
 * those SDKs contact no server, so there is nothing to set up.
 */
public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
        // no keys are needed: no Mob server is contacted
    }
}
