/*
 * Process-wide singleton that forwards posted events and listener changes to one ResultReceiver
 * created with result type 68. getInstance creates it on first call without locking.
 */
package net.qualeren.sdk.shareplus;

import net.qualeren.sdk.listener.ResultListener;

public class ResultDispatcher {
	private ResultReceiver receiver = new ResultReceiver(68);
	private static ResultDispatcher instance;
	private ResultDispatcher() {
	}
	public static ResultDispatcher getInstance() {
		if (instance == null) {
			instance = new ResultDispatcher();
		}
		return instance;
	}
	
	public void postEvent(int what, int arg1, int arg2, Object obj) {
		receiver.onReceiver(what, arg1, arg2, obj);
	}
	
	public void addResultListener(ResultListener l) {
		receiver.registerResultListener(l);
	}
	
	public void removeResultListener(ResultListener l) {
		receiver.unregisterResultListener(l);
	}
}
