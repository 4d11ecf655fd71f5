/*
 * A ViewPager whose swipe paging can be switched off at run time through setScrollable.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CanotSlidingViewpager extends ViewPager {
	
	private boolean scrollable = true;

	public CanotSlidingViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CanotSlidingViewpager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When scrolling is off, the pager neither takes touches from its children nor handles
		// them itself, so swipes do not change pages.
		if(scrollable){
			return super.onInterceptTouchEvent(event);
		}else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(scrollable){
			return super.onTouchEvent(event);
		}else {
			return false;
		}
	}

	private OnScrolledListener scrollListener;
		 
		public interface OnScrolledListener {
		}
		 
		public void setOnScrolledListener(OnScrolledListener listener) {
		 scrollListener = listener;
		}
		
		public void setScrollable(boolean scrollable){
			this.scrollable = scrollable;
		}
}
