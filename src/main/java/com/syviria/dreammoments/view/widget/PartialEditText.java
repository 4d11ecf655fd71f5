/*
 * Colors the commenter-name parts of forwarded-comment text. setTranspondText finds each '/' and
 * the first ':' at or after it. It colors from two characters after the '/' up to, but not
 * including, the ':'; if the ':' is nearer, the range is empty. It then sets the text and moves
 * the caret to the end.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PartialEditText extends AppCompatEditText {
    private Context context;
    /**
     * Used only by later setTranspondText calls; text already set keeps its old color.
     */
    private int specialColor = Color.BLUE;

    public PartialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PartialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private List<int[]> findSpecialRanges(String content) {
        List<Integer> list = new ArrayList<>();
        char[] arr = content.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            if (new Character(arr[i]).equals('/')) {
                list.add(i);
            }
        }

        List<int[]> rangeList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // The search starts at the '/' itself. A '/' with no ':' after it adds no range.
            for (int j = list.get(i); j < arr.length; j++) {
                if (new Character(arr[j]).equals(':')) {
                    int range[] = new int[2];
                    // For "//bob:hi", the '/' at 0 gives [2,5) "bob". The '/' at 1 gives [3,5)
                    // "ob", which lies inside the first range.
                    range[0] = Math.min(list.get(i) + 2, j);
                    range[1] = j;
                    rangeList.add(range);
                    break;
                }
            }
        }
        return rangeList;
    }

    /**
     * Calls the inherited setText directly with the spanned text.
     */
    private void setCustomText(SpannableString text) {
        super.setText(text);
    }

    /**
     * 设置转发评论的text颜色
     *
     * @param specialColor
     */
    public void setSpecialTextColor(int specialColor) {
        this.specialColor = specialColor;
    }


    /**
     * 设置转发中的，评论:转发
     *
     * @param text
     */
    public void setTranspondText(String text) {
        List<int[]> list = findSpecialRanges(text);
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < list.size(); i++) {
            spannableString.setSpan(new ForegroundColorSpan(specialColor), list.get(i)[0], list.get(i)[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The text is set after the loop, so it is shown even when no range is found.
        setCustomText(spannableString);
        // Puts the caret after the last character.
        setSelection(this.length());
    }
}
