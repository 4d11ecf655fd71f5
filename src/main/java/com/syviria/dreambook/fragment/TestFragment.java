/*
 * Shows one quiz question. On view creation it reads its index from the arguments, takes that Test
 * from the hosting KnowledgePracticeActivity's list and binds it. Binding picks a single-column
 * list or a two-column grid for the options, sizes the question text from its measured width, and
 * installs an OptionAdapter. The check button and refreshAnswerState both read the Test's selected
 * id, where -1 means nothing is chosen. Once an answer is checked, the options are disabled, a
 * right or wrong image is shown, and an optional listener is told.
 */
package com.syviria.dreambook.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.KnowledgePracticeActivity;
import com.syviria.dreambook.adapter.OptionAdapter;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.AppUtil;

public class TestFragment extends Fragment {
    /**
     * The question being shown. It is set from the activity's list in onViewCreated and replaced
     * by bindTest, so click handling and refreshAnswerState need the view to have been created
     * first.
     */
    private Test test;
    private int position;
    private RecyclerView answerList;
    public TextView questionView;
    public View stubView;
    private OptionAdapter adapter;
    private OnCheckAnswerListener listener;
    /**
     * Set by bindTest when the question is wider than two lines of the content width. It is passed
     * to OptionAdapter, and it keeps its earlier value when the question is empty.
     */
    private boolean longQuestion;
    public ImageView answerTipView;
    public Button checkButton;

    /**
     * Stores the index in the arguments bundle, which the fragment framework keeps across
     * recreation. onViewCreated reads it back to pick the Test and to number the question.
     */
    public static TestFragment newInstance(int position) {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.test_item_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be looked up before bindTest touches them.
        initViews(view);
        position = getArguments().getInt("position");
        // Requires the host to be a KnowledgePracticeActivity whose list has an entry at this
        // position; otherwise the cast or the get throws.
        test = ((KnowledgePracticeActivity) getActivity()).getTests().get(position);
        bindTest(test);
    }

    private void initViews(View view) {
        stubView = view.findViewById(R.id.view_stub);
        answerList = (RecyclerView) view.findViewById(R.id.rv_test);
        questionView = (TextView) view.findViewById(R.id.tv_test);
        answerTipView = (ImageView) view.findViewById(R.id.iv_answer_tip);
        checkButton = (Button) view.findViewById(R.id.btn_check_answer);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until an option has been picked.
                if (test.getSelectId() != -1) {
                    refreshAnswerState();
                    if (listener != null) {
                        listener.onAnswerChecked();
                    }
                }
            }
        });
    }

    /**
     * Switches the page between the answering and answered states from the selected id alone, so
     * it can be called again at any time. For example, resetting the selection to -1 and calling
     * it brings back the check button and re-enables the options.
     */
    public void refreshAnswerState() {
        if (test.getSelectId() == -1) {
            checkButton.setVisibility(View.VISIBLE);
            answerTipView.setVisibility(View.GONE);
            // Only the unanswered branch redraws the option list.
            adapter.notifyDataSetChanged();
            answerList.setEnabled(true);
        } else {
            checkButton.setVisibility(View.GONE);
            answerTipView.setVisibility(View.VISIBLE);
            if (test.isAnswerRight()) {
                answerTipView.setImageResource(R.drawable.right_answer);
            } else {
                answerTipView.setImageResource(R.drawable.wrong_answer);
            }
            answerList.setEnabled(false);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setAnswerListener(OnCheckAnswerListener listener) {
        this.listener = listener;
    }

    public void bindTest(Test test) {
        this.test = test;
        // Type 0 lays the options out in one column with a 34dp spacer, and type 1 in a two-column
        // grid with an 18dp spacer. Any other type keeps the previous layout manager and spacer
        // height.
        switch (test.getType()) {
            case 0:
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                answerList.setLayoutManager(linearLayoutManager);
                ViewGroup.LayoutParams layoutParams = stubView.getLayoutParams();
                // Converts dp to pixels; at density 2.0, 34dp becomes 68px.
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34,
                        getResources().getDisplayMetrics());
                stubView.setLayoutParams(layoutParams);
                break;
            case 1:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                answerList.setLayoutManager(gridLayoutManager);
                ViewGroup.LayoutParams layoutParams_Photo = stubView.getLayoutParams();
                layoutParams_Photo.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                        getResources().getDisplayMetrics());
                stubView.setLayoutParams(layoutParams_Photo);
                break;
        }
        String question = test.getQuestion();
        // A null or empty question skips measuring, so text size, max lines and longQuestion stay
        // as they were.
        if (!TextUtils.isEmpty(question)) {
            Paint paint = new Paint();
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
            // Usable width is the screen width minus 15dp on each side; for example, 1080px at
            // density 3 gives 1080 - 90 = 990px.
            float viewWidth = AppUtil.getInstance().getScreenWidth(getActivity()) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()) * 2;
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(question);
            // Text wider than two full lines (1980px in the example above) counts as long and gets
            // smaller 15dp text with up to 12 lines; otherwise it gets 17dp text with up to 8
            // lines.
            if (textWidth > viewWidth * 2) {
                longQuestion = true;
                questionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                questionView.setMaxLines(12);
            } else {
                longQuestion = false;
                questionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                questionView.setMaxLines(8);
            }
        }
        // Numbers from one, so position 0 shows "1."; a null question appears as the text "null"
        // after the number.
        questionView.setText((position + 1) + "." + question);
        // A new adapter is built on every bind, so it always wraps the Test just bound.
        adapter = new OptionAdapter(getActivity(), test, longQuestion);
        answerList.setAdapter(adapter);
        refreshAnswerState();
    }

    /**
     * Implemented by the host to react after an answer is checked. It is called only from the
     * check button, not from refreshAnswerState.
     */
    public interface OnCheckAnswerListener {
        void onAnswerChecked();
    }
}
