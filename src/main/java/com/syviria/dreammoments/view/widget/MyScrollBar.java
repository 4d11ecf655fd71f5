/*
 * Draws one horizontal bar segment that serves as a scroll indicator. Callers set its start x and
 * its length, and each setter calls invalidate to redraw. If its size is not fixed, it measures 20
 * px on that side.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * 自定义ScrollBar
 */
public class MyScrollBar extends View {
    private float startPoint = 0;
    private Paint paint;
    private float lineLength;

    public MyScrollBar(Context context) {
        this(context, null, 0);
    }

    public MyScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.text_blue_color));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // The line runs along y = 0, and the stroke is centered on it. A width of twice the height
        // puts half the stroke above the view, where it is clipped, and fills the full height
        // below.
        paint.setStrokeWidth(height * 2);
        // Both fields start at 0, so nothing shows until a length is set.
        canvas.drawLine(startPoint, 0, startPoint + lineLength, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthPutSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightPutSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap on both sides gives 20×20. Wrap or unspecified height gives the full width × 20.
        // Wrap or unspecified width gives 20 × the height. Exact on both sides keeps the size from
        // super.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(20, 20);
        } else if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(widthPutSize, 20);
        } else if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(20, heightPutSize);
        }
    }

    /**
     * 设置线条长度
     *
     * @param lineLength
     */
    public void setLineLength(float lineLength) {
        this.lineLength = lineLength;
        invalidate();
    }

    public void setStartPoint(float startPoint) {
        this.startPoint = startPoint;
        invalidate();
    }
}
