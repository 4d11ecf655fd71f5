/*
 * Keeps a colored topic string pinned at the start of the text and stops the user from editing it.
 * setTopicContent writes the topic, colors it and records its length. addTopicWatcher must be
 * called for the protection to work: the TopicTextWatcher it installs snapshots the text before
 * each change and writes the snapshot back whenever an edit starts inside the topic. The restoring
 * flag keeps the watcher from reacting to its own setText calls. Every change is then passed to
 * the optional ContentNumberListener.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syviria.dreambook.R;

/**
 * 该类是针对topic处理的EditText
 */
public class BindEditText extends EditText {
    /**
     * Set by setTopicContent so that the watcher lets the change made by its own setText through,
     * skipping the trailing '#' removal; the watcher clears it in its final else branch.
     */
    private boolean topicSet;
    /**
     * 上下文引用
     */
    private Context context;
    /**
     * topic的字符表示，例如：#我为什么读书呢#
     */
    private String topic;
    /**
     * 长度
     */
    private int topicLength;
    /***
     * 检测用户输入的内容的数量，用于控制topic的输入
     */
    private ContentNumberListener contentNumberListener;

    public BindEditText(Context context) {
        super(context);
        this.context = context;
    }

    public BindEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BindEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 添加TextWatcher类来完成Topic显示及退出对EditText控制能力
     */
    public void addTopicWatcher() {
        addTextChangedListener(new TopicTextWatcher());
    }

    /**
     * 设置检测内容操作
     *
     * @param contentNumberListener
     */
    public void setDetectContentNumberListener(ContentNumberListener contentNumberListener) {
        this.contentNumberListener = contentNumberListener;
    }

    /**
     * 设置topic
     */
    public void setTopicContent(String topic) {
        topicSet = true;
        this.topic = topic;
        // Zeroed before setText so the watcher's start < topicLength test, where start is 0, does
        // not read the new topic as an edit of the old one and roll it back.
        topicLength = 0;
        setText(topic);
        // Exclusive on both ends, so text typed right after the topic does not take on the topic
        // color.
        getEditableText().setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.edit_input_username_color)),
                0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        topicLength = topic.length();
        // Puts the caret just after the topic, where the user's own text begins.
        setSelection(topicLength);
    }

    /**
     * 检测内容变化
     */
    public interface ContentNumberListener {
        void onContentChanged(CharSequence s, int start, int before, int count);
    }

    /**
     * 重写TextWatcher方法对EditText进行控制
     */
    private class TopicTextWatcher implements TextWatcher {
        /**
         * EditText前一个内容
         */
        private String lastText;
        /**
         * 是否是恢复操作
         */
        private boolean restoring;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The snapshot is taken only outside a restore, so lastText always holds the last
            // accepted text.
            if (!restoring) {
                lastText = s.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!restoring) {
                // Any change starting inside the topic is undone. For example, with "#abc#"
                // (length 5), deleting at index 4 gives start 4 < 5, so lastText is put back. The
                // color is set again because setText with a plain String brings no spans.
                if (start >= 0 && start < topicLength) {
                    restoring = true;
                    setText(lastText);
                    setSelection(lastText.length());
                    getEditableText().setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.edit_input_username_color)),
                            0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    restoring = false;
                } else if (before < count && !topicSet) {
                    // Reached for an insertion (count > before, so s is non-empty) when no topic
                    // was just set. The last character of the whole text is checked, not the typed
                    // one. For example, "hi" plus "#" gives "hi#", which is cut back to "hi".
                    int lastTopicIndex = s.length() - 1;
                    if ('#' == s.charAt(lastTopicIndex)) {
                        /**
                         * 先让restoring置为true防止再次回调text方法，然后删除尾部的#符号，
                         * 之后设置EditText的光标位置，最后让restoring重新回来false
                         */
                        restoring = true;
                        s = s.subSequence(0, s.length() - 1);
                        setText(s);
                        setSelection(s.length());
                        restoring = false;
                    }
                } else {
                    /**
                     * topicSet为true时表示该操作是外部设置topic，置为false，当再次有内部处理操作时生效
                     */
                    topicSet = false;
                }
            }
            // After a trailing '#' is cut, s is the shortened sequence, so the listener sees the
            // text without it.
            if (contentNumberListener != null) {
                /**
                 * 将输入的文字通知外层
                 */
                contentNumberListener.onContentChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
