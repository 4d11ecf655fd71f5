/*
 * On addon init, starts SharePlus with the application, bundle and listener stored in Invoker,
 * ignoring ret.
 */
package net.qualeren.sdk;

import net.qualeren.sdk.shareplus.SharePlus;

final class SharePlusInitListener implements AddonHost.OnInitListener {
    @Override
    public void onInit(int ret) {
        SharePlus.setup(Invoker.mApplication, Invoker.mBundle, Invoker.mListener);
    }
}
