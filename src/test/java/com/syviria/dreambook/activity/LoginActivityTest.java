package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.SMSSDK;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.view.dialog.BindPhoneDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.PasswordToFindAlertDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog2;
import com.syviria.standin.StandInServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Logging in by phone, e-mail or a third-party account, and finding a lost password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static int next = (int) (System.nanoTime() % 9000);

    /** A phone number no other test uses. */
    static String newPhone() {
        return String.format("1370000%04d", next++ % 10000);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types into the login screen and taps the login button (after the screen's 800 ms tap guard). */
    static void submit(LoginActivity login, String account, String password) throws Exception {
        AppRun.runFor(900);
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppRun.runFor(1500);
    }

    /** Taps a view after the 800 ms tap guard of the dialogs and screens, then lets the app answer. */
    static void tap(android.view.View view) throws Exception {
        AppRun.runFor(900);
        view.performClick();
        AppRun.runFor(1500);
    }

    @Test
    public void logInByPhoneFromMyTab() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "Phone Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");

        DatabaseHelper db = DatabaseHelper.getInstance(main.get());
        User user = db.findLoginUser();
        assertEquals(id, user.getUserID());
        assertEquals(phone, user.getAccount());
        assertEquals("Phone Reader", ((TextView) main.get().findViewById(R.id.tv_user_name)).getText().toString());
        // The device the app bound the user to (BIND_DEVICE) is the one it keeps in the user's row.
        String deviceId = UserDeviceDao.getInstance().getDeviceId(main.get(), String.valueOf(id));
        assertNotNull(deviceId);
        boolean bound = false;
        for (Object d : JSON.parseObject(server.dump()).getJSONArray("devices")) {
            JSONObject device = (JSONObject) d;
            bound |= deviceId.equals(device.getString("deviceId")) && device.getJSONArray("userIds").contains(id);
        }
        assertTrue(bound);
    }

    @Test
    public void wrongAccountOrPasswordIsRefused() throws Exception {
        String phone = newPhone();
        AppRun.server().addUser(phone, "secret1", "Careful Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        LoginActivity login = AppRun.openLogin(main);
        DatabaseHelper db = DatabaseHelper.getInstance(login);

        submit(login, "12345", "secret1");
        assertTrue(AppRun.latestDialogText().contains(str(R.string.email_phone_format_error)));
        submit(login, phone, "123");
        assertTrue(AppRun.latestDialogText().contains(str(R.string.psw_len_wrong)));
        submit(login, phone, "secret2");
        assertTrue(AppRun.latestDialogText().contains("wrong password"));
        submit(login, "nobody" + phone + "@example.com", "secret1");
        assertTrue(AppRun.latestDialogText().contains("not registered"));
        // A third-party sign-in the user cancels logs no one in either.
        tap(login.findViewById(R.id.iv_login_qq));
        assertFalse(login.isFinishing());
        assertEquals(0, db.findLoginUserId());
    }

    @Test
    public void tapOnTheBackgroundWithNoFieldFocusedKeepsTheScreen() throws Exception {
        LoginActivity login = AppRun.openLogin(AppRun.startToMain());
        if (login.getCurrentFocus() != null) {
            login.getCurrentFocus().clearFocus();
        }
        tap(login.findViewById(R.id.rl_dreamer_bg));
        assertFalse(login.isFinishing());
    }

    @Test
    public void newQqUserIsGuidedToBindAPhoneAndLoggedIn() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        LoginActivity login = AppRun.openLogin(main);
        Map<String, String> qq = new HashMap<String, String>();
        qq.put("userID", "qq-" + newPhone());
        qq.put("nickname", "QQ Reader");
        qq.put("gender", "m");
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, qq);
        tap(login.findViewById(R.id.iv_login_qq));

        // A new account without a phone goes to the bind-phone guide first; the user skips it.
        Intent guide = AppRun.nextStarted(BindPhoneActivity.class);
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, guide).setup().get();
        tap(bind.findViewById(R.id.tv_skip));
        assertTrue(bind.isFinishing());
        shadowOf(login).receiveResult(guide, shadowOf(bind).getResultCode(), null);
        assertTrue(AppRun.runUntil(login::isFinishing, 10000));

        User user = DatabaseHelper.getInstance(login).findLoginUser();
        assertEquals("QQ Reader", user.getName());
        assertEquals(1, user.getAccountSource());
        assertEquals(1, user.getGender());
        assertEquals(guide.getIntExtra("userId", -1), user.getUserID());
    }

    @Test
    public void knownQqUserWithoutPhoneIsOfferedTheBindDialog() throws Exception {
        String token = "qq-known-" + newPhone();
        int id = AppRun.server().addPlatformUser("qq", token, "Known QQ");
        LoginActivity login = AppRun.openLogin(AppRun.startToMain());
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, BindAccountActivityTest.platformUser(token, "Known QQ"));
        tap(login.findViewById(R.id.iv_login_qq));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof BindPhoneDialog);
        tap(offer.findViewById(R.id.tv_not_bind_phone));
        assertTrue(AppRun.runUntil(login::isFinishing, 10000));
        assertEquals(id, DatabaseHelper.getInstance(login).findLoginUserId());
        assertEquals(1, DatabaseHelper.getInstance(login).findLoginUser().getAccountSource());
    }

    @Test
    public void lostPasswordIsResetWithAnSmsCode() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "oldpass1", "Forgetful Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        LoginActivity login = AppRun.openLogin(main);
        tap(login.findViewById(R.id.tv_forget_password));
        Application app = RuntimeEnvironment.getApplication();
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_findpassword_phone));

        Dialog numberDialog = ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.et_phone_num)).setText(newPhone());
        tap(numberDialog.findViewById(R.id.btn_next_step));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.not_regist)));
        ((EditText) numberDialog.findViewById(R.id.et_phone_num)).setText(phone);
        tap(numberDialog.findViewById(R.id.btn_next_step));

        CheckCodeDialog codeDialog = (CheckCodeDialog) ShadowDialog.getLatestDialog();
        AppRun.answerPermissionRequest(login);
        String code = SMSSDK.getIssuedCode("86", phone);
        assertNotNull(code);
        ((EditText) codeDialog.findViewById(R.id.et_identify_code)).setText(code.equals("0000") ? "1111" : "0000");
        tap(codeDialog.findViewById(R.id.btn_next_step));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.identifying_code_error)));
        ((EditText) codeDialog.findViewById(R.id.et_identify_code)).setText(code);
        tap(codeDialog.findViewById(R.id.btn_next_step));

        ResetPasswordDialog2 pwdDialog = (ResetPasswordDialog2) ShadowDialog.getLatestDialog();
        ((EditText) pwdDialog.findViewById(R.id.et_psw)).setText("newpass1");
        ((EditText) pwdDialog.findViewById(R.id.et_confirm_psw)).setText("newpass2");
        tap(pwdDialog.findViewById(R.id.btn_finish));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.password_not_same)));
        assertEquals("oldpass1", server.findUser(phone).getString("pwd"));
        ((EditText) pwdDialog.findViewById(R.id.et_confirm_psw)).setText("newpass1");
        tap(pwdDialog.findViewById(R.id.btn_finish));

        // The new password is saved on the server and the app logs in with it.
        assertTrue(AppRun.runUntil(login::isFinishing, 10000));
        assertEquals("newpass1", server.findUser(phone).getString("pwd"));
        assertEquals(server.findUser(phone).getIntValue("userId"), DatabaseHelper.getInstance(login).findLoginUserId());
    }

    @Test
    public void lostPasswordOfAnEmailAccountIsMailed() throws Exception {
        StandInServer server = AppRun.server();
        String email = "reader" + newPhone() + "@example.com";
        int id = server.addUser(email, "secret1", "Mail Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        LoginActivity login = AppRun.openLogin(main);
        tap(login.findViewById(R.id.tv_forget_password));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_findpassword_email));

        Dialog mailDialog = ShadowDialog.getLatestDialog();
        ((EditText) mailDialog.findViewById(R.id.et_passwordtofind_mail)).setText("other" + email);
        tap(mailDialog.findViewById(R.id.btn_passwordtofind_confirm));
        assertTrue(AppRun.latestDialogText().contains("not registered"));
        ((EditText) mailDialog.findViewById(R.id.et_passwordtofind_mail)).setText(email);
        tap(mailDialog.findViewById(R.id.btn_passwordtofind_confirm));

        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordToFindAlertDialog);
        assertTrue(AppRun.latestDialogText().contains(email));
        assertTrue(server.dump().contains("\"kind\":\"passwordMail\",\"userId\":" + id));
    }
}
