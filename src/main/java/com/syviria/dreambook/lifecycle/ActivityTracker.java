/*
 * Counts started activities to tell when the app comes back to the foreground. On a start from a
 * count of zero, it clears click_home if that flag is set and always sets is_voice to true; each
 * stop lowers the count again. It also records whether the last paused and the last resumed
 * activity was MainManageActivity.
 */
package com.syviria.dreambook.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.PreferenceUtil;

/**
 * 以activity为单位，保存运行状态
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Read before it is incremented, so onActivityStarted sees zero or less only on a start that
     * follows all activities being stopped, e.g. 0 on launch and again after returning from home.
     */
    private int startedCount = 0;
    private boolean wasMainPaused = false;
    private boolean isMainResumed = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount <= 0) {
            // 应用程序从后台进入前台
            if (PreferenceUtil.getBoolean(activity,
                    "click_home", false)) {
                PreferenceUtil.putBoolean(
                        activity, "click_home",
                        false);

                String voiceName = activity.toString();
                voiceName = voiceName.substring(
                        voiceName.lastIndexOf(".") + 1,
                        voiceName.indexOf("@"));
            }
            PreferenceUtil
                    .putBoolean(activity, "is_voice", true);
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isMainResumed = (activity instanceof MainManageActivity);
        if (wasMainPaused && isMainResumed) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        wasMainPaused = (activity instanceof MainManageActivity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount <= 0) {
            /** 应用程序进入后台 **/
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
