package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NoticeFragment;
import com.syviria.dreammoments.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Replies under a book comment: the comment's page, replying, deleting a reply. */
@RunWith(RobolectricTestRunner.class)
public class UserCommentJobTest {

    static CommentActivity received;

    /** Opens My → comments received and returns the book comments tab's row of what replier said, once it shows. */
    static View receivedRow(String replier) throws Exception {
        return receivedRow(BookCommentJobTest.main, 0, replier);
    }

    /** Opens My → comments received from main, picks this tab (0 books, 2 notices) and returns its row of what replier said. */
    static View receivedRow(MainManageActivity main, int tab, String replier) throws Exception {
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_comment).performClick();
        received = Robolectric.buildActivity(CommentActivity.class, AppRun.nextStarted(CommentActivity.class)).setup().get();
        AppRun.runFor(500);
        ((TabLayout) received.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        AppRun.runFor(300);
        View list = ((FragmentPagerAdapter) ((ViewPager) received.findViewById(R.id.viewpager_content)).getAdapter())
                .getItem(tab).getView();
        AppRun.runUntil(() -> MessageCenterJobTest.row(list, R.id.recyclerView, R.id.tv_user_name, replier) != null, 5000);
        return MessageCenterJobTest.row(list, R.id.recyclerView, R.id.tv_user_name, replier);
    }

    /** Posts a comment on the book and opens its page by tapping it in the comment list. */
    static UserCommentActivity openOwnComment(BookCommentActivity comments, String text) throws Exception {
        BookCommentJobTest.post(comments, text);
        Thread.sleep(800);
        BookCommentJobTest.row(comments, text).findViewById(R.id.ll_container).performClick();
        ActivityController<UserCommentActivity> page = Robolectric.buildActivity(UserCommentActivity.class,
                AppRun.nextStarted(UserCommentActivity.class)).setup();
        AppRun.runUntil(() -> text.equals(((TextView) page.get().findViewById(R.id.tv_content)).getText().toString()), 5000);
        return page.get();
    }

    static DialogFragment reply(UserCommentActivity page, String text) throws Exception {
        Thread.sleep(800);
        page.findViewById(R.id.et_replay).performClick();
        AppRun.runFor(300);
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("comment");
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText(text);
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        AppRun.runFor(1500);
        return dialog;
    }

    static View replyRow(UserCommentActivity page, String text) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_content);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static JSONObject serverReply(String text) throws Exception {
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("replies")) {
            if (text.equals(((JSONObject) o).getString("content"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Reply operations waiting in the app's offline queue (-1 while the app rewrites the file). */
    static int pendingReplies() {
        JSONObject file = JSON.parseObject(FileUtils.readFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE));
        return file == null || file.getJSONArray("list") == null ? -1 : file.getJSONArray("list").size();
    }

    @Test
    public void replyToACommentAndDeleteTheReply() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005101", "Replier");
        UserCommentActivity page = openOwnComment(comments, "Who else loves the lamp?");
        assertEquals("Who else loves the lamp?", ((TextView) page.findViewById(R.id.tv_content)).getText().toString());

        reply(page, "Me, the lamp is lovely");
        AppRun.runUntil(() -> replyRow(page, "Me, the lamp is lovely") != null
                && serverReply("Me, the lamp is lovely") != null, 5000);
        assertNotNull(replyRow(page, "Me, the lamp is lovely"));
        JSONObject stored = serverReply("Me, the lamp is lovely");
        assertEquals(0, stored.getIntValue("replyStatus"));

        Thread.sleep(800);
        replyRow(page, "Me, the lamp is lovely").findViewById(R.id.rl_content).performClick();
        AppRun.runFor(300);
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("DeleteCommentDialog"))
                .getDialog().findViewById(R.id.confirm).performClick();
        AppRun.runUntil(() -> replyRow(page, "Me, the lamp is lovely") == null, 5000);
        assertEquals(null, replyRow(page, "Me, the lamp is lovely"));
        assertEquals(1, serverReply("Me, the lamp is lovely").getIntValue("replyStatus"));
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(3, result.getIntExtra("callback_type", 0));
        assertEquals(stored.getIntValue("replyId"), result.getIntExtra("replyID", 0));
    }

    /** A reply written offline is uploaded when the network returns, and deleting it then deletes it on the server. */
    @Test
    public void aReplyWrittenOfflineCanBeDeletedOnceUploaded() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005107", "Tunnel Replier");
        UserCommentActivity page = openOwnComment(comments, "The lamp is brighter now");
        AppRun.setOnline(false);
        reply(page, "Written underground");
        assertNotNull(replyRow(page, "Written underground"));
        AppRun.setOnline(true);
        AppRun.runUntil(() -> serverReply("Written underground") != null && pendingReplies() == 0, 10000);
        AppRun.runFor(500);

        Thread.sleep(800);
        replyRow(page, "Written underground").findViewById(R.id.rl_content).performClick();
        AppRun.runFor(300);
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("DeleteCommentDialog"))
                .getDialog().findViewById(R.id.confirm).performClick();
        AppRun.runUntil(() -> serverReply("Written underground").getIntValue("replyStatus") == 1, 5000);
        assertEquals(1, serverReply("Written underground").getIntValue("replyStatus"));
    }

    @Test
    public void replyFromTheCommentsReceivedPageAnswersThatReply() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005103", "Lamp Keeper");
        int commentId = BookCommentJobTest.post(comments, "The lamp hums at night");
        int other = AppRun.server().addUser("13900005104", "pw13900005104", "Night Guest");
        AppRun.server().replyToComment(other, commentId, "I heard it too");
        receivedRow("Night Guest").findViewById(R.id.iv_replay).performClick();
        AppRun.runFor(300);
        DialogFragment dialog = (DialogFragment) received.getSupportFragmentManager().findFragmentByTag("comment");
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText("It hums a lullaby");
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        AppRun.runUntil(() -> serverReply("It hums a lullaby") != null, 5000);

        Thread.sleep(800);
        BookCommentJobTest.row(comments, "The lamp hums at night").findViewById(R.id.ll_container).performClick();
        ActivityController<UserCommentActivity> page = Robolectric.buildActivity(UserCommentActivity.class,
                AppRun.nextStarted(UserCommentActivity.class)).setup();
        AppRun.runUntil(() -> replyRow(page.get(), "It hums a lullaby") != null, 5000);
        TextView answered = (TextView) replyRow(page.get(), "It hums a lullaby").findViewById(R.id.tv_oldname);
        assertEquals(View.VISIBLE, answered.getVisibility());
        assertEquals("Night Guest", answered.getText().toString());
    }

    @Test
    public void replyToMyNoticeCommentIsListedOnTheNoticesTab() throws Exception {
        int userId = AppRun.server().addUser("13900005105", "pw13900005105", "Notice Reader");
        AppRun.server().sendNotice(userId, "Garden reading at noon", AppRun.server().getHost()
                + "/web/message/message_page_v2.html?id=10");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900005105", "pw13900005105");
        View notices = MessageCenterJobTest.tab(MessageCenterJobTest.openFromPush("notice-message"), NoticeFragment.class);
        JSONObject mine = MessagePageJobTest.comment(MessagePageJobTest.openNotice(notices, R.id.slv_msg_collection_list,
                "Garden reading at noon"), "I will bring a blanket");
        int other = AppRun.server().addUser("13900005106", "pw13900005106", "Garden Guest");
        AppRun.server().replyToNoticeReply(other, mine.getIntValue("replyId"), "Bring two");
        View row = receivedRow(main.get(), 2, "Garden Guest");
        assertEquals(received.getString(R.string.reply_you) + "Bring two",
                ((TextView) row.findViewById(R.id.tv_reply_message)).getText().toString());
        assertEquals(received.getString(R.string.zixun_text_two) + "Garden reading at noon",
                ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void emptyReplyIsNotSent() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005102", "Silent Replier");
        UserCommentActivity page = openOwnComment(comments, "Nothing to add");
        int before = JSON.parseObject(AppRun.server().dump()).getJSONArray("replies").size();
        reply(page, "  ");
        assertEquals(before, JSON.parseObject(AppRun.server().dump()).getJSONArray("replies").size());
        assertEquals(page.getString(R.string.input_text), ShadowToast.getTextOfLatestToast());
    }
}
