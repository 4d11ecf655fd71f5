package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.fragment.PraiseBookFragment;
import com.syviria.dreambook.fragment.PraiseDreamMomentsFragment;
import com.syviria.dreambook.util.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.kobjects.base64.Base64;

/** Praise received: the praise of the user's book comment in the book tab of the praise page. */
@RunWith(RobolectricTestRunner.class)
public class PraiseJobTest {

    @Test
    public void praiseOfMyCommentIsListed() throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments("13900005701", "Praised Reader");
        int commentId = BookCommentJobTest.post(comments, "Best night story");
        int fan = AppRun.server().addUser("13900005702", "pw13900005702", "Big Fan");
        AppRun.server().praiseComment(fan, commentId);

        MainManageActivity main = BookCommentJobTest.main;
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_praise).performClick();
        PraiseActivity page = Robolectric.buildActivity(PraiseActivity.class, AppRun.nextStarted(PraiseActivity.class))
                .setup().get();
        AppRun.runFor(500);
        View books = null;
        for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == PraiseBookFragment.class) {
                books = f.getView();
            }
        }
        View list = books;
        AppRun.runUntil(() -> MessageCenterJobTest.row(list, R.id.recyclerView, R.id.tv_user_name, "Big Fan") != null, 5000);
        View row = MessageCenterJobTest.row(books, R.id.recyclerView, R.id.tv_user_name, "Big Fan");
        assertNotNull(row);
        assertEquals(page.getString(R.string.me_text) + "Best night story",
                ((TextView) row.findViewById(R.id.tv_my_comment)).getText().toString());
        page.finish();
        assertNotNull(shadowOf(page).getResultIntent().getStringExtra(".timestamp1"));
    }

    /**
     * Logs the user in, posts the text for them as their app does and has that many new users praise the post as
     * their apps do; returns the praise page, opened on its dream moments tab, and that tab's list.
     */
    public static View praisedPost(String account, String text, int fans) throws Exception {
        AppRun.server().addUser(account, "pw" + account, "Poster " + account);
        AppRun.logIn(AppRun.startToMain(), account, "pw" + account);
        int me = com.syviria.dreambook.util.db.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).findLoginUserId();
        com.syviria.dreammoments.model.Dynamic post = new com.syviria.dreammoments.model.Dynamic();
        post.setUserId(me);
        post.setUserName("Poster " + account);
        post.setContentWord(text);
        post.setContentPic("");
        post.setClientUuid(me + text);
        new com.syviria.dreammoments.util.DynamicImageUploader(null).submitDynamic(post);
        long[] id = new long[1];
        assertTrue(AppRun.runUntil(() -> {
            for (Object d : JSON.parseObject(AppRun.server().dump()).getJSONArray("dynamics")) {
                id[0] = text.equals(((JSONObject) d).getString("contentWord")) ? ((JSONObject) d).getLongValue("id") : id[0];
            }
            return id[0] != 0;
        }, 20000));
        for (int i = 0; i < fans; i++) {
            int fan = AppRun.server().addUser(account + "f" + i, "pw", "Fan " + i);
            HttpURLConnection like = (HttpURLConnection) new URL(AppRun.server().getHost() + "/dynamic/like").openConnection();
            like.setRequestMethod("POST");
            like.setDoOutput(true);
            like.getOutputStream().write(Base64.encode(CryptoUtil.encryptToBytes(
                    "{\"userId\":" + fan + ",\"dynamicId\":" + id[0] + "}", true)).replace("\r", "").replace("\n", "").getBytes());
            assertEquals(200, like.getResponseCode());
        }
        PraiseActivity page = Robolectric.buildActivity(PraiseActivity.class).setup().get();
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppRun.runFor(500);
        for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == PraiseDreamMomentsFragment.class) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    @Test
    public void praiseOfMyPostIsListed() throws Exception {
        View list = praisedPost("13900005703", "Our first snowman", 1);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(list, "Fan 0", R.id.tv_my_comment) != null, 5000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.me_text) + "Our first snowman",
                ((TextView) AppRun.inRow(list, "Fan 0", R.id.tv_my_comment)).getText().toString());
    }
}
