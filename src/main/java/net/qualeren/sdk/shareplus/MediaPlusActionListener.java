/*
 * Turns action bundles into recorder commands: onAction reads the integer "mediaplus_action" and
 * either posts a SharePlus action event or calls a local handler. Codes 71 to 74 post events,
 * while 76, 80 and 81 go to handlers, and any other code is ignored.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.util.Log;

import net.qualeren.sdk.listener.ActionListener;

public class MediaPlusActionListener extends ActionListener {
	private static final String TAG = MediaPlusActionListener.class.getName();
	private JMediaPlus mMediaPlus;
	
	public MediaPlusActionListener(JMediaPlus mediaPlus) {
		mMediaPlus = mediaPlus;
	}
	
	@Override
	public void onAction(Bundle data) {
		// A missing key reads as 0, which matches no case, so such a bundle does nothing.
		int mediaplus_action = data.getInt("mediaplus_action");
		
		Log.d(TAG, "mediaplus_action = " + mediaplus_action);
		
		switch (mediaplus_action) {
		case 71:
			SharePlus.postEventFromNative(SharePlus.ACTION_START_RECORD, 0, 0, null);
			break;
		case 72:
			SharePlus.postEventFromNative(SharePlus.ACTION_STOP_RECORD, 0, 0, null);
			break;
		case 73:
			SharePlus.postEventFromNative(SharePlus.ACTION_PAUSE_RECORD, 0, 0, null);
			break;
		case 74:
			SharePlus.postEventFromNative(SharePlus.ACTION_RESUME_RECORD, 0, 0, null);
			break;
		case 76:
			onSetVideoQuality(data);
			break;
		case 80:
			onTakeScreenshot();
			break;
		case 81:
			onGuessVideoQuality();
			break;
		}
	}
	
	private void onStartRecord() {
		// The constructor accepts any value, including null, and each handler then does nothing.
		if (mMediaPlus != null) {
			mMediaPlus.startRecord();
		}
	}
	private void onStopRecord() {
		if (mMediaPlus != null) {
			mMediaPlus.stopRecord();
		}
	}
	private void onTakeScreenshot() {
		if (mMediaPlus != null) {
			mMediaPlus.takeScreenshot();
		}
	}
	private void onGuessVideoQuality() {
		if (mMediaPlus != null) {
			mMediaPlus.guessVideoQuality();
		}
	}
	private void onPauseRecord() {
		if (mMediaPlus != null) {
			mMediaPlus.pauseRecord();
		}
	}
	private void onResumeRecord() {
		if (mMediaPlus != null) {
			mMediaPlus.resumeRecord();
		}
	}
	
	private void onSetVideoQuality(Bundle data) {
		// Defaults to 0 when the bundle has no "video-quality" entry.
		int quality = data.getInt("video-quality", 0);
		SharePlus.getInstance().setVideoQuality(quality);
	}
}
