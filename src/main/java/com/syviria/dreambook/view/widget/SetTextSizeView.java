/*
 * Draws a horizontal stepped slider: one dot and text label per entry of the labels attribute,
 * evenly spaced along a line, with a thumb image marking the selected stop. onSizeChanged turns
 * the view size, padding, thumb size and label widths into stop positions stored in points. onDraw
 * paints the line, dots, labels and thumb from those positions and from currentPosition. A touch
 * either drags the thumb and snaps it to a stop within half a step on release, or taps a stop
 * directly; each release or cancel reports the current index to the listener. setPosition changes
 * the stop from code without notifying the listener.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.List;

public class SetTextSizeView extends View {

    private int trackColor = Color.GRAY;
    private int trackWidth = 2;

    private int progressColor = Color.GRAY;
    private int progressWidth = 20;

    private int dotColor = Color.GRAY;
    private int activeDotColor = Color.GRAY;
    private int dotRadius;

    private Drawable thumbDrawable;

    private int labelSize;
    private int labelColor;
    private int labelGap;

    private CharSequence[] labels;

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint dotPaint;

    private int currentPosition = 0;

    private TextPaint labelPaint;

    /**
     * x of the first and last stops, which are the ends of the drawn line.
     */
    private int firstX;
    private int lastX;

    /**
     * Vertical center of the thumb, set in onSizeChanged; the line and every dot sit on it.
     */
    private float lineY;
    private int viewWidth;
    /**
     * Pixels between neighboring stops.
     */
    private int stepWidth;
    private int labelBaseline;
    float touchDownX = 0;

    /**
     * While dragging, dragX follows the finger and thumbX is drawn there; otherwise thumbX is the
     * x of the stop at currentPosition.
     */
    private boolean dragging = false;
    private float dragX = 0;
    private float thumbX;
    /**
     * One point per label, rebuilt on every size change in the same order as labels.
     */
    private List<Point> points = new ArrayList<>();

    public interface OnPointResultListener {
        void onPointResult(int pointNumber);
    }

    public SetTextSizeView(Context context) {
        this(context, null);
    }

    public SetTextSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attr) {

        TypedArray attrArray = context.obtainStyledAttributes(attr, R.styleable.SetTextSizeView);

        int attrCount = attrArray.getIndexCount();

        // the thumb image and the labels are required
        if (!attrArray.hasValue(R.styleable.SetTextSizeView_thumb) || !attrArray.hasValue(R.styleable.SetTextSizeView_labels)) {
            throw new RuntimeException("need set image and labels attr");
        }

        // Only attributes present in XML are read. The rest keep their field defaults, so
        // labelSize, labelColor, labelGap and dotRadius start at 0.
        for (int i = 0; i < attrCount; i++) {
            int index = attrArray.getIndex(i);
            readAttribute(index, attrArray);
        }

        attrArray.recycle();

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trackPaint.setStrokeWidth(trackWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setStrokeWidth(progressWidth);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(labelSize);
        labelPaint.setColor(labelColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void readAttribute(int index, TypedArray typedArray) {
        if (index == R.styleable.SetTextSizeView_trackColor) {
            trackColor = typedArray.getColor(index, Color.GRAY);
        } else if (index == R.styleable.SetTextSizeView_trackWidth) {
            trackWidth = typedArray.getDimensionPixelSize(index, 2);
        } else if (index == R.styleable.SetTextSizeView_progressColor) {
            progressColor = typedArray.getColor(index, Color.GRAY);
        } else if (index == R.styleable.SetTextSizeView_progressWidth) {
            progressWidth = typedArray.getDimensionPixelSize(index, 2);
        } else if (index == R.styleable.SetTextSizeView_dotColor) {
            dotColor = typedArray.getColor(index, Color.GRAY);
        } else if (index == R.styleable.SetTextSizeView_dotRadius) {
            dotRadius = typedArray.getDimensionPixelSize(index, 20);
        } else if (index == R.styleable.SetTextSizeView_activeDotColor) {
            activeDotColor = typedArray.getColor(index, Color.GRAY);
        } else if (index == R.styleable.SetTextSizeView_labels) {
            labels = typedArray.getTextArray(index);
        } else if (index == R.styleable.SetTextSizeView_labelColor) {
            labelColor = typedArray.getColor(index, Color.GRAY);
        } else if (index == R.styleable.SetTextSizeView_labelSize) {
            labelSize = typedArray.getDimensionPixelSize(index, 20);
        } else if (index == R.styleable.SetTextSizeView_thumb) {
            thumbDrawable = typedArray.getDrawable(index);
        } else if (index == R.styleable.SetTextSizeView_labelGap) {
            labelGap = typedArray.getDimensionPixelSize(index, 0);
        }
    }

    /**
     * A drag starts only when the press lands within dotRadius of the current stop horizontally.
     * With dotRadius 10 and the stop at x 300, any x strictly between 290 and 310 qualifies.
     */
    private boolean isNearCurrent(float x) {
        Point point = points.get(currentPosition);

        if (Math.abs(point.x - x) < dotRadius) {
            return true;
        }

        return false;
    }


    /**
     * Selects the first stop within half a step of x and makes it current; with stepWidth 130,
     * that means anything under 65 px away. Returns null and leaves the selection alone when no
     * stop qualifies.
     */
    private Point findPointAt(float x) {
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);

            if (Math.abs(point.x - x) < stepWidth / 2) {
                currentPosition = i;

                return point;
            }
        }

        return null;
    }

    /**
     * Works like findPointAt but with a fixed 30 px reach, and is used for taps.
     */
    private Point findPointNear(float x) {
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            if (Math.abs(point.x - x) < 30) {
                currentPosition = i;

                return point;
            }
        }

        return null;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int pointCount = points.size();

        // Keeps the dragged thumb at least dotRadius inside the view on both sides.
        if (dragging) {
            if (dragX < dotRadius) {
                dragX = dotRadius;
            }

            if (dragX > viewWidth - dotRadius) {
                dragX = viewWidth - dotRadius;
            }

            thumbX = dragX;
        } else {
            thumbX = points.get(currentPosition).x;
        }

        // The part of the line left of the thumb uses the progress paint and the rest uses the
        // track paint; at or past either end, only one paint is used.
        if (thumbX <= firstX) {
            canvas.drawLine(firstX, lineY, lastX, lineY, trackPaint);
        } else if (thumbX >= lastX) {
            canvas.drawLine(firstX, lineY, lastX, lineY, progressPaint);
        } else {
            canvas.drawLine(firstX, lineY, thumbX, lineY, progressPaint);
            canvas.drawLine(thumbX, lineY, lastX, lineY, trackPaint);
        }

        Point point;

        for (int i = 0; i < pointCount; i++) {
            point = points.get(i);

            // Only dots strictly left of the thumb count as passed, so the dot under a resting
            // thumb keeps dotColor.
            dotPaint.setColor(thumbX > point.x ? activeDotColor : dotColor);

            canvas.drawCircle(point.x, point.y, dotRadius, dotPaint);

            // labels[i] belongs to points[i], since both come from the same labels array.
            canvas.drawText(labels[i].toString(), point.x, labelBaseline, labelPaint);
        }


        // Centers the thumb on thumbX at its intrinsic size, with its top edge at the top padding.
        thumbDrawable.setBounds((int) (thumbX - thumbDrawable.getIntrinsicWidth() / 2), getPaddingTop(),
                (int) (thumbX + thumbDrawable.getIntrinsicWidth() / 2), getPaddingTop() + thumbDrawable.getIntrinsicHeight());

        thumbDrawable.draw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reads the mode of the height spec. Under AT_MOST the content height is the thumb height
        // plus the label's text height plus labelGap: thumb 60, descent 5, ascent -20 and gap 10
        // give 95. Otherwise the given height minus padding is used; padding is added back in both
        // cases.
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = 0;

        if (widthMode == MeasureSpec.AT_MOST) {

            float v = thumbDrawable.getIntrinsicHeight();
            v += labelPaint.getFontMetrics().descent;
            v -= labelPaint.getFontMetrics().ascent;
            v += labelGap;

            height = (int) v;
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, height + getPaddingBottom() + getPaddingTop());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;

        // The line runs through the thumb's vertical middle.
        lineY = getPaddingTop() + thumbDrawable.getIntrinsicHeight() / 2;

        int labelCount = labels.length;

        int fixLeftX = thumbDrawable.getIntrinsicWidth() / 2;

        // the ends are inset by the largest of half the label, the dot radius and half the thumb
        int labelHalfWidth = (int) labelPaint.measureText(labels[0], 0, labels[0].length()) / 2;
        // For example, a half label of 25, dotRadius 10 and a 60 px thumb give an inset of 30 plus
        // the left padding.
        int startX = getPaddingLeft() + (labelHalfWidth >= dotRadius
                ? (labelHalfWidth >= fixLeftX ? labelHalfWidth : fixLeftX) : (fixLeftX >= dotRadius ? fixLeftX : dotRadius));


        int fixRightX = thumbDrawable.getIntrinsicWidth() / 2;
        labelHalfWidth = (int) labelPaint.measureText(labels[labelCount - 1], 0, labels[labelCount - 1].length()) / 2;
        int endInset = getPaddingRight() + (labelHalfWidth >= dotRadius
                ? (labelHalfWidth >= fixRightX ? labelHalfWidth : fixRightX) : (fixRightX >= dotRadius ? fixRightX : dotRadius));


        // At least two labels are needed, since the spare width is divided by labelCount - 1.
        // Width 600 with insets of 40 and 40 and five labels gives stepWidth 130 and stops at x
        // 40, 170, 300, 430 and 560; integer division can leave a few pixels unused at the right.
        stepWidth = (w - startX - endInset) / (labelCount - 1);


        int x;
        points.clear();

        for (int i = 0; i < labelCount; i++) {
            x = stepWidth * i + startX;

            if (i == 0) {
                firstX = x;
            } else if (i == labelCount - 1) {
                lastX = x;
            }

            points.add(new Point(x, (int) lineY));
        }

        // Places the top of the label text labelGap below the thumb: top padding 0, thumb 60, gap
        // 10 and ascent -20 give a baseline of 90.
        labelBaseline = (int) (thumbDrawable.getIntrinsicHeight() + getPaddingTop() + labelGap - labelPaint.getFontMetrics().ascent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();

                dragging = isNearCurrent(touchDownX);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    dragX = event.getX();

                    invalidate();
                }
            }
            break;
            // A drag snaps to the stop within half a step of the release point. Otherwise, a press
            // that moved under 30 px counts as a tap and selects a stop within 30 px of it. The
            // listener hears the current index either way, even when it did not change.
            case MotionEvent.ACTION_UP: {
                dragX = 0;
                float touchX = event.getX();

                if (dragging) {
                    findPointAt(touchX);
                    invalidate();
                } else {
                    if (Math.abs(touchDownX - touchX) < 30) {
                        if (findPointNear(touchX) != null) {
                            invalidate();
                        }
                    }
                }

                if (listener != null) {
                    listener.onPointResult(currentPosition);
                }

                touchDownX = 0;

                dragging = false;
            }
            break;
            // A cancelled gesture makes no selection, and the redraw returns the thumb to the
            // current stop.
            case MotionEvent.ACTION_CANCEL: {
                dragX = 0;
                touchDownX = 0;
                dragging = false;
                invalidate();

                if (listener != null) {
                    listener.onPointResult(currentPosition);
                }
            }
            break;
        }

        // Consuming every event keeps MOVE and UP events coming to this view after the DOWN.
        return true;
    }

    /**
     * Ignored before labels are read, for an unchanged position, or for an index outside the
     * labels; the listener is not called.
     */
    public void setPosition(int position) {
        if (labels != null && position != currentPosition) {
            if (position >= 0 && position < labels.length) {
                currentPosition = position;

                invalidate();
            }
        }
    }

    public void setOnPointResultListener(OnPointResultListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the index after each release or cancel; it may be null.
     */
    private OnPointResultListener listener;
}
