/*
 * Shelf book overlay pairing a ShelfBookProgress bar with a status icon. setLoadState forwards
 * each state to the bar and picks the icon from the state and the loadType set earlier.
 * ShelfFragment.managing clears the icon. setProgress clamps the value before passing it on.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ShelfFragment;

public class BookProgressGroup extends FrameLayout {
	private ShelfBookProgress progressView;
	private ImageView statusView;
	private float progress = 0;
	private int loadType = 1;
	private int lastLoadState = -1;

	public BookProgressGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public BookProgressGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BookProgressGroup(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		View parentView = LayoutInflater.from(getContext()).inflate(R.layout.book_progress_group, null);
		addView(parentView);

		progressView = (ShelfBookProgress) parentView.findViewById(R.id.shelf_book_progress);
		statusView = (ImageView) parentView.findViewById(R.id.status_view);
	}

	/**
	 * 设置下载状态,并且当在编辑时，住的icon不显示
	 * 
	 * @param loadState
	 *            下载状态
	 */
	public void setLoadState(final int loadState) {
		// The bar receives every state, even in managing mode; only the icon is cleared then.
		progressView.setLoadState(loadState);
		if (ShelfFragment.managing) {
			statusView.setImageDrawable(null);
			return;
		}
		// States −5, −2 and −3 show the zip, update and not-uploaded icons whatever loadType is.
		// States 0, 1 and 2 show the upload icon unless loadType is 1. Any other state clears the
		// icon.
		switch (loadState) {
		case -5:
			statusView.setImageResource(R.drawable.icon_book_zip);
			break;
		case -2:
			statusView.setImageResource(R.drawable.icon_book_update);
			break;
		case 0:
			if (loadType == 1) {
				statusView.setImageDrawable(null);
			} else {
				statusView.setImageResource(R.drawable.icon_book_upload);
			}
			break;
		case 2:
			if (loadType == 1) {
				statusView.setImageDrawable(null);
			} else {
				statusView.setImageResource(R.drawable.icon_book_upload);
			}
			break;
		case 1:
			if (loadType == 1) {
				statusView.setImageDrawable(null);
			} else {
				statusView.setImageResource(R.drawable.icon_book_upload);
			}
			break;
		case -3:
			statusView.setImageResource(R.drawable.icon_book_notupload);
			break;
		default:
			statusView.setImageDrawable(null);
			break;
		}
	}

	/**
	 * Call before setLoadState: changing it alone does not update the icon.
	 */
	public void setLoadType(int loadtype) {
		this.loadType = loadtype;
	}

	public void setProgress(float progress) {
		// Clamped to 0–100 before reaching the bar: 120 becomes 100, −3 becomes 0.
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > 100) {
			this.progress = 100;
		} else {
			this.progress = progress;
		}
		progressView.setProgress(this.progress);
		progressView.invalidate();
	}

	public void setReadStatus(boolean isRead) {

	}

	@Override
	public void setVisibility(int visibility) {
		// Only the bar's visibility changes; the frame itself and the status icon keep theirs.
		progressView.setVisibility(visibility);
	}

}
