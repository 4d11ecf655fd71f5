package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alipay.AliPay;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.standin.StandInServer;
import com.velrilor.motherbaby.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Recharge diamonds (RechargeActivity → SelectRechargeActivity, AliPay and WeChat pay stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {

    @Test
    public void paymentsStayUnpaidUntilTheServersOrderIsPaid() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000431", "secret431", "Pay Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        BookPurchaseJobTest.logIn(main.get(), "13900000431", "secret431");
        // The coin exchange's "recharge" link opens the balance page.
        Intent toRecharge = new Intent(main.get(), RechargeActivity.class);
        toRecharge.putExtra("TYPE", 1);
        final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, toRecharge).setup().get();
        final GridView prices = (GridView) recharge.findViewById(R.id.recharge_grid);
        assertTrue(AppRun.runUntil(() -> prices.getAdapter().getCount() == 2, 5000));
        prices.performItemClick(null, 0, 0);
        Intent toSelect = shadowOf(recharge).getNextStartedActivityForResult().intent;
        SelectRechargeActivity select = Robolectric.buildActivity(SelectRechargeActivity.class, toSelect).setup().get();

        // Alipay (the default) answers unpaid: the page stays, the server's order stays open.
        select.findViewById(R.id.btn_recharge).performClick();
        AppRun.runFor(1500);
        assertFalse(select.isFinishing());
        // WeChat pay: the order goes to the stand-in server and ends at the missing WeChat app.
        select.findViewById(R.id.rl_wechat).performClick();
        select.findViewById(R.id.btn_recharge).performClick();
        assertTrue(AppRun.runUntil(() -> select.getString(R.string.weixin_uninstall).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(WXPayEntryActivity.paySucceeded);
        assertEquals(0, server.getDiamonds(id));

        // An Alipay answer of "paid" and the server's own record of the payment give the diamonds.
        AliPay.setNextPaymentSucceedsForTest(true);
        select.findViewById(R.id.rl_aipay).performClick();
        select.findViewById(R.id.btn_recharge).performClick();
        assertTrue(AppRun.runUntil(select::isFinishing, 5000));
        JSONArray orders = JSON.parseObject(server.dump()).getJSONArray("orders");
        assertTrue(server.payOrder(orders.getJSONObject(orders.size() - 1).getString("orderNo")));
        shadowOf(recharge).receiveResult(toSelect, Activity.RESULT_OK, null);
        assertTrue(AppRun.runUntil(() -> ((TextView) recharge.findViewById(R.id.my_mxb)).getText().toString()
                .equals(recharge.getString(R.string.recharge_mxz_balance, 60)), 5000));
        assertEquals(60, server.getDiamonds(id));
    }

    /** A 6-diamond book's pay dialog, without diamonds, opens the recharge page; its tip shows the balance and the price. */
    @Test
    public void rechargeFromABooksPayDialogShowsTheBalanceAndThePrice() throws Exception {
        StandInServer server = AppRun.server();
        MXRARActivity reader = BookPurchaseJobTest.readLockedBook(server, "13900000432", UniformDeblockingJobTest.STARS,
                "Stars Over Pebble Hill", 2, 6);
        BookPurchaseJobTest.openPayDialog(reader, "PayAssembleDialog").getView().findViewById(R.id.rl_purchase).performClick();
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class,
                AppRun.nextStarted(RechargeActivity.class)).setup().get();
        assertEquals("当前0梦想钻，共需6梦想钻", ((TextView) recharge.findViewById(R.id.recharge_tip_sub)).getText().toString());
    }
}
