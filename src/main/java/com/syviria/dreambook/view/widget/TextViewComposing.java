/*
 * TextView that draws its own text one character at a time. It wraps to a new line at each newline
 * or when the next character would pass the content width. The content width and the character
 * array are worked out on the first draw and again on the first draw after markDirty, so setText
 * shows only after markDirty is called.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewComposing extends AppCompatTextView {
	private Paint paint = new Paint();
	private char[] chars = null;
	private boolean dirty = true;
	private String text = getText().toString();

	/**
	 * Size, colour and padding are read once at construction. setTextSize later updates textSizePx
	 * and the paint, but padding and colour changes are not picked up.
	 */
	private float textSizePx = getTextSize();
	private float layoutWidth;
	private int textColor = getTextColors().getDefaultColor();

	private float paddingLeftPx = getPaddingLeft();
	private float paddingRightPx = getPaddingRight();

	public TextViewComposing(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(textSizePx);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
	}

	public void markDirty() {
		dirty = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
			layoutWidth = getMeasuredWidth() - paddingLeftPx - paddingRightPx;
			text = getText().toString();
			if (text == null) {
				return;
			}
			chars = text.toCharArray();
			dirty = false;
		}

		// 逐字绘制，超出可用宽度或遇到换行符时换行
		int line = 0;
		float x = 0;
		for (int o = 0; o < chars.length; o++) {
			float w = paint.measureText(chars, o, 1);
			if (chars[o] == '\n') {
				line++;
				x = 0;
				continue;
			}
			// With layoutWidth 100, x at 95 and a character 10 wide, the character starts a new
			// line at x 0.
			if (layoutWidth - x < w) {
				line++;
				x = 0;
			}
			// The baseline is textSizePx times the line count, so line index 2 sits at 3 ×
			// textSizePx; top padding is not added.
			canvas.drawText(chars, o, 1, paddingLeftPx + x, textSizePx * (line + 1), paint);
			x += w;
		}
	}

	public void setText(String t) {
		text = t;
		super.setText(t);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		this.textSizePx = getTextSize();
		paint.setTextSize(textSizePx);
	}
}
