package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Stops a running recording.
 */
class StopClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	StopClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (panel.isRecording) {
			SharePlus.getInstance().stopRecord();
		}
	}
}
