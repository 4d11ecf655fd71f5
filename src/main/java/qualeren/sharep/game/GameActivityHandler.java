package qualeren.sharep.game;

import android.app.Activity;
import android.os.Bundle;

import net.qualeren.sdk.shareplus.SharePlus;

public class GameActivityHandler implements GameActivityListener {
    private String gameActivity = "";
    private static final String logTag = GameActivityHandler.class.getName();

    public GameActivityHandler(String gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public void onDestroyed(Activity activity) {
        if (isTargetActivity(activity)) {
            SharePlus.teardown();
        }
    }

    @Override
    public void onCreated(Activity activity, Bundle savedInstanceState) {
        if (isTargetActivity(activity)) {
            SharePlus.postEventFromNative(129, 0, 0, null);
        }
    }

    @Override
    public void onPaused(Activity activity) {
        if (isTargetActivity(activity)) {
            SharePlus.onPause();
        }
    }

    @Override
    public void onResumed(Activity activity) {
        if (isTargetActivity(activity)) {
            SharePlus.onResume();
        }
    }

    protected boolean isTargetActivity(Activity activity) {
        return this.gameActivity.equals(activity.getClass().getName());
    }
}
