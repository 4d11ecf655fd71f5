package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendDialogActivityTest {

    /** At a book's end the reader shows books like it (GET_RECOMMEND_BOOK_LIST) and gets the list back to keep. */
    @Test
    public void recommendsBooksLikeTheOneRead() throws Exception {
        final RecommendDialogActivity dialog = open();
        assertTrue(AppRun.runUntil(() -> ((TextView) dialog.findViewById(R.id.recommend_book_title1)).getText().length() > 0, 8000));
        String titles = ((TextView) dialog.findViewById(R.id.recommend_book_title1)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.recommend_book_title2)).getText();
        assertTrue(titles, titles.contains("Seeds in the Wind") && titles.contains("Counting with Otters"));

        dialog.findViewById(R.id.iv_back_recommend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(3, ((List<?>) shadowOf(dialog).getResultIntent().getSerializableExtra(".recommend_book_list")).size());
    }

    /**
     * A recommended book that the app has not got downloads from its row, though the row has no book type: the
     * server's detail of the book is fetched first.
     */
    @Test
    public void recommendedBookDownloads() throws Exception {
        final String otters = "1E2D3C4B5A6978877665544332211000";
        final RecommendDialogActivity dialog = open();
        assertTrue(AppRun.runUntil(() -> ((TextView) dialog.findViewById(R.id.recommend_book_title2)).getText()
                .toString().contains("Counting with Otters"), 8000));
        AppRun.tapDownload(dialog.findViewById(R.id.recommend_book2));
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(otters), 20000));
    }

    /** Starts the app and opens the dialog with the intent OffLineReadFragment sends, for the book being read, in portrait. */
    private static RecommendDialogActivity open() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        Intent intent = new Intent(main, RecommendDialogActivity.class);
        intent.putExtra("guid", "5F2A9C31D7E84B06A1C3E5F7092B4D6E");
        intent.putExtra(".qa_id", 0);
        intent.putExtra(".recommend_list_position", 0);
        intent.putExtra("oriention", 1);
        return Robolectric.buildActivity(RecommendDialogActivity.class, intent).setup().get();
    }
}
