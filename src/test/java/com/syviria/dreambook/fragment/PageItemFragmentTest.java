package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageItemFragmentTest {

    /** A page on screen that is cleared and then scrolled shows no rows. */
    @Test
    public void clearedPageScrollsEmpty() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageItemFragment page = PageItemFragment.newInstance(3, new SparseArray<PageItemFragment>());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        List<PagerFragment.PagerItem> items = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            items.add(new PagerFragment.PagerItem());
            items.get(i).title = "Item " + i;
        }
        page.setItems(items);
        AppRun.runFor(300);
        page.clearItems();
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        list.scrollBy(0, 300);
        AppRun.runFor(300);
        assertEquals(0, list.getChildCount());
    }
}
