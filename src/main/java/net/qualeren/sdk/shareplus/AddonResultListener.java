package net.qualeren.sdk.shareplus;

import android.content.Intent;
import android.os.Bundle;

import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.listener.ResultListener;

/**
 * Passes each recorder result on to the addon. The bundle already carries the result type under
 * "__function_code__", set by ResultReceiver.
 */
class AddonResultListener extends ResultListener {

	@Override
	public void onResult(Bundle data) {
		Intent intent = new Intent();
		intent.putExtras(data);
		Invoker.invoke(intent, null);
	}
}
