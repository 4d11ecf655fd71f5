/*
 * Colors hashtag-style topics that the app has registered. addTopic collects Topic objects.
 * findTopics pairs up '#' positions and keeps a range only when the enclosed text, hashes
 * included, equals a registered name and matches TOPIC_PATTERN. setContentText sets the text and
 * then colors each of those ranges. setTopicText instead colors the whole given string.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreammoments.model.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 添加Topic
 */
public class MyEditText extends AppCompatEditText {
    /**
     * A '#', then one or more characters that are none of '#', '|' or '.', then a closing '#'.
     */
    private static final Pattern TOPIC_PATTERN = Pattern.compile("#([^\\#|.]+)#");
    private TextChangeListener textChangeListener;

    /**
     * Read once per instance, from AppUtils resources, when the field is initialized.
     */
    private int topicColor = AppUtils.getResources().getColor(R.color.edit_input_username_color);
    /**
     * true表示先删除"#"
     */
    private boolean topicBack;
    /**
     * Inclusive index of the closing '#' of the last range found by findTopics, or -1 when none
     * was found.
     */
    private int lastMatchEnd = -1;
    private List<Topic> topics;
    private boolean needJump = false;
    private MyEditText self = this;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 在文字内容中查找topic所在位置
     *
     * @param str
     * @return
     */
    public List<int[]> findTopics(String str) {
        // First pass: collect the index of every '#'.
        char[] arr = str.toCharArray();
        List<Integer> list = new ArrayList<>();
        List<int[]> rangeList = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if (new Character(arr[i]).equals('#')) {
                list.add(i);
            }
        }
        // Each neighbouring pair of '#' indices forms a candidate with both ends inclusive; pairs
        // that touch, as in "##", are skipped.
        for (int i = 0; i < list.size() && i + 1 < list.size(); i++) {
            int range[] = new int[2];
            if (list.get(i) + 1 != list.get(i + 1)) {
                range[0] = list.get(i);
                range[1] = list.get(i + 1);
                // The end index is +1 so the closing '#' is part of the text compared with the
                // topic names.
                String substring = str.substring(range[0], range[1] + 1);
                boolean isExist = false;
                if (topics != null) {
                    for (int j = 0; j < topics.size(); j++) {
                        // The whole "#name#" text must equal the Topic name exactly.
                        if (substring.equals(topics.get(j).getName())) {
                            isExist = true;
                            break;
                        }
                    }
                }
                if (isExist) {
                    if (TOPIC_PATTERN.matcher(substring).matches()) {
                        if (rangeList.size() > 0) {
                            int[] lastRange = rangeList.get(rangeList.size() - 1);
                            // A candidate opening on the previous range's closing '#' is dropped.
                            // For "#a#b#" with "#a#" and "#b#" registered, the '#' indices are 0,
                            // 2 and 4, so only [0,2] is kept.
                            if (lastRange[1] != range[0]) {
                                rangeList.add(range);
                            }
                        } else {
                            rangeList.add(range);
                        }
                    }
                }
            }
        }
        if (rangeList.size() > 0) {
            lastMatchEnd = rangeList.get(rangeList.size() - 1)[1];
        } else {
            lastMatchEnd = -1;
        }
        return rangeList;
    }

    public void addTopic(Topic topic) {
        // Created on first use, so findTopics finds nothing until a topic is added.
        if (topics == null) topics = new ArrayList<>();
        topics.add(topic);
    }

    /**
     * 设置Text的内容
     *
     * @param content
     */
    public void setContentText(String content) {
        // The ranges are end-inclusive, so each span ends at range[1] + 1.
        List<int[]> list = new ArrayList<>();
        List<int[]> topic = findTopics(content);
        list.addAll(topic);
        setText(content);
        for (int i = 0; i < list.size(); i++) {
            self.getEditableText().setSpan(new ForegroundColorSpan(topicColor),
                    list.get(i)[0], list.get(i)[1] + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 是否是删除topic
     *
     * @param topicBack
     */
    public void setIsTopicBack(boolean topicBack) {
        this.topicBack = topicBack;
    }

    /**
     * 监听EditText的内容的改变
     */
    public interface TextChangeListener {
        void onDeleteTopic(boolean changed);
    }

    /**
     * 设置监听
     *
     * @param textChangeListener
     */
    public void setMyTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    /**
     * 设置是否需要跳过
     *
     * @param jump
     */
    public void setNeedJump(boolean jump) {
        needJump = jump;
    }

    /**
     * 设置TopText
     *
     * @param s
     */
    public void setTopicText(String s) {
        // The span covers the whole string, so all of it takes the topic color.
        SpannableString span = new SpannableString(s);
        span.setSpan(new ForegroundColorSpan(topicColor),
                0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(span);
    }
}
