/*
 * Shelf progress panel with a bar, a state icon, a status text and a red dot. setProgress clamps
 * and redraws the bar. setLoadState picks the icon and text for a state, writing the last stored
 * progress as a percentage, and shows the red dot only for state −2.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class BookProgressView extends FrameLayout {
	private ShelfBookProgress progressView;
	private ImageView loadIcon;
	private TextView loadText;
	private ImageView redPoint;
	private float progress = 0;
	private int loadType = 1;

	public BookProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public BookProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		View parentView = LayoutInflater.from(getContext()).inflate(R.layout.shelf_progress_layout, null);
		addView(parentView);

		progressView = (ShelfBookProgress) parentView.findViewById(R.id.progress);
		loadIcon = (ImageView) parentView.findViewById(R.id.iv_load);
		loadText = (TextView) parentView.findViewById(R.id.tv_load);
		redPoint = (ImageView)parentView.findViewById(R.id.red_point);
	}
	
	public void setLoadState(final int loadState) {
		// Uses the progress from the last setProgress call, so set progress first; 12.34 shows as
		// 12.3%. String.format uses the default locale, so the decimal separator can vary.
		String progressValue = String.format("%.1f", progress);
		switch (loadState) {
		case 1:
			loadIcon.setImageResource(R.drawable.load_pause);
			loadText.setText(progressValue + "%");
			redPoint.setVisibility(View.INVISIBLE);
			break;
		case 2:
			// In state 2, loadType 2 shows the upload icon and any other value the download icon.
			if (loadType == 2) {
				loadIcon.setImageResource(R.drawable.load_upload);
			} else {
				loadIcon.setImageResource(R.drawable.load_download);
			}
			loadText.setText(progressValue + "%");
			
			redPoint.setVisibility(View.INVISIBLE);
			break;
		case 0:
			loadIcon.setImageResource(R.drawable.load_wait);
			loadText.setText(R.string.wait);
			
			redPoint.setVisibility(View.INVISIBLE);
			break;
		case -2:
			loadIcon.setImageResource(R.drawable.load_download);
			loadText.setText(this.getResources().getString(R.string.update));
			
			// State −2 is the only one showing the red dot; states 1, 2, 0 and −5 hide it.
			redPoint.setVisibility(View.VISIBLE);
			break;
		case -5:
			loadIcon.setImageResource(R.drawable.load_upload);
			loadText.setText(R.string.compressing);
			redPoint.setVisibility(View.INVISIBLE);
			break;
		// Any other state leaves icon, text and dot as they were.
		default:
			break;
		}
	}

	
	public void setLoadType(int loadtype) {
		this.loadType = loadtype;
	}
	
	public void setProgress(float progress) {
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > 100) {
			this.progress = 100;
		} else {
			this.progress = progress;
		}
		// Only the bar is updated; the percentage text changes at the next setLoadState.
		progressView.setProgress(this.progress);
		progressView.invalidate();
	}
}
