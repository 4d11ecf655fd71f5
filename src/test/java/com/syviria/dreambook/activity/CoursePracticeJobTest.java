package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.unlock.UnlockPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Course practice: the course's test tip, then the practice on the questions of the book's examination file, its
 * result against the course's pass mark, the unlock and the record sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp")
public class CoursePracticeJobTest {
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /** Logs in, places the course book and opens its first course's test tip with the intent the reader sends. */
    static TestTipActivity openTip(String account) throws Exception {
        AppRun.server().addUser(account, "pw" + account, account);
        AppRun.logIn(AppRun.startToMain(), account, "pw" + account);
        AppRun.placeBook(OTTERS, "Counting with Otters", "5", 1, "");
        String dir = ARUtil.getInstance().getAppDir(OTTERS);
        BookParser.getInstance().loadBook(OTTERS, dir, dir + "/others/config.xml");
        CardCourse course = BookParser.getInstance().getCardCourses().get(0);
        // as CurriculumScheduleReadFragment.startTestTip puts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestTipActivity.class)
                .putExtra("unlockScore", course.getLockScore()).putExtra("testCount", course.getTestPaperCount())
                .putExtra("chapterID", course.getChapterID()).putExtra("pertain_chapterID", course.getParentChapterID())
                .putExtra("bookGuid", OTTERS).putExtra("courseID", course.getCardName())
                .putExtra("parentChapterID", course.getParentChapterID());
        return Robolectric.buildActivity(TestTipActivity.class, intent).setup().get();
    }

    /** Taps the option with this text on the practice's page shown and then "check". */
    static void answer(KnowledgePracticeActivity practice, String text) throws Exception {
        ViewPager pager = (ViewPager) practice.findViewById(R.id.vp_practice);
        // the page of the current test (a smooth scroll does not move without drawing)
        View page = AppRun.inRow(pager, (pager.getCurrentItem() + 1) + ".", View.NO_ID);
        AppRun.inRow(page.findViewById(R.id.rv_test), text, View.NO_ID).performClick();
        page.findViewById(R.id.btn_check_answer).performClick();
        AppRun.runFor(1500);
    }

    static JSONArray records() throws Exception {
        return JSON.parseObject(AppRun.server().dump()).getJSONArray("testRecords");
    }

    static KnowledgePracticeActivity practise(String account) throws Exception {
        TestTipActivity tip = openTip(account);
        tip.findViewById(R.id.btn_go_test).performClick();
        return AppRun.follow(KnowledgePracticeActivity.class).get();
    }

    @Test
    public void practiceBelowThenAboveThePassMark() throws Exception {
        KnowledgePracticeActivity practice = practise("13900022211");
        assertEquals(2, practice.getTests().size()); // only chapter 1's questions of the file
        int before = records().size();
        // one of two: 50% under the course's 60
        answer(practice, practice.getTests().get(0).getQuestion().contains("first") ? "Four" : "Two");
        answer(practice, practice.getTests().get(1).getQuestion().contains("first") ? "One" : "Five");
        DialogFragment result = (DialogFragment) practice.getSupportFragmentManager()
                .findFragmentByTag("knowledgeTestUploadFragment");
        assertEquals(practice.getString(R.string.test_failed),
                ((TextView) result.getView().findViewById(R.id.tv_test_result)).getText().toString());
        assertFalse(UnlockPreferences.isUnlocked(practice, OTTERS, "course1"));
        AppRun.runUntil(() -> records().size() > before, 5000);
        JSONObject sent = records().getJSONObject(records().size() - 1);
        assertEquals(before + 1, records().size());
        assertEquals(1, sent.getIntValue("questionRightNum"));
        assertEquals(2, sent.getIntValue("questionTotalNum"));
        assertEquals(1, sent.getIntValue("subjectChapterId"));

        // "do again", both right: passed, the course unlocks and the reader is told so
        result.getView().findViewById(R.id.btn_continue).performClick();
        AppRun.runFor(500);
        answer(practice, practice.getTests().get(0).getQuestion().contains("first") ? "One" : "Five");
        answer(practice, practice.getTests().get(1).getQuestion().contains("first") ? "One" : "Five");
        assertTrue(UnlockPreferences.isUnlocked(practice, OTTERS, "course1"));
        assertEquals("course1", UnlockPreferences.getValue(practice, OTTERS));
        assertTrue(org.robolectric.Shadows.shadowOf(practice).getResultIntent().getBooleanExtra("firstUnlock", false));
        AppRun.runUntil(() -> records().size() > before + 1, 5000);
        assertEquals(2, records().getJSONObject(records().size() - 1).getIntValue("questionRightNum"));
    }

    @Test
    public void knowledgeTreeShowsThePractisedBookAndOpensItsTree() throws Exception {
        KnowledgePracticeActivity practice = practise("13900022212");
        int before = records().size();
        answer(practice, practice.getTests().get(0).getQuestion().contains("first") ? "One" : "Five");
        answer(practice, practice.getTests().get(1).getQuestion().contains("first") ? "One" : "Five");
        AppRun.runUntil(() -> records().size() > before, 5000);
        // the upload counts for section 1 of the book's two on the server: the tree lists the book
        MyKnowledgeTreeActivity trees = Robolectric.buildActivity(MyKnowledgeTreeActivity.class,
                new Intent(practice, MyKnowledgeTreeActivity.class)).setup().get();
        AppRun.runUntil(() -> trees.findViewById(R.id.fl_content).getVisibility() == View.VISIBLE, 5000);
        View grid = trees.findViewById(R.id.gv_knowledge_tree);
        assertEquals(View.VISIBLE, trees.findViewById(R.id.fl_content).getVisibility());
        assertTrue(AppRun.texts(grid).contains("Counting with Otters"));
        AppRun.inRow(grid, "Counting with Otters", R.id.ll_item).performClick();
        Intent tree = AppRun.nextStarted(DreamTreeActivity.class);
        assertEquals(OTTERS, tree.getStringExtra("booKGuid"));
        DreamTreeActivity dream = Robolectric.buildActivity(DreamTreeActivity.class, tree).setup().get();
        java.util.Map<String, View> nodes = new java.util.HashMap<>();
        assertTrue(AppRun.runUntil(() -> sections(dream.getWindow().getDecorView(), nodes).size() == 2, 10000));
        java.util.Map<String, Integer> rates = new java.util.HashMap<>();
        for (View node : nodes.values()) {
            com.syviria.dreambook.model.SectionInfo section = (com.syviria.dreambook.model.SectionInfo) node.getTag();
            rates.put(section.getSectionName(), section.getCorrectRate());
        }
        assertEquals(Integer.valueOf(100), rates.get("One to three")); // both right in section 1
        assertEquals(Integer.valueOf(0), rates.get("Four and five"));
        // the rank of the book's readers under the tree: one section of two done
        View rank = dream.findViewById(R.id.rv);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(rank, "13900022212", View.NO_ID) != null, 10000));
        assertEquals("50%", ((TextView) AppRun.inRow(rank, "13900022212", R.id.tv_finish_day)).getText().toString());
        // a section not practised yet is locked: the tree tells the rate that opens it
        nodes.get("Four and five").performClick();
        assertTrue(AppRun.latestDialogText().contains(dream.getString(R.string.go_practice_message1) + "60"
                + dream.getString(R.string.go_practice_message2)));
        // a practised one offers its course's practice again
        nodes.get("One to three").performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals("course1", AppRun.nextStarted(TestTipActivity.class).getStringExtra("courseID"));
        // the tree's OK when offline: the emptied list shows no book left to tap
        AppRun.setOnline(false);
        org.robolectric.Shadows.shadowOf(trees).callOnActivityResult(0, android.app.Activity.RESULT_OK, null);
        AppRun.runFor(2500);
        assertFalse(AppRun.texts(grid).contains("Counting with Otters"));
    }

    /** The tree's nodes by the names of their sections (each node's tag; a chapter's line has the tag but no children). */
    static java.util.Map<String, View> sections(View v, java.util.Map<String, View> into) {
        if (v.getTag() instanceof com.syviria.dreambook.model.SectionInfo && ((android.view.ViewGroup) v).getChildCount() > 0) {
            into.put(((com.syviria.dreambook.model.SectionInfo) v.getTag()).getSectionName(), v);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            sections(((android.view.ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }
}
