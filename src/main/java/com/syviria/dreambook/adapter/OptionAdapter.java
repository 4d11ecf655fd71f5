/*
 * Shows the answer options of one Test in a RecyclerView and records the user's single choice back
 * into that Test. createHolder picks a text-only or a picture layout from the test type, and
 * bindOption marks the option whose id equals the test's selected id. Tapping a row writes the
 * tapped option's id and correctness into the Test, then rebinds every row so only the new choice
 * shows as selected. The compact flag shrinks the text and drops the indicator's top margin.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.Option;
import com.syviria.dreambook.model.Test;

/**
 * 选项展示列表，有图片和无图片的分别处理
 */

public class OptionAdapter extends RecyclerView.Adapter {

    private Context context;
    private Test test;
    /**
     * When true, answers use 16dip text and the indicator has no top margin; otherwise answers use
     * 19dip text.
     */
    private boolean compact;

    public OptionAdapter(Context context, Test test,boolean compact) {
        this.context = context;
        this.test = test;
        this.compact =compact;
    }

    public OptionHolder createHolder(ViewGroup parent, int viewType) {
        OptionHolder optionHolder = null;
        View itemView;
        // Type 0 uses the text layout and type 1 the picture layout; for any other type
        // optionHolder stays null.
        switch (test.getType()) {
            case 0: // 文字选项
                itemView = LayoutInflater.from(context).inflate(R.layout.test_word_type_item, parent, false);
                optionHolder = new OptionHolder(itemView);
                break;
            case 1: // 图片选项
                itemView = LayoutInflater.from(context).inflate(R.layout.test_pic_type_item, parent, false);
                optionHolder = new PicOptionHolder(itemView);
                break;
            default:
                break;
        }
        return optionHolder;
    }

    public void bindOption(OptionHolder holder, int position) {
        Option option = test.getOptions().get(position);
        holder.answerText.setText(option.getAnswer());
        // The Option is kept on the text view so the holder's click handler can tell which option
        // it is showing.
        holder.answerText.setTag(option);
        // Selection is read from the Test on every bind, so recycled holders always reflect the
        // current choice.
        if (test.getSelectId() == option.getId()) {
            holder.answerText.setSelected(true);
            holder.indicator.setSelected(true);
        } else {
            holder.answerText.setSelected(false);
            holder.indicator.setSelected(false);
        }

        if (holder instanceof PicOptionHolder) {

            // For picture options the whole item and its background follow the text view's
            // selected state set just above.
            if (holder.answerText.isSelected()) {
                ((PicOptionHolder) holder).itemView.setSelected(true);
                ((PicOptionHolder) holder).picBackground.setVisibility(View.VISIBLE);
            } else {
                ((PicOptionHolder) holder).itemView.setSelected(false);
                ((PicOptionHolder) holder).picBackground.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().load(option.getImgPath(), ((PicOptionHolder) holder).picture);
        }
    }

    @Override
    public int getItemCount() {
        return test.getOptions().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOption((OptionHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Adds the picture and its selection background to the views of a text option.
     */
    private class PicOptionHolder extends OptionHolder {
        public ImageView picture;
        public View picBackground;

        public PicOptionHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.iv_pic);
            picBackground = itemView.findViewById(R.id.test_pic_bg);
        }
    }

    public class OptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView answerText;
        protected View indicator;

        public OptionHolder(View itemView) {
            super(itemView);
            answerText = (TextView) itemView.findViewById(R.id.rb);
            indicator = itemView.findViewById(R.id.view);
            if (compact) {
                answerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // The indicator's parent must be a LinearLayout, since its params are cast to
                // LinearLayout.LayoutParams.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                params.topMargin = 0;
                indicator.setLayoutParams(params);
            } else {
                answerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Option selected = (Option) answerText.getTag();
            // The Test is shared with the caller, so its selected id and answer correctness change
            // as soon as an option is tapped.
            test.setSelectId(selected.getId());
            test.setAnswerRight(selected.isCorrect());
            // Rebinds all rows so the previously selected option loses its highlight.
            notifyDataSetChanged();
        }
    }
}
