package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Start toggles recording: it starts when idle and stops a running recording.
 */
class StartClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	StartClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (panel.isRecording) {
			SharePlus.getInstance().stopRecord();
		} else {
			SharePlus.getInstance().startRecord();
		}
	}
}
