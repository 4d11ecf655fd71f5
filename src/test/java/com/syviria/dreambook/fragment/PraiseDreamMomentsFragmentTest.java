package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PraiseJobTest;
import com.syviria.dreambook.model.PraiseModel;

import java.util.List;

import org.json.JSONObject;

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

    /** A row that showed a post with three pictures and is then used for a post with one picture shows only that one. */
    @Test
    @SuppressWarnings("unchecked")
    public void reusedRowShowsNoPicturesOfTheRowBefore() throws Exception {
        RecyclerView list = (RecyclerView) PraiseJobTest.praisedPost("13900005712", "Sand castles", 2);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(list, "Fan 1", R.id.tv_user_name) != null, 5000));
        // the stand-in server sends no pictures with a praise, so the two praised posts get theirs here
        PraiseDreamMomentsFragment fragment = null;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) list.getContext())
                .getSupportFragmentManager().getFragments()) {
            fragment = f instanceof PraiseDreamMomentsFragment ? (PraiseDreamMomentsFragment) f : fragment;
        }
        java.lang.reflect.Field field = PraiseDreamMomentsFragment.class.getDeclaredField("praiseList");
        field.setAccessible(true);
        List<PraiseModel> praises = (List<PraiseModel>) field.get(fragment);
        praises.set(0, PraiseModel.parseItem(new JSONObject().put("priseUserName", "Fan 1")
                .put("contentImage", "http://pics.example/1.jpg,http://pics.example/2.jpg,http://pics.example/3.jpg")));
        praises.set(1, PraiseModel.parseItem(new JSONObject().put("priseUserName", "Fan 0")
                .put("contentImage", "http://pics.example/4.jpg")));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter(); // row 0 is the list's header
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        for (int id : new int[]{R.id.iv_dream_moments_2, R.id.iv_dream_moments_3}) {
            ImageView picture = (ImageView) row.itemView.findViewById(id);
            assertFalse(picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
        }
    }

    private static View footer(RecyclerView list) {
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return footer == null ? null : footer.itemView;
    }
}
