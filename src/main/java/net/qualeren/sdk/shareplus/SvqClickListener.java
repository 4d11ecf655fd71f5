package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Selects standard video quality (rank 1; 0 leaves the choice to the recorder).
 */
class SvqClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	SvqClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(1);
	}
}
