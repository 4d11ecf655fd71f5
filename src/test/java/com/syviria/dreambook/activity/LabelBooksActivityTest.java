package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /** Each listed book keeps the server's create date, which the path of its cover ends with, as in the store's lists. */
    @Test
    public void listedCoversCarryTheBooksCreateDate() throws Exception {
        AppRun.startToMain();
        final LabelBooksActivity label = Robolectric.buildActivity(LabelBooksActivity.class,
                new android.content.Intent().putExtra("tagID", 2).putExtra("tagName", "Reading")).setup().get();
        java.lang.reflect.Field field = LabelBooksActivity.class.getDeclaredField("books");
        field.setAccessible(true);
        final java.util.List<?> books = (java.util.List<?>) field.get(label);
        assertTrue(AppRun.runUntil(() -> !books.isEmpty(), 8000));
        com.syviria.dreambook.model.StoreBook book = (com.syviria.dreambook.model.StoreBook) books.get(0);
        String date = com.syviria.dreambook.util.ARUtil.getInstance().stripDateSeparators(book.getCreateDate());
        assertFalse(date.isEmpty());
        assertTrue(book.getBookIconRealPath().endsWith(".png" + date));
    }

    /** Closed, the screen no longer listens to the app-wide download manager, which would keep it alive. */
    @Test
    public void closedScreenStopsListeningToDownloads() throws Exception {
        AppRun.startToMain();
        ActivityController<LabelBooksActivity> label = Robolectric.buildActivity(LabelBooksActivity.class,
                new android.content.Intent().putExtra("tagID", 1).putExtra("tagName", "Reading")).setup();
        AppRun.runFor(1000);
        java.lang.reflect.Field field = com.syviria.dreambook.util.download.DownloadManager2.class.getDeclaredField("downloadListeners");
        field.setAccessible(true);
        java.util.Map<?, ?> listeners = (java.util.Map<?, ?>) field.get(
                com.syviria.dreambook.util.download.DownloadManager2.getInstance(label.get()));
        assertTrue(listeners.containsValue(label.get()));
        label.pause().stop().destroy();
        assertFalse(listeners.containsValue(label.get()));
    }
}
