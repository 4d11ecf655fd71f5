package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** From the store's search button: hot words, suggestions while typing, results, and a word that finds nothing. */
    @Test
    public void searchFromStore() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.openStore(main).getView().findViewById(R.id.search_btn).performClick();
        final SearchActivity search = AppRun.follow(SearchActivity.class).get();
        final View screen = search.getWindow().getDecorView();
        SearchView box = (SearchView) search.findViewById(R.id.search_view);

        // hot words (SOAP GetHotSearchWords) come in the background and show when the box is tapped again
        assertTrue(AppRun.runUntil(() -> ((MainApplication) search.getApplication()).getSelectedNames() != null, 8000));
        search.findViewById(R.id.search_src_text).performClick();
        assertTrue(AppRun.texts(search.findViewById(R.id.tv_wrap)).contains("Counting with Otters"));

        // typing asks for suggestions (GET_SEARCH_LEAD)
        box.setQuery("Star", false);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(search.findViewById(R.id.lead_recyclerView)).contains("Stars Over Pebble Hill"), 8000));

        // a word in several books lists them all (NEW_SEARCH_HOME)
        box.setQuery("the", true);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(search.findViewById(R.id.rv)).contains("Seeds in the Wind"), 8000));
        android.support.v7.widget.RecyclerView results = (android.support.v7.widget.RecyclerView) search.findViewById(R.id.rv);
        String found = AppRun.texts(results);
        results.scrollToPosition(results.getAdapter().getItemCount() - 1);
        AppRun.runFor(300);
        found += AppRun.texts(results);
        assertTrue(found, found.contains("The Lighthouse Cat") && found.contains("Stars Over Pebble Hill")
                && !found.contains("Counting with Otters"));

        // a word in none shows the no-book message
        AppRun.runFor(900);
        box.setQuery("zebra", true);
        assertTrue(AppRun.runUntil(() -> search.findViewById(R.id.no_rslt_view).getVisibility() == View.VISIBLE, 8000));
        assertEquals(search.getString(R.string.no_book), AppRun.texts(search.findViewById(R.id.txt_no_search_rslt)).trim());
        assertFalse(search.findViewById(R.id.rslt_view).isShown());
    }

    /** A search opened with a word (a store banner's "searchKey") adds it to the history kept so far. */
    @Test
    public void searchOpenedWithWordKeepsHistory() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.openStore(main).getView().findViewById(R.id.search_btn).performClick();
        final SearchActivity first = AppRun.follow(SearchActivity.class).get();
        ((SearchView) first.findViewById(R.id.search_view)).setQuery("the", true);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(first.findViewById(R.id.rv)).contains("Seeds in the Wind"), 8000));
        first.finish();

        final SearchActivity second = Robolectric.buildActivity(SearchActivity.class,
                new Intent(main, SearchActivity.class).putExtra("searchKey", "Star")).setup().get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(second.findViewById(R.id.rv)).contains("Stars Over Pebble Hill"), 8000));
        AppRun.runFor(900);
        second.findViewById(R.id.search_src_text).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(second.findViewById(R.id.rv_history)).contains("Star"), 3000));
        String history = AppRun.texts(second.findViewById(R.id.rv_history));
        assertTrue(history, history.contains("the"));
    }
}
