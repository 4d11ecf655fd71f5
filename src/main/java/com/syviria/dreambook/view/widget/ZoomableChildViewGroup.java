/*
 * A FrameLayout that draws each child scaled by 1 / scale around the child's bottom-centre, so a
 * child keeps its on-screen size while an enclosing ZoomableViewGroup scales the canvas. That
 * parent pushes its scaleFactor in through setScale on every dispatchDraw.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomableChildViewGroup extends FrameLayout {
    private float scale = 1.0f;

    public ZoomableChildViewGroup(Context context) {
        super(context);
    }

    public ZoomableChildViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableChildViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The invalidate redraws the children with the new counter-scale.
     */
    public void setScale(float newScale) {
        this.scale = newScale;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The canvas state is saved and restored around each child, so one child's scaling does
        // not carry over to the next.
        canvas.save();

        // The pivot is the child's bottom-centre in this view's coordinates. For a child at
        // (40,60) sized 100x50 it is (90,110); at scale 2 the child is drawn at half size,
        // anchored at that point.
        int pivotX = child.getWidth()/2 + (int)child.getX();
        int pivotY = child.getHeight() + (int)child.getY();

        float newScale = 1 / scale;
        canvas.scale(newScale, newScale, pivotX, pivotY);

        boolean response = super.drawChild(canvas, child, drawingTime);

        canvas.restore();

        return response;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
