/*
 * Draws a shaded status overlay with a clear circular window in the middle, and what shows inside
 * the window depends on loadState: a pie that uncovers as progress grows, a pause icon, a wait
 * icon, or full shading. Most shapes are made by clipping the canvas to one path, XOR-ing a second
 * path out of that clip, and then filling what is left with the translucent shadowPaint. The
 * helpers share the scratch fields bounds and clipPath, so each helper resets them before use.
 * Values passed to the setters show up on the next onDraw.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;

public class ShelfBookProgress extends View {
    /**
     * Corner radius in pixels of the shaded rounded rectangle that covers the whole view.
     */
    private int cornerRadius;
    /**
     * Diameter of the central window; onDraw halves it with integer division, so an odd value such
     * as 41 gives a radius of 20.
     */
    private int progressWidth;
    private int strokeWidth;

    private Paint shadowPaint;
    private Paint highlightPaint;
    private final String shadowColor = "#88000000";
    private final String highlightColor = "#88ffffff";
    /**
     * Scratch rectangle shared by onDraw and every helper; each step overwrites it before use.
     */
    private RectF bounds;

    /**
     * Read as a percentage, because sweeps are progress * 360 / 100, so 70 covers 252°. Together
     * with the default loadState of 2, a view that was never configured draws a pie at 70%.
     */
    private float progress = 70;
    private int loadState = 2;

    /**
     * Scratch path reset before each new shape; canvas.clipPath applies it to the clip at the
     * call, so later reuse leaves an applied clip unchanged.
     */
    private Path clipPath;

    /**
     * Inset from the window edge to the inner disc used by the pie, pause and wait drawings;
     * pausePadding insets further to the disc that holds the pause bars.
     */
    private int downloadPadding;
    private int pausePadding;

    private int waitLongSize;
    private int waitSortSize;

    /**
     * Bar height, bar width, and half the gap between the two pause bars.
     */
    private int pauseLongSize;
    private int pauseSortSize;
    private int pauseSpace;

    public ShelfBookProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShelfBookProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ShelfBookProgress(Context context) {
        super(context);
        initView();
    }

    /**
     * Shades everything except the window: the clip starts as the rounded rectangle, and XOR with
     * the circle inside it cuts the disc out. save/restore keeps this clip out of the later
     * helpers.
     */
    private void drawOutsideCircle(Canvas canvas, ProgressBounds bounds) {
        canvas.save();
        clipPath.reset();
        this.bounds.set(0, 0, bounds.width, bounds.height);
        clipPath.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        canvas.clipPath(clipPath);

        clipPath.reset();
        clipPath.addCircle(bounds.centerX, bounds.centerY, bounds.radius, Path.Direction.CCW);

        canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawPaint(shadowPaint);
        canvas.restore();
    }

    /**
     * Shades the part of the inner disc that progress has not reached. The second path is a wedge
     * that starts at 12 o'clock (−90°), sweeps clockwise and closes through the centre, and XOR
     * removes it from the disc clip. Example: progress 25 gives a 90° sweep, so the quarter from
     * 12 to 3 o'clock stays clear.
     */
    private void drawPieProgress(Canvas canvas, ProgressBounds bounds) {
        canvas.save();
        clipPath.reset();
        this.bounds.set(bounds.centerX - bounds.radius + downloadPadding, bounds.centerY - bounds.radius + downloadPadding, bounds.centerX + bounds.radius - downloadPadding, bounds.centerY + bounds.radius - downloadPadding);
        clipPath.addArc(this.bounds, -90, 360);
        canvas.clipPath(clipPath);

        clipPath.reset();
        clipPath.addArc(this.bounds, -90, progress * 360 / 100);
        clipPath.lineTo(bounds.centerX, bounds.centerY);
        clipPath.close();

        canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawPaint(shadowPaint);
        canvas.restore();
    }

    /**
     * Works in two clip passes. The first XORs the progress wedge and a smaller disc (inset by
     * pausePadding) out of the inner disc, which leaves a shaded ring with the progress wedge
     * clear. The second clips to the small disc and XORs out each bar, so the bars show through a
     * shaded centre.
     */
    private void drawPauseIcon(Canvas canvas, ProgressBounds bounds) {
        canvas.save();
        this.bounds.set(bounds.centerX - bounds.radius + downloadPadding, bounds.centerY - bounds.radius + downloadPadding, bounds.centerX + bounds.radius - downloadPadding, bounds.centerY + bounds.radius - downloadPadding);

        clipPath.reset();
        clipPath.addCircle(bounds.centerX, bounds.centerY, bounds.radius - downloadPadding, Path.Direction.CCW);
        canvas.clipPath(clipPath);

        clipPath.reset();
        clipPath.addArc(this.bounds, -90, progress * 360 / 100);
        clipPath.lineTo(bounds.centerX, bounds.centerY);
        clipPath.close();
        // The second pass reuses this inset rectangle, so this.bounds must not be overwritten
        // before that clip is taken.
        this.bounds.set(this.bounds.left + pausePadding, this.bounds.top + pausePadding, this.bounds.right - pausePadding, this.bounds.bottom - pausePadding);
        clipPath.addArc(this.bounds, 0, 360);
        canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawPaint(shadowPaint);
        canvas.restore();

        canvas.save();
        clipPath.reset();
        clipPath.addArc(this.bounds, 0, 360);
        canvas.clipPath(clipPath);

        clipPath.reset();
        // Example: pauseSpace 3, pauseSortSize 4 and pauseLongSize 16 give a left bar from cx−7 to
        // cx−3 and a right bar from cx+3 to cx+7, each running from cy−8 to cy+8.
        int xOffset = pauseSpace + pauseSortSize;
        int yOffset = pauseLongSize / 2;
        this.bounds.set(bounds.centerX - xOffset, bounds.centerY - yOffset, bounds.centerX - pauseSpace, bounds.centerY + yOffset);
        clipPath.addRect(this.bounds, Path.Direction.CCW);
        canvas.clipPath(clipPath, Region.Op.XOR);

        clipPath.reset();
        this.bounds.set(bounds.centerX + pauseSpace, bounds.centerY - yOffset, xOffset + bounds.centerX, yOffset + bounds.centerY);
        clipPath.addRect(this.bounds, Path.Direction.CCW);
        canvas.clipPath(clipPath, Region.Op.XOR);

        canvas.drawPaint(shadowPaint);
        canvas.restore();
    }

    /**
     * Shades the inner disc except for two joined rounded bars, one pointing up and one pointing
     * right, which stay clear. Both bars go into one path and are removed with a single XOR.
     */
    private void drawWaitIcon(Canvas canvas, ProgressBounds bounds) {
        canvas.save();
        this.bounds.set(bounds.centerX - bounds.radius + downloadPadding, bounds.centerY - bounds.radius + downloadPadding, bounds.centerX + bounds.radius - downloadPadding, bounds.centerY + bounds.radius - downloadPadding);

        clipPath.reset();
        clipPath.addCircle(bounds.centerX, bounds.centerY, bounds.radius - downloadPadding, Path.Direction.CCW);
        canvas.clipPath(clipPath);

        clipPath.reset();
        // Each bar is first laid out from the centre and then shifted left and down by
        // waitSortSize. Example: waitSortSize 4 and waitLongSize 12 give (cx−4, cy−8)–(cx, cy+4)
        // and (cx−4, cy)–(cx+8, cy+4), which overlap in a 4×4 square at the joint.
        this.bounds.set(bounds.centerX, bounds.centerY - waitLongSize, bounds.centerX + waitSortSize, bounds.centerY);
        this.bounds.set(this.bounds.left - waitSortSize, this.bounds.top + waitSortSize, this.bounds.right - waitSortSize, this.bounds.bottom + waitSortSize);
        // The corner radius is half the thickness by integer division, so 5 gives 2.
        clipPath.addRoundRect(this.bounds, waitSortSize / 2, waitSortSize / 2, Path.Direction.CCW);

        this.bounds.set(bounds.centerX, bounds.centerY - waitSortSize, bounds.centerX + waitLongSize, bounds.centerY);
        this.bounds.set(this.bounds.left - waitSortSize, this.bounds.top + waitSortSize, this.bounds.right - waitSortSize, this.bounds.bottom + waitSortSize);
        clipPath.addRoundRect(this.bounds, waitSortSize / 2, waitSortSize / 2, Path.Direction.CCW);

        canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawPaint(shadowPaint);
        canvas.restore();
    }

    /**
     * Every constructor calls this before any draw, because the helpers use these fields without
     * null checks; each dimension is truncated to whole pixels.
     */
    public void initView() {
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        clipPath = new Path();
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.parseColor(shadowColor));
        shadowPaint.setStrokeWidth(1);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.parseColor(highlightColor));
        highlightPaint.setStrokeWidth(1);

        bounds = new RectF();

        progressWidth = (int) this.getResources().getDimension(R.dimen.progress_width);
        cornerRadius = (int) this.getResources().getDimension(R.dimen.login_register_2_5);
        strokeWidth = (int) this.getResources().getDimension(R.dimen.progress_width);

        downloadPadding = (int) this.getResources().getDimension(R.dimen.progress_download_padding);
        pausePadding = (int) this.getResources().getDimension(R.dimen.progress_pause_padding);

        waitLongSize = (int) this.getResources().getDimension(R.dimen.progress_wait_long);
        waitSortSize = (int) this.getResources().getDimension(R.dimen.progress_wait_sort);

        pauseLongSize = (int) this.getResources().getDimension(R.dimen.progress_pause_long);
        pauseSortSize = (int) this.getResources().getDimension(R.dimen.progress_pause_sort);
        pauseSpace = (int) this.getResources().getDimension(R.dimen.progress_pause_space);
    }

    /**
     * Picks a drawing by loadState: −5, −2 and 4 shade the whole rectangle; 1 does the same at
     * zero progress and otherwise draws the pause icon; 2 draws the pie; 0 draws the wait icon;
     * any other value draws nothing. The window cases paint a translucent white disc first and
     * then shade around and inside it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ProgressBounds bounds = new ProgressBounds();
        bounds.width = this.getWidth();
        bounds.height = this.getHeight();
        // Integer division, so a width of 101 pixels centres at 50.
        bounds.centerX = this.getWidth() / 2;
        bounds.centerY = this.getHeight() / 2;
        bounds.radius = progressWidth / 2;
        switch (loadState) {
            case -5:
            case -2:
                this.bounds.set(0, 0, bounds.width, bounds.height);
                canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, shadowPaint);
                break;
            case 1:
                if (progress == 0) {
                    this.bounds.set(0, 0, bounds.width, bounds.height);
                    canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, shadowPaint);
                } else {
                    canvas.drawCircle(bounds.centerX, bounds.centerY, bounds.radius, highlightPaint);
                    drawOutsideCircle(canvas, bounds);
                    drawPauseIcon(canvas, bounds);
                }
                break;
            case 2:
                canvas.drawCircle(bounds.centerX, bounds.centerY, bounds.radius, highlightPaint);
                drawOutsideCircle(canvas, bounds);
                drawPieProgress(canvas, bounds);
                break;
            case 0:
                canvas.drawCircle(bounds.centerX, bounds.centerY, bounds.radius, highlightPaint);
                drawOutsideCircle(canvas, bounds);
                drawWaitIcon(canvas, bounds);
                break;
            case 4:
                this.bounds.set(0, 0, bounds.width, bounds.height);
                canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, shadowPaint);
                break;
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    /**
     * Integer geometry for one frame, rebuilt in each onDraw; radius comes from progressWidth, not
     * from the view size.
     */
    class ProgressBounds {
        int width;
        int height;
        int centerX;
        int centerY;
        int radius;
    }
}
