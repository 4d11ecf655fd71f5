package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.dreambook.util.SignInChecker;
import com.syviria.standin.StandInServer;

import cn.sharesdk.framework.ShareSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Coins from the daily sign-in (DreamMoneyActivity, SIGN, SignInChecker) and from a share (ShareNoEnoughActivity). */
@RunWith(RobolectricTestRunner.class)
public class EarnCoinsJobTest {

    @Test
    public void signInOnceADayAndShareEarnTheServersCoins() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000441", "secret441", "Busy Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000441", "secret441");
        final DreamMoneyActivity money = Robolectric.buildActivity(DreamMoneyActivity.class,
                new Intent(main.get(), DreamMoneyActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> money.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE, 5000));
        // First day of a run: the sign-in row offers the day's coins.
        assertEquals(money.getString(R.string.earn_money, 5),
                ((TextView) money.findViewById(R.id.tv_signin_count)).getText().toString());
        assertTrue(money.findViewById(R.id.ll_sign).isClickable());

        money.findViewById(R.id.ll_sign).performClick();
        assertTrue(AppRun.runUntil(() -> !money.findViewById(R.id.ll_sign).isClickable(), 5000));
        assertEquals(5, server.getCoins(id));
        final Object[] status = new Object[2];
        SignInChecker.getInstance().setListener((signed, days) -> {
            status[0] = signed;
            status[1] = days;
        });
        SignInChecker.getInstance().checkSignIn();
        assertTrue(AppRun.runUntil(() -> status[0] != null, 5000));
        assertEquals(Boolean.TRUE, status[0]);
        assertEquals("1", status[1]);

        // Sharing to a WeChat friend (the pay dialog's "share" task) earns that task's coins once.
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, null);
        Intent toShare = new Intent(money, ShareNoEnoughActivity.class);
        toShare.putExtra("shareType", 0);
        final ShareNoEnoughActivity share = Robolectric.buildActivity(ShareNoEnoughActivity.class, toShare).setup().get();
        assertTrue(AppRun.runUntil(share::isFinishing, 6000));
        assertEquals(8, server.getCoins(id));
        assertFalse(money.isFinishing());
    }
}
