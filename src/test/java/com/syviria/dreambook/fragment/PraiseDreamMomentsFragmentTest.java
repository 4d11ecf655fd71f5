package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PraiseJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dream moments tab of the praise page. (It stops the stand-in server, so it keeps a class of its own.) */
@RunWith(RobolectricTestRunner.class)
public class PraiseDreamMomentsFragmentTest {

    /** Loading the next page fails when the server can't be reached: the list leaves its loading state. */
    @Test
    public void failedLoadMoreEndsTheLoading() throws Exception {
        RecyclerView list = (RecyclerView) PraiseJobTest.praisedPost("13900005711", "Kites on the hill", 11);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(list, "Fan 10", R.id.tv_user_name) != null, 5000));
        AppRun.server().stop();
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1); // the last row asks for the next page
        AppRun.runFor(3000);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1); // down to the footer
        AppRun.runFor(3000);
        assertFalse(footer(list) != null && footer(list).isShown());
    }

    private static View footer(RecyclerView list) {
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return footer == null ? null : footer.itemView;
    }
}
