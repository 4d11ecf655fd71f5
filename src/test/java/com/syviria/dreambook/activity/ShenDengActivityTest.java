package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShenDengActivityTest {

    private static final String LAMP_BOOK = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";

    /** The magic lamp: the first visit shows what is stored, later ones the server's pick (MAGIC_LAMP_URL), which opens. */
    @Test
    public void lampShowsServerPickAndOpensIt() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        // the intent the store's lamp ad and the scan dialog's AR button send
        Intent lamp = new Intent(main, ShenDengActivity.class);
        ShenDengActivity first = Robolectric.buildActivity(ShenDengActivity.class, lamp).setup().get();
        AppRun.runFor(1000);
        assertEquals("", ((TextView) first.findViewById(R.id.tv_bookname)).getText().toString());
        first.finish();

        final ShenDengActivity second = Robolectric.buildActivity(ShenDengActivity.class, lamp).setup().get();
        assertTrue(AppRun.runUntil(() -> "Seeds in the Wind".equals(((TextView) second.findViewById(R.id.tv_bookname)).getText().toString()), 8000));
        second.findViewById(R.id.btn_show_book).performClick();
        Intent detail = AppRun.follow(BookDetailActivity.class).get().getIntent();
        assertEquals(LAMP_BOOK, detail.getStringExtra("bookGUID"));
        assertTrue(detail.getBooleanExtra("is_from_magic_lamp", false));
    }
}
