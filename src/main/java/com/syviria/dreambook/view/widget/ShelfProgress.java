/*
 * Draws a circular progress ring inside the largest square at the view's top-left corner: an
 * optional full background ring, then an arc from 12 o'clock sweeping clockwise by progress * 360
 * / 100. The setters take colour and dimension resource ids, and only setProgress asks for a
 * redraw.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;

public class ShelfProgress extends View {
    private RectF bounds;
    private Paint progressPaint;
    private Paint backPaint;
    private float progress = 0;
    /**
     * Colour resource id last given to setBackColor; 0 leaves the background ring undrawn.
     */
    private int backColor=0;
    private final String progressColor = "#FFFFFF";
    private final int startAngle=-90;
    public ShelfProgress(Context context) {
        super(context);
        initPaints();
    }

    public ShelfProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ShelfProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        bounds = new RectF();
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(Color.parseColor(progressColor));
        progressPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.login_register_2));
        progressPaint.setStyle(Paint.Style.STROKE);

        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(getResources().getColor(R.color.transparent));
        backPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.login_register_2));
        backPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 100×80 view with a 4-pixel stroke gets bounds (2, 2, 78, 78); the half-stroke
        // inset keeps the stroke's outer edge inside the view.
        float width = Math.min(this.getWidth(),this.getHeight());

        float strokeOff = progressPaint.getStrokeWidth() / 2;
        bounds.set(strokeOff, strokeOff, width - strokeOff, width - strokeOff);

        if(backColor!=0)
        canvas.drawArc(bounds, startAngle, 360, false, backPaint);
        canvas.drawArc(bounds, startAngle, progress * 360 / 100, false, progressPaint);
    }

    /**
     * Takes a colour resource id, not a colour value, and any non-zero id turns the background
     * ring on.
     */
    public void setBackColor(int backColor){
        this.backColor = backColor;
        backPaint.setColor(getResources().getColor(backColor));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color){
        progressPaint.setColor(getResources().getColor(color));
    }
    /**
     * Takes a dimension resource id and applies it to both rings; the bounds pick up the new width
     * on the next draw.
     */
    public void setStrokeWidth(int width){
        progressPaint.setStrokeWidth(getContext().getResources().getDimension(width));
        backPaint.setStrokeWidth(getContext().getResources().getDimension(width));
    }
}
