package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Selects ultra video quality (rank 3).
 */
class UvqClickListener implements View.OnClickListener {
	final RecorderControlPanel panel;

	UvqClickListener(RecorderControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(3);
	}
}
