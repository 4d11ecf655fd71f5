/*
 * Opens directly into sharing the download-app content to one of two platforms, chosen by the
 * shareType extra, and closes itself two seconds after a refresh broadcast arrives. For its first
 * three seconds the screen ignores back presses; after that, a back press or any touch that
 * reaches the activity closes it. The receiver is registered in onCreate and released in
 * onDestroy.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.share.ShareManager;
import com.umeng.analytics.MobclickAgent;

public class ShareNoEnoughActivity extends Activity {
	private RefreshReceiver refreshReceiver;
	private long startTime = 0;

	/**
	 * 注册刷新广播接收者
	 */
	private void registerRefreshReceiver() {
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(".refresh_task");
		registerReceiver(refreshReceiver, filter);
	}

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(".refresh_task")) {
				// The close waits two seconds on a Handler created on the main thread, where
				// onReceive runs.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 2000);

			}
		}
	}

	/**
	 * 解除receiver
	 */
	public void releaseReceiver() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is caught and printed here.
		try {
			if (refreshReceiver != null) {
				unregisterReceiver(refreshReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 只在activity被创建三秒内禁止back事件
	 */
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - startTime < 3 * 1000) {

		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_layout);
		registerRefreshReceiver();
		startTime = System.currentTimeMillis();
		if (intent != null) {
			// A missing extra defaults to 0, which selects the first platform; values other than 0
			// and 1 share nothing.
			int shareType = intent.getIntExtra("shareType", 0);
			switch (shareType) {
			case 0:
				ShareManager.getInstance().shareDownloadApp(this,
						Wechat.NAME);
				break;
			case 1:
				ShareManager.getInstance().shareDownloadApp(this,
						WechatMoments.NAME);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		releaseReceiver();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		//友盟统计页面
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		//友盟统计页面
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// After three seconds, any touch that no child view consumes closes the screen.
		if (System.currentTimeMillis() - startTime > 3 * 1000) {
			finish();
		}
		return super.onTouchEvent(event);
	}
}
