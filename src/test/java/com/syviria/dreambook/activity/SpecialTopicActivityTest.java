package com.syviria.dreambook.activity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialTopicActivityTest {

    /** The store's topic floor: "see all" lists the topics (ALL_SPECIAL_TOPIC_URL); one opens with its books. */
    @Test
    public void topicListOpensTopicWithItsBooks() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        BookStoreNewFragment store = AppRun.openStore(main);
        RecyclerView floors = (RecyclerView) store.getView().findViewById(R.id.xrv_book_list);
        floors.scrollToPosition(floors.getAdapter().getItemCount() - 1);
        AppRun.runFor(500);
        AppRun.inRow(floors, "Topics", R.id.ll_see_all).performClick();
        final SpecialTopicActivity topics = AppRun.follow(SpecialTopicActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(topics.getWindow().getDecorView()).contains("Look and wonder"), 8000));
        assertTrue(AppRun.texts(topics.getWindow().getDecorView()).contains("Bedtime stories"));

        AppRun.inRow(topics.findViewById(R.id.xr_recycler_view), "Look and wonder", R.id.iv_special_topic_pic).performClick();
        final BooksActivity topic = AppRun.follow(BooksActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(topic.getWindow().getDecorView()).contains("Stars Over Pebble Hill"), 8000));
        String shown = AppRun.texts(topic.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Seeds, stars and other things to find out about") && shown.contains("Seeds in the Wind")
                && !shown.contains("The Lighthouse Cat"));
    }
}
