package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Invite friends (AppInviteActivity, ShareAppWordsActivity → ShareAppInviteActivity, InviteManager → InviteSuccessDialogActivity). */
@RunWith(RobolectricTestRunner.class)
public class InviteJobTest {

    /** Whether the image view shows a bitmap with dark modules (a drawn QR code). */
    static boolean hasPicture(View view) {
        if (!(((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        for (int x = 0; b != null && x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (b.getPixel(x, y) == android.graphics.Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void invitedFriendBringsTheInviterTheAward() throws Exception {
        StandInServer server = AppRun.server();
        int inviter = server.addUser("13900000451", "secret451", "Host Reader");
        server.addUser("13900000452", "secret452", "Guest Reader");
        server.addInvite("13900000452", inviter);
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000451", "secret451");

        // The inviter's page: the server's offer, the friends who came, a QR code to share.
        final AppInviteActivity invite = Robolectric.buildActivity(AppInviteActivity.class,
                new Intent(main.get(), AppInviteActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> invite.findViewById(R.id.ll_show).getVisibility() == View.VISIBLE, 5000));
        assertEquals(invite.getString(R.string.invited_success_people, "1"),
                ((TextView) invite.findViewById(R.id.tv_invited_num)).getText().toString());
        assertEquals("10", ((TextView) invite.findViewById(R.id.tv_show_coin_num)).getText().toString());
        assertTrue(hasPicture(invite.findViewById(R.id.iv_share_qrcode)));
        // The invite words page hands its text to the share card (bridge INVITE.jump).
        ShareAppWordsActivity words = Robolectric.buildActivity(ShareAppWordsActivity.class,
                new Intent(main.get(), ShareAppWordsActivity.class)).setup().get();
        ((ShareAppWordsActivity.JSNotify) shadowOf((WebView) words.findViewById(R.id.webview_share))
                .getJavascriptInterface("INVITE")).jump("Read with me", "http://invite.example/1", "coins", "10", "for both");
        ShareAppInviteActivity card = Robolectric.buildActivity(ShareAppInviteActivity.class,
                shadowOf(words).getNextStartedActivity()).setup().get();
        assertEquals("Read with me", ((TextView) card.findViewById(R.id.tv_words)).getText().toString());
        assertTrue(hasPicture(card.findViewById(R.id.iv_qrcode)));
        // The app-share page draws its QR code from this device's id and the user.
        ShareAppActivity shareApp = Robolectric.buildActivity(ShareAppActivity.class,
                new Intent(main.get(), ShareAppActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> hasPicture(shareApp.findViewById(R.id.iv_share)), 3000));

        // The friend logs in on this device and opens the store: the app asks whether the login came from an invitation.
        BookPurchaseJobTest.logIn(main.get(), "13900000452", "secret452");
        main.get().findViewById(R.id.iv_bookstore).performClick();
        Intent[] started = new Intent[1];
        assertTrue(AppRun.runUntil(() -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && new android.content.ComponentName(main.get(), InviteSuccessDialogActivity.class).equals(started[0].getComponent()), 8000));
        Activity award = Robolectric.buildActivity(InviteSuccessDialogActivity.class, started[0]).setup().get();
        assertEquals(award.getString(R.string.mxb_count, 10), ((TextView) award.findViewById(R.id.tv_invite_coin)).getText().toString());
        award.findViewById(R.id.btn_invite_get_coin).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(award).getResultCode());
        assertEquals(10, server.getCoins(inviter));
    }

    @Test
    public void qzoneShareUploadsTheInviteCardItJustDrew() throws Exception {
        StandInServer server = AppRun.server();
        server.addUser("13900000453", "secret453", "Card Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000453", "secret453");
        final AppInviteActivity invite = Robolectric.buildActivity(AppInviteActivity.class,
                new Intent(main.get(), AppInviteActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> invite.findViewById(R.id.ll_show).getVisibility() == View.VISIBLE, 5000));

        // The card is written before its upload, so the first QZone share uploads it and opens the share.
        invite.findViewById(R.id.ll_show_qzone).performClick();
        assertTrue(AppRun.runUntil(() -> invite.findViewById(R.id.rl_upload_loading).getVisibility() == View.GONE, 10000));
        assertTrue(server.dump().matches("(?s).*/[0-9A-F]{32}\\.jpg\".*"));
    }
}
