package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Swipe-back container. A drag that starts at the left edge moves the top child (the screen's
 * content) to the right, with a shadow along its left side. Released past half the width, or
 * flung to the right, the content slides fully away; otherwise it springs back. The listener hears
 * the share of the width the content has moved: 0 at rest and 1 once it is fully away.
 */
public class SlidingLayout extends FrameLayout {

    public interface SlidingListener {
        void onSliding(View view, float percent);
    }

    private ViewDragHelper dragHelper;
    private SlidingListener listener;
    private Drawable shadow;
    private boolean needSliding = true;

    public SlidingLayout(Context context) {
        super(context);
        init();
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    public void setSlidingListener(SlidingListener listener) {
        this.listener = listener;
    }

    public void setShadowResource(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * false turns the swipe off, for screens whose content scrolls sideways itself.
     */
    public void setNeedSliding(boolean needSliding) {
        this.needSliding = needSliding;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!needSliding) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!needSliding) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (shadow != null && child == getContentView() && child.getLeft() > 0) {
            int width = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth() : 20;
            shadow.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(), child.getBottom());
            shadow.draw(canvas);
        }
        return result;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a drag from the edge captures the content; see onEdgeDragStarted.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            View content = getContentView();
            if (content != null) {
                dragHelper.captureChildView(content, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            invalidate();
            if (listener != null && getWidth() > 0) {
                listener.onSliding(changedView, (float) left / getWidth());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean away = xvel > 0 && (xvel > 1000 || releasedChild.getLeft() > getWidth() / 2)
                    || xvel == 0 && releasedChild.getLeft() > getWidth() / 2;
            dragHelper.settleCapturedViewAt(away ? getWidth() : 0, releasedChild.getTop());
            invalidate();
        }
    }
}
