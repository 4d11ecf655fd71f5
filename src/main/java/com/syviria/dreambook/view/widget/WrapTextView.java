/*
 * A flow layout that places children left to right and wraps them onto new rows. onMeasure styles
 * each child (padding, a default gray background, the item click listener), measures it at natural
 * size and counts rows. onLayout repeats the same running-width arithmetic to place the children.
 * setOnItemClickListener must be called before the next measure pass, because that is the only
 * place the listener is attached.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;

public class WrapTextView extends ViewGroup {
    private View.OnClickListener itemClickListener;
    /**
     * The spacing values are read from dimension resources once, when the view is constructed.
     */
    private final int horizontalPadding = (int) getResources().getDimension(R.dimen.login_register_10);//间隔
    private final int verticalPadding = (int) getResources().getDimension(R.dimen.login_register_3);//间隔
    private final int sideMargin = (int) getResources().getDimension(R.dimen.login_register_8);//左右margin
    private final int itemSpacing = (int) getResources().getDimension(R.dimen.login_register_12);//item间隔

    public WrapTextView(Context context) {
        super(context);
    }

    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int minLeft = 0;
        int maxRight = r - l;
        int maxheight = 0;

        int childCount = getChildCount();
        // The row counter starts at 1, so with children present the first row's bottom is height
        // plus spacing.
        int currentLineHeight = 1;//行计数器，从第一行开始
        int currentMeasuredWidth = sideMargin;
        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            // The running width adds each child's width plus the item spacing. With a width of
            // 300, a side margin of 8, spacing of 12 and children 100 wide: 120, then 232, then
            // 344 > 300, which wraps and resets the width to 108 on row 2.
            currentMeasuredWidth += (measuredWidth+itemSpacing);//叠加的
            if (currentMeasuredWidth > maxRight) {
                currentMeasuredWidth = measuredWidth+sideMargin;
                currentLineHeight++;
            }
            int cr = currentMeasuredWidth;
            int cl;
            // Each row's bottom uses the current child's height, so rows line up only when the
            // children are equally tall.
            int cb = maxheight + currentLineHeight*(measuredHeight+itemSpacing);
            int ct;
            if(index==0){
                cl = minLeft+sideMargin;
                ct = cb-measuredHeight;
                child.layout(cl, ct, cr, cb);
            }else{
                // The child ends at the running width, so the second child in the example spans
                // 132 to 232, leaving a gap of 12 after the first child's right edge at 120.
                cl = currentMeasuredWidth-measuredWidth;
                ct = cb-measuredHeight;
                child.layout(cl, ct, cr, cb);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wrap limit subtracts the side margin on both sides, while onLayout wraps against the
        // full width r - l.
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec)-sideMargin*2;

        int childCount = getChildCount();

        int maxWidth = specWidthSize;
        int currentLineWidth = sideMargin;
        int totalHeight = 0;
        int lineCount = 1;

        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);

            if ( index == 0 ) {
                // The first child gets no right padding; every other child gets horizontal padding
                // on both sides.
                child.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
            } else {
                child.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            }

            if (null == child.getBackground()) {
                child.setBackgroundResource(R.drawable.shape_textview_gray);
            }

            child.setOnClickListener(itemClickListener);

            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each child takes its
            // natural size, whatever the space the parent offers.
            child.measure(0, 0);
            int childmeasureWidth = child.getMeasuredWidth();
            int childmeasureHeight = child.getMeasuredHeight();
            currentLineWidth += (childmeasureWidth+itemSpacing);

            if (currentLineWidth > maxWidth) {
                lineCount++;
                currentLineWidth = childmeasureWidth+sideMargin;
            }

            // The total height is the line count times the last child's height plus spacing; with
            // no children it stays 0.
            totalHeight = lineCount * (childmeasureHeight+itemSpacing);
        }
        // The measured width is the spec size minus both margins, whatever the spec mode.
        setMeasuredDimension(maxWidth, totalHeight);
    }

    public void setOnItemClickListener(OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
