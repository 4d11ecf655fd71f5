package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My comments: what the user has written, opened from the My tab, and deleting one of them. */
@RunWith(RobolectricTestRunner.class)
public class MyCommentJobTest {

    /** The row whose reply text ("name commented: text") ends with this text, or null. */
    static View row(MyCommentActivity page, String text) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.lv_my_comment_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.tv_my_reply_content);
            if (content.getText().toString().endsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** My comments, opened from the My tab, of a user who has posted the two comments on a book. */
    static MyCommentActivity openWith(String phone, String name, String first, String second) throws Exception {
        BookCommentActivity comments = BookCommentJobTest.openComments(phone, name);
        BookCommentJobTest.post(comments, first);
        BookCommentJobTest.post(comments, second);
        MainManageActivity main = BookCommentJobTest.main;
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        Thread.sleep(800);
        main.findViewById(R.id.fl_my_comment).performClick();
        MyCommentActivity page = Robolectric.buildActivity(MyCommentActivity.class,
                AppRun.nextStarted(MyCommentActivity.class)).setup().get();
        AppRun.runUntil(() -> row(page, first) != null && row(page, second) != null, 5000);
        return page;
    }

    @Test
    public void listMyCommentsAndDeleteOne() throws Exception {
        MyCommentActivity page = openWith("13900005201", "Writer", "First thoughts", "Second thoughts");
        assertNotNull(row(page, "Second thoughts"));

        row(page, "First thoughts").findViewById(R.id.front_view).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_content_delete).performClick();
        AppRun.runUntil(() -> row(page, "First thoughts") == null, 5000);
        assertEquals(null, row(page, "First thoughts"));
        assertNotNull(row(page, "Second thoughts"));
        assertEquals(1, BookCommentJobTest.serverComment("First thoughts").getIntValue("commentStatus"));
    }

    /** The row whose delete was chosen is the one that goes, though another row was tapped before the answer. */
    @Test
    public void deletingRemovesThatRowThoughAnotherWasTapped() throws Exception {
        MyCommentActivity page = openWith("13900005202", "Busy Writer", "Take this back", "Stand by this");

        row(page, "Take this back").findViewById(R.id.front_view).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_content_delete).performClick();
        row(page, "Stand by this").findViewById(R.id.front_view).performClick();
        AppRun.runUntil(() -> row(page, "Take this back") == null, 5000);
        assertEquals(null, row(page, "Take this back"));
        assertNotNull(row(page, "Stand by this"));
    }
}
