package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ReplyFragment;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.report.paths.ReportPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reporting content: a reply from the message centre (online and through the offline queue), and a book. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {

    static JSONObject serverReport(int msgId) throws Exception {
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("reports")) {
            if (((JSONObject) o).getIntValue("msgId") == msgId) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Reply reports waiting in the app's offline queue (-1 while the app rewrites the file). */
    static int pendingReplyReports() {
        JSONObject file = JSON.parseObject(FileUtils.readFile(ReportPaths.replyReportFile));
        return file == null ? -1 : file.getJSONArray("list").size();
    }

    static View replyRow(NewMessageCenterActivity centre, String text) {
        return MessageCenterJobTest.row(MessageCenterJobTest.tab(centre, ReplyFragment.class),
                R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content, text);
    }

    @Test
    public void reportRepliesOnlineAndAfterTheNetworkReturns() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005301", "Reported Reader");
        int commentId = BookCommentJobTest.post(comments, "The lamp room is cosy");
        int other = AppRun.server().addUser("13900005302", "pw13900005302", "Loud Visitor");
        int rude = AppRun.server().replyToComment(other, commentId, "Cosy? It is cold and damp");
        int spam = AppRun.server().replyToComment(other, commentId, "Buy cheap lamps here");
        NewMessageCenterActivity centre = MessageCenterJobTest.openFromPush("comment-message");
        AppRun.runUntil(() -> replyRow(centre, "Cosy? It is cold and damp") != null
                && replyRow(centre, "Buy cheap lamps here") != null, 5000);
        replyRow(centre, "Cosy? It is cold and damp").findViewById(R.id.front_view).performClick();
        MessageCenterJobTest.choose(2);
        MessageCenterJobTest.choose(1);
        AppRun.runUntil(() -> serverReport(rude) != null, 5000);
        assertEquals(centre.getString(R.string.attack_error), serverReport(rude).getString("repReason"));
        assertEquals(3, serverReport(rude).getIntValue("repType"));
        AppRun.runUntil(() -> replyRow(centre, "Cosy? It is cold and damp") == null, 3000);
        assertNull(replyRow(centre, "Cosy? It is cold and damp"));

        AppRun.setOnline(false);
        Thread.sleep(800);
        replyRow(centre, "Buy cheap lamps here").findViewById(R.id.front_view).performClick();
        MessageCenterJobTest.choose(2);
        MessageCenterJobTest.choose(3);
        AppRun.runUntil(() -> replyRow(centre, "Buy cheap lamps here") == null, 3000);
        assertNull(replyRow(centre, "Buy cheap lamps here"));
        assertNull(serverReport(spam));
        assertEquals(1, pendingReplyReports());

        AppRun.setOnline(true);
        AppRun.runUntil(() -> serverReport(spam) != null, 10000);
        assertEquals(centre.getString(R.string.others_error), serverReport(spam).getString("repReason"));
        AppRun.runUntil(() -> pendingReplyReports() == 0, 5000);
        assertEquals(0, pendingReplyReports());
    }

    /** The reported reply is the one that leaves the list, though another row was tapped before the answer. */
    @Test
    public void reportingAReplyRemovesThatReplyThoughAnotherWasTapped() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005305", "Tapping Reader");
        int commentId = BookCommentJobTest.post(comments, "The moon page glows");
        int other = AppRun.server().addUser("13900005306", "pw13900005306", "Two Voices");
        AppRun.server().replyToComment(other, commentId, "Glows? It is grey");
        AppRun.server().replyToComment(other, commentId, "Nice glow indeed");
        NewMessageCenterActivity centre = MessageCenterJobTest.openFromPush("comment-message");
        AppRun.runUntil(() -> replyRow(centre, "Glows? It is grey") != null && replyRow(centre, "Nice glow indeed") != null, 5000);
        replyRow(centre, "Glows? It is grey").findViewById(R.id.front_view).performClick();
        MessageCenterJobTest.choose(2);
        android.widget.ListView reasons = ((com.afollestad.materialdialogs.MaterialDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        Thread.sleep(800);
        replyRow(centre, "Nice glow indeed").findViewById(R.id.front_view).performClick();
        AppRun.runUntil(() -> replyRow(centre, "Glows? It is grey") == null, 5000);
        assertNull(replyRow(centre, "Glows? It is grey"));
        assertNotNull(replyRow(centre, "Nice glow indeed"));
    }

    @Test
    public void reportAReplyFromTheCommentsReceivedPage() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005303", "Page Owner");
        int commentId = BookCommentJobTest.post(comments, "Lovely ending");
        int other = AppRun.server().addUser("13900005304", "pw13900005304", "Rude Guest");
        int rude = AppRun.server().replyToComment(other, commentId, "Boring ending");
        UserCommentJobTest.receivedRow("Rude Guest").findViewById(R.id.comment_main).performClick();
        MessageCenterJobTest.choose(1);
        MessageCenterJobTest.choose(2);
        AppRun.runUntil(() -> serverReport(rude) != null, 5000);
        assertEquals(UserCommentJobTest.received.getString(R.string.sexy_error), serverReport(rude).getString("repReason"));
    }

    /** A book report whose screen the user closes before the server answers still ends with the thanks. */
    @Test
    public void bookReportAnsweredAfterItsScreenClosed() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        SuggestionActivity page = Robolectric.buildActivity(SuggestionActivity.class, new Intent(main, SuggestionActivity.class)
                .putExtra("bookGUID", BookCommentJobTest.GUID).putExtra("bookType", "0")).setup().get();
        page.findViewById(R.id.tv_inform).performClick();
        AppRun.runFor(1500);
        DialogFragment inform = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("editInformDialog");
        ListView reasons = (ListView) inform.getView().findViewById(R.id.lv_inform);
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        inform.getView().findViewById(R.id.btn_commit).performClick();
        inform.dismiss();
        page.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppRun.runUntil(() -> AppRun.latestDialogText().contains(page.getString(R.string.thanks_commit_message)), 5000));
    }

    @Test
    public void reportABookFromTheFeedbackPage() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        // the feedback page offers the book report when it is given a book (no screen of the app passes one yet)
        SuggestionActivity page = Robolectric.buildActivity(SuggestionActivity.class, new Intent(main, SuggestionActivity.class)
                .putExtra("bookGUID", BookCommentJobTest.GUID).putExtra("bookType", "0")).setup().get();
        page.findViewById(R.id.tv_inform).performClick();
        AppRun.runFor(1500);
        View dialog = page.getSupportFragmentManager().findFragmentByTag("editInformDialog").getView();
        ListView reasons = (ListView) dialog.findViewById(R.id.lv_inform);
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        dialog.findViewById(R.id.btn_commit).performClick();
        AppRun.runUntil(() -> AppRun.server().dump().contains("Not for children"), 5000);
        JSONObject report = null;
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("reports")) {
            if ("Not for children".equals(((JSONObject) o).getString("reportContent"))) {
                report = (JSONObject) o;
            }
        }
        assertEquals("book", report.getString("kind"));
        assertEquals(BookCommentJobTest.GUID, report.getString("bookGUID"));
    }
}
