package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.submit;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog2;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Changing the password and switching the account in the settings, and the login trampoline. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The settings screen as the My tab opens it. */
    static SettingActivity openSettings(ActivityController<MainManageActivity> main) throws Exception {
        tap(main.get().findViewById(R.id.fl_setting));
        return Robolectric.buildActivity(SettingActivity.class, AppRun.nextStarted(SettingActivity.class)).setup().get();
    }

    @Test
    public void changePasswordAfterCheckingTheOldOne() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "oldpass1", "Setting Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "oldpass1");
        SettingActivity setting = openSettings(main);
        tap(setting.findViewById(R.id.fl_alter_pwd));

        Fragment changeDialog = setting.getSupportFragmentManager().findFragmentByTag("changePwdDialog");
        EditText oldPassword = (EditText) changeDialog.getView().findViewById(R.id.et_input_psw);
        oldPassword.setText("oldpass2");
        tap(changeDialog.getView().findViewById(R.id.btn_next_step));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.input_psw_error)));
        oldPassword.setText("oldpass1");
        tap(changeDialog.getView().findViewById(R.id.btn_next_step));

        ResetPasswordDialog2 newDialog = (ResetPasswordDialog2) ShadowDialog.getLatestDialog();
        ((EditText) newDialog.findViewById(R.id.et_psw)).setText("newpass1");
        ((EditText) newDialog.findViewById(R.id.et_confirm_psw)).setText("newpass1");
        tap(newDialog.findViewById(R.id.btn_finish));
        assertEquals("newpass1", server.findUser(phone).getString("pwd"));
        assertFalse(newDialog.isShowing());
        assertTrue(AppRun.latestToastText().contains(str(R.string.revise_pwd_success)));
    }

    @Test
    public void forgottenOldPasswordIsResetWithAnSmsCode() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "oldpass1", "Forgetful Setter");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "oldpass1");
        SettingActivity setting = openSettings(main);
        tap(setting.findViewById(R.id.fl_alter_pwd));
        Fragment changeDialog = setting.getSupportFragmentManager().findFragmentByTag("changePwdDialog");
        tap(changeDialog.getView().findViewById(R.id.tv_forget_password));

        Dialog numberDialog = ShadowDialog.getLatestDialog();
        EditText number = (EditText) numberDialog.findViewById(R.id.et_phone_num);
        number.setText(newPhone());
        tap(numberDialog.findViewById(R.id.btn_next_step));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.not_regist)));
        number.setText(phone);
        tap(numberDialog.findViewById(R.id.btn_next_step));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        AppRun.answerPermissionRequest(setting);
        ((EditText) codeDialog.findViewById(R.id.et_identify_code)).setText(SMSSDK.getIssuedCode("86", phone));
        tap(codeDialog.findViewById(R.id.btn_next_step));

        Dialog newDialog = ShadowDialog.getLatestDialog();
        ((EditText) newDialog.findViewById(R.id.et_psw)).setText("newpass2");
        ((EditText) newDialog.findViewById(R.id.et_confirm_psw)).setText("newpass2");
        tap(newDialog.findViewById(R.id.btn_finish));
        assertEquals("newpass2", server.findUser(phone).getString("pwd"));
        assertFalse(codeDialog.isShowing());
    }

    @Test
    public void switchAccountOrGoBackToTheFirst() throws Exception {
        StandInServer server = AppRun.server();
        String first = newPhone();
        String second = newPhone();
        int firstId = server.addUser(first, "secret1", "First Reader");
        int secondId = server.addUser(second, "secret2", "Second Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, first, "secret1");
        SettingActivity setting = openSettings(main);
        DatabaseHelper db = DatabaseHelper.getInstance(setting);

        // Switching to the same account is refused; coming back without logging in keeps the first user.
        tap(setting.findViewById(R.id.tv_logout));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, AppRun.nextStarted(LoginActivity.class)).setup();
        submit(login.get(), first, "secret1");
        assertTrue(AppRun.latestDialogText().contains(str(R.string.same_account)));
        login.get().onBackPressed();
        login.pause().stop().destroy();
        assertEquals(firstId, db.findLoginUserId());

        tap(setting.findViewById(R.id.tv_logout));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent intent = AppRun.nextStarted(LoginActivity.class);
        LoginActivity switchLogin = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        submit(switchLogin, second, "secret2");
        assertTrue(AppRun.runUntil(switchLogin::isFinishing, 10000));
        shadowOf(setting).receiveResult(intent, shadowOf(switchLogin).getResultCode(), null);
        assertTrue(setting.isFinishing());
        assertEquals(secondId, db.findLoginUserId());
        AppRun.runFor(500);
        assertEquals("Second Reader", ((TextView) main.get().findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void loginTrampolineRelaysTheOutcome() throws Exception {
        String phone = newPhone();
        int id = AppRun.server().addUser(phone, "secret1", "Buyer");
        AppRun.startToMain();
        // As the purchase prompt opens it for a user who is not logged in.
        Activity cancelled = Robolectric.buildActivity(LoginMiddleActivity.class).setup().get();
        Intent first = AppRun.nextStarted(LoginActivity.class);
        shadowOf(cancelled).receiveResult(first, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        Activity middle = Robolectric.buildActivity(LoginMiddleActivity.class).setup().get();
        Intent intent = AppRun.nextStarted(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        submit(login, phone, "secret1");
        assertTrue(AppRun.runUntil(login::isFinishing, 10000));
        shadowOf(middle).receiveResult(intent, shadowOf(login).getResultCode(), null);
        assertTrue(middle.isFinishing());
        assertEquals(id, DatabaseHelper.getInstance(middle).findLoginUserId());
    }
}
