/*
 * Moves the result of AddonLoadTask into the AddonHost's fields on the thread that receives
 * onPostExecute, and posts MSG_INITIALIZE to the host's handler only when both the addon context
 * and the dispatcher are non-null.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.os.Message;

class HostLoadCallback implements AddonLoadTask.LoadCallback {

	final AddonHost host;
	
	HostLoadCallback(final AddonHost host) {
		this.host = host;
	}
	
	@Override
	public void onLoaded(int ret, Context context, Object dispatcher) {
		host.packageContext = context;
		host.mDispatcher = dispatcher;

		if (null == host.packageContext || null == host.mDispatcher) {
			return;
		}

		host.mInitializeParameters.putBoolean("newVersion", host.mAddonManager.isNewVersion());

		Message msg = host.mHandler.obtainMessage(AddonHost.MSG_INITIALIZE, new Object[] { host.mContext, host.packageContext,
				host.mInitializeParameters, host.mGameClassLoader });
		host.mHandler.sendMessage(msg);
	}

}
