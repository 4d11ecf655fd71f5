/*
 * Runs a practice quiz for a book chapter. ExamRepository loads the exam, up to the requested
 * number of random tests is drawn, and each test is paged in a ViewPager as a TestFragment that
 * knows only its position. Fragments report a checked answer through onAnswerChecked. The activity
 * then counts correct answers and moves to the next page after 1 s. After the last page it opens
 * KnowledgeTestUploadFragment with the totals and the unlock score. The tests list is shared with
 * the adapter and exposed through getTests. resetTests reshuffles it in place and rebinds the live
 * fragments.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.KnowledgeTestUploadFragment;
import com.syviria.dreambook.fragment.TestFragment;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.unlock.ExamRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class KnowledgePracticeActivity extends AppCompatActivity implements View.OnClickListener, TestFragment.OnCheckAnswerListener {

    private ViewPager viewPager;
    /**
     * Starts as the count requested in the intent, then is replaced by the number actually drawn,
     * which can be smaller.
     */
    private int testCount = 0;
    private int chapterId;
    private int pertainChapterId;
    /**
     * Page index from the last onPageSelected; onAnswerChecked scores the test at this index.
     */
    private int currentIndex;
    private long lastClickTime = 0;
    private int correctCount;
    private String bookGuid;
    private TextView testNumberText;
    private ProgressBar progressBar;
    private boolean finished;
    private float unlockScore;
    private String courseId;
    /**
     * Records each index whose answer was checked; cleared by resetTests.
     */
    private HashMap<Integer, Boolean> answered = new HashMap<>();
    private List<Test> tests = new ArrayList<>();
    private Handler handler = new Handler();
    TestPagerAdapter pagerAdapter;

    /**
     * Colors the part of the formatted text before the first '/'. Position is zero-based, so
     * position 2 of 10 shows 3 as the current number.
     */
    private void showTestNumber(int position) {
        String text = getString(R.string.test_num, position + 1, testCount);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.practice_color));
        spannableStringBuilder.setSpan(colorSpan, 0, text.indexOf("/"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        testNumberText.setText(spannableStringBuilder);
    }

    private void initViews() {
        // A chapterID of -1, the default when the extra is missing, falls back to
        // pertain_chapterID.
        ExamRepository.getInstance().loadExamination(bookGuid, chapterId == -1 ? pertainChapterId : chapterId);
        tests.clear();
        tests.addAll(ExamRepository.getInstance().getRandomTests(testCount));
        testCount = tests.size();
        // When no tests are drawn the quiz can't run, so it shows the download error and finishes;
        // this branch also keeps the progress math from dividing by zero.
        if (testCount == 0) {
            Toast.makeText(this, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            View finishButton = findViewById(R.id.iv_finish);
            viewPager = (ViewPager) findViewById(R.id.vp_practice);
            pagerAdapter = new TestPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            testNumberText = (TextView) findViewById(R.id.tv_test_num);
            progressBar = (ProgressBar) findViewById(R.id.test_progress);
            // Progress uses integer division: with 8 tests the first page shows 12, page index 3
            // shows 4*100/8 = 50, and the last page shows 100.
            progressBar.setProgress(100 / testCount);
            showTestNumber(0);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    showTestNumber(position);
                    progressBar.setProgress((position + 1) * 100 / testCount);
                    currentIndex = position;
                }
            });
            finishButton.setOnClickListener(this);
        }
    }

    /**
     * Clears each selection to -1, shuffles each test's options and then the test order, rebinds
     * the fragments that are alive to the new order, and jumps to the first page without
     * animation.
     */
    public void resetTests() {
        finished = false;
        answered.clear();
        correctCount = 0;
        for (Test test : tests) {
            test.setSelectId(-1);
            Collections.shuffle(test.getOptions());
        }
        Collections.shuffle(tests);
        pagerAdapter.refreshFragments();
        viewPager.setCurrentItem(0, false);
    }

    @Override
    public void onAnswerChecked() {
        Test currentTest = tests.get(currentIndex);
        if (currentTest.isAnswerRight()) {
            correctCount++;
        }
        answered.put(currentIndex, true);
        // The page is captured now and compared after 1 s. On the last page the quiz is marked
        // finished and the upload dialog opens. Otherwise the pager advances only if the user
        // hasn't swiped away during the delay.
        final int current = viewPager.getCurrentItem();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current + 1 == testCount) {
                    finished = true;
                    showUploadDialog();
                } else {
                    if (current == currentIndex) {
                        viewPager.setCurrentItem(current + 1, true);
                    }
                }
            }
        }, 1000);
    }

    public void showUploadDialog() {
        KnowledgeTestUploadFragment fragment = KnowledgeTestUploadFragment.newInstance(tests.get(0), courseId, bookGuid, testCount, correctCount, unlockScore);
        fragment.show(getSupportFragmentManager(), "knowledgeTestUploadFragment");
    }

    public List<Test> getTests() {
        return tests;
    }

    @Override
    public void onClick(View v) {
        // Math.abs keeps the 800 ms debounce working even if the clock moves backward.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_finish:
                // After the last answer the screen closes at once; mid-quiz, a confirm dialog asks
                // first.
                if (finished) {
                    finish();
                } else {
                    DialogFactory.buildDefaultDialog(KnowledgePracticeActivity.this).getBuilder().content(getResources().getString(R.string.exit_test_2))
                            .positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    }).negativeText(getResources().getString(R.string.cancel_message)).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_practice_layout);
        Intent intent = getIntent();
        testCount = intent.getIntExtra("testCount", 0);
        // The intent's integer is read as a percentage, so 80 becomes 0.8.
        unlockScore = (float) intent.getIntExtra("unlockScore", 0) / 100;
        chapterId = intent.getIntExtra("chapterID", -1);
        pertainChapterId = intent.getIntExtra("pertain_chapterID", -1);
        bookGuid = intent.getStringExtra("bookGuid");
        courseId = intent.getStringExtra("courseID");
        initViews();
    }

    private class TestPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Holds the fragments attached at each position so refreshFragments can rebind them after
         * a reshuffle.
         */
        SparseArray<TestFragment> fragments = new SparseArray<>();

        public TestPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshFragments() {
            if (fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    TestFragment fragment = fragments.valueAt(i);
                    int position = fragment.getPosition();
                    // Each fragment is rebound to the test now at its own position in the shuffled
                    // list.
                    fragment.bindTest(tests.get(position));
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is removed when a page is destroyed, so only attached fragments get
            // rebound.
            fragments.delete(position);
        }

        @Override
        public int getCount() {
            return tests.size();
        }


        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // The fragment gets only its position and reports checked answers back to this
            // activity.
            TestFragment fragment = TestFragment.newInstance(position);
            fragment.setAnswerListener(KnowledgePracticeActivity.this);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can reuse an existing fragment without calling getItem, so live
            // fragments are recorded here rather than in getItem.
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            fragments.append(position, (TestFragment) fragment);
            return fragment;
        }
    }

}
