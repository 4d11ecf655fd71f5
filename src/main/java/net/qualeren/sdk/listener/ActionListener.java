package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * A listener through which the addon asks the host to act: each result it sends is an action.
 */
public abstract class ActionListener implements DispatchListener {

    public abstract void onAction(Bundle data);

    @Override
    public void onResult(Bundle data) {
        onAction(data);
    }
}
