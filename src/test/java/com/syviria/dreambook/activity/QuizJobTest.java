package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The book quiz: from a book's store page to the quiz, answered below and above the pass mark. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp")
public class QuizJobTest {
    static final String GUID = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    /** Logs in, opens the book's store page and taps its quiz button; returns the quiz once its questions show. */
    static ExamActivity openQuiz(String account) throws Exception {
        AppRun.server().addUser(account, "pw" + account, account);
        org.robolectric.android.controller.ActivityController<MainManageActivity> start = AppRun.startToMain();
        MainManageActivity main = start.get();
        AppRun.logIn(start, account, "pw" + account);
        StoreBook book = new StoreBook();
        book.setGUID(GUID);
        ARUtil.getInstance().openBookDetail(main, book, 0);
        BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        AppRun.runFor(1000);
        detail.findViewById(R.id.iv_question).performClick();
        final ExamActivity exam = AppRun.follow(ExamActivity.class).get();
        assertTrue(AppRun.runUntil(() -> exam.getQuestionList().size() == 2, 10000));
        AppRun.runFor(500);
        return exam;
    }

    /** Ticks the answer with this text on the page shown, then taps next / commit. */
    static void answer(ExamActivity exam, String text) throws Exception {
        ViewPager pager = (ViewPager) exam.findViewById(R.id.vp_practice);
        RecyclerView list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                list = (RecyclerView) page.findViewById(R.id.rv_test);
            }
        }
        AppRun.inRow(list, text, R.id.answer_image).performClick();
        exam.findViewById(R.id.next_btn).performClick();
        AppRun.runFor(800);
    }

    static JSONArray records() throws Exception {
        return JSON.parseObject(AppRun.server().dump()).getJSONArray("examRecords");
    }

    @Test
    public void quizBelowAndAbovePassMark() throws Exception {
        ExamActivity exam = openQuiz("13900022201");
        int before = records().size();
        answer(exam, "On a boat");
        answer(exam, "The lamp");
        AppRun.runFor(1500);
        // one of two right: 50, below the mark, the pass card has no percentage
        JSONObject last = records().getJSONObject(records().size() - 1);
        assertEquals(before + 1, records().size());
        assertEquals(50, last.getIntValue("accuracy"));
        assertEquals("你完成了《The Lighthouse Cat quiz》闯关，继续加油！",
                ((TextView) exam.findViewById(R.id.pass_text)).getText().toString());

        exam = openQuiz("13900022202");
        answer(exam, "In a lighthouse");
        answer(exam, "The lamp");
        AppRun.runFor(1500);
        assertEquals(100, records().getJSONObject(records().size() - 1).getIntValue("accuracy"));
        assertTrue(((TextView) exam.findViewById(R.id.pass_text)).getText().toString().contains("100%"));
    }

    /** After a passed quiz the spinner goes and the pass card is offered for sharing (the user picks WeChat). */
    @Test
    public void passedQuizSharesThePassCard() throws Exception {
        ExamActivity exam = openQuiz("13900022204");
        answer(exam, "In a lighthouse");
        cn.sharesdk.onekeyshare.OnekeyShare.setNextPlatform(cn.sharesdk.wechat.friends.Wechat.NAME);
        answer(exam, "The lamp");
        assertTrue(AppRun.runUntil(() -> cn.sharesdk.framework.ShareSDK.getLastShared() != null, 5000));
        assertEquals(MXRConstant.PASS_THROUGH_OUT, cn.sharesdk.framework.ShareSDK.getLastShared().get("imagePath"));
        assertEquals(android.view.View.GONE, exam.findViewById(R.id.exam_progressBar).getVisibility());
    }

    @Test
    public void commitWithoutAnAnswerAsksForOne() throws Exception {
        ExamActivity exam = openQuiz("13900022203");
        exam.findViewById(R.id.next_btn).performClick();
        assertEquals("本题应选1个答案", AppRun.latestToastText());
        assertEquals(0, ((ViewPager) exam.findViewById(R.id.vp_practice)).getCurrentItem());
    }
}
