package com.syviria.dreambook.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DeblockingActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The book's H5 unlock page hands over to BookUnlockDialog, which buys through SOAP PurchaseHistory_Add. */
@RunWith(RobolectricTestRunner.class)
public class BookUnlockDialogJobTest {
    static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";

    /** The H5 page's MXZTOMXB.unlockBook call; the dialog shows the balance the server holds. */
    static Fragment unlockFromPage(final DeblockingActivity page) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("MXZTOMXB");
        ((DeblockingActivity.JSNotify) bridge).unlockBook(1, 20f);
        AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("BookUnlockDialog") != null, 5000);
        final Fragment dialog = page.getSupportFragmentManager().findFragmentByTag("BookUnlockDialog");
        AppRun.runUntil(() -> dialog.getView().findViewById(R.id.rl_load_view).getVisibility() != android.view.View.VISIBLE, 8000);
        return dialog;
    }

    @Test
    public void unlockDialogBuysOnlyWithCoinsTheServerHolds() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000401", "secret401", "Page Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000401", "secret401");
        Intent intent = new Intent(main.get(), DeblockingActivity.class);
        intent.putExtra("bookGUID", SEEDS);
        intent.putExtra("bookType", "0");
        final DeblockingActivity page = Robolectric.buildActivity(DeblockingActivity.class, intent).setup().get();

        // No coins: the dialog offers the exchange, and its button opens the coin exchange instead of buying.
        Fragment dialog = unlockFromPage(page);
        assertEquals(page.getString(R.string.go_exchange),
                ((android.widget.Button) dialog.getView().findViewById(R.id.btn_confirm)).getText().toString());
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("coinToMxzDialog") != null, 5000));
        assertFalse(BookActivationDao.getInstance().isBookActivated(page, SEEDS));
        dialog.getView().findViewById(R.id.btn_close).performClick();
        AppRun.runFor(500);

        // With the coins the test gave the server, the purchase goes through and the page closes.
        server.addCoins(id, 25);
        dialog = unlockFromPage(page);
        dialog.getView().findViewById(R.id.btn_single_confirm).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.runUntil(page::isFinishing, 8000));
        assertTrue(BookActivationDao.getInstance().isBookActivated(page, SEEDS));
        assertEquals(5, server.getCoins(id));
    }
}
