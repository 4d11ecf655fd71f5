/*
 * Draws a round-capped ring arc inside a rectangle supplied through setBounds, shrunk by 10 dp on
 * each side, with an 8 dp stroke and color, start and sweep angles set by the caller.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.DensityUtil;

public class CircleView extends View {
    private Context context;

    private Paint paint;
    private int backgroundColor = Color.BLUE;
    private RectF arcBounds;
    /**
     * Angles follow Canvas.drawArc: 0 is three o'clock and positive sweeps go clockwise, so the
     * default 360 draws a full ring.
     */
    private float startAngle = 0;
    private float sweepAngle = 360;

    private float left = 0;
    private float top = 0;
    private float right = 0;
    private float bottom = 0;

    public CircleView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DensityUtil.dipToPx(AppUtils.getContext(), 8));
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void drawRing(Canvas canvas){
        // Rebuilt on every draw from the current bounds; at a density where 10 dp is 20 px, bounds
        // (0, 0, 200, 200) give (20, 20, 180, 180), with the 16 px stroke centered on that line.
        arcBounds = new RectF(left + DensityUtil.dipToPx(AppUtils.getContext(), 10), top + DensityUtil.dipToPx(AppUtils.getContext(), 10),
                right - DensityUtil.dipToPx(AppUtils.getContext(), 10), bottom - DensityUtil.dipToPx(AppUtils.getContext(), 10));
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
    }

    /**
     * Each setter in this view only stores its value and none requests a redraw, so changes show
     * on the next invalidate.
     */
    public void setBounds(float left, float top, float right, float bottom){
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRing(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes as they are, so wrap_content receives the full size the parent
        // offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setCircleBackgroundColor(int circleBackgroundColor){
        this.backgroundColor = circleBackgroundColor;
        paint.setColor(this.backgroundColor);
    }
    public void setStartAngle(float angle){
        this.startAngle = angle;
    }
    public void setSweepAngle(float angle){
        this.sweepAngle = angle;
    }
}
