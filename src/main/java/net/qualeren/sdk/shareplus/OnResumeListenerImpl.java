package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Marks the recording as running again.
 */
class OnResumeListenerImpl implements RecNow.OnResumeListener {
	final RecorderControlPanel panel;

	OnResumeListenerImpl(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onResume() {
		panel.isPaused = false;
		panel.pauseButton.setText("Pause");
	}
}
