package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    /** The store's recommendation picker (RECOMMEND_URL): a pick reloads the store for it; home goes back. */
    @Test
    public void pickNarrowsStoreAndHomeRestoresIt() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        final BookStoreNewFragment store = AppRun.openStore(main);
        store.getView().findViewById(R.id.ll_recommend).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        final RecommendActivity picker = Robolectric.buildActivity(RecommendActivity.class, request.intent).setup().get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(picker.findViewById(R.id.xrv_recommend_list)).contains("Picture books"), 8000));
        AppRun.inRow(picker.findViewById(R.id.xrv_recommend_list), "Science", View.NO_ID).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(AppRun.runUntil(() -> AppRun.texts(store.getView()).contains("Seeds in the Wind"), 8000));
        String shown = AppRun.texts(store.getView());
        assertTrue(shown, shown.contains("Science") && !shown.contains("The Lighthouse Cat"));
        assertEquals(View.VISIBLE, store.getView().findViewById(R.id.home_btn).getVisibility());

        AppRun.runFor(900);
        store.getView().findViewById(R.id.home_btn).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(store.getView()).contains("The Lighthouse Cat"), 8000));
        assertEquals(View.GONE, store.getView().findViewById(R.id.home_btn).getVisibility());
    }
}
