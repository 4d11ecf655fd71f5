/*
 * A ScrollView that claims the touch stream from its parent on finger down and gives it back once
 * a move is more horizontal than vertical, or when the finger lifts. For example, a touch down at
 * (100,100) followed by a move to (130,110) gives 30 > 10, so the parent may intercept again, for
 * instance to page sideways.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 竖向ScrollView控件，水平滑动时把事件交还给父控件拦截
 *
 */
public class VerticalScrollView extends ScrollView {

    private float downX = 0;
    private float downY = 0;

    public VerticalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public VerticalScrollView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * The downX and downY fields keep the touch-down point between events, because each MOVE is
     * compared against it and not against the previous move.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float moveX = 0;
        float moveY = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // 只要手指按下的时候，就请求父控件不要拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                moveY = event.getY();
                // 手指按下并且水平移动距离大于竖直移动距离，就还给父控件拦截
                if (Math.abs(moveX - downX) > Math.abs(moveY - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 只要抬手时，就还给父控件拦截
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }

        // Only the parent's permission changes here; this view's own intercept decision is still
        // left to ScrollView.
        return super.onInterceptTouchEvent(event);
    }
}
