package qualeren.sharep.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * The lifecycle events of the game's activities that GameLifecycleCallbacks passes on.
 */
public interface GameActivityListener {
    public void onCreated(Activity activity, Bundle savedInstanceState);

    public void onResumed(Activity activity);

    public void onPaused(Activity activity);

    public void onDestroyed(Activity activity);
}
