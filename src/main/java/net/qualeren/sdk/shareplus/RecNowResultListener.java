/*
 * Routes recorder result bundles to the callbacks registered on the SharePlus singleton. onResult
 * unpacks what, arg1, arg2 and ext, and the what code picks a notifier. Each notifier fetches the
 * current listener at call time and skips the call when none is set. Code 114 and codes outside
 * the switch have no effect.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.util.Log;

import com.aipai.recnow.RecNow;

import net.qualeren.sdk.listener.ResultListener;

public class RecNowResultListener extends ResultListener {
	private static final String TAG = RecNowResultListener.class.getName();

	private void notifyStart(int arg1, int arg2, String ext) {
		Log.d(TAG, "recorder start: " + arg1 + "x" + arg2 + " " + ext);
		
		// The listener is looked up on every event, so one registered after this object was
		// created is still called.
		RecNow.OnStartListener listener = SharePlus.getInstance().getOnStartListener();
		if (listener != null) {
			listener.onStart(arg1, arg2, ext);
		}
	}

	private void notifyStop(int arg1, int arg2, String ext) {
		Log.d(TAG, "recorder stop: " + arg1 + "x" + arg2  + " " + ext);
		
		RecNow.OnStopListener listener = SharePlus.getInstance().getOnStopListener();
		if (listener != null) {
			listener.onStop(arg1, arg2, ext);
		}
	}
	
	private void notifyPause() {
		Log.d(TAG, "recorder pause");
		
		RecNow.OnPauseListener listener = SharePlus.getInstance().getOnPauseListener();
		if (listener != null) {
			listener.onPause();
		}
	}
	
	private void notifyResume() {
		Log.d(TAG, "recorder resume");
		
		RecNow.OnResumeListener listener = SharePlus.getInstance().getOnResumeListener();
		if (listener != null) {
			listener.onResume();
		}
	}
	
	private void notifyError(int arg1) {
		Log.d(TAG, "recorder error");

		RecNow.OnErrorListener listener = SharePlus.getInstance().getOnErrorListener();
		if (listener != null) {
			listener.onError(arg1);
		}
	}
	
	private void onIgnoredEvent(int arg1) {
		// do nothing.
	}
	
	private void notifyScreenshot(String screenshotPath) {
		Log.d(TAG, "screenshot ok: " + screenshotPath);
		
		RecNow.OnScreenshotListener listener = SharePlus.getInstance().getOnScreenshotListener();
		if (listener != null) {
			listener.onOver(screenshotPath);
		}
	}
	
	@Override
	public void onResult(Bundle data) {
		// Absent integer keys read as 0 and a missing ext as null, so a bundle without "what" is
		// dropped.
		int what = data.getInt("what");
		int arg1 = data.getInt("arg1");
		int arg2 = data.getInt("arg2");
		String ext = data.getString("ext");
		
		switch (what) {
		case 97:
			notifyStart(arg1, arg2, ext);
			break;
		case 98:
			notifyStop(arg1, arg2, ext);
			break;
		case 99:
			notifyPause();
			break;
		case 100:
			notifyResume();
			break;
		case 101:
			notifyError(arg1);
			break;
		case 113:
			// For screenshots, ext carries the image path that is handed to onOver.
			notifyScreenshot(ext);
			break;
		case 114:
			onIgnoredEvent(arg1);
			break;
		}
	}
}
