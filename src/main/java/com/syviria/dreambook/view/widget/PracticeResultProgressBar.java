/*
 * Draws a round score gauge: the whole-number percentage centred in large text, a smaller "%" just
 * right of it, a label string above it, an arc that starts at twelve o'clock and sweeps clockwise
 * in proportion to the progress, and a thin shadowed ring inside the view's height. setProgress
 * stores the fraction and the arc colour and invalidates, so onDraw repaints from those fields.
 * The arc's bounds live in rect, which onSizeChanged fills from the size and padding, so the arc
 * only has an area after the first layout.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.syviria.dreambook.R;

public class PracticeResultProgressBar extends View {

	private Paint fillPaint; // 画文字画笔
	private Paint arcPaint; // 画圆弧画笔
	private Paint framePaint; // 画外圆边框
	public RectF rect;
	/**
	 * Fraction of the full circle; the default 0.2 draws a 72-degree arc and the text "20".
	 */
	private float progress = 0.2f;
	private float spacing;
	private float percentSignTextSize;
	private float percentTextSize;
	private float labelTextSize;
	private float strokeWidth;
	public PracticeResultProgressBar(Context context) {
		super(context);
		initPaints();
	}

	public PracticeResultProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	private void initPaints() {
		// Sizes are given in dp and turned into pixels once here; at density 2, 7dp of spacing
		// becomes 14px.
		spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
		percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49f, getResources().getDisplayMetrics());
		percentSignTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, getResources().getDisplayMetrics());
		labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setColor(getResources().getColor(R.color.result_paint_color));
		arcPaint.setTextSize(labelTextSize);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		rect = new RectF();
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(1f);
		framePaint.setShadowLayer(2, 0, 0, 0x1A000000);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		framePaint.setColor(getResources().getColor(R.color.frame_line_new));
	}
	
	public void setProgress(float progress, int color) {
		this.progress = progress;
		arcPaint.setColor(color);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		int width = getWidth();
		float angle = progress * 360;
		// The cast truncates, so a progress of 0.567 shows "56", not "57".
		String drawText = String.valueOf((int)(progress * 100));
		fillPaint.setColor(getResources().getColor(R.color.black_1));
		fillPaint.setTextSize(percentTextSize);
		Rect bounds = new Rect();
		fillPaint.getTextBounds(drawText, 0, drawText.length(), bounds);
		// The number is centred by shifting left by half its measured width and putting the
		// baseline half its height below the middle.
		canvas.drawText(drawText, width/2f - bounds.width()/2, height/2f + bounds.height()/2, fillPaint);
		fillPaint.setColor(getResources().getColor(R.color.bind_text_color));
		fillPaint.setTextSize(percentSignTextSize);
		// The "%" shares the number's baseline and starts spacing pixels right of the number's
		// right edge.
		canvas.drawText("%", width/2f + bounds.width()/2 + spacing, height/2f + bounds.height()/2, fillPaint);
		fillPaint.setColor(getResources().getColor(R.color.net_error_color));
		fillPaint.setTextSize(labelTextSize);
		float labelWidth = fillPaint.measureText(getResources().getString(R.string.right_text));
		// The label sits 50 raw pixels, not dp, above the top of the number's bounds.
		canvas.drawText(getResources().getString(R.string.right_text), width/2f - labelWidth/2 , height/2f - bounds.height()/2 - 50, fillPaint);
		// Angle -90 is the top of the oval, and a positive sweep runs clockwise.
		canvas.drawArc(rect, -90, angle, false, arcPaint);
		canvas.drawCircle(getWidth()/2, height/2f, height/2f - 2, framePaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The arc stroke is centred on this rectangle's edge, so padding smaller than half the
		// stroke width lets part of the arc fall outside the view and be clipped.
		rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight() , h - getPaddingBottom());
	}
	
}
