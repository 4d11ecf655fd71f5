/*
 * FrameLayout that takes a touch gesture from its children once a move shifts the finger
 * horizontally by more than the system touch slop since the last recorded raw x. All other events
 * update that x and use the default interception.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TestFrameLayout extends FrameLayout {

	private Context context;
	private int touchSlop;
	private float lastRawX;

	public TestFrameLayout(Context context) {
		super(context);
		init(context);
	}

	public TestFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TestFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Horizontal distance since the last recorded event: raw x 100 then 80 gives 20,
				// which is past a slop of 16.
				float rawX = lastRawX - ev.getRawX();
				if (Math.abs(rawX) > touchSlop) {
					intercept = true;
					break;
				}
				// 未超过滑动阈值时按默认方式处理

			default:
				// A move within the slop falls through to here, so the reference follows the
				// finger and each step is measured on its own; a drag made of small steps is never
				// intercepted.
				lastRawX = ev.getRawX();
				intercept = super.onInterceptTouchEvent(ev);
				break;
		}

		return intercept;
	}
}
