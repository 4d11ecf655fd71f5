package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelBooksActivityTest {

    /** A tag on a book's page lists the books with that tag (GET_BOOKS_BY_TAGID); a cover opens that book. */
    @Test
    public void bookTagListsTaggedBooks() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.openStore(main).getView().findViewById(R.id.iv_second_type_pic).performClick();
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> detail.findViewById(R.id.tv_book_label) != null, 10000));
        detail.findViewById(R.id.tv_book_label).performClick();

        final LabelBooksActivity label = AppRun.follow(LabelBooksActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(label.findViewById(R.id.xrv_books)).contains("Counting with Otters"), 8000));
        String shown = AppRun.texts(label.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Reading") && shown.contains("The Lighthouse Cat") && !shown.contains("Seeds in the Wind"));

        AppRun.inRow(label.findViewById(R.id.xrv_books), "Counting with Otters", R.id.riv_book_cover).performClick();
        assertEquals("1E2D3C4B5A6978877665544332211000",
                AppRun.follow(BookDetailActivity.class).get().getIntent().getStringExtra("bookGUID"));
    }
}
