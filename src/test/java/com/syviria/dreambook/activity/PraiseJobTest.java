package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.PraiseBookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
