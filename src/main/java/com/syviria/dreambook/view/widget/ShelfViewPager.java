/*
 * Extends ViewPager with a switch that turns off its own swiping. While swiping is off, the pager
 * neither intercepts nor handles touches, but it feeds intercepted events to a GestureDetector. A
 * horizontal fling that travels farther than flingThreshold in either direction calls flipPage,
 * which forwards to the attached fragment's sendEmptyMessage.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ShelfPageFragment;

public class ShelfViewPager extends ViewPager {

    private ShelfPageFragment pageFragment;
    private boolean scrollEnabled = true;
    private GestureDetector gestureDetector;
    private final int minIndex = 0, maxIndex = 1;
    private int flingThreshold = 0;


    public ShelfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    public ShelfViewPager(Context context) {
        super(context);
        initGesture();
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(this.getContext(), gestureListener);
        flingThreshold = (int) getResources().getDimension(R.dimen.login_register_1);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float x = e2.getX() - e1.getX();
                if (x > flingThreshold) {
                    flipPage();
                } else if (x < -flingThreshold) {
                    flipPage();
                }
            } catch (Exception ex) {

            }
            return true;
        }
    };

    public void flipPage() {
        if (pageFragment != null) {
            pageFragment.sendEmptyMessage();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets the children keep the events, while the detector still sees the
        // ones routed through here.
        if (!scrollEnabled) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled)
            return false;

        return super.onTouchEvent(event);
    }

    public void setScrollEnable(boolean enable) {
        this.scrollEnabled = enable;
    }

    public void setShelfPageFragment(ShelfPageFragment pageFragment) {
        this.pageFragment = pageFragment;
    }
}
