package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    /** "See all" on a store floor lists the floor's books (GET_FLOOR_BOOKS); a cover opens the book's page. */
    @Test
    public void seeAllListsFloorBooksAndOpensOne() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        BookStoreNewFragment store = AppRun.openStore(main);
        store.getView().findViewById(R.id.ll_see_all).performClick();
        final BooksActivity books = AppRun.follow(BooksActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(books.getWindow().getDecorView()).contains("Seeds in the Wind"), 8000));
        String shown = AppRun.texts(books.getWindow().getDecorView());
        assertTrue(shown, shown.contains("New books") && shown.contains("The Lighthouse Cat") && !shown.contains("Counting with Otters"));

        books.findViewById(R.id.iv_book_store_cover).performClick();
        assertEquals("5F2A9C31D7E84B06A1C3E5F7092B4D6E",
                AppRun.follow(BookDetailActivity.class).get().getIntent().getStringExtra("bookGUID"));
    }

    /** Search's category entry: the top categories (GET_BOOK_CATEGORY), one as tabs of its sub-categories (GET_BOOK_INFOS). */
    @Test
    public void categoryFromSearchListsItsBooksByTab() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.openStore(main).getView().findViewById(R.id.search_btn).performClick();
        SearchActivity search = AppRun.follow(SearchActivity.class).get();
        search.findViewById(R.id.rl_book_category).performClick();
        final BookCategoriesActivity categories = AppRun.follow(BookCategoriesActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(categories.findViewById(R.id.rv_categories)).contains("Stories and picture books"), 8000));
        AppRun.inRow(categories.findViewById(R.id.rv_categories), "Reading", android.view.View.NO_ID).performClick();

        final BooksActivity books = AppRun.follow(BooksActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(books.getWindow().getDecorView()).contains("Counting with Otters"), 8000));
        String shown = AppRun.texts(books.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Picture books") && shown.contains("Science") && shown.contains("The Lighthouse Cat"));
    }

    /** Opened without a network the page offers a retry; once the network is back, the retry loads the category's tabs. */
    @Test
    public void retryAfterNoNetworkLoadsCategories() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.setOnline(false);
        final BooksActivity books = Robolectric.buildActivity(BooksActivity.class,
                new Intent(main, BooksActivity.class).putExtra("tagId", 1).putExtra("tagName", "Reading")).setup().get();
        assertEquals(View.VISIBLE, books.findViewById(R.id.load_failed).getVisibility());

        AppRun.setOnline(true);
        books.findViewById(R.id.tv_load_failed).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(books.getWindow().getDecorView()).contains("Counting with Otters"), 8000));
        String shown = AppRun.texts(books.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Picture books") && shown.contains("Science"));
    }
}
