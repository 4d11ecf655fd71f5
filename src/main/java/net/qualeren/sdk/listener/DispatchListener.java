package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * Receives what an addon call or an addon activity sends back. AddonHost registers it in
 * CallbackRegistry and hands it to the addon's dispatcher with the call.
 */
public interface DispatchListener {
    public void onResult(Bundle data);
}
