package com.syviria.dreambook.util.bookstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookStatusManagerTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";


    static void tapBookAndConfirm(MainManageActivity main, DialogAction button) throws Exception {
        AppRun.inRow(AppRun.shelf(main), "The Lighthouse Cat", View.NO_ID).performClick();
        AppRun.runFor(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
        AppRun.runFor(300);
    }

    @Test
    public void newVersionOnTheServerIsOfferedAndFetched() throws Exception {
        AppRun.downloadBook(AppRun.startToMain().get(), LIGHTHOUSE);
        String old = AppRun.server().updateBook(LIGHTHOUSE, "2018-01-01 10:00:00");
        try {
            // the next start asks the server for the status of the shelf's books
            MainManageActivity main = AppRun.startToMain().get();
            AppRun.runFor(2000);
            assertTrue(DatabaseHelper.getInstance(main).findBookByGuid(LIGHTHOUSE).isNeedUpdate());
            tapBookAndConfirm(main, DialogAction.POSITIVE); // download on the mobile network now
            assertTrue(AppRun.latestDialogText(), AppRun.latestDialogText().contains(main.getString(R.string.only_this_book)));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            String done = main.getString(R.string.book_update_finish, "The Lighthouse Cat");
            assertTrue(AppRun.runUntil(() -> {
                for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
                    if (done.equals(i.getStringExtra("toast_content"))) {
                        return true;
                    }
                }
                return false;
            }, 15000));
            assertFalse(DatabaseHelper.getInstance(main).findBookByGuid(LIGHTHOUSE).isNeedUpdate());
            assertEquals("2018-01-01 10:00:00", DatabaseHelper.getInstance(main).findBookByGuid(LIGHTHOUSE).getCreateDate());
            assertTrue(BookStatusManager.getInstance(main).getBooks().isEmpty());
        } finally {
            AppRun.server().updateBook(LIGHTHOUSE, old);
        }
    }

    @Test
    public void takenDownBookIsOfferedForDeletionAndDeleted() throws Exception {
        AppRun.downloadBook(AppRun.startToMain().get(), LIGHTHOUSE);
        AppRun.server().takeDownBook(LIGHTHOUSE, "withdrawn by the publisher");
        try {
            MainManageActivity main = AppRun.startToMain().get();
            AppRun.runFor(1000);
            tapBookAndConfirm(main, DialogAction.POSITIVE);
            assertNull(DatabaseHelper.getInstance(main).findBookByGuid(LIGHTHOUSE));
            assertTrue(AppRun.runUntil(() -> !AppRun.texts(AppRun.shelf(main)).contains("The Lighthouse Cat"), 3000));
        } finally {
            AppRun.server().takeDownBook(LIGHTHOUSE, null);
        }
    }
}
