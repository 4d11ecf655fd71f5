/*
 * Shows the online view for color-egg books. Like the flash-card variant, it registers itself as
 * its online listener, inflates an invisible root, and adds its own layout plus a capture overlay.
 * Unlike that variant, it sets model path 0 and turns loadImages into a no-op. Back returns to the
 * offline list or runs normal back handling depending on isOffLine4DClick, and a four-second timer
 * hides the AR header.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 涂色蛋书联动布局
 */
public class ColorEggBookOnLineReadFragment extends OnLineReadFragment implements View.OnClickListener,
		IOnLineListener {
	/**
	 * Stays null until initOnLineView builds it, hence the null checks.
	 */
	private CaptureGalleryWidget recordOverlay;/** 截屏层 */
	/**
	 * 刷新截屏层
	 */
	private void refreshOverlay() {
		if (null != recordOverlay) {
			recordOverlay.selectFirstItem();
		}
	}

	public ColorEggBookOnLineReadFragment() {
		setIOnLineListener(this);
	}

	/**
	 * 彩蛋书联动动画界面
	 */
	@SuppressLint("InflateParams")
	@Override
	public void initOnLineView() {
		LayoutInflater layoutIn = LayoutInflater.from(mContext);
		View colorEggBookView = layoutIn.inflate(R.layout.fragment_color_egg_book_online_layout, null);
		colorEggBookView.findViewById(R.id.iv_back).setOnClickListener(this);
		mRootView.addView(colorEggBookView);

		/* footer */
		mContext.setModelPath(0);
		/* 截屏层必须继承自root */
		recordOverlay = new CaptureGalleryWidget(mContext, mRootView, this);

		// The title is set only when both the view and a non-empty book name exist.
		TextView bookNameView = (TextView)colorEggBookView.findViewById(R.id.tv_book_name);
		if (null != bookNameView && !TextUtils.isEmpty(mContext.getBookName())) {
			bookNameView.setText(mContext.getBookName());
		}
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.iv_back: {/* 返回按钮 */
				// Recording stops first in both branches. When isOffLine4DClick is true, the
				// return type is reset and the offline list is shown; otherwise the activity's
				// normal back handling runs.
				stopRecordVideo();
				if (mContext.isOffLine4DClick()) {
					/* 直接返回到离线列表 */
					mContext.resetReturnType();
					mContext.responseOfflineClick();
				} else {
					mContext.responseBackClick();
				}
				break;
			}
			case R.id.iv_ar_offline: {
				// The AR offline button also stops recording before switching to the offline view.
				stopRecordVideo();
				mContext.responseOfflineClick();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * 创建view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container, no view is made; otherwise the root starts invisible.
		if (null == container) {
			return null;
		}
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container,
				false);
		mRootView.setVisibility(View.INVISIBLE);
		super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		if (null != recordOverlay) {
			recordOverlay.cancelRecordTimer();//取消录制
		}
		super.onDestroyView();
	}

	@Override
	public void setARHeadView() {
		if (null != mARHeadView) {
			// Toggles the AR header: GONE becomes visible and VISIBLE becomes hidden, while
			// INVISIBLE is left alone.
			switch (mARHeadView.getVisibility()) {
			case View.GONE:
				setARHeadViewVisible(true, true);
				break;
			case View.VISIBLE:
				setARHeadViewVisible(false, true);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 屏蔽书籍动态图更新
	 */
	@Override
	public void loadImages() {}

	/**
	 * 是否允许展示视频列表
	 */
	@Override
	public void setOnLineViewEnable(boolean isEnable) {
		// Every enable or disable callback just reselects the overlay's first item; isEnable is
		// not read.
		refreshOverlay();
	}

	/**
	 * 是否追踪到识别物
	 */
	@Override
	public void setOnLineTrackState(boolean isTracked) {}

	@Override
	public void stopOnLineTimer() {}

	@Override
	public void startNavigationTimer() {
		// Stops any earlier timer, then after 4000 ms posts to the UI thread to hide the AR
		// header; no hint view is hidden here, unlike in the flash-card variant.
		stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setARHeadViewVisible(false, true);
					}
				});
			}
		}, 4000);
	}
	
	@Override
	public void stopRecordVideo() {
		if (null != recordOverlay && recordOverlay.isTimerRunning()) {
			recordOverlay.stopRecord(false);
		}
	}
}
