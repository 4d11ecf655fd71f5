package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Marks the recording as paused; Pause now resumes.
 */
class OnPauseListenerImpl implements RecNow.OnPauseListener {
	final RecorderControlPanel panel;

	OnPauseListenerImpl(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onPause() {
		panel.isPaused = true;
		panel.pauseButton.setText("Resume");
	}
}
