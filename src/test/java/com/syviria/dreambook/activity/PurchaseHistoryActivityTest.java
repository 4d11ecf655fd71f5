package com.syviria.dreambook.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.db.BookOrderDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    @Test
    public void historyListsABookGoneFromTheDeviceAndDownloadsItAgain() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.downloadBook(main, LIGHTHOUSE);
        BookOrderDao.getInstance().deleteBook(main, LIGHTHOUSE);
        AppRun.runFor(500);

        // (no screen of the app opens the history; it is started as the system would start it)
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        final View list = history.findViewById(R.id.history_list);
        assertTrue(AppRun.runUntil(() -> AppRun.inRow(list, "The Lighthouse Cat", R.id.cp_download_state) != null, 15000));
        assertTrue(AppRun.texts(list).contains("Harbor Lane Press"));
        AppRun.inRow(list, "The Lighthouse Cat", R.id.cp_download_state).performClick();
        AppRun.runFor(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(LIGHTHOUSE), 20000));
    }
}
