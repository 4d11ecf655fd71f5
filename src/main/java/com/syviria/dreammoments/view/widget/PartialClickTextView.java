/*
 * Turns each registered '#...#' topic in its text into a colored, non-underlined clickable span
 * that passes the topic string to OnPartialClickListener. The setText override runs every text
 * through createSpannable, reading topicList at that moment, so setTopicList must be called before
 * the text is set. LinkMovementMethod is installed so the spans get clicks. findHashtagRanges is a
 * static variant that takes every '#' pair without checking a list.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义TextView使文本里面特定文字有点击事件
 */
public class PartialClickTextView extends AppCompatTextView {
    /**
     * 颜色
     */
    private int partialColor = 0xff507daf;
    private Context context;
    /**
     * Built by splitting on commas. Entries are compared whole with the "#...#" text, hashes
     * included.
     */
    private String[] topicList;
    OnPartialClickListener listener;
    /**
     * 查找出topic在text字符串中的位置
     */
    List<int[]> topicRanges;

    public PartialClickTextView(Context context) {
        super(context);
        this.context = context;
    }

    public PartialClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PartialClickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 查找topic，创建指定可点击部分
     *
     * @param text
     * @return
     */
    private SpannableString createSpannable(final CharSequence text) {
        // Replaced on each setText. Every span keeps its index i into this list.
        topicRanges = new ArrayList<>();
        topicRanges.addAll(findKnownTopicRanges(text.toString()));
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < topicRanges.size(); i++) {
            IndexedClickableSpan clickableSpan = new IndexedClickableSpan(i) {
                @Override
                public void onClick(View widget) {
                    int index = getIndex();
                    // Here the range end is exclusive, so the substring holds both '#' characters.
                    listener.onPartialClick(text.toString().substring(topicRanges.get(index)[0], topicRanges.get(index)[1]));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super.updateDrawState is not called, so neither the link color nor the
                    // underline is applied; the ForegroundColorSpan supplies the color.
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(clickableSpan, topicRanges.get(i)[0], topicRanges.get(i)[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(partialColor), topicRanges.get(i)[0], topicRanges.get(i)[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 通过符号#在内容中截取Topic
     *
     * @param content
     * @return
     */
    public static List<int[]> findHashtagRanges(String content) {
        // After a pair is used, i++ skips its closing '#', which therefore cannot open the next
        // topic. For "#a#b#c#" the indices 0, 2, 4, 6 give [0,3] and [4,7]. For "##a#" the
        // touching pair (0,1) is skipped, and (1,3) gives [1,4].
        List<Integer> list = new ArrayList<>();
        char[] arr = content.toCharArray();
        List<int[]> rangeList = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if (new Character(arr[i]).equals('#')) {
                list.add(i);
            }
        }
        for (int i = 0; i < list.size() && i + 1 < list.size(); i++) {
            int range[] = new int[2];
            if (list.get(i) + 1 != list.get(i + 1)) {
                range[0] = list.get(i);
                range[1] = list.get(i + 1) + 1;
                rangeList.add(range);
                i++;
            }
        }
        return rangeList;
    }

    /**
     * 通过符号#在内容中截取Topic,与上面方法一样，不过判断这些topic里面的是否要在.split(,)传递的
     * 集合范围内
     *
     * @param content
     * @return
     */
    public List<int[]> findKnownTopicRanges(String content) {
        List<Integer> list = new ArrayList<>();
        char[] arr = content.toCharArray();
        List<int[]> rangeList = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if (new Character(arr[i]).equals('#')) {
                list.add(i);
            }
        }
        for (int i = 0; i < list.size() && i + 1 < list.size(); i++) {
            int range[] = new int[2];
            if (list.get(i) + 1 != list.get(i + 1)) {
                range[0] = list.get(i);
                range[1] = list.get(i + 1) + 1;
                String substring = content.substring(range[0], range[1]);
                boolean isExist = false;
                // With a null or empty list nothing matches, so no ranges are returned.
                if (topicList != null && topicList.length > 0) {
                    for (int j = 0; j < topicList.length; j++) {
                        if (substring.equals(topicList[j])) {
                            isExist = true;
                            break;
                        }
                    }
                }
                if (isExist) {
                    rangeList.add(range);
                    // The skip happens only on a match, so an unlisted pair's closing '#' can
                    // still open the next candidate. For "#x#a#" with list "#a#", the result is
                    // [2,5].
                    i++;
                }
            }
        }
        return rangeList;
    }

    /**
     * 设置选中的部分的文本处理事件
     */
    public interface OnPartialClickListener {
        void onPartialClick(String partialString);
    }

    /**
     * The index is fixed when the span is built in createSpannable and is read back in onClick.
     */
    abstract class IndexedClickableSpan extends ClickableSpan {
        private int index;

        public IndexedClickableSpan(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * 设置选中文本点击事件的监听
     */
    public void setOnPartialClickListener(OnPartialClickListener listener) {
        this.listener = listener;
    }

    public void setPartialTextColor(int color) {
        partialColor = color;
    }

    /**
     * 创建可点击文本
     *
     * @param text
     * @param type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes "". This also runs for text set during construction, when topicList is
        // still null and no ranges are found.
        final SpannableString spannable = createSpannable(text == null ? "" : text);
        super.setText(spannable, type);
        // Set on every call so the clickable spans respond to touches.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 设置topic的集合
     *
     * @param topicStr
     */
    public void setTopicList(String topicStr) {
        if (StringUtil.isNotEmpty(topicStr)) {
            // No trimming is done, so with "#a#, #b#" the second entry is " #b#" and will not
            // match.
            topicList = topicStr.split(",");
        } else {
            topicList = null;
        }
    }
}
