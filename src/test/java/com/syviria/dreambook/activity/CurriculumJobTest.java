package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.model.Curriculum;
import com.syviria.dreambook.util.CurriculumManager;
import com.syviria.dreambook.util.unlock.UnlockPreferences;
import com.syviria.dreambook.view.dialog.CanBabyTipDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A curriculum book (type 106) shows its courses as a schedule of pages; passing a course's practice opens
 * the next course, a failed one keeps it closed, and a missed day ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp")
public class CurriculumJobTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    static MainManageActivity logIn(String account) throws Exception {
        AppRun.server().addUser(account, "pw" + account, account);
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, account, "pw" + account);
        return main.get();
    }

    /** Places the book where its download leaves it and opens it as the shelf does. */
    static ActivityController<MXRARActivity> open(MainManageActivity main) throws Exception {
        final ActivityController<MXRARActivity> reader = AppRun.openBook(main,
                AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "106", 2, ""), MXRARActivity.class);
        reader.get().MsgRemoveGameLoadingView(); // the engine has loaded its scene
        assertTrue(AppRun.runUntil(() -> schedule(reader.get()) != null
                && schedule(reader.get()).getView().getVisibility() == View.VISIBLE, 10000));
        return reader;
    }

    static CurriculumScheduleReadFragment schedule(MXRARActivity reader) {
        Fragment f = reader.getSupportFragmentManager().findFragmentById(R.id.content);
        return f instanceof CurriculumScheduleReadFragment && f.getView() != null ? (CurriculumScheduleReadFragment) f : null;
    }

    /** Which pages of the schedule are still covered (courses not reached), e.g. "-++". */
    static String covered(MXRARActivity reader) {
        ViewGroup photos = (ViewGroup) schedule(reader).getView().findViewById(R.id.ll_photos);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < photos.getChildCount(); i++) {
            out.append(photos.getChildAt(i).findViewById(R.id.iv_mark_bg).getVisibility() == View.VISIBLE ? '+' : '-');
        }
        return out.toString();
    }

    /**
     * The engine tells the reader the course is seen; its answer button opens the test tip and the practice, answered
     * by the first word of each question ("Who=The cat;"); the result goes back through the tip to the reader.
     */
    static String practise(MXRARActivity reader, String answers) throws Exception {
        int records = CoursePracticeJobTest.records().size();
        reader.MsgShowAnserView();
        schedule(reader).getView().findViewById(R.id.iv_answer).performClick();
        Intent tipIntent = AppRun.nextStarted(TestTipActivity.class);
        TestTipActivity tip = Robolectric.buildActivity(TestTipActivity.class, tipIntent).setup().get();
        tip.findViewById(R.id.btn_go_test).performClick();
        Intent practiceIntent = AppRun.nextStarted(KnowledgePracticeActivity.class);
        KnowledgePracticeActivity practice =
                Robolectric.buildActivity(KnowledgePracticeActivity.class, practiceIntent).setup().get();
        for (int i = 0; i < practice.getTests().size(); i++) {
            String first = practice.getTests().get(i).getQuestion().split(" ")[0] + "=";
            int at = answers.indexOf(first) + first.length();
            CoursePracticeJobTest.answer(practice, answers.substring(at, answers.indexOf(';', at)));
        }
        DialogFragment result = (DialogFragment) practice.getSupportFragmentManager()
                .findFragmentByTag("knowledgeTestUploadFragment");
        String shown = AppRun.texts(result.getView());
        result.getView().findViewById(R.id.iv_finish).performClick();
        shadowOf(tip).receiveResult(practiceIntent, shadowOf(practice).getResultCode(), shadowOf(practice).getResultIntent());
        assertTrue(tip.isFinishing());
        shadowOf(reader).receiveResult(tipIntent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        assertTrue(AppRun.runUntil(() -> CoursePracticeJobTest.records().size() > records, 10000)); // the upload
        return tipIntent.getStringExtra("courseID") + ": " + shown;
    }

    static JSONObject lastRecord() throws Exception {
        return CoursePracticeJobTest.records().getJSONObject(CoursePracticeJobTest.records().size() - 1);
    }

    @Test
    public void passingACourseOpensTheNextAndTheLastOffersASharing() throws Exception {
        MXRARActivity reader = open(logIn("13900065001")).get();
        assertEquals("-++", covered(reader));
        assertEquals(0, CurriculumManager.getInstance().getScanIndex(reader, LIGHTHOUSE));

        // one of two right, under the course's 60: the next course stays closed
        String shown = practise(reader, "Who=The cat;Where=In the harbour;");
        assertTrue(shown, shown.startsWith("lesson1: ") && shown.contains(reader.getString(R.string.test_failed)));
        assertEquals("-++", covered(reader));
        assertEquals(0, CurriculumManager.getInstance().getScanIndex(reader, LIGHTHOUSE));
        assertEquals(1, lastRecord().getIntValue("questionRightNum"));

        // both right: lesson 2 opens on page 2
        practise(reader, "Who=The cat;Where=At the top;");
        assertEquals("--+", covered(reader));
        assertEquals(1, CurriculumManager.getInstance().getScanIndex(reader, LIGHTHOUSE));
        assertTrue(UnlockPreferences.isUnlocked(reader, LIGHTHOUSE, "lesson1"));
        assertEquals(2, lastRecord().getIntValue("questionRightNum"));
        assertEquals(LIGHTHOUSE, lastRecord().getString("bookGuid"));

        // the last course passed: the reader offers to share it
        assertTrue(practise(reader, "What=A storm;").startsWith("lesson2: "));
        assertNotNull(reader.getFragmentManager().findFragmentByTag("canBabyShareDialog"));
        assertEquals(2, lastRecord().getIntValue("subjectSectionId"));
    }

    @Test
    public void aMissedDayEndsTheRunAndClearsItsRecords() throws Exception {
        MainManageActivity main = logIn("13900065002");
        ActivityController<MXRARActivity> first = open(main);
        practise(first.get(), "Who=The cat;Where=At the top;");
        AppRun.closeReader(first);

        // three days later the run is over: leaving deletes its records and unlocks
        Curriculum kept = CurriculumManager.getInstance().getCurriculum(main, LIGHTHOUSE);
        kept.setLastScanDate(day(-3));
        CurriculumManager.getInstance().saveCurriculum(main, LIGHTHOUSE, kept);
        final MXRARActivity late = open(main).get();
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CanBabyTipDialog, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(AppRun.runUntil(late::isFinishing, 10000));
        int user = AppRun.server().findUser("13900065002").getIntValue("userId");
        for (Object r : CoursePracticeJobTest.records()) {
            assertFalse(((JSONObject) r).getIntValue("userId") == user);
        }
        assertFalse(UnlockPreferences.isUnlocked(late, LIGHTHOUSE, "lesson1"));
        assertEquals(-1, CurriculumManager.getInstance().getScanIndex(late, LIGHTHOUSE));
    }

    /** The date, as the curriculum keeps it (yyyyMMdd), days from today. */
    static int day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
    }
}
