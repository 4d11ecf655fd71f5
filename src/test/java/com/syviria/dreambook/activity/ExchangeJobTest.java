package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** On the exchange unlock page the user trades diamonds for coins (CoinToMxzDialog, COIN_CHANGE_MXZ_LIST). */
@RunWith(RobolectricTestRunner.class)
public class ExchangeJobTest {

    /** The page's MXZTOMXB.mxzToMxb call opens the exchange with the server's offers and the user's diamonds. */
    static Fragment openExchange(final ExchangeDeblockingActivity page) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("MXZTOMXB");
        ((ExchangeDeblockingActivity.JsMxz) bridge).mxzToMxb();
        AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("coinToMxzDialog") != null, 5000);
        final Fragment dialog = page.getSupportFragmentManager().findFragmentByTag("coinToMxzDialog");
        final RecyclerView offers = (RecyclerView) dialog.getView().findViewById(R.id.recyclerView);
        assertTrue(AppRun.runUntil(() -> offers.getChildCount() > 0, 8000));
        return dialog;
    }

    @Test
    public void diamondsBecomeCoinsOnlyWhenTheServerHoldsThem() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000421", "secret421", "Swap Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000421", "secret421");
        Intent intent = new Intent(main.get(), ExchangeDeblockingActivity.class);
        intent.putExtra("bookGUID", "C7D6E5F4A3B2419081726354AABBCCDD");
        intent.putExtra("bookType", "105");
        ExchangeDeblockingActivity page = Robolectric.buildActivity(ExchangeDeblockingActivity.class, intent).setup().get();

        // Without diamonds no offer can be picked, so the exchange button stays off.
        Fragment dialog = openExchange(page);
        View offer = ((RecyclerView) dialog.getView().findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals(String.format(page.getString(R.string.current_mxbz_not_enough), 0.0),
                ((TextView) dialog.getView().findViewById(R.id.tv_current_coin)).getText().toString());
        assertFalse(offer.isClickable());
        assertFalse(dialog.getView().findViewById(R.id.go_exchange).isClickable());
        dialog.getView().findViewById(R.id.btn_close).performClick();
        AppRun.runFor(500);

        // With diamonds the test gave the server: 10 diamonds for 100 coins.
        server.addDiamonds(id, 12);
        dialog = openExchange(page);
        offer = ((RecyclerView) dialog.getView().findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(offer.isClickable());
        offer.performClick();
        dialog.getView().findViewById(R.id.go_exchange).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("coinToMxzDialog") == null, 5000);
        assertEquals(100, server.getCoins(id));
        assertEquals(2, server.getDiamonds(id));
        assertNull(page.getSupportFragmentManager().findFragmentByTag("coinToMxzDialog"));
    }
}
