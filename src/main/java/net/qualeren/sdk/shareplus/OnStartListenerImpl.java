package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Marks the panel as recording; Start now stops.
 */
class OnStartListenerImpl implements RecNow.OnStartListener {
	final RecorderControlPanel panel;

	OnStartListenerImpl(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onStart(int arg1, int arg2, String ext) {
		panel.isRecording = true;
		panel.isPaused = false;
		panel.startButton.setText("Stop");
		panel.pauseButton.setText("Pause");
	}
}
