/*
 * Replaces TextView's own text drawing: onDraw walks the lines of the text's Layout and draws each
 * one itself, stretching a line to the measured view width by spreading the spare width evenly
 * after every character. Lines of ten characters or fewer, lines ending in a newline and the last
 * drawn line keep their natural spacing, and a true justifyTwoLines attribute stops drawing after
 * two lines. onDraw sets viewWidth and baseY before each drawJustifiedLine call, so those fields
 * carry state between the two.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.syviria.dreambook.R;

public class JustifyTextView extends AppCompatTextView {
    private int viewWidth; // 存储测量后的View宽度
    private int baseY; // 基线坐标
    private final int minJustifyLength = 10; // 长度不超过此值的行不进行拉伸
    private boolean limitToTwoLines = false;
    public JustifyTextView(Context context) {
        super(context);
    }
    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.justifyText);
        // Only this constructor reads justifyTwoLines, so the others leave limitToTwoLines false.
        limitToTwoLines = a.getBoolean(R.styleable.justifyText_justifyTwoLines, false);
        a.recycle();
    }
    public JustifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绘制拉伸后的文本
     * @param canvas 画布对象
     * @param line 要绘制的文本行
     * @param lineWidth 行宽
     */
    private void drawJustifiedLine(Canvas canvas, String line, float lineWidth) {
        float currentX = 0;

        // 处理缩进对齐
        if (hasLeadingSpaces(line)) {
            String indent = "  "; // 两个空格作为缩进
            canvas.drawText(indent, currentX, baseY, getPaint());
            currentX += StaticLayout.getDesiredWidth(indent, getPaint());
            // hasLeadingSpaces requires more than three characters, so substring(2) stays in
            // range. The two spaces drawn above are removed.
            line = line.substring(2); // 去掉开头的两个字符
        }
        int startIndex = 0;
        float spaceLength = viewWidth - lineWidth;
        // Gaps are counted between characters, one fewer than the characters, and the count is
        // taken after any two-space indent has been cut off.
        int wordCount = line.length() - 1;

        // 特殊处理以两个全角空格开头的行
        if (line.length() > 2 && line.charAt(0) == '\u3000' && line.charAt(1) == '\u3000') {
            String prefix = line.substring(0, 2);
            float prefixWidth = StaticLayout.getDesiredWidth(prefix, getPaint());
            canvas.drawText(prefix, currentX, baseY, getPaint());
            currentX += prefixWidth;
            startIndex += 2;
        }

        // 计算每个字符间的额外空间
        float wordSpace = spaceLength / wordCount;

        // 逐字符绘制
        while (startIndex < line.length()) {
            String character = String.valueOf(line.charAt(startIndex));
            float charWidth = StaticLayout.getDesiredWidth(character, getPaint());
            canvas.drawText(character, currentX, baseY, getPaint());
            // The extra space is also added after the last character, where it only moves currentX
            // past the end of the line.
            currentX += charWidth + wordSpace;
            startIndex++;
        }
    }

    /**
     * 判断字符串是否以两个空格开头
     * @param str 要检查的字符串
     * @return 如果以两个空格开头返回true，否则返回false
     */
    private boolean hasLeadingSpaces(String str) {
        // The length must exceed three so the caller's substring(2) cannot fail.
        return str.length() > 3 &&
                str.charAt(0) == ' ' &&
                str.charAt(1) == ' ';
    }

    /**
     * 判断是否应该对该行进行拉伸
     * @param line 要判断的文本行
     * @return 如果应该拉伸返回true，否则返回false
     */
    private boolean shouldJustify(String line) {
        if (line == null || line.length() <= minJustifyLength) {
            return false;
        }
        // 检查行尾是否为换行符
        if (line.charAt(line.length() - 1) == '\n') {
            return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // The justified width is the whole measured width with no padding taken off, and
        // unjustified lines are drawn from x 0.
        viewWidth = getMeasuredWidth();
        String text = getText().toString();
        int paddingLeft =0;
        baseY = 0;
        // The first baseline sits one text size below the top of the view; each later line moves
        // down by textHeight.
        baseY += (int)getTextSize();
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            // With the two-line limit and, say, five layout lines, maxLine is 2; otherwise every
            // layout line is drawn.
            int maxLine = limitToTwoLines && lineCount > 2 ? 2 : lineCount;
            // 获取行间距相关信息
            float lineSpacingExtra = layout.getSpacingAdd();
            float lineSpacingMultiplier = layout.getSpacingMultiplier();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Example: ascent -16.2 and descent 4.1 give ceil(20.3) = 21; a multiplier of 1.2 and
            // no extra spacing give 25.2, cut to 25 px per line.
            int textHeight = (int)((int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) * lineSpacingMultiplier + lineSpacingExtra);
            for (int i = 0; i < maxLine; i++) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, paint);
                // The substring keeps any newline that ends the paragraph, which shouldJustify
                // checks for.
                String line = text.substring(lineStart, lineEnd);

                // 最后一行不进行拉伸
                if (i != maxLine - 1 && shouldJustify(line)) {
                    drawJustifiedLine(canvas, line, lineWidth);
                } else {
                    canvas.drawText(line, paddingLeft, baseY, paint);
                }

                baseY += textHeight;
            }
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
