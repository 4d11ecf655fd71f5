/*
 * RecyclerView whose setEnabled only toggles a flag. While that flag is false, every touch event
 * is intercepted so the children receive none; while it is true, RecyclerView decides.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TestRecyclerView extends RecyclerView {

	public TestRecyclerView(Context context) {
		super(context);
	}

	public TestRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean touchEnabled = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (!touchEnabled) {
			return true;
		} else {
			return super.onInterceptTouchEvent(e);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super.setEnabled is not called, so isEnabled keeps its previous value.
		if (enabled) {
			touchEnabled = true;
		} else {
			touchEnabled = false;
		}
	}
}
