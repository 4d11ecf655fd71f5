/*
 * Shows a list of answer options for a question, each with a letter prefix and a chosen or
 * unchosen image, and lets taps on the image change which answers are chosen. The choice state
 * lives on the shared Answer objects, so the holder's click handler changes the list and redraws
 * it, and onBindViewHolder reads the flag back to pick the image. Whether several answers may be
 * chosen is decided by the first answer's multiselect flag.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Answer;

import java.util.List;

public class AnswerAdapter extends RecyclerView.Adapter {
    private List<Answer> answers;
    /**
     * Prefixes are picked by position: position 0 gets "A." and position 7 gets "H.". Binding
     * reads labels[position], so the list is expected to hold at most eight answers.
     */
    private String[] labels = {"A.","B.","C.","D.","E.","F.","G.","H."};
    private Context context;

    public AnswerAdapter(List<Answer> answers , Context context){
        this.answers = answers;
        this.context = context;
    }

    public class AnswerHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView content;
        private ImageView choiceImage;

        public AnswerHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.answer_content);
            choiceImage = (ImageView) itemView.findViewById(R.id.answer_image);
            // Only the image listens for taps, so tapping the answer text does nothing.
            choiceImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.answer_image:
                    // The first answer's flag governs the whole list, so every answer should carry
                    // the same value.
                    if (answers.get(0).isMultiselect()){
                        if (answers.get(getAdapterPosition()).isChoose()){
                            answers.get(getAdapterPosition()).setChoose(false);
                        }else{
                            answers.get(getAdapterPosition()).setChoose(true);
                        }
                    }else{
                        // In single-select mode every answer is cleared before the tapped one is
                        // set, so at most one stays chosen. For example, tapping C after B leaves
                        // only C set.
                        for (Answer answer: answers){
                            answer.setChoose(false);
                        }
                        answers.get(getAdapterPosition()).setChoose(true);
                    }
                    // A full refresh is needed because in single-select mode the images of other
                    // rows change too.
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return answers == null ? 0 : answers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AnswerHolder answerHolder = (AnswerHolder) holder;
        Answer answer = answers.get(position);
        // The label and the word are joined with no space: position 1 with the word "cat" shows
        // "B.cat".
        answerHolder.content.setText(labels[position] + answer.getAnswerContent().getWord());
        if (answers.get(position).isChoose()) {
            answerHolder.choiceImage.setImageResource(R.drawable.choose_answer);
        } else {
            answerHolder.choiceImage.setImageResource(R.drawable.unchoose_answer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with a null parent, so the layout parameters of the layout's root
        // are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.exam_adapter_layout,null);
        return new AnswerHolder(view);
    }
}
