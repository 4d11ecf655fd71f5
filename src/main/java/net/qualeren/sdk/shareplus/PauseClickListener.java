package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Pause toggles between pausing and resuming a running recording; when idle it does nothing.
 */
class PauseClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	PauseClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (!panel.isRecording) {
			return;
		}
		if (panel.isPaused) {
			SharePlus.getInstance().resumeRecord();
		} else {
			SharePlus.getInstance().pauseRecord();
		}
	}
}
