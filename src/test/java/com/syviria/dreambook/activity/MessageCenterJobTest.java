package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.db.InboxRecordDao;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message centre as a push opens it: its notice, letter and reply tabs and their read marks. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterJobTest {

    /** Logs the user in from the start and opens the message centre the way a tapped push notification does. */
    static NewMessageCenterActivity openFromPush(String account, String type) throws Exception {
        AppRun.logIn(AppRun.startToMain(), account, "pw" + account);
        return openFromPush(type);
    }

    /** Opens the message centre as a tapped push notification of this type does. */
    static NewMessageCenterActivity openFromPush(String type) throws Exception {
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_EXTRA, "{\"messageType\":\"" + type + "\"}");
        JPushInterface.sendMessage(RuntimeEnvironment.getApplication(), JPushInterface.ACTION_NOTIFICATION_OPENED, extras);
        AppRun.runFor(300);
        Intent open = AppRun.nextStarted(NewMessageCenterActivity.class);
        NewMessageCenterActivity centre = Robolectric.buildActivity(NewMessageCenterActivity.class, open).setup().get();
        AppRun.runFor(2000);
        return centre;
    }

    /** The row of the shown list whose text view ends with this text (rows may put a label first), or null. */
    static View row(View page, int listId, int textId, String text) {
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().endsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static View tab(NewMessageCenterActivity centre, Class<?> fragment) {
        for (android.support.v4.app.Fragment f : centre.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** Picks an entry of the list dialog shown last. */
    static void choose(int position) throws Exception {
        android.widget.ListView items = ((com.afollestad.materialdialogs.MaterialDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRun.runFor(300);
    }

    static boolean tabDot(NewMessageCenterActivity centre, int tab) {
        return ((TabLayout) centre.findViewById(R.id.tab_layout)).getTabAt(tab).getCustomView()
                .findViewById(R.id.img_has_new_message).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noticeFromPushIsListedAndMarkedReadWhenLeavingItsTab() throws Exception {
        int userId = AppRun.server().addUser("13900005401", "pw13900005401", "Notice Reader");
        AppRun.server().sendNotice(userId, "Library opens late on Monday", AppRun.server().getHost()
                + "/web/message/message_page_v1.html?id=1");
        NewMessageCenterActivity centre = openFromPush("13900005401", "notice-message");
        View notices = tab(centre, com.syviria.dreambook.fragment.NoticeFragment.class);
        AppRun.runUntil(() -> row(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title,
                "Library opens late on Monday") != null, 5000);
        assertNotNull(row(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title, "Library opens late on Monday"));
        assertEquals(true, tabDot(centre, 2));
        assertEquals(1, InboxRecordDao.getInstance(centre).countUnread(userId, 2));

        ((TabLayout) centre.findViewById(R.id.tab_layout)).getTabAt(0).select();
        AppRun.runFor(500);
        assertEquals(false, tabDot(centre, 2));
        assertEquals(0, InboxRecordDao.getInstance(centre).countUnread(userId, 2));
    }

    /** Rows of the shown list whose text view ends with this text. */
    static int rows(View page, int listId, int textId, String text) {
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        int n = 0;
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            n += t != null && t.getText().toString().endsWith(text) ? 1 : 0;
        }
        return n;
    }

    /** Pulled down, the notice list reloads from the server and still shows each notice once. */
    @Test
    public void noticeIsListedOnceAfterTheListReloads() throws Exception {
        int userId = AppRun.server().addUser("13900005408", "pw13900005408", "Notice Refresher");
        AppRun.server().sendNotice(userId, "Story hour moves to Friday", AppRun.server().getHost()
                + "/web/message/message_page_v1.html?id=2");
        NewMessageCenterActivity centre = openFromPush("13900005408", "notice-message");
        View notices = tab(centre, com.syviria.dreambook.fragment.NoticeFragment.class);
        assertTrue(AppRun.runUntil(() -> rows(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title,
                "Story hour moves to Friday") == 1, 5000));
        ((com.syviria.dreambook.fragment.NoticeFragment) centre.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.syviria.dreambook.fragment.NoticeFragment).findFirst().get()).onHeaderRefresh(null);
        AppRun.runFor(300);
        AppRun.runUntil(() -> notices.findViewById(R.id.rl_loading).getVisibility() != View.VISIBLE, 5000); // reloaded
        AppRun.runFor(300);
        assertEquals(1, rows(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title, "Story hour moves to Friday"));
    }

    /** Opened again without a network, the notice list shows the notices it stored on the last visit. */
    @Test
    public void storedNoticeIsListedOffline() throws Exception {
        int userId = AppRun.server().addUser("13900005409", "pw13900005409", "Offline Reader");
        AppRun.server().sendNotice(userId, "Reading club starts in May", AppRun.server().getHost()
                + "/web/message/message_page_v1.html?id=3");
        NewMessageCenterActivity centre = openFromPush("13900005409", "notice-message");
        assertTrue(AppRun.runUntil(() -> row(tab(centre, com.syviria.dreambook.fragment.NoticeFragment.class),
                R.id.slv_msg_collection_list, R.id.tv_msg_received_title, "Reading club starts in May") != null, 5000));
        centre.finish();
        AppRun.setOnline(false);
        NewMessageCenterActivity again = openFromPush("notice-message");
        View notices = tab(again, com.syviria.dreambook.fragment.NoticeFragment.class);
        AppRun.runUntil(() -> row(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title,
                "Reading club starts in May") != null, 3000);
        assertNotNull(row(notices, R.id.slv_msg_collection_list, R.id.tv_msg_received_title, "Reading club starts in May"));
    }

    /** The message centre opened from the My tab before logging in, and logged in from one of its tabs: that tab. */
    static View logInFromTab(Class<?> fragment, String account) throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_message).performClick();
        NewMessageCenterActivity centre = Robolectric.buildActivity(NewMessageCenterActivity.class,
                AppRun.nextStarted(NewMessageCenterActivity.class)).setup().get();
        AppRun.runFor(1000);
        View tab = tab(centre, fragment);
        tab.findViewById(R.id.btn_login).performClick();
        LetterJobTest.logInFor(centre, account);
        return tab;
    }

    /** The message centre opened from the My tab before logging in: logging in from its letter tab lists the letters. */
    @Test
    public void logInFromTheLetterTabListsTheLetters() throws Exception {
        int me = AppRun.server().addUser("13900005404", "pw13900005404", "Centre Latecomer");
        int friend = AppRun.server().addUser("13900005405", "pw13900005405", "Centre Friend");
        AppRun.server().sendLetter(friend, me, "Are you there?");
        View inbox = logInFromTab(com.syviria.dreambook.fragment.LetterFragment.class, "13900005404");
        assertTrue(AppRun.runUntil(() -> row(inbox, R.id.slv_msg_collection_list, R.id.tv_msg_send_content,
                "Are you there?") != null, 5000));
    }

    /** As above, from the reply tab: logging in from it lists the replies to the user's comments. */
    @Test
    public void logInFromTheReplyTabListsTheReplies() throws Exception {
        int me = AppRun.server().addUser("13900005406", "pw13900005406", "Reply Latecomer");
        int other = AppRun.server().addUser("13900005407", "pw13900005407", "Reply Friend");
        int commentId = AppRun.server().addBookComment(me, BookCommentJobTest.GUID, "Is there a sequel?", 5);
        AppRun.server().replyToComment(other, commentId, "Yes, out next spring");
        View replies = logInFromTab(com.syviria.dreambook.fragment.ReplyFragment.class, "13900005406");
        assertTrue(AppRun.runUntil(() -> row(replies, R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content,
                "Yes, out next spring") != null, 5000));
    }

    @Test
    public void deletedReplyStaysAwayWhenTheListReloads() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005402", "Busy Reader");
        int commentId = BookCommentJobTest.post(comments, "Who drew the cat?");
        int other = AppRun.server().addUser("13900005403", "pw13900005403", "Helpful Visitor");
        AppRun.server().replyToComment(other, commentId, "The author drew it herself");
        NewMessageCenterActivity centre = openFromPush("comment-message");
        View replies = tab(centre, com.syviria.dreambook.fragment.ReplyFragment.class);
        AppRun.runUntil(() -> row(replies, R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content,
                "The author drew it herself") != null, 5000);
        row(replies, R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content, "The author drew it herself")
                .findViewById(R.id.front_view).performClick();
        choose(3);
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        AppRun.runFor(300);
        assertEquals(null, row(replies, R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content, "The author drew it herself"));
        // pulling the list down reloads it from the server
        ((com.syviria.dreambook.fragment.ReplyFragment) centre.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.syviria.dreambook.fragment.ReplyFragment).findFirst().get()).onHeaderRefresh(null);
        AppRun.runUntil(() -> replies.findViewById(R.id.rl_loading).getVisibility() != View.VISIBLE, 5000); // reloaded
        assertEquals(null, row(replies, R.id.slv_msg_collection_list, R.id.tv_msg_replyer_content, "The author drew it herself"));
    }
}
