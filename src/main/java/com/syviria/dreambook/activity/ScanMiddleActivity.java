/*
 * Forwards the BookGUID extra to ScanActivity for a result, then starts or stops EventRouter
 * syncing depending on that result and finishes. The scan launches only on a fresh create, so a
 * recreated instance waits for the pending result instead of opening a second scan.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.bus.EventRouter;

public class ScanMiddleActivity extends Activity {
	private String bookGuid;

	private void readBookGuid() {
		bookGuid = getIntent().getStringExtra("BookGUID");
	}
	
	private void launchScanActivity() {
		Intent intent = new Intent(this, ScanActivity.class);
		intent.putExtra("BookGUID", bookGuid);
		intent.putExtra("fromwhere", "fromDeblocking");
		intent.putExtra("is_external_unlock", false);
		this.startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			switch (resultCode) {
			case RESULT_OK:
				EventRouter.getInstance().startSync();
				break;
			case RESULT_CANCELED:
				EventRouter.getInstance().stopSync();
				break;
			}
			// Finishes for any result of request 0, including codes other than OK and canceled.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readBookGuid();
		if (savedInstanceState == null) {
			launchScanActivity();
		}
	}
}
