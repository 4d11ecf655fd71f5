package qualeren.sharep.game;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class GameLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private GameActivityListener listener;
    private static final String logTag = GameLifecycleCallbacks.class.getName();

    public GameLifecycleCallbacks(Bundle metaData) {
        listener = null;

        if (metaData.getString("game-activity") != null) {
            listener = new GameActivityHandler(
                    metaData.getString("game-activity"));
        } else {
            Log.e(logTag, "not specify game activity. bundle:" + metaData.toString());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(logTag, "onCreate: " + activity.getClass().getName());
        if (listener != null) {
            listener.onCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(logTag, "onDestroyed: " + activity.getClass().getName());
        if (listener != null) {
            listener.onDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(logTag, "onPaused: " + activity.getClass().getName());
        if (listener != null) {
            listener.onPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(logTag, "onResumed: " + activity.getClass().getName());
        if (listener != null) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
        Log.d(logTag, "onSaveInstanceState: " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(logTag, "onStarted: " + activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(logTag, "onStopped: " + activity.getClass().getName());
    }
}
