/*
 * Download button drawn as a progress bar with a centred label whose colour flips where the filled
 * part covers it. setStateType picks the label, either from string resources or from the text
 * given through setText. onDraw uses the same state value to choose how to draw: plain text for
 * -2, -1 and 3, and the two-colour label for 0, 1 and 2. setProgress stores the percentage,
 * formats the percent label and redraws. onDraw clears the setText value each time, so it is used
 * only by a setStateType call made before the next draw.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syviria.dreambook.R;

/**
 * 自定义进度条ProgressBar，支持文字随进度反色
 * 
 */
public class TextProgressBar extends ProgressBar {

	private Context context;
	private Paint paint;
	private Rect textBounds;
	private Rect percentBounds;
	private PorterDuffXfermode xfermode;

	/**
	 * Expected as a percentage, since onDraw divides it by 100 to get the filled width.
	 */
	private float progress; // 进度条的进度
	private float progressWidth;

	private int progressColor;
	private int backgroundColor;
	private int textSize;

	private String customText;

	/**
	 * These strings are read from resources during field initialisation, which runs after the
	 * ProgressBar constructor returns.
	 */
	private String downloadText = getResources().getString(R.string.xiazai); // "下载"文字
	private String readText = getResources().getString(R.string.read); // "阅读"文字
	private String pauseText = getResources().getString(R.string.pause); // "暂停"文字
	private String waitText = getResources().getString(R.string.wait); // "排队"文字
	private String updateText = getResources().getString(R.string.update); // "更新"文字
	private String currentText; // 不同状态时展示的不同文字
	/**
	 * Shown until the first setProgress, which formats with one decimal: 42.5 gives "42.5%".
	 */
	private String percentText = "0.00%";

	/**
	 * Starts at -1, the plain download label; onDraw shows how each value is drawn.
	 */
	private int stateType = -1; // 状态标识变量

	public TextProgressBar(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaints();
	}

	/**
	 * 当外部设置了text的值时候，优先使用该值
	 */
	private String resolveText(String text) {
		// A null or empty custom text falls back to the string the state gives.
		if (!TextUtils.isEmpty(customText)) {
			return customText;
		} else {
			return text;
		}
	}

	// 绘制随进度反色的文字
	private void drawProgressText(Canvas canvas, int X, int Y, String progressText, Bitmap canvasBitmap,
			Canvas bitmap) {
		paint.setColor(progressColor);
		canvas.drawText(progressText, X, Y, paint);
		// The same label is drawn into the offscreen bitmap. Painting backgroundColor over it with
		// SRC_IN keeps only the glyph pixels, and only inside the filled width. Blitting that
		// bitmap on top leaves the label in progressColor over the empty part and in
		// backgroundColor over the filled part.
		bitmap.drawText(progressText, X, Y, paint);
		paint.setXfermode(xfermode);
		paint.setColor(backgroundColor);
		// With a width of 200 and progress 37.5, progressWidth is 75, so glyph pixels left of x 75
		// are recoloured.
		bitmap.drawRect(new RectF(0, 0, progressWidth, getHeight()), paint);
		canvas.drawBitmap(canvasBitmap, getPaddingLeft(), getPaddingTop(), null);
		// The xfermode is removed and the colour restored so later text draws normally.
		paint.setXfermode(null);
		paint.setColor(progressColor);
	}

	public void initPaints() {
		currentText = downloadText;
		progressColor = context.getResources().getColor(R.color.text_blue_color);
		backgroundColor = context.getResources().getColor(R.color.white);
		textSize = (int) context.getResources().getDimension(R.dimen.login_register_12);
		textBounds = new Rect();
		percentBounds = new Rect();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(textSize);
	}

	// 设置文字和背景的颜色
	public synchronized void setColors(int progressColor, int backgroundColor) {
		this.progressColor = progressColor;
		this.backgroundColor = backgroundColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 已完成部分的宽度
		progressWidth = getWidth() * (float) progress / 100;

		paint.getTextBounds(currentText, 0, currentText.length(), textBounds);
		paint.getTextBounds(percentText, 0, percentText.length(), percentBounds);
		// Text bounds are measured from the baseline origin, so subtracting their centre puts the
		// middle of the glyphs at the middle of the view.
		int x = getWidth() / 2 - textBounds.centerX();
		int y = getHeight() / 2 - textBounds.centerY();
		int X = getWidth() / 2 - percentBounds.centerX();
		int Y = getHeight() / 2 - percentBounds.centerY();

		// 绘制文本的bitmap
		Bitmap canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// A fresh full-size bitmap is created on every draw, even for states that never use it.
		Canvas bitmap = new Canvas(canvasBitmap);
		// 判断下载的各个状态
		switch (stateType) {
			case -2: // 更新
				paint.setColor(progressColor);
				canvas.drawText(currentText, x, y, paint);
				break;
			case -1: // 下载
				paint.setColor(progressColor);
				canvas.drawText(currentText, x, y, paint);
				break;
			case 0: // 排队
				drawProgressText(canvas, x, y, currentText, canvasBitmap, bitmap);
				break;
			case 1: // 暂停
				drawProgressText(canvas, x, y, currentText, canvasBitmap, bitmap);
				break;
			case 2: // 数值
				drawProgressText(canvas, X, Y, percentText, canvasBitmap, bitmap);
				break;
			case 3: // 阅读
				// The read state draws its label in backgroundColor, with no split.
				paint.setColor(backgroundColor);
				canvas.drawText(currentText, x, y, paint);
				break;
			default: // 默认为下载状态
				paint.setColor(progressColor);
				canvas.drawText(downloadText, x, y, paint);
				break;
		}
		// Clearing customText here means setText affects only the setStateType calls made before
		// this draw.
		customText = ""; // 清空自定义文字
	}

	// 设置下载的进度
	public synchronized void setProgress(float percent) {
		this.progress = percent;
		this.percentText = String.format("%.1f%%", percent);
		paint.setColor(progressColor);
		// A value from setTextSize reaches the paint only here, so it shows after the next
		// setProgress call.
		paint.setTextSize(textSize);
		// ProgressBar receives the truncated integer, so 42.9 becomes 42 while the label keeps the
		// fraction.
		super.setProgress((int) percent);
		invalidate();
	}

	// 设置显示不同文字的状态
	public synchronized void setStateType(int stateType) {
		this.stateType = stateType;
		switch (this.stateType) {
			case -2: // 更新
				currentText = resolveText(updateText);
				break;
			case -1: // 下载
				currentText = resolveText(downloadText);
				break;
			case 0: // 排队
				currentText = resolveText(waitText);
				break;
			case 1: // 暂停
				currentText = resolveText(pauseText);
				break;
			case 2: // 数值
				// onDraw draws percentText directly in this state, so later setProgress calls
				// still update what is shown.
				currentText = percentText;
				break;
			case 3: // 阅读
				currentText = resolveText(readText);
				break;
			// Unknown states ignore customText and show the download string.
			default:
				currentText = downloadText;
				break;
		}
	}

	// 设置需要显示的文字
	public synchronized void setText(String text) {
		customText = text;
	}

	// 设置文字大小
	public synchronized void setTextSize(int textSize) {
		this.textSize = textSize;
	}

}
