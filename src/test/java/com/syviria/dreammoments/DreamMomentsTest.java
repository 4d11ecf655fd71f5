package com.syviria.dreammoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreammoments.activity.BookSearchActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.fragment.DreamGroupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DreamMomentsTest {

    /** Starts the app, logs a new user in and shows the feed page in the main screen, as its host. */
    private static DreamGroupFragment openFeed(ActivityController<MainManageActivity> main, String account) throws Exception {
        AppRun.server().addUser(account, "pass1234", "N" + account);
        AppRun.logIn(main, account, "pass1234");
        DreamGroupFragment feed = new DreamGroupFragment();
        main.get().getSupportFragmentManager().beginTransaction().add(R.id.content, feed, "DreamGroupFragment").commitNow();
        AppRun.runFor(1500);
        return feed;
    }

    @Test
    public void publishPraiseAndDeleteThroughTheFeed() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        String account = String.valueOf(13700000000L + System.nanoTime() % 100000000L);
        DreamGroupFragment feed = openFeed(main, account);
        Book book = new Book();
        book.setGUID("J23BOOK" + account);
        book.setBookName("Moon book " + account);
        book.setDownloadPercent(100);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(book);

        feed.getView().findViewById(R.id.iv_edit).performClick();
        PublishDynamicActivity publish = AppRun.follow(PublishDynamicActivity.class).get();
        publish.findViewById(R.id.tv_publish).performClick();
        assertEquals(publish.getString(R.string.str_error_input_empty), AppRun.latestToastText());

        Thread.sleep(900); // the screen takes one tap per 800 ms
        publish.findViewById(R.id.rl_no_book).performClick();
        Intent pick = shadowOf(publish).peekNextStartedActivityForResult().intent;
        BookSearchActivity search = AppRun.follow(BookSearchActivity.class).get();
        android.support.v7.widget.RecyclerView books = (android.support.v7.widget.RecyclerView) search.findViewById(R.id.rv);
        books.scrollToPosition(books.getAdapter().getItemCount() - 1);
        AppRun.runFor(300);
        AppRun.inRow(books, book.getBookName(), R.id.book_item).performClick();
        shadowOf(publish).receiveResult(pick, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ((EditText) publish.findViewById(R.id.et_dynamic_input)).setText("first post " + account);
        Thread.sleep(900);
        publish.findViewById(R.id.tv_publish).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.server().dump().contains("first post " + account), 10000));
        assertTrue(AppRun.server().dump().contains(book.getGUID()));
        publish.finish();

        // the feed, pulled to refresh, shows the post from the server; its like button praises it there
        feed.onRefresh();
        android.view.View list = feed.getView().findViewById(R.id.xrv_dynamic);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(list, "first post " + account, R.id.ll_like) != null, 10000));
        Thread.sleep(900);
        AppRun.inRow(list, "first post " + account, R.id.ll_like).performClick();
        int userId = DatabaseHelper.getInstance(publish).findLoginUserId();
        assertTrue(AppRun.runUntil(() -> post("first post " + account).getJSONArray("praisedBy").contains(userId), 10000));

        // its menu deletes it, once confirmed, on the server too
        Thread.sleep(900);
        AppRun.inRow(list, "first post " + account, R.id.iv_edit_list).performClick();
        AppRun.runFor(300);
        Thread.sleep(900);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_del).performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> !com.alibaba.fastjson.JSON.parseObject(AppRun.server().dump()).getJSONArray("dynamics")
                .toJSONString().contains("first post " + account), 10000));
    }

    @Test
    public void feedTopicOpensItsPage() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        DreamGroupFragment feed = openFeed(main, String.valueOf(13600000000L + System.nanoTime() % 100000000L));
        android.view.View topics = feed.getView().findViewById(R.id.rv_topic);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(topics, "The Lighthouse Cat", R.id.fl_topic) != null, 10000));
        AppRun.inRow(topics, "The Lighthouse Cat", R.id.fl_topic).performClick();
        com.syviria.dreammoments.activity.TopicPageActivity page =
                AppRun.follow(com.syviria.dreammoments.activity.TopicPageActivity.class).get();
        assertTrue(AppRun.runUntil(() -> "The Lighthouse Cat".equals(((android.widget.TextView)
                page.findViewById(R.id.tv_topic)).getText().toString()), 10000));
    }

    /** The server's record of the post with this text. */
    private static com.alibaba.fastjson.JSONObject post(String text) throws Exception {
        for (Object d : com.alibaba.fastjson.JSON.parseObject(AppRun.server().dump()).getJSONArray("dynamics")) {
            if (text.equals(((com.alibaba.fastjson.JSONObject) d).getString("contentWord"))) {
                return (com.alibaba.fastjson.JSONObject) d;
            }
        }
        throw new AssertionError("no post " + text);
    }
}
