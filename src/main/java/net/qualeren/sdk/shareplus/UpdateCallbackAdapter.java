/*
 * Adapts update results into SharePlus events: any error logs its code and posts event 70, and a
 * direct-download result posts 133 only when canDirect is true.
 */
package net.qualeren.sdk.shareplus;

import android.util.Log;

import qualeren.sharep.update.Updater.UpdateCallback;

class UpdateCallbackAdapter implements UpdateCallback {
	final SharePlus sharePlus;
	
	UpdateCallbackAdapter(SharePlus base) {
		sharePlus = base;
	}
	
	@Override
	public void onUpdateError(int errorCode) {
		Log.d(SharePlus.TAG, "update error code: " + errorCode);
		SharePlus.postEventFromNative(70, 0, 0, null);
	}

	@Override
	public void onUpdateDirect(boolean canDirect) {
		Log.d(SharePlus.TAG, "update ok is direct download " + canDirect);
		if (canDirect) {
			SharePlus.postEventFromNative(133, 0, 0, null);
		}
	}
}
