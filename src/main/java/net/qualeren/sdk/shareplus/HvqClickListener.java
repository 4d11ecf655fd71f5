package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Selects high video quality (rank 2).
 */
class HvqClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	HvqClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(2);
	}
}
