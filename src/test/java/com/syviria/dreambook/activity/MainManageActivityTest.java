package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.syviria.collection.DataCollectService;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, the built-in sample book and the device's activations restored. */
@RunWith(RobolectricTestRunner.class)
public class MainManageActivityTest {
    static final String SAMPLE = "75B044222E3E45C899D215F53BDFBC0A";
    static final String STARS = "C7D6E5F4A3B2419081726354AABBCCDD";

    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static Fragment fragment(ActivityController<MainManageActivity> main, String tag) {
        return main.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void mainScreenSwitchesBetweenBookshelfAndMyAndReportsExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Fragment shelf = fragment(main, "ShelfPageFragment");
        assertTrue(shelf.isVisible());
        assertTrue(AppRun.texts(shelf.getView()).contains(app.getString(R.string.shelf_like)));

        main.get().findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        Fragment my = fragment(main, "BookMyFragment");
        assertTrue(my.isVisible());
        assertTrue(shelf.isHidden());
        assertEquals(View.VISIBLE, my.getView().findViewById(R.id.tv_user_login).getVisibility());
        main.get().findViewById(R.id.iv_bookshelf).performClick();
        AppRun.runFor(500);
        assertTrue(shelf.isVisible());
        assertTrue(my.isHidden());

        main.pause().stop().destroy();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null
                && !(DataCollectService.class.getName().equals(service.getComponent().getClassName())
                && service.getIntExtra("action", -1) == 0)) {
        }
        assertNotNull(service);
    }

    /**
     * Links of type topic, qa, notification and bookdetail open their screens with the link's values; a notification
     * link opens only a page of the app's own host.
     */
    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        AppRun.startToMain(new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?type=topic&topicName=Otters")));
        assertEquals("Otters", AppRun.nextStarted(TopicPageActivity.class).getStringExtra("topicName"));

        Robolectric.buildActivity(MainManageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?type=qa&qaId=501"))).setup();
        assertEquals(501, AppRun.nextStarted(ExamActivity.class).getIntExtra("qaId", 0));

        Uri notification = Uri.parse("dreambook://open?type=notification&cancomment=1").buildUpon()
                .appendQueryParameter("notificationUrl", "http://127.0.0.1/notice?id=77")
                .appendQueryParameter("para", CryptoUtil.encryptToString("77", true)).build();
        Robolectric.buildActivity(MainManageActivity.class,
                new Intent(Intent.ACTION_VIEW, notification)).setup();
        Intent push = AppRun.nextStarted(MessagePushContentActivity.class);
        assertEquals("77", push.getStringExtra("mMsgId"));
        assertEquals(1, push.getIntExtra("cancomment", 0));
        assertTrue(push.getStringExtra("MessageUrl").startsWith("http://127.0.0.1/notice?id=77"));

        // a notification page on another host is not opened with the user's ids
        Uri elsewhere = Uri.parse("dreambook://open?type=notification&cancomment=1").buildUpon()
                .appendQueryParameter("notificationUrl", "http://pages.elsewhere.example/notice?id=78")
                .appendQueryParameter("para", CryptoUtil.encryptToString("78", true)).build();
        Robolectric.buildActivity(MainManageActivity.class, new Intent(Intent.ACTION_VIEW, elsewhere)).setup();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getStringExtra("MessageUrl")).contains("elsewhere"));
        }

        Robolectric.buildActivity(MainManageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?type=bookdetail&guid=" + STARS))).setup();
        final Intent[] open = new Intent[1];
        assertTrue(AppRun.runUntil(() -> {
            try {
                open[0] = AppRun.nextStarted(BookDetailActivity.class);
            } catch (AssertionError notYet) {
            }
            return open[0] != null;
        }, 10000));
        assertEquals(STARS, open[0].getStringExtra("bookGUID"));
    }

    /** A notification link without its comment flag and a qa link without its id still open their screens. */
    @Test
    public void deepLinksWithoutTheirNumbersOpenTheirScreens() throws Exception {
        AppRun.startToMain();
        Uri notification = Uri.parse("dreambook://open?type=notification").buildUpon()
                .appendQueryParameter("notificationUrl", "http://127.0.0.1/notice?id=79")
                .appendQueryParameter("para", CryptoUtil.encryptToString("79", true)).build();
        Robolectric.buildActivity(MainManageActivity.class, new Intent(Intent.ACTION_VIEW, notification)).setup();
        assertFalse(AppRun.nextStarted(MessagePushContentActivity.class).hasExtra("cancomment"));

        Robolectric.buildActivity(MainManageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?type=qa"))).setup();
        assertFalse(AppRun.nextStarted(ExamActivity.class).hasExtra("qaId"));
    }

    /** A pushed audit message the inbox holds unread is shown once at the next start; "look" opens it. */
    @Test
    public void pushedMessageIsShownOnceAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        int user = DatabaseHelper.getInstance(app).findLoginUserId();
        int id = (int) (System.nanoTime() % 1000000);
        String url = "http://127.0.0.1/message/" + id;
        DatabaseHelper.getInstance(app).insertNotices(DatabaseHelper.TableName.inboxTable, Collections.singletonList(
                new Notice(id, "Audit", url, "editor", "", "2017-01-01 10:00:00", 0)), user);
        JSONObject extra = new JSONObject();
        extra.put("messageType", "audit");
        extra.put("bookGuid", STARS);
        extra.put("messageTitle", "Audit");
        extra.put("messageContent", "Your book " + id + " passed");
        extra.put("messageUrl", url);
        extra.put("messageId", String.valueOf(id));
        extra.put("AuditResult", "0");
        Bundle push = new Bundle();
        push.putString(JPushInterface.EXTRA_EXTRA, extra.toJSONString());
        JPushInterface.sendMessage(app, JPushInterface.ACTION_NOTIFICATION_RECEIVED, push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.pause().stop().destroy();

        main = Robolectric.buildActivity(MainManageActivity.class, launcher()).setup();
        assertTrue(AppRun.latestDialogText().contains("Your book " + id + " passed"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.nextStarted(MessagePushContentActivity.class).getStringExtra("MessageUrl").startsWith(url));
        main.pause().stop().destroy();

        ShadowDialog.reset();
        Robolectric.buildActivity(MainManageActivity.class, launcher()).setup();
        assertFalse(AppRun.latestDialogText().contains("Your book " + id));
    }

    /** Logins the server counted for this user (LOGIN_LOG), over all devices. */
    static int logins(int user) throws Exception {
        int n = 0;
        for (Object d : com.alibaba.fastjson.JSON.parseObject(AppRun.server().dump()).getJSONArray("devices")) {
            for (Object login : ((JSONObject) d).getJSONArray("logins")) {
                n += String.valueOf(user).equals(((JSONObject) login).getString("userId")) ? 1 : 0;
            }
        }
        return n;
    }

    /** A start of the main screen reports a login (LOGIN_LOG) only for a logged-in user. */
    @Test
    public void startReportsLoginOnlyWhenLoggedIn() throws Exception {
        String phone = String.format("1391234%04d", System.nanoTime() % 10000);
        final int user = AppRun.server().addUser(phone, "secret12", "Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        assertEquals(0, logins(user));
        AppRun.logIn(main, phone, "secret12");
        Robolectric.buildActivity(MainManageActivity.class, launcher()).setup();
        assertTrue(AppRun.runUntil(() -> logins(user) == 1, 10000));
    }

    /** The clear-cache prompt shows only when storage is very low and the user has not turned it off. */
    @Test
    public void clearCachePromptOnlyOnVeryLowStorage() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        assertNull(fragment(main, "ClearCacheDialog"));
        AppRun.freeStorage(100);
        assertNotNull(fragment(Robolectric.buildActivity(MainManageActivity.class, launcher()).setup(), "ClearCacheDialog"));
        PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), "is_clear_cache", false);
        assertNull(fragment(Robolectric.buildActivity(MainManageActivity.class, launcher()).setup(), "ClearCacheDialog"));
    }

    /** The sample book is copied from the app's assets at the first start and opened in the reader. */
    @Test
    public void sampleBookIsCopiedFromAssetsAndOpened() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        assertTrue(AppRun.runUntil(() -> !PreferenceUtil.getBoolean(app, SAMPLE, true), 10000));
        Intent open = AppRun.nextStarted(MXRARActivity.class);
        assertEquals(SAMPLE, open.getStringExtra("guid"));
        Book book = DatabaseHelper.getInstance(app).findBookByGuid(SAMPLE);
        assertEquals(app.getString(R.string.book_name_aita), book.getBookName());
        assertTrue(new File(ARUtil.getInstance().getAppDir(SAMPLE), "others/config.xml").isFile());
        final View shelf = fragment(main, "ShelfPageFragment").getView();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(shelf).contains("爱他未来\n有备而来"), 5000));

        ActivityController<MXRARActivity> opened = Robolectric.buildActivity(MXRARActivity.class, open).setup();
        final MXRARActivity reader = opened.get();
        assertTrue(AppRun.runUntil(() -> reader.getPhotos().size() == 2, 10000));
        assertEquals(2, reader.getMarkers().size());
        assertEquals(book.getBookName(), reader.getBookName());
        AppRun.closeReader(opened);

        // later starts open the book without copying it again
        Robolectric.buildActivity(MainManageActivity.class, launcher()).setup();
        assertEquals(SAMPLE, AppRun.nextStarted(MXRARActivity.class).getStringExtra("guid"));
    }

    /** A link carrying webView_info restores the books this device activated; none, no prompt. */
    @Test
    public void deviceActivationsAreRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchActivityTest.newDevice();
        Intent fromWeb = launcher().putExtra("webView_info", " Mobile Safari/537.36");
        ActivityController<MainManageActivity> main = AppRun.startToMain(fromWeb);
        AppRun.runFor(2000);
        assertFalse(AppRun.latestDialogText().contains("Stars Over Pebble Hill"));

        String device = UserDeviceDao.getInstance().getDeviceId(app, "0");
        LaunchActivityTest.activateOnServer(main.get(), device, STARS);
        AppRun.startToMain(launcher().putExtra("webView_info", " Mobile Safari/537.36"));
        assertTrue(AppRun.runUntil(() -> AppRun.latestDialogText().contains("Stars Over Pebble Hill"), 10000));
        assertTrue(AppRun.latestDialogText().contains(app.getString(R.string.single_activated_and_no_downloaded,
                "Stars Over Pebble Hill", 2)));
        assertTrue(BookActivationDao.getInstance().hasActivation(app, STARS));
    }
}
