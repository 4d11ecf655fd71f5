package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An activation code typed on the H5 unlock page (bridge ACTIVATE) unlocks the book through ACTIVATE_BOOK. */
@RunWith(RobolectricTestRunner.class)
public class UniformDeblockingJobTest {
    static final String STARS = "C7D6E5F4A3B2419081726354AABBCCDD";

    @Test
    public void wrongCodeKeepsTheBookLockedAndTheServersCodeUnlocksIt() throws Exception {
        StandInServer server = AppRun.server();
        final MXRARActivity reader = BookPurchaseJobTest.readLockedBook(server, "13900000411", STARS, "Stars Over Pebble Hill", 2, 6);
        // The book is sold for diamonds or a code: the pay dialog's "activate" opens the middle page with the book.
        BookPurchaseJobTest.openPayDialog(reader, "PayAssembleDialog").getView().findViewById(R.id.rl_activate).performClick();
        Intent toMiddle = shadowOf(reader).getNextStartedActivity();
        assertEquals(UniformDeblockingMiddleActivity.class.getName(), toMiddle.getComponent().getClassName());
        Activity middle = Robolectric.buildActivity(UniformDeblockingMiddleActivity.class, toMiddle).setup().get();
        Intent toPage = shadowOf(middle).getNextStartedActivityForResult().intent;
        final UniformDeblockingActivity page = Robolectric.buildActivity(UniformDeblockingActivity.class, toPage).setup().get();
        UniformDeblockingActivity.JSNotify bridge = (UniformDeblockingActivity.JSNotify)
                shadowOf((WebView) page.findViewById(R.id.webView_activate)).getJavascriptInterface("ACTIVATE");

        bridge.activateAndDownload("");
        bridge.activateAndDownload("NOT-A-CODE-41");
        AppRun.runFor(1500);
        assertFalse(page.isFinishing());
        assertFalse(BookActivationDao.getInstance().isBookActivated(page, STARS));

        server.addActivationCode("CODE-41-STARS", 1, STARS);
        bridge.activateAndDownload("CODE-41-STARS");
        assertTrue(AppRun.runUntil(page::isFinishing, 5000));
        assertTrue(BookActivationDao.getInstance().isBookActivated(page, STARS));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(server.dump().contains("\"code\":\"CODE-41-STARS\",\"bookGuid\":\"" + STARS + "\""));
        // The middle page tells the pay dialog, which tells the reader: the locked page opens.
        shadowOf(middle).receiveResult(toPage, Activity.RESULT_OK, null);
        assertTrue(middle.isFinishing());
        assertTrue(AppRun.runUntil(() -> reader.getLockedPageIndex() == -1, 3000));
    }
}
