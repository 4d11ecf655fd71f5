package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of capture modes whose swipes are read by an outside GestureDetector. With a detector
 * set, the gallery does not scroll or fling by itself; the detector's owner changes the selection,
 * one item per fling. Taps still reach the items.
 */
@SuppressWarnings("deprecation")
public class OpearationGallery extends Gallery {

    private GestureDetector gestureDetector;

    public OpearationGallery(Context context) {
        super(context);
    }

    public OpearationGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpearationGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed here so the detector sees the whole gesture even when it starts on an item that
        // handles its own click.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (gestureDetector != null) {
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (gestureDetector != null) {
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
