package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.collection.model.ShareEntity;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.standin.StandInServer;
import com.velrilor.motherbaby.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sharing a capture, the app, a book and a topic through the share panel, their rewards and statistics; the panel's letter and publish buttons; WeChat's callback screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /** The intent the reader's album sends to share a picture of the book. */
    static Intent capture(MainManageActivity main, String path) {
        return new Intent(main, ShareActivity.class).putExtra("shareType", 1).putExtra("path", path)
                .putExtra("guid", ShareActivityTest.LIGHTHOUSE).putExtra("bookName", "The Lighthouse Cat")
                .putExtra("bookType", "0");
    }

    /** The data of the last statistic of this kind that the server recorded for the sharer; null when none. */
    static JSONObject stat(StandInServer server, String kind, int sharer) throws Exception {
        JSONObject found = null;
        for (Object o : JSON.parseObject(server.dump()).getJSONArray("stats")) {
            JSONObject data = ((JSONObject) o).getJSONObject("data");
            if (kind.equals(((JSONObject) o).getString("kind")) && String.valueOf(sharer).equals(data.getString("sharerId"))) {
                found = data;
            }
        }
        return found;
    }

    @Test
    public void captureSharedToWechatEarnsCoinsOnceAndIsCounted() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "Sharing Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        String picture = LetterJobTest.picture("capture.png");
        DatabaseHelper db = DatabaseHelper.getInstance(main.get());
        int shared = db.findLoginUser().getSharedCount();

        // A failed share closes the screen and earns nothing.
        OnekeyShare.setNextPlatform(Wechat.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_ERROR, null);
        ShareActivity failed = Robolectric.buildActivity(ShareActivity.class, capture(main.get(), picture)).setup().get();
        assertTrue(AppRun.runUntil(failed::isFinishing, 15000));
        assertEquals(0, server.getCoins(id));

        OnekeyShare.setNextPlatform(Wechat.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        Robolectric.buildActivity(ShareActivity.class, capture(main.get(), picture)).setup();
        // the reward, its toast and the statistics come back on separate requests, in any order
        assertTrue(AppRun.runUntil(() -> server.getCoins(id) > 0 && stat(server, "share", id) != null
                && str(R.string.ssdk_oks_share_completed).equals(AppRun.latestToastText()), 15000));
        int coins = server.getCoins(id);
        assertEquals(shared + 1, db.findLoginUser().getSharedCount());
        JSONObject data = stat(server, "share", id);
        assertEquals("pic", data.getString("shareContent"));
        assertEquals(ShareActivityTest.LIGHTHOUSE, data.getString("bookGuid"));

        // The same share again is rewarded once only.
        OnekeyShare.setNextPlatform(Wechat.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        Robolectric.buildActivity(ShareActivity.class, capture(main.get(), picture)).setup();
        assertTrue(AppRun.runUntil(() -> db.findLoginUser().getSharedCount() == shared + 2, 15000));
        AppRun.runFor(1000);
        assertEquals(coins, server.getCoins(id));

        // WeChat hands a shared app message back to the app: it counts as a share; a request opens the app.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = new WXAppExtendObject();
        entry.onShowMessageFromWXReq(message);
        assertEquals(shared + 3, db.findLoginUser().getSharedCount());
        entry.onGetMessageFromWXReq(message);
        assertEquals(LaunchActivity.class.getName(), AppRun.nextStarted(LaunchActivity.class).getComponent().getClassName());
    }

    @Test
    public void appSharedFromTheAboutScreenCarriesTheServersTextAndEarnsTheFriendsReward() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "App Sharer");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        main.get().findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        tap(main.get().findViewById(R.id.fl_about_app));
        AboutActivity about = AppRun.follow(AboutActivity.class).get();
        // Not logged in, the share entry asks for a login first.
        tap(about.findViewById(R.id.fl_share_4d_book));
        AppRun.nextStarted(LoginActivity.class);
        AppRun.logIn(main, phone, "secret1");
        tap(about.findViewById(R.id.fl_share_4d_book));
        ShareAppWordsActivity words = AppRun.follow(ShareAppWordsActivity.class).get();
        ((ShareAppWordsActivity.JSNotify) shadowOf((WebView) words.findViewById(R.id.webview_share))
                .getJavascriptInterface("INVITE")).jump("Read with me", "http://invite.example/1", "coins", "3", "for both");
        ShareAppInviteActivity card = AppRun.follow(ShareAppInviteActivity.class).get();

        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        tap(card.findViewById(R.id.iv_share_wechat));
        assertTrue(AppRun.runUntil(() -> server.getCoins(id) == 3
                && str(R.string.ssdk_oks_share_completed).equals(AppRun.latestToastText()), 15000));
        // The server's share text, with the app's share name put in its title marks.
        assertEquals("I am reading \u300adownloadapp\u300b - come and read it with me!", ShareSDK.getLastShared().get("text"));
        java.util.List<ShareEntity> shares = new Select().from(ShareEntity.class).execute();
        ShareEntity recorded = shares.get(shares.size() - 1);
        assertEquals(3, recorded.getShareType()); // the app, to a friend, shared
        assertEquals(1, recorded.getShareChannel());
        assertEquals(1, recorded.getStatus());
    }

    @Test
    public void bookAndTopicSharesEarnEachRewardOnceAndOnlyARewardedTopicShareIsCounted() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "Book Sharer");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        DatabaseHelper db = DatabaseHelper.getInstance(main.get());
        StoreBook book = new StoreBook();
        book.setGUID(ShareActivityTest.LIGHTHOUSE);
        ARUtil.getInstance().openBookDetail(main.get(), book, 0);
        BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(detail.getWindow().getDecorView()).contains("A small cat keeps the lamp"), 15000));

        // The book's page shared to the moments earns the moments' reward.
        OnekeyShare.setNextPlatform(WechatMoments.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        tap(detail.findViewById(R.id.iv_share));
        assertTrue(AppRun.runUntil(() -> server.getCoins(id) == 3
                && str(R.string.ssdk_oks_share_completed).equals(AppRun.latestToastText()), 15000));

        // A topic shared to a friend earns the friends' reward and is counted; to the moments (rewarded already) it is not.
        TopicPageActivity topic = Robolectric.buildActivity(TopicPageActivity.class, new Intent(main.get(), TopicPageActivity.class)
                .putExtra("topicName", "#The Lighthouse Cat#").putExtra("topicId", 2)).setup().get();
        // the topic's head is the list's header: it is in the window once the list shows
        assertTrue(AppRun.runUntil(() -> topic.findViewById(R.id.tv_topic) != null
                && "#The Lighthouse Cat#".equals(((TextView) topic.findViewById(R.id.tv_topic)).getText().toString()), 15000));
        OnekeyShare.setNextPlatform(Wechat.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        tap(topic.findViewById(R.id.iv_share));
        assertTrue(AppRun.runUntil(() -> server.getCoins(id) == 6 && stat(server, "topicShare", id) != null, 15000));
        assertEquals("2", stat(server, "topicShare", id).getString("topicId"));
        assertEquals(1, stat(server, "topicShare", id).getIntValue("shareWay"));
        int shared = db.findLoginUser().getSharedCount();
        OnekeyShare.setNextPlatform(WechatMoments.NAME);
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        tap(topic.findViewById(R.id.iv_share));
        assertTrue(AppRun.runUntil(() -> db.findLoginUser().getSharedCount() == shared + 1, 15000));
        AppRun.runFor(1500);
        assertEquals(1, stat(server, "topicShare", id).getIntValue("shareWay"));
        assertEquals(6, server.getCoins(id));
    }

    @Test
    public void thePanelsLetterAndPublishButtonsHandOnTheBookAndAskAGuestToLogIn() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "secret1", "Panel Sharer");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        StoreBook book = new StoreBook();
        book.setGUID(ShareActivityTest.LIGHTHOUSE);
        ARUtil.getInstance().openBookDetail(main.get(), book, 0);
        BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(detail.getWindow().getDecorView()).contains("A small cat keeps the lamp"), 15000));

        // A guest's letter button asks for a login first.
        OnekeyShare.setNextPlatform(str(R.string.sixing));
        tap(detail.findViewById(R.id.iv_share));
        assertEquals(1, AppRun.nextStarted(LoginActivity.class).getIntExtra("type", 0));
        AppRun.logIn(main, phone, "secret1");

        OnekeyShare.setNextPlatform(str(R.string.sixing));
        tap(detail.findViewById(R.id.iv_share));
        Intent letter = AppRun.nextStarted(LetterFriendsActivity.class);
        assertEquals(ShareActivityTest.LIGHTHOUSE, ((StoreBook) letter.getSerializableExtra("StoreBook")).getGUID());
        assertEquals(((StoreBook) letter.getSerializableExtra("StoreBook")).getBookIconRealPath(), letter.getStringExtra("image_path"));
        assertTrue(letter.getStringExtra("image_path").length() > 0);

        // The publish button hands the book to the publish screen and closes the book's page.
        OnekeyShare.setNextPlatform(str(R.string.str_publish));
        tap(detail.findViewById(R.id.iv_share));
        Intent publish = AppRun.nextStarted(PublishDynamicActivity.class);
        assertEquals("from_share", publish.getStringExtra("from_where"));
        assertEquals(ShareActivityTest.LIGHTHOUSE, ((StoreBook) publish.getSerializableExtra("StoreBook")).getGUID());
        assertTrue(detail.isFinishing());
    }
}
