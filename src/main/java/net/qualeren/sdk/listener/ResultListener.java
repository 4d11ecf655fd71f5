package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * A listener for recorder and screenshot results ("what", "arg1", "arg2", "ext" in the bundle).
 */
public abstract class ResultListener implements DispatchListener {

    @Override
    public abstract void onResult(Bundle data);
}
