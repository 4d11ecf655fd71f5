package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A locked book is bought with coins (BookPurchaser2 → PaySingleDialog → PURCHASE_BOOK). */
@RunWith(RobolectricTestRunner.class)
public class BookPurchaseJobTest {
    static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";

    static Fragment waitForFragment(final FragmentActivity activity, final String tag) throws Exception {
        AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 8000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Logs in on the login screen that the app's login prompts open. */
    public static void logIn(android.app.Activity from, String account, String password) throws Exception {
        final android.app.Activity login = org.robolectric.Robolectric.buildActivity(
                com.syviria.dreambook.activity.LoginActivity.class,
                new android.content.Intent(from, com.syviria.dreambook.activity.LoginActivity.class)).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppRun.runUntil(login::isFinishing, 20000));
        AppRun.runFor(500);
    }

    /** What the server sold this user: its purchase records of the book. */
    static boolean sold(StandInServer server, int userId, String guid) {
        for (Object o : com.alibaba.fastjson.JSON.parseObject(server.dump()).getJSONArray("purchases")) {
            com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
            if (p.getIntValue("userId") == userId && guid.equals(p.getString("bookGuid"))) {
                return true;
            }
        }
        return false;
    }

    /** A logged-in user reading a paid book that is on the shelf as its download left it (page "m2" locked). */
    public static MXRARActivity readLockedBook(StandInServer server, String phone, String guid, String name, int readType,
            int price) throws Exception {
        server.addUser(phone, "secret" + phone.substring(7), "Coin Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(guid, name, "0", readType, "m2");
        book.setBookPrice(price);
        DatabaseHelper.getInstance(main.get()).updateBook(book);
        logIn(main.get(), phone, "secret" + phone.substring(7));
        return AppRun.openBook(main.get(), book, MXRARActivity.class).get();
    }

    /**
     * The reader's unlock (what the engine's MsgNeedUnLockBook opens at a locked page): the app asks the server how
     * the book is sold and what the user has, and shows the pay dialog.
     */
    public static Fragment openPayDialog(final MXRARActivity reader, final String tag) throws Exception {
        final Fragment before = reader.getSupportFragmentManager().findFragmentByTag(tag);
        reader.showUnlockDialog();
        AppRun.runUntil(() -> reader.getSupportFragmentManager().findFragmentByTag(tag) != before, 8000);
        Fragment pay = waitForFragment(reader, tag);
        AppRun.runFor(1000);
        return pay;
    }

    @Test
    public void lockedBookStaysLockedWithoutCoinsAndIsBoughtWithThem() throws Exception {
        StandInServer server = AppRun.server();
        final MXRARActivity reader = readLockedBook(server, "13900000391", SEEDS, "Seeds in the Wind", 1, 20);
        int id = server.findUser("13900000391").getIntValue("userId");

        Fragment pay = openPayDialog(reader, "PaySingleDialog");
        TextView action = (TextView) pay.getView().findViewById(R.id.tv_purchase_content);
        assertEquals(reader.getString(R.string.go_exchange), action.getText().toString());
        pay.getView().findViewById(R.id.rl_purchase).performClick();
        assertNotNull(waitForFragment(reader, "coinToMxzDialog"));
        assertFalse(BookActivationDao.getInstance().isBookActivated(reader, SEEDS));
        assertFalse(sold(server, id, SEEDS));

        // With coins the test gave the server, a second try buys the book.
        server.addCoins(id, 25);
        pay.getView().findViewById(R.id.btn_close).performClick();
        AppRun.runFor(1000);
        openPayDialog(reader, "PaySingleDialog").getView().findViewById(R.id.rl_purchase).performClick();
        assertTrue(AppRun.runUntil(() -> BookActivationDao.getInstance().isBookActivated(reader, SEEDS), 8000));
        assertTrue(sold(server, id, SEEDS));
        assertTrue(AppRun.runUntil(() -> reader.getLockedPageIndex() == -1, 3000));
    }

    @Test
    public void serverRefusesWhenTheCoinsAreGoneBeforeTheTap() throws Exception {
        StandInServer server = AppRun.server();
        final MXRARActivity reader = readLockedBook(server, "13900000392", SEEDS, "Seeds in the Wind", 1, 20);
        int id = server.findUser("13900000392").getIntValue("userId");
        server.addCoins(id, 25);
        Fragment pay = openPayDialog(reader, "PaySingleDialog");
        // The dialog was shown with 25 coins; they are spent elsewhere before the user taps "buy".
        server.addCoins(id, -10);
        pay.getView().findViewById(R.id.rl_purchase).performClick();
        assertTrue(AppRun.runUntil(() -> reader.getString(R.string.purchase_failed)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(BookActivationDao.getInstance().isBookActivated(reader, SEEDS));
        assertFalse(sold(server, id, SEEDS));
        assertEquals(2, reader.getLockedPageIndex());
    }
}
