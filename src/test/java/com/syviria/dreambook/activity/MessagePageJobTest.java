package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.NoticeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notice pages: a notice opened from the message centre or the notification list, its praise and replies. */
@RunWith(RobolectricTestRunner.class)
public class MessagePageJobTest {

    static JSONObject serverNotice(int id) throws Exception {
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("notices")) {
            if (((JSONObject) o).getIntValue("messageID") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    public void praiseANoticeOpenedFromTheMessageCentre() throws Exception {
        int userId = AppRun.server().addUser("13900005601", "pw13900005601", "Page Reader");
        int id = AppRun.server().sendNotice(userId, "Reading week starts", AppRun.server().getHost()
                + "/web/message/message_page_v1.html?id=7");
        NewMessageCenterActivity centre = MessageCenterJobTest.openFromPush("13900005601", "notice-message");
        MessagePushContentActivity page = openNotice(MessageCenterJobTest.tab(centre, NoticeFragment.class),
                R.id.slv_msg_collection_list, "Reading week starts");
        assertEquals(String.valueOf(id), page.getIntent().getStringExtra("mMsgId"));

        page.findViewById(R.id.iv_praise).performClick();
        AppRun.runUntil(() -> serverNotice(id).getJSONArray("praisedBy").contains(userId)
                && "1".equals(((TextView) page.findViewById(R.id.tv_icon_news_praise)).getText().toString()), 5000);
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_icon_news_praise)).getText().toString());
        Thread.sleep(800);
        page.findViewById(R.id.iv_praise).performClick();
        AppRun.runUntil(() -> serverNotice(id).getJSONArray("praisedBy").isEmpty()
                && "".equals(((TextView) page.findViewById(R.id.tv_icon_news_praise)).getText().toString()), 5000);
        assertTrue(serverNotice(id).getJSONArray("praisedBy").isEmpty());
        assertEquals("", ((TextView) page.findViewById(R.id.tv_icon_news_praise)).getText().toString());
    }

    @Test
    public void replyOnANoticePageFromTheNotificationList() throws Exception {
        int userId = AppRun.server().addUser("13900005602", "pw13900005602", "List Reader");
        AppRun.server().sendNotice(userId, "Quiz on Friday", AppRun.server().getHost() + "/web/message/message_page_v2.html?id=8");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005602", "pw13900005602");
        SystemNotificationActivity list = openNotifications(main);
        AppRun.runUntil(() -> items(list) == 1, 5000);
        // a second notice arrives; pulling the list down adds only that one
        int second = AppRun.server().sendNotice(userId, "Quiz moved to Monday", AppRun.server().getHost()
                + "/web/message/message_page_v2.html?id=9");
        Thread.sleep(1100);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.findViewById(R.id.sfl_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppRun.runUntil(() -> items(list) == 2, 5000);
        AppRun.runFor(500);
        assertEquals(2, items(list));

        MessagePushContentActivity page = openNotice(list.getWindow().getDecorView(), R.id.xrv_dynamic, "Quiz moved to Monday");
        assertEquals(String.valueOf(second), page.getIntent().getStringExtra("mMsgId"));
        JSONObject reply = comment(page, "See you on Monday");
        assertEquals(second, reply.getIntValue("messageId"));
        assertEquals(userId, reply.getIntValue("userId"));
        assertEquals("See you on Monday", reply.getString("content"));
    }

    /** Notices that name no feed post (no dynamicId, or an empty one) show in the notification list. */
    @Test
    public void noticesWithoutAFeedPostShowInTheNotificationList() throws Exception {
        int userId = AppRun.server().addUser("13900005605", "pw13900005605", "Plain Reader");
        java.util.List<?> held = (java.util.List<?>) field(field(AppRun.server(), "state"), "notices");
        int first = AppRun.server().sendNotice(userId, "Holiday hours", AppRun.server().getHost() + "/web/message/message_page_v2.html?id=12");
        int second = AppRun.server().sendNotice(userId, "New books in", AppRun.server().getHost() + "/web/message/message_page_v2.html?id=13");
        for (Object n : held) {
            if (((JSONObject) n).getIntValue("messageID") == first) {
                ((JSONObject) n).remove("dynamicId");
            } else if (((JSONObject) n).getIntValue("messageID") == second) {
                ((JSONObject) n).put("dynamicId", "");
            }
        }
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005605", "pw13900005605");
        SystemNotificationActivity list = openNotifications(main);
        assertTrue(AppRun.runUntil(() -> items(list) == 2, 5000));
    }

    /** The notification list, opened from the "my" tab. */
    static SystemNotificationActivity openNotifications(MainManageActivity main) throws Exception {
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_notification).performClick();
        return Robolectric.buildActivity(SystemNotificationActivity.class,
                AppRun.nextStarted(SystemNotificationActivity.class)).setup().get();
    }

    /** A field of the stand-in server's state, which holds the notices as the server sends them. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A reply box closed unsent leaves its text in the page's bar, which sends it; the next text typed there is sent as typed. */
    @Test
    public void theBarSendsItsNewTextAfterAReplyItSent() throws Exception {
        int userId = AppRun.server().addUser("13900005604", "pw13900005604", "Bar Replier");
        AppRun.server().sendNotice(userId, "Library open late", AppRun.server().getHost()
                + "/web/message/message_page_v2.html?id=11");
        NewMessageCenterActivity centre = MessageCenterJobTest.openFromPush("13900005604", "notice-message");
        MessagePushContentActivity page = openNotice(MessageCenterJobTest.tab(centre, NoticeFragment.class),
                R.id.slv_msg_collection_list, "Library open late");
        int replyId = comment(page, "Until nine?").getIntValue("replyId");
        Object js = shadowOf((WebView) page.findViewById(R.id.wv_ack_msg_content)).getJavascriptInterface("COMMENT");
        js.getClass().getMethod("showCommentBox", int.class, int.class, String.class).invoke(js, replyId, userId, "Bar Replier");
        AppRun.runFor(300);
        DialogFragment box = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("comment");
        ((EditText) box.getDialog().findViewById(R.id.et_comment)).setText("Yes, until nine");
        box.dismiss();
        Thread.sleep(800);
        EditText bar = (EditText) page.findViewById(R.id.tv_comment_text);
        page.findViewById(R.id.btn_comment).performClick();
        AppRun.runUntil(() -> serverReply("Yes, until nine") != null && bar.length() == 0, 10000);
        bar.setText("And on Sundays?");
        Thread.sleep(800);
        page.findViewById(R.id.btn_comment).performClick();
        AppRun.runUntil(() -> serverReply("And on Sundays?") != null, 10000);
        assertNotNull(serverReply("And on Sundays?"));
    }

    /** Taps the notice with this title in a list of notices, once it shows, and opens its page. */
    static MessagePushContentActivity openNotice(View notices, int listId, String title) throws Exception {
        AppRun.runUntil(() -> MessageCenterJobTest.row(notices, listId, R.id.tv_msg_received_title, title) != null, 5000);
        MessageCenterJobTest.row(notices, listId, R.id.tv_msg_received_title, title).findViewById(R.id.front_view).performClick();
        MessagePushContentActivity page = Robolectric.buildActivity(MessagePushContentActivity.class,
                AppRun.nextStarted(MessagePushContentActivity.class)).setup().get();
        AppRun.runFor(1500);
        return page;
    }

    /** Comments on a v2 notice page, in the box the page asks for through its script interface; returns the stored comment. */
    static JSONObject comment(MessagePushContentActivity page, String text) throws Exception {
        Object js = shadowOf((WebView) page.findViewById(R.id.wv_ack_msg_content)).getJavascriptInterface("COMMENT");
        js.getClass().getMethod("openCommentBox").invoke(js);
        AppRun.runFor(300);
        DialogFragment box = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("comment");
        ((EditText) box.getDialog().findViewById(R.id.et_comment)).setText(text);
        box.getDialog().findViewById(R.id.btn_send).performClick();
        AppRun.runUntil(() -> serverReply(text) != null, 5000);
        return serverReply(text);
    }

    static JSONObject serverReply(String text) throws Exception {
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("noticeReplies")) {
            if (text.equals(((JSONObject) o).getString("content"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Notices the notification list shows (its adapter's rows, without the list's header and footer). */
    static int items(SystemNotificationActivity list) {
        RecyclerView view = (RecyclerView) list.findViewById(R.id.xrv_dynamic);
        int n = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).findViewById(R.id.tv_msg_received_title) != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void messagesAreReportedHandledOnlyForARealUser() throws Exception {
        int userId = AppRun.server().addUser("13900005603", "pw13900005603", "Handled Reader");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005603", "pw13900005603");
        android.content.SharedPreferences handled = main.getSharedPreferences("HandeMessage", 0);
        assertFalse(handled.getBoolean("hasHandle_" + userId, false));
        // the next start reports the logged-in user's messages handled; the guest (0) before never was
        AppRun.startToMain();
        AppRun.runUntil(() -> handled.getBoolean("hasHandle_" + userId, false), 5000);
        assertTrue(handled.getBoolean("hasHandle_" + userId, false));
        assertFalse(handled.getBoolean("hasHandle_0", false));
        assertTrue(AppRun.server().dump().contains("\"kind\":\"messageHandled\",\"userId\":" + userId));
    }
}
