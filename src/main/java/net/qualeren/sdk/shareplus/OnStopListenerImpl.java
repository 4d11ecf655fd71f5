package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Marks the panel as idle again.
 */
class OnStopListenerImpl implements RecNow.OnStopListener {
	final RecorderControlPanel panel;

	OnStopListenerImpl(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onStop(int arg1, int arg2, String ext) {
		panel.isRecording = false;
		panel.isPaused = false;
		panel.startButton.setText("Start");
		panel.pauseButton.setText("Pause");
	}
}
