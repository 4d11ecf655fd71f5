/*
 * Draws a gray ring arc that starts at twelve o'clock and grows clockwise with the percentage
 * passed to setProgress.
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

/**
 * 圆圈树绘制
 */
public class CircleTreeView extends View {

    private Paint paint;
    /**
     * Field initializers run after super(), so getResources() is available here and the width is
     * ready when initPaint uses it.
     */
    private int strokeWidth = (int) getResources().getDimension(R.dimen.login_register_5);
    private RectF bounds;
    private int progress = 0;

    public CircleTreeView(Context context) {
        super(context);
        initPaint();
    }

    public CircleTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleTreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // 默认画正圆
        if (width != height){
            // Non-square views draw in the top-left square of the smaller side, so a 200 x 120
            // view gets a 120 x 120 circle at its left.
            int min = Math.min(width, height);
            width = height = min;
        }
        bounds.left = strokeWidth / 2;
        bounds.top = strokeWidth / 2;
        bounds.right = width - strokeWidth / 2;
        bounds.bottom = height - strokeWidth / 2;
        paint.setColor(Color.parseColor("#999999"));
        // 25 maps to 90 degrees; values of 100 or more give a sweep of 360 or more, which drawArc
        // renders as a full circle.
        float currentValue = 360.0f * (((float) progress) / 100.0f);
        canvas.drawArc(bounds, - 90, currentValue, false, paint);
    }

    /**
     * @param progress 圆显示百分比
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
