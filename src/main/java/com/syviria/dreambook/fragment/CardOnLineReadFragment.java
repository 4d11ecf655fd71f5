/*
 * Shows the online view for flash-card books. The fragment registers itself as its own online
 * listener, inflates a content root that starts invisible, and adds a video-list layout plus a
 * capture overlay to that root. Recognition callbacks only refresh the overlay, the back button
 * stops any recording and hands control to the offline flow, and a navigation timer hides the AR
 * hint and header after four seconds.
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
 * 翻翻卡类
 */
public class CardOnLineReadFragment extends OnLineReadFragment implements View.OnClickListener,
		IOnLineListener {
	/**
	 * Built in initOnLineView on mRootView; stays null until then, so every use checks it.
	 */
	private CaptureGalleryWidget recordOverlay = null;/** 截屏层 */
	/**
	 * 刷新截屏层
	 */
	private void refreshOverlay() {
		// Refreshing means selecting the overlay's first item; this is skipped before the overlay
		// exists.
		if (null != recordOverlay) {
			recordOverlay.selectFirstItem();
		}
	}
	public CardOnLineReadFragment() {
		// Registers this fragment for the IOnLineListener callbacks below.
		this.setIOnLineListener(this);
	}
	/**
	 * 视频列表界面
	 */
	@SuppressLint("InflateParams")
	@Override
	public void initOnLineView() {
		LayoutInflater layoutIn = LayoutInflater.from(mContext);
		View videoView = layoutIn.inflate(R.layout.fragment_puzzle_book_online_layout, null);
		videoView.findViewById(R.id.iv_back).setOnClickListener(this);
		View hintView = videoView.findViewById(R.id.fl_hint_view);
		if (null != hintView) {
			hintView.setVisibility(View.GONE);
		}
		// Relies on mRootView having been assigned in onCreateView.
		mRootView.addView(videoView);

		/* footer */
		videoView.findViewById(R.id.footer_view);
		recordOverlay = new CaptureGalleryWidget(mContext, mRootView, this);/* 截屏层必须继承自root */
		TextView bookNameView = (TextView)videoView.findViewById(R.id.tv_book_name);
		if ((null != bookNameView) && (!TextUtils.isEmpty(mContext.getBookName()))) {
			bookNameView.setText(mContext.getBookName());
		}
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.iv_back: {/** 返回按钮 */
				// Any running recording stops before the dialog closes and the offline view takes
				// over.
				stopRecordVideo();
				mContext.dismissCurrentDialog();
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
		// Without a container, no view is made and null is returned; otherwise the root starts
		// invisible.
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
		// Cancels the overlay's record timer before the base view teardown.
		if (null != recordOverlay) {/* 取消录制 */
			recordOverlay.cancelRecordTimer();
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
	 * 识别完成后展示视频层
	 */
	@Override
	public void setOnLineViewEnable(boolean isEnable) {
		refreshOverlay();
	}

	/**
	 * 识别是否完成
	 */
	@Override
	public void setOnLineTrackState(boolean isTracked) {
	}

	@Override
	public void stopOnLineTimer() {
	}

	@Override
	public void startNavigationTimer() {
		// Any earlier timer is stopped first. After 4000 ms the task runs on the Timer thread and
		// posts to the UI thread, which hides the hint and the AR header.
		stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideARHintView();
						setARHeadViewVisible(false, true);
					}
				});
			}
		}, 4000);
	}
	
	@Override
	public void stopRecordVideo() {
		// Only stops a recording whose timer is still running.
		if (null != recordOverlay && recordOverlay.isTimerRunning()) {
			recordOverlay.stopRecord(false);
		}
	}
}
