/*
 * Paints a black layer over its children after they draw. Its opacity is held in alpha: 0 for
 * none, 143 when setDimmed(true), or any value given to setCurrentAlpha. It intercepts every touch
 * while the linked SlideBottomPanel reports it is expanded, so setSlideBottomPanel must be called
 * before touches arrive.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DarkFrameLayout extends FrameLayout {
	private Paint paint;
	private int alpha;
	private SlideBottomPanel slideBottomPanel;

	public DarkFrameLayout(Context context) {
		this(context, null);
	}

	public DarkFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DarkFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		alpha = 0;
		paint = new Paint();
	}

	private void drawDimLayer(Canvas canvas) {
		paint.setColor(Color.argb(alpha, 0, 0, 0));
		// Drawing after super.dispatchDraw puts the layer on top of every child.
		canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getHeight(), paint);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		drawDimLayer(canvas);
	}

	public void setDimmed(boolean dimmed) {
		alpha = dimmed ? 143 : 0;
		invalidate();
	}

	public int getCurrentAlpha() {
		return alpha;
	}

	/**
	 * Color.argb expects 0 to 255. Changing the value redraws the layer at once.
	 */
	public void setCurrentAlpha(int alpha) {
		this.alpha = alpha;
		invalidate();
	}

	public void setSlideBottomPanel(SlideBottomPanel pSlideBottomPanel) {
		this.slideBottomPanel = pSlideBottomPanel;
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		return slideBottomPanel.isExpanded();
    }
}
