/*
 * A FrameLayout that pinch-zooms (clamped to 1x to 2x) and pans all of its children by
 * transforming the canvas in dispatchDraw. The zoom and pan state lives in scaleFactor, the pivot
 * and translateX/Y, and is mirrored in scale and translate matrices and their inverses.
 * dispatchTouchEvent maps touches through the inverses, so children hit-test in their own unscaled
 * space, while invalidateChildInParent maps dirty rects forward. onTouchEvent zooms and pans only
 * after setIsTouchEnabled(true): it feeds the ScaleGestureDetector and handles a one-finger drag,
 * clamped to bounds derived from the measured size.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ZoomableViewGroup extends FrameLayout {
    /**
     * Holds the id of the pointer driving the drag. UP and CANCEL set it back to 1, and ACTION_UP
     * compares it with 0 to detect that the first finger ended the gesture.
     */
    private int activePointerId = 1;

    private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleDetector = null;
    private Matrix scaleMatrix = new Matrix();
    private Matrix inverseScaleMatrix = new Matrix();

    private float translateX = 0.0f;
    private float translateY = 0.0f;
    private Matrix translateMatrix = new Matrix();
    private Matrix inverseTranslateMatrix = new Matrix();

    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;

    private float pivotY = 0.0f;
    private float pivotX = 0.0f;

    /**
     * These are reusable point buffers for dirty rects and touch coordinates; only the first four
     * slots of rectPoints are written, as two corners.
     */
    private float[] rectPoints = new float[6];
    private float[] dispatchTouchPoints = new float[2];
    private float[] onTouchPoints = new float[2];

    private int viewHeight = 0;
    private int viewWidth = 0;

    /**
     * Extra pixels added to the pan bounds whenever the view is zoomed past 1x.
     */
    private final int edgeSlop = 5;
    private float maxTranslateX = 0.0f;
    private float maxTranslateY = 0.0f;

    private boolean touchEnabled = false;

    public interface ZoomListener {
        void onZoomChanged(float scale);
    }

    private GestureDetector gestureDetector = null;
    private ZoomListener zoomListener = null;

    public ZoomableViewGroup(Context context) {
        this(context, null, 0);
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());

        translateMatrix.setTranslate(0.0f, 0.0f);
        scaleMatrix.setScale(1f, 1f);
    }

    /**
     * Points are scaled first and then translated, in place, matching the canvas order in
     * dispatchDraw. At scale 2 about pivot (0,0) with a translation of (10,0), the point (5,5)
     * becomes (10,10) and then (20,10).
     */
    private float[] transformPoints(float points[]) {
        scaleMatrix.mapPoints(points);
        translateMatrix.mapPoints(points);

        return points;
    }

    /**
     * The inverses are applied in reverse order, so (20,10) goes back to (10,10) and then to
     * (5,5). They change only in onScale and during a drag, and are identity after a reset.
     */
    private float[] inverseTransformPoints(float points[]) {
        inverseTranslateMatrix.mapPoints(points);
        inverseScaleMatrix.mapPoints(points);

        return points;
    }
    
    /**
     * Returns to identity: no pan, scale 1, zero pan bounds and identity inverses, so touches pass
     * through unmapped.
     */
    private void resetState() {
        translateX = 0.0f;
        translateY = 0.0f;
        pivotX = 0.0f;
        pivotY = 0.0f;
        maxTranslateX = 0.0f;
        maxTranslateY = 0.0f;
        clearWorkingArrays();

        scaleFactor = 1.0f;

        translateMatrix.reset();
        translateMatrix.setTranslate(0.0f, 0.0f);

        scaleMatrix.reset();
        scaleMatrix.setScale(1f, 1f);

        inverseTranslateMatrix.reset();
        inverseScaleMatrix.reset();
    }
    
    private void clearWorkingArrays() {
        if (rectPoints != null) {
            for (int i=0; i < rectPoints.length; i++) {
                rectPoints[i] = 0;
            }
        }

        if (dispatchTouchPoints != null) {
            for (int i=0; i < dispatchTouchPoints.length; i++) {
                dispatchTouchPoints[i] = 0;
            }
        }

        if (onTouchPoints != null) {
            for (int i=0; i < onTouchPoints.length; i++) {
                onTouchPoints[i] = 0;
            }
        }
    }

    public void resetZoom() {
        resetState();
        invalidate();
    }

    /**
     * An exact comparison works because onScale clamps to exactly 1f and resetState assigns 1.0f.
     */
    public boolean isDefaultScale() {
        return scaleFactor == 1.0f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Translate and scale the Canvas so that all of the FrameLayout's children are also translated and scaled
        canvas.save();

        // Translating before scaling keeps the pan in screen pixels, independent of the zoom
        // level.
        canvas.translate(translateX,translateY);
        canvas.scale(scaleFactor, scaleFactor, pivotX, pivotY);

        super.dispatchDraw(canvas);

        canvas.restore();

        // Pass the current scale on to visible zoomable children
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof ZoomableChildViewGroup) {
                    ((ZoomableChildViewGroup)child).setScale(scaleFactor);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        dispatchTouchPoints[0] = event.getX();
        dispatchTouchPoints[1] = event.getY();
        Log.i("TAG", "before ------------------------mDispatchTouchEventWorkingArray[0]:" + dispatchTouchPoints[0] +
        "--mDispatchTouchEventWorkingArray[1]:"+dispatchTouchPoints[1]);
        // Maps the screen point back into child space so hit testing matches where children are
        // drawn. At scale 2 about (0,0) with no pan, (200,100) becomes (100,50).
        dispatchTouchPoints = inverseTransformPoints(dispatchTouchPoints);
        event.setLocation(dispatchTouchPoints[0], dispatchTouchPoints[1]);
        Log.i("TAG","after---------------------------mDispatchTouchEventWorkingArray[0]:" + dispatchTouchPoints[0]+
        "--mDispatchTouchEventWorkingArray[1]:"+dispatchTouchPoints[1]);
        return super.dispatchTouchEvent(event);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports an incremental factor, so it is multiplied in: 1.5 × 1.2 = 1.8,
            // and another 1.2 step gives 2.16, which is clamped to 2.0.
            scaleFactor *= detector.getScaleFactor();

            if( detector.isInProgress() ) {
                pivotX = detector.getFocusX();
                pivotY = detector.getFocusY();
            }
            scaleFactor = Math.max( 1f, Math.min(scaleFactor, 2.0f) ); // limit scale
            
            // The pan bound is half the extra size. A view 1000 wide at scale 1.5 gives 250, then
            // 255 with the slop.
            maxTranslateX = viewWidth*(scaleFactor-1f)/2;
            maxTranslateY = viewHeight*(scaleFactor-1f)/2;
            // At scale 1 the bound is 0, so the view snaps back to its unzoomed, unpanned state
            // through resetState.
            if (maxTranslateX > 0) {
                // extend the drag bounds by the edge slop
                maxTranslateX += edgeSlop;
                maxTranslateY += edgeSlop;
                scaleMatrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
                scaleMatrix.invert(inverseScaleMatrix);
                // The existing pan is re-clamped, because zooming out shrinks the bounds.
                translateX = Math.max(-maxTranslateX, Math.min(translateX, maxTranslateX));
                translateY = Math.max(-maxTranslateY, Math.min(translateY, maxTranslateY));
                translateMatrix.setTranslate(translateX, translateY);
                translateMatrix.invert(inverseTranslateMatrix);
            } else {
                resetState();
            }

            if (zoomListener != null) {
                zoomListener.onZoomChanged(scaleFactor);
            }

            invalidate();
            // requestLayout triggers a new measure pass, which refreshes viewWidth and viewHeight
            // for the next bound calculation.
            requestLayout();
            return true;
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The dirty rect's corners are mapped forward, so the parent redraws the area where the
        // child actually appears on screen.
        rectPoints[0] = dirty.left;
        rectPoints[1] = dirty.top;
        rectPoints[2] = dirty.right;
        rectPoints[3] = dirty.bottom;
        rectPoints = transformPoints(rectPoints);
        dirty.set(Math.round(rectPoints[0]), Math.round(rectPoints[1]), Math.round(rectPoints[2]), Math.round(rectPoints[3]));

        // Compound assignment on an int truncates: 15 × 1.5 = 22.5 gives 22.
        location[0] *= scaleFactor;
        location[1] *= scaleFactor;

        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Just center childs
                int childTop = (bottom - top - child.getMeasuredHeight()) / 2;
                int childLeft = (right - left - child.getMeasuredWidth()) / 2;

                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are stored for onScale's pan bounds, whatever the spec mode.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Measure child
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = 0;
        // Maps the coordinates forward, undoing the inverse mapping applied in dispatchTouchEvent,
        // so drag deltas are measured in screen pixels.
        onTouchPoints[0] = event.getX();
        onTouchPoints[1] = event.getY();
        Log.i("TAG","before-----------------mOnTouchEventWorkingArray[0]:" + onTouchPoints[0] +
        "--mOnTouchEventWorkingArray[1]:"+onTouchPoints[1]);
        onTouchPoints = transformPoints(onTouchPoints);
        event.setLocation(onTouchPoints[0], onTouchPoints[1]);
        Log.i("TAG","after------------------mOnTouchEventWorkingArray[0]:" + onTouchPoints[0] +
        "--mOnTouchEventWorkingArray[1]:"+onTouchPoints[1]);

        // Let the GestureDetector inspect all events.
        if (gestureDetector != null) {
            // The optional detector sees every event, even while zoom and pan are disabled.
            gestureDetector.onTouchEvent(event);
        }

        if(!touchEnabled){
            // When disabled, the event gets default View handling and the zoom state is left
            // unchanged.
            return super.onTouchEvent(event);
        }

        Log.d("Zoomable_point", event.getPointerCount()+"");
        // The scale detector is fed before the switch, so isInProgress below reflects this event.
        scaleDetector.onTouchEvent(event);

        action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();

                lastTouchX = x;
                lastTouchY = y;
                activePointerId = event.getPointerId(0);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                if( !scaleDetector.isInProgress() ) {
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    // The delta is added first and clamped after. With a bound of 255 and a pan of
                    // 250, a dx of 20 gives 270, which is clamped to 255.
                    translateX += dx;
                    translateY += dy;

                    // At scale 1 the bounds are 0, which pins the pan at 0.
                    if (translateX >= maxTranslateX) {
                        translateX = maxTranslateX;
                    }

                    if (translateX <= -maxTranslateX) {
                        translateX = -maxTranslateX;
                    }

                    if (translateY >= maxTranslateY) {
                        translateY = maxTranslateY;
                    }

                    if (translateY <= -maxTranslateY) {
                        translateY = -maxTranslateY;
                    }

                    // apply translate to current translate matrix
                    translateMatrix.setTranslate(translateX, translateY);
                    translateMatrix.invert(inverseTranslateMatrix);

                    invalidate();
                }

                // The last position is updated even during a pinch, so the drag does not jump when
                // the pinch ends.
                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                // When the first finger ends a gesture at scale 1, the pan and matrices are
                // cleared.
                if (activePointerId == 0 ) {
                    if (scaleFactor == 1.0f) {
                        resetState();
                    }
                }
                activePointerId = 1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = 1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the lifting pointer from the action's packed bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Returning true while enabled keeps this view receiving the rest of the gesture's events.
        return true;
    }

    /**
     * An optional detector that is fed every touch event before any zoom handling.
     */
    public void setGestureDetector(GestureDetector gd){
        this.gestureDetector = gd;
    }

    public void setIsTouchEnabled(boolean enabled){
        this.touchEnabled = enabled;
    }

    /**
     * The listener is called from onScale with the clamped scale on every pinch step.
     */
    public void setZoomCallable(ZoomListener callable){
        this.zoomListener = callable;
    }
}
