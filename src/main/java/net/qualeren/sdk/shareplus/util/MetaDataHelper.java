/*
 * Reads SDK settings from the host app's manifest meta-data into a Bundle with short key names,
 * and checks such a Bundle for the two required values. It can also rename prefixed keys in a
 * Bundle that already holds them. getMetaData and convertLegacyKeys both produce the short keys
 * that isConfigValid reads, so either can feed the check. putSdkVersion stamps a fixed version
 * field onto such a Bundle.
 */
package net.qualeren.sdk.shareplus.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class MetaDataHelper {
    private static final String TAG = MetaDataHelper.class.getName();

    /**
     * Returns null when the package lookup fails or the manifest declares no meta-data. Otherwise
     * all eleven short keys are present, with the defaults below filling absent entries.
     */
    static public Bundle getMetaData(Application application) {
        Log.d(TAG, "getMetadata");
        Bundle ret = null;

        ApplicationInfo appInfo = null;
        //first load manifest config
        try {
            appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ret;
        }

        Bundle metaData = appInfo.metaData;

        if (null != metaData) {
            Log.d(TAG, "Application metadata=" + metaData.toString());

            // getInt reads a missing entry, or one stored as another type, as 0; game-activity
            // reads as null when absent.
            int m_nGameID = metaData.getInt("aipai.gameid");
            Boolean m_nIsHideBar = metaData.getBoolean("aipai.hidebar", false);
            // update-silent and update-enable default to true, and the other flags default to
            // false.
            Boolean m_nIsSlient = metaData.getBoolean("aipai.update-silent", true);
            Boolean m_nIsUpdataEnable = metaData.getBoolean("aipai.update-enable", true);
            Boolean m_nIsDebug = metaData.getBoolean("aipai.debug-enable", false);
            Boolean m_nIsLeadingDisable = metaData.getBoolean("aipai.leading-disable", false);
            Boolean m_nIsResReplaceable = metaData.getBoolean("aipai.res-replaceable", false);
            String m_strActivityName = metaData.getString("aipai.game-activity");
            Boolean m_bDebugMediaCodec = metaData.getBoolean("aipai.debug-mediacodec", false);
            int m_nApkChannle = metaData.getInt("aipai.apk-channel");

            // A channel of 0 means aipai.apk-channel was missing or zero, so the second key is
            // tried; if that key is also absent, the channel stays 0.
            if (0 == m_nApkChannle) {
                m_nApkChannle = metaData.getInt("AIPAISDK_CHANNEL");
            }

            int m_nSNS = metaData.getInt("aipai.sns");

            Log.d(TAG, "gameid: " + m_nGameID + "\nhidebar: " + m_nIsHideBar + "\nupdate-silent: " + m_nIsSlient + "\nupdate-enable: " + m_nIsUpdataEnable + "\ndebug-enable:  " + m_nIsDebug + "\ngame-activity: " + m_strActivityName + "\napk-channel: " + m_nApkChannle + "\nleading-disable: " + m_nIsLeadingDisable + "\nres-replaceable: " + m_nIsResReplaceable + "\ndebug-mediacodec: " + m_bDebugMediaCodec + "\nSNS: " + m_nSNS);


            ret = new Bundle();
            ret.putInt("gameid", m_nGameID);
            ret.putBoolean("hidebar", m_nIsHideBar);
            ret.putBoolean("update-silent", m_nIsSlient);
            ret.putBoolean("update-enable", m_nIsUpdataEnable);
            ret.putBoolean("debug-enable", m_nIsDebug);
            ret.putBoolean("leading-disable", m_nIsLeadingDisable);
            ret.putBoolean("res-replaceable", m_nIsResReplaceable);
            ret.putString("game-activity", m_strActivityName);
            ret.putInt("apk-channel", m_nApkChannle);
            ret.putInt("SNS", m_nSNS);
            ret.putBoolean("debug-mediacodec", m_bDebugMediaCodec);
        }

        return ret;
    }


    /**
     * Checks gameid before game-activity, so only the first failing condition is logged. metaData
     * must be non-null and use the short keys.
     */
    static public boolean isConfigValid(Bundle metaData) {
        boolean isValid = false;
        if (metaData.getInt("gameid") == 0) {
            Log.e(TAG, "error gameid, please contact acme official staff");
        } else if (metaData.getString("game-activity") == null) {
            Log.e(TAG, "error game activity, please reference acme-sdk document");
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Copies ten prefixed entries to their short names in place and leaves the prefixed ones. The
     * new keys carry no prefix, so they never change later contains checks. debug-mediacodec has
     * no mapping here, and aipai.sns lands under the upper-case SNS key.
     */
    static public void convertLegacyKeys(Bundle ret) {
        Set<String> keys = ret.keySet();
        if (keys.contains("aipai.gameid")) {
            ret.putInt("gameid", ret.getInt("aipai.gameid"));
        }

        if (keys.contains("aipai.hidebar")) {
            ret.putBoolean("hidebar", ret.getBoolean("aipai.hidebar"));
        }

        if (keys.contains("aipai.update-silent")) {
            ret.putBoolean("update-silent", ret.getBoolean("aipai.update-silent"));
        }

        if (keys.contains("aipai.update-enable")) {
            ret.putBoolean("update-enable", ret.getBoolean("aipai.update-enable"));
        }

        if (keys.contains("aipai.leading-disable")) {
            ret.putBoolean("leading-disable", ret.getBoolean("aipai.leading-disable"));
        }

        if (keys.contains("aipai.res-replaceable")) {
            ret.putBoolean("res-replaceable", ret.getBoolean("aipai.res-replaceable"));
        }

        if (keys.contains("aipai.debug-enable")) {
            ret.putBoolean("debug-enable", ret.getBoolean("aipai.debug-enable"));
        }

        if (keys.contains("aipai.game-activity")) {
            ret.putString("game-activity", ret.getString("aipai.game-activity"));
        }

        if (keys.contains("aipai.apk-channel")) {
            ret.putInt("apk-channel", ret.getInt("aipai.apk-channel"));
        }

        if (keys.contains("aipai.sns")) {
            ret.putInt("SNS", ret.getInt("aipai.sns"));
        }
    }

    /**
     * Writes the fixed value 5 under sdkversion, replacing any earlier value.
     */
    static public void putSdkVersion(Bundle md) {
        md.putInt("sdkversion", 5);
    }
}
