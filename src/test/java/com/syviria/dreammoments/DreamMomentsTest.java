package com.syviria.dreammoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreammoments.activity.BookSearchActivity;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.activity.DynamicPraiseActivity;
import com.syviria.dreammoments.activity.MyDynamicActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.activity.TopicSearchActivity;
import com.syviria.dreammoments.fragment.DreamGroupFragment;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.util.DynamicImageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h8000dp") // the whole feed on one screen
public class DreamMomentsTest {
    private ActivityController<MainManageActivity> main;
    private final java.util.List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Closes the screens of the test, so that they leave the app-wide event bus and draw no more. */
    @org.junit.After
    public void closeScreens() {
        opened.add(0, main);
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i) != null) {
                opened.get(i).pause().stop().destroy();
            }
        }
    }

    /** Starts, as the system does, the screen of this class that the app asked for next, with a copy of its intent. */
    private <T extends Activity> T follow(Class<T> cls) throws Exception {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        AppRun.nextStarted(cls).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(cls.getClassLoader());
        ActivityController<T> controller = Robolectric.buildActivity(cls, copy).setup();
        opened.add(controller);
        AppRun.runFor(1000);
        return controller.get();
    }

    private static String newAccount() {
        return String.valueOf(13700000000L + System.nanoTime() % 100000000L);
    }

    /** Starts the app, logs a new user in and opens the feed tab of the main screen. */
    private static DreamGroupFragment openFeed(ActivityController<MainManageActivity> main, String account) throws Exception {
        AppRun.server().addUser(account, "pass1234", "N" + account);
        AppRun.logIn(main, account, "pass1234");
        main.get().findViewById(R.id.fl_tab_news).performClick();
        AppRun.runFor(300);
        DreamGroupFragment feed = (DreamGroupFragment) main.get().getSupportFragmentManager().findFragmentByTag("DreamGroupFragment");
        assertTrue(AppRun.runUntil(() -> feed.getView().findViewById(R.id.sfl_loading).getVisibility() == View.GONE, 10000));
        return feed;
    }

    /** A downloaded book of the user's shelf, which a post can carry. */
    private static Book shelfBook(String account) {
        Book book = new Book();
        book.setGUID("J23BOOK" + account);
        book.setBookName("Moon book " + account);
        book.setDownloadPercent(100);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(book);
        return book;
    }

    /** Taps a view once the screen's 800 ms tap guard has passed. */
    private static void tap(View view) throws Exception {
        Thread.sleep(850);
        view.performClick();
        AppRun.runFor(200);
    }

    /** Picks the book in the book search that the publish screen opens. */
    private void pickBook(PublishDynamicActivity publish, Book book) throws Exception {
        tap(publish.findViewById(R.id.rl_no_book));
        Intent pick = shadowOf(publish).peekNextStartedActivityForResult().intent;
        BookSearchActivity search = follow(BookSearchActivity.class);
        android.support.v7.widget.RecyclerView books = (android.support.v7.widget.RecyclerView) search.findViewById(R.id.rv);
        books.scrollToPosition(books.getAdapter().getItemCount() - 1);
        AppRun.runFor(300);
        AppRun.inRow(books, book.getBookName(), R.id.book_item).performClick();
        shadowOf(publish).receiveResult(pick, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** Opens the publish screen from the feed, with the book picked and the text typed. */
    private PublishDynamicActivity compose(DreamGroupFragment feed, Book book, String text) throws Exception {
        tap(feed.getView().findViewById(R.id.iv_edit));
        PublishDynamicActivity publish = follow(PublishDynamicActivity.class);
        pickBook(publish, book);
        ((EditText) publish.findViewById(R.id.et_dynamic_input)).setText(text);
        return publish;
    }

    /** Pulls the feed down, as the user's swipe does. */
    private static void pull(DreamGroupFragment feed) throws Exception {
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(feed.getView().findViewById(R.id.sfl_refresh))).onRefresh();
    }

    /** The view with the given id (View.NO_ID: the row) in the feed's row of the post, or forward, with this text. */
    private static View row(DreamGroupFragment feed, String text, int id) {
        android.view.ViewGroup list = (android.view.ViewGroup) feed.getView().findViewById(R.id.xrv_dynamic);
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.ptv_dynamic_content);
            if (content != null && content.isShown() && text.equals(((TextView) content).getText().toString())) {
                return id == View.NO_ID ? list.getChildAt(i) : list.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    /** The server's record of the post with this text, or null. */
    private static JSONObject post(String text) throws Exception {
        for (Object d : JSON.parseObject(AppRun.server().dump()).getJSONArray("dynamics")) {
            if (text.equals(((JSONObject) d).getString("contentWord")) || text.equals(((JSONObject) d).getString("retransmissionWord"))) {
                return (JSONObject) d;
            }
        }
        return null;
    }

    /** Answers the feed's confirm dialog with yes. */
    private static void confirm() {
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }

    /** Opens the menu of a post in the feed, which the post shows, and taps one of its items. */
    private static void menu(DreamGroupFragment feed, String text, int item) throws Exception {
        assertTrue(row(feed, text, R.id.iv_edit_list).isShown());
        tap(row(feed, text, R.id.iv_edit_list));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    @Test
    public void publishTwoPraiseAndDeleteOne() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        postAs(AppRun.server().addUser("o" + account, "pass1234", "Other" + account), "older " + account);
        DreamGroupFragment feed = openFeed(main, account);
        Book book = shelfBook(account);

        // an empty post is refused, and so is text without a book
        tap(feed.getView().findViewById(R.id.iv_edit));
        PublishDynamicActivity publish = follow(PublishDynamicActivity.class);
        tap(publish.findViewById(R.id.tv_publish));
        assertEquals(publish.getString(R.string.str_error_input_empty), AppRun.latestToastText());
        ((EditText) publish.findViewById(R.id.et_dynamic_input)).setText("first post " + account);
        tap(publish.findViewById(R.id.tv_publish));
        assertFalse(publish.isFinishing());

        pickBook(publish, book);
        tap(publish.findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("first post " + account) != null, 10000));
        assertEquals(book.getGUID(), post("first post " + account).getString("contentBookId"));
        tap(compose(feed, book, "second post " + account).findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("second post " + account) != null, 10000));

        // pulled down, the feed shows both from the server; the like button praises and unpraises there
        pull(feed);
        assertTrue(AppRun.runUntil(() -> row(feed, "second post " + account, R.id.ll_like) != null
                && row(feed, "first post " + account, R.id.ll_like) != null, 10000));
        assertTrue(row(feed, "first post " + account, R.id.tv_bookname).isShown());
        assertEquals(book.getBookName(), ((TextView) row(feed, "first post " + account, R.id.tv_bookname)).getText().toString());
        int userId = DatabaseHelper.getInstance(publish).findLoginUserId();
        tap(row(feed, "first post " + account, R.id.ll_like));
        assertTrue(AppRun.runUntil(() -> post("first post " + account).getJSONArray("praisedBy").contains(userId), 10000));
        AppRun.runFor(600);
        tap(row(feed, "first post " + account, R.id.ll_like));
        assertTrue(AppRun.runUntil(() -> post("first post " + account).getJSONArray("praisedBy").isEmpty(), 10000));

        // the menu of one post deletes it, once confirmed; the other stays
        menu(feed, "second post " + account, R.id.btn_del);
        confirm();
        assertTrue(AppRun.runUntil(() -> post("second post " + account) == null, 10000));
        assertTrue(post("first post " + account) != null);
        pull(feed);
        assertTrue(AppRun.runUntil(() -> row(feed, "second post " + account, View.NO_ID) == null, 10000));
        assertTrue(row(feed, "first post " + account, View.NO_ID) != null);
    }

    @Test
    public void aShelfBookPickedShowsItsStars() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        DreamGroupFragment feed = openFeed(main, account);
        shelfBook(account);
        Book cat = new Book();
        cat.setGUID("5F2A9C31D7E84B06A1C3E5F7092B4D6E"); // The Lighthouse Cat, 8 of 10 on the server
        cat.setBookName("The Lighthouse Cat");
        cat.setDownloadPercent(100);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertBook(cat);

        // the picker's row and the publish screen show its 8 as four of five hearts
        tap(feed.getView().findViewById(R.id.iv_edit));
        PublishDynamicActivity publish = follow(PublishDynamicActivity.class);
        pickBook(publish, cat);
        View list = opened.get(opened.size() - 1).get().findViewById(R.id.rv);
        assertEquals(4f, ((android.widget.RatingBar) AppRun.inRow(list, "The Lighthouse Cat", R.id.rb_book_star)).getRating(), 0f);
        android.view.ViewGroup hearts = (android.view.ViewGroup) publish.findViewById(R.id.star_five);
        int full = 0;
        for (int i = 0; i < hearts.getChildCount(); i++) {
            full += shadowOf(((android.widget.ImageView) hearts.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.icon_heart_fill ? 1 : 0;
        }
        assertEquals(4, full);
    }

    @Test
    public void topicsOpenFromTheStripSearchAndPublish() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        DreamGroupFragment feed = openFeed(main, account);
        View topics = feed.getView().findViewById(R.id.rv_topic);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(topics, "#The Lighthouse Cat#", R.id.fl_topic) != null, 10000));
        tap(AppRun.inRow(topics, "#The Lighthouse Cat#", R.id.fl_topic));
        TopicPageActivity page = follow(TopicPageActivity.class);
        assertTrue(AppRun.runUntil(() -> page.findViewById(R.id.tv_topic) != null
                && "#The Lighthouse Cat#".equals(((TextView) page.findViewById(R.id.tv_topic)).getText().toString()), 15000));

        // joining the topic, which is bound to a book, publishes a post into it with that book
        tap(page.findViewById(R.id.tv_join));
        com.syviria.dreammoments.activity.BindPublishDynamicActivity join = follow(com.syviria.dreammoments.activity.BindPublishDynamicActivity.class);
        ((EditText) join.findViewById(R.id.bet_dynamic_input)).append(" joined " + account); // after the topic's name
        tap(join.findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("#The Lighthouse Cat# joined " + account) != null, 10000));
        assertEquals("[2]", post("#The Lighthouse Cat# joined " + account).getString("topicIdList"));
        assertEquals("5F2A9C31D7E84B06A1C3E5F7092B4D6E", post("#The Lighthouse Cat# joined " + account).getString("contentBookId"));

        // the strip's last cell searches topics: the hot list, then the names that hold what is typed
        tap(AppRun.inRow(topics, feed.getString(R.string.more_topics), R.id.fl_topic));
        TopicSearchActivity search = follow(TopicSearchActivity.class);
        View list = search.findViewById(R.id.rv);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(list).contains("#My favourite page#") && AppRun.texts(list).contains("#The Lighthouse Cat#"), 10000));
        search.onQueryTextChange("Light");
        assertTrue(AppRun.runUntil(() -> !AppRun.texts(list).contains("#My favourite page#") && AppRun.texts(list).contains("#The Lighthouse Cat#"), 10000));
        AppRun.inRow(list, "#The Lighthouse Cat#", R.id.topic_item).performClick();
        assertEquals("#The Lighthouse Cat#", AppRun.nextStarted(TopicPageActivity.class).getStringExtra("topicName"));
        search.onQueryTextChange("Lightship");
        assertTrue(AppRun.runUntil(() -> search.findViewById(R.id.tv_no_topic).getVisibility() == View.VISIBLE, 10000));

        // back on the feed, the publish screen's topic button puts the picked topic into the text
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.remove(i).pause().stop().destroy();
        }
        PublishDynamicActivity publish = compose(feed, shelfBook(account), "About ");
        ((EditText) publish.findViewById(R.id.et_dynamic_input)).setSelection(6);
        tap(publish.findViewById(R.id.iv_add_topic));
        Intent pick = shadowOf(publish).peekNextStartedActivityForResult().intent;
        TopicSearchActivity picker = follow(TopicSearchActivity.class);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(picker.findViewById(R.id.rv), "#My favourite page#", R.id.topic_item) != null, 10000));
        AppRun.inRow(picker.findViewById(R.id.rv), "#My favourite page#", R.id.topic_item).performClick();
        shadowOf(publish).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        opened.remove(opened.size() - 1).pause().stop().destroy(); // the picker, which closed itself
        assertEquals("About #My favourite page#", ((EditText) publish.findViewById(R.id.et_dynamic_input)).getText().toString());

        // published, the post is in that topic, and its hashtag in the feed opens the topic's page
        tap(publish.findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("About #My favourite page#") != null, 10000));
        assertEquals("[1]", post("About #My favourite page#").getString("topicIdList"));
        pull(feed);
        assertTrue(AppRun.runUntil(() -> row(feed, "About #My favourite page#", R.id.ptv_dynamic_content) != null && ((android.text.Spanned) ((TextView) row(feed,
                "About #My favourite page#", R.id.ptv_dynamic_content)).getText()).getSpans(0, 25, android.text.style.ClickableSpan.class).length == 1, 10000));
        TextView content = (TextView) row(feed, "About #My favourite page#", R.id.ptv_dynamic_content);
        ((android.text.Spanned) content.getText()).getSpans(0, 25, android.text.style.ClickableSpan.class)[0].onClick(content);
        TopicPageActivity hashtag = follow(TopicPageActivity.class);
        assertTrue(AppRun.runUntil(() -> hashtag.findViewById(R.id.tv_topic) != null
                && "#My favourite page#".equals(((TextView) hashtag.findViewById(R.id.tv_topic)).getText().toString()), 10000));
    }

    /** A picture file as the image picker hands it over. */
    private static String picture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void publishWithImagesAndThroughTheOfflineQueue() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        DreamGroupFragment feed = openFeed(main, account);
        Book book = shelfBook(account);

        // two pictures from the picker are uploaded; the post holds their addresses
        PublishDynamicActivity publish = compose(feed, book, "pictures " + account);
        ArrayList<String> pictures = new ArrayList<String>();
        pictures.add(picture("a" + account + ".png", 40, 30));
        pictures.add(picture("b" + account + ".png", 30, 40));
        tap(((android.view.ViewGroup) publish.findViewById(R.id.gv_photo)).getChildAt(0).findViewById(R.id.iv_item));
        Intent picker = shadowOf(publish).peekNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", pictures));
        java.nio.file.Path cache = new File(MXRConstant.IMAGE_ROOT_PATH + "/UploadCache").toPath();
        assertTrue(AppRun.runUntil(() -> cache.toFile().exists() && java.nio.file.Files.walk(cache).map(java.nio.file.Path::toFile).filter(f -> f.length() > 0
                && (f.getName().startsWith("a" + account) || f.getName().startsWith("b" + account))).count() == 2, 10000));
        tap(publish.findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("pictures " + account) != null, 20000));
        String[] urls = post("pictures " + account).getString("contentPic").split(",");
        assertEquals(2, urls.length);
        for (String url : urls) {
            assertTrue(url, url.startsWith(AppRun.server().getHost() + "/files/"));
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                assertTrue(in.read() != -1);
            }
        }
        assertEquals("", post("pictures " + account).getString("contentPicType"));

        // offline the post is kept in the queue and shown at once; when the network is back it goes to the server
        AppRun.setOnline(false);
        tap(compose(feed, book, "offline " + account).findViewById(R.id.tv_publish));
        AppRun.runFor(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.public_dynamic_failed), AppRun.latestToastText());
        assertNull(post("offline " + account));
        assertTrue(row(feed, "offline " + account, View.NO_ID) != null);
        assertTrue(com.syviria.dreammoments.util.FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE).contains("offline " + account));
        AppRun.setOnline(true);
        assertTrue(AppRun.runUntil(() -> post("offline " + account) != null, 20000));
        assertTrue(AppRun.runUntil(() -> !com.syviria.dreammoments.util.FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE)
                .contains("offline " + account), 10000));
        assertEquals(book.getGUID(), post("offline " + account).getString("contentBookId"));
    }

    /** Another user's post, sent as their device's app sends it. */
    private static void postAs(int userId, String text) throws Exception {
        Dynamic dynamic = new Dynamic();
        dynamic.setUserId(userId);
        dynamic.setUserName("other");
        dynamic.setContentWord(text);
        dynamic.setContentPic("");
        dynamic.setClientUuid(userId + text);
        new DynamicImageUploader(null).submitDynamic(dynamic);
        assertTrue(AppRun.runUntil(() -> post(text) != null, 20000));
    }

    @Test
    public void interactWithAnotherUsersPosts() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        int other = AppRun.server().addUser("o" + account, "pass1234", "Other" + account);
        postAs(other, "other zero " + account);
        postAs(other, "other one " + account);
        postAs(other, "other two " + account);
        DreamGroupFragment feed = openFeed(main, account);
        int me = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).findLoginUserId();
        assertTrue(AppRun.runUntil(() -> row(feed, "other one " + account, View.NO_ID) != null, 10000));

        // forward: the new post points at the one forwarded
        tap(row(feed, "other one " + account, R.id.ll_transmit));
        PublishDynamicActivity forward = follow(PublishDynamicActivity.class);
        ((EditText) forward.findViewById(R.id.et_dynamic_input)).setText("see this " + account);
        tap(forward.findViewById(R.id.tv_publish));
        assertTrue(AppRun.runUntil(() -> post("see this " + account) != null, 10000));
        assertEquals(post("other one " + account).getLongValue("id"), post("see this " + account).getLongValue("srcId"));
        assertEquals(me, post("see this " + account).getIntValue("userId"));

        // the post's page: a comment, its praise, the post's praise and who praised it
        tap(row(feed, "other one " + account, R.id.ll_comment));
        DynamicDetailActivity detail = follow(DynamicDetailActivity.class);
        assertTrue(AppRun.runUntil(() -> ("other one " + account).equals(((TextView) detail.findViewById(R.id.tv_content)).getText().toString()), 10000));
        ((EditText) detail.findViewById(R.id.et_comment)).setText("nice " + account);
        tap(detail.findViewById(R.id.tv_send));
        View comments = detail.findViewById(R.id.rv_comment);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(comments, "nice " + account, R.id.iv_comment_zan) != null, 10000));
        tap(AppRun.inRow(comments, "nice " + account, R.id.iv_comment_zan));
        assertTrue(AppRun.runUntil(() -> JSON.parseObject(AppRun.server().dump()).getJSONArray("dynamicComments").toJSONString()
                .contains("\"praisedBy\":[" + me + "]"), 10000));
        tap(detail.findViewById(R.id.iv_like));
        assertTrue(AppRun.runUntil(() -> post("other one " + account).getJSONArray("praisedBy").contains(me), 10000));
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_like_count)).getText().toString());
        tap(detail.findViewById(R.id.tv_like_count));
        DynamicPraiseActivity praises = follow(DynamicPraiseActivity.class);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(praises.findViewById(R.id.xrv_praise)).contains("N" + account), 10000));
        assertFalse(AppRun.texts(praises.findViewById(R.id.xrv_praise)).contains("Other" + account));

        // report one post: it leaves the feed's list and the server has the report
        android.support.v7.widget.RecyclerView.Adapter<?> shown = ((android.support.v7.widget.RecyclerView) feed.getView().findViewById(R.id.xrv_dynamic)).getAdapter();
        int rows = shown.getItemCount();
        menu(feed, "other two " + account, R.id.btn_inform);
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_opinion_reason));
        assertTrue(AppRun.runUntil(() -> JSON.parseObject(AppRun.server().dump()).getJSONArray("reports").toJSONString()
                .contains("\"reportId\":" + post("other two " + account).getLongValue("id") + ","), 10000));
        assertEquals(rows - 1, shown.getItemCount());

        // not interested in the author: their posts go, and the server leaves them out of the feed
        menu(feed, "other one " + account, R.id.btn_not_like);
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.server().findUser(account).toJSONString().contains("\"hiddenAuthors\":[" + other + "]"), 10000));
        assertNull(row(feed, "other one " + account, View.NO_ID));
        assertTrue(row(feed, "see this " + account, View.NO_ID) != null);

        // my posts: the forward, not the other user's posts
        ActivityController<MyDynamicActivity> controller = Robolectric.buildActivity(MyDynamicActivity.class).setup();
        opened.add(controller);
        MyDynamicActivity mine = controller.get();
        View myList = mine.findViewById(R.id.xrv_my_dynamic);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(myList).contains("see this " + account), 10000));
        assertFalse(AppRun.texts(myList).contains("other two " + account));
    }

    @Test
    public void aPostDeletedElsewhereLeavesTheOtherPostsAlone() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        DreamGroupFragment feed = openFeed(main, account);
        Book book = shelfBook(account);
        for (String text : new String[] {"first ", "gone ", "last "}) {
            tap(compose(feed, book, text + account).findViewById(R.id.tv_publish));
            assertTrue(AppRun.runUntil(() -> post(text + account) != null, 10000));
        }
        ActivityController<MyDynamicActivity> controller = Robolectric.buildActivity(MyDynamicActivity.class).setup();
        opened.add(controller);
        View list = controller.get().findViewById(R.id.xrv_my_dynamic);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(list).contains("first " + account) && AppRun.texts(list).contains("last " + account), 10000));

        // the user's other device deletes one post; deleting it here too, the server says it is gone
        int me = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).findLoginUserId();
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(AppRun.server().getHost() + "/dynamic/"
                + post("gone " + account).getLongValue("id") + "?uid=" + com.syviria.dreambook.util.CryptoUtil.encryptToString(String.valueOf(me), true)).openConnection();
        other.setRequestMethod("DELETE");
        assertEquals(200, other.getResponseCode());
        assertNull(post("gone " + account));
        tap(AppRun.inRow(list, "gone " + account, R.id.iv_edit_list));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_del));
        confirm();
        AppRun.runFor(1000);
        String queue = com.syviria.dreammoments.util.FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        assertFalse(queue.contains("first " + account) || queue.contains("last " + account));
    }

    @Test
    public void picturesPickedForAPostNotSentLeaveNoCopies() throws Exception {
        main = AppRun.startToMain();
        String account = newAccount();
        DreamGroupFragment feed = openFeed(main, account);
        tap(feed.getView().findViewById(R.id.iv_edit));
        PublishDynamicActivity publish = follow(PublishDynamicActivity.class);
        ArrayList<String> pictures = new ArrayList<String>();
        pictures.add(picture("left" + account + ".png", 40, 30));
        tap(((android.view.ViewGroup) publish.findViewById(R.id.gv_photo)).getChildAt(0).findViewById(R.id.iv_item));
        Intent picker = shadowOf(publish).peekNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", pictures));
        java.nio.file.Path cache = new File(MXRConstant.IMAGE_ROOT_PATH + "/UploadCache").toPath();
        java.util.concurrent.Callable<Long> copies = () -> java.nio.file.Files.walk(cache).filter(f -> f.toFile().getName().startsWith("left" + account)).count();
        assertTrue(AppRun.runUntil(() -> cache.toFile().exists() && copies.call() == 1, 10000));
        publish.onBackPressed();
        assertEquals(0L, (long) copies.call());
    }

    @Test
    public void thePickersNoDataTextGoesWhenTheTextFindsTopicsAgain() throws Exception {
        main = AppRun.startToMain();
        ActivityController<TopicSearchActivity> controller = Robolectric.buildActivity(TopicSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TopicSearchActivity.class).putExtra("tag", "topic_search_type")).setup();
        opened.add(controller);
        TopicSearchActivity picker = controller.get();
        View list = picker.findViewById(R.id.rv);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(list).contains("#The Lighthouse Cat#"), 10000));
        picker.onQueryTextChange("Lightship");
        assertTrue(AppRun.runUntil(() -> picker.findViewById(R.id.tv_no_topic).getVisibility() == View.VISIBLE, 10000));
        picker.onQueryTextChange("Light");
        assertTrue(AppRun.runUntil(() -> AppRun.texts(list).contains("#The Lighthouse Cat#"), 10000));
        assertEquals(View.GONE, picker.findViewById(R.id.tv_no_topic).getVisibility());
    }
}
