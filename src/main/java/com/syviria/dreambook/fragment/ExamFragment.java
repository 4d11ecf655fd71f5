/*
 * Shows one exam question, chosen by the position argument, with its answers in a vertical
 * RecyclerView. onViewCreated reads the position, takes the question list from the host
 * ExamActivity, builds the list and then sets the question text. The text is marked multi-select
 * when more than one answer is correct.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.adapter.AnswerAdapter;
import com.syviria.dreambook.model.Answer;
import com.syviria.dreambook.model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目单选多选的fragment
 */
public class ExamFragment extends Fragment{

    public TextView questionView;
    private RecyclerView answerRecycler;
    private AnswerAdapter answerAdapter;
    private int position;
    /**
     * Both lists stay empty until onViewCreated replaces them with the host's data.
     */
    private List<Answer> answers = new ArrayList<Answer>();
    private List<Question> questions = new ArrayList<Question>();

    public static ExamFragment newInstance(int position) {
        ExamFragment examFragment = new ExamFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        examFragment.setArguments(bundle);
        return examFragment;
    }

    private void bindQuestion() {
        // Starts with the single-choice suffix, which is overwritten below when several answers
        // are correct.
        questionView.setText(questions.get(position).getQuestionContent().getWord() + getString(R.string.single_check));

        int multiCount = 0;
        for (Answer answer : answers) {
            // Counts answers whose correct value is 1: with values 1, 0, 1 the count is 2, so the
            // question becomes multi-select.
            multiCount =  (answer.getCorrect() == 1) ? ++multiCount : multiCount;
        }
        if (multiCount > 1) {
            // Only the first answer is flagged multiselect, and the count itself is stored on the
            // question.
            answers.get(0).setMultiselect(true);
            questions.get(position).setMultiCount(multiCount);
            questionView.setText(questions.get(position).getQuestionContent().getWord() + getString(R.string.move_check));
        }

    }

    private void initViews(View view) {

        questionView = (TextView) view.findViewById(R.id.exam_test);
        answerRecycler = (RecyclerView) view.findViewById(R.id.rv_test);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        answerRecycler.setLayoutManager(linearLayoutManager);
        // The adapter gets the answers list as it stands, so answers must be assigned before
        // initViews runs.
        answerAdapter = new AnswerAdapter(answers, getActivity());
        answerRecycler.setAdapter(answerAdapter);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the arguments set by newInstance, and the host must be an ExamActivity for the
        // cast below.
        position = getArguments().getInt("position");
        questions =  ((ExamActivity) getActivity()).getQuestionList();

        // With a null or empty question list, answers keeps its empty list.
        if (questions != null && questions.size() > 0) {
            answers = questions.get(position).getAnswer();
        }
        initViews(view);
        bindQuestion();
    }
}
