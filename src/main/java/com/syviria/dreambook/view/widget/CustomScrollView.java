/*
 * Takes over a touch gesture from its children once the finger has moved vertically more than the
 * system touch slop since the down event; horizontal movement alone never triggers this. The down
 * event records raw screen coordinates, and a move compares only Y against them.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private int downX;
	private int downY;
	private int touchSlop;

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public CustomScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getRawX();
			downY = (int) ev.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			int moveY = (int) ev.getRawY();
			int diffY = Math.abs(moveY - downY);
			// For example, with a slop of 24 px, a down at y=300 and a move to y=330 give a
			// difference of 30, more than 24, so the scroll view takes the gesture.
			if (diffY > touchSlop) {
				return true;
			}
			break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
}
