package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Registering by phone with an SMS code, from the login screen's register link. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    private static void fill(RegistActivity regist, String phone, String password, String confirm, String nick) {
        ((EditText) regist.findViewById(R.id.et_register_account)).setText(phone);
        ((EditText) regist.findViewById(R.id.et_register_password)).setText(password);
        ((EditText) regist.findViewById(R.id.et_register_confirm_password)).setText(confirm);
        ((EditText) regist.findViewById(R.id.et_nick_name)).setText(nick);
    }

    private static Intent openRegister(LoginActivity login) throws Exception {
        tap(login.findViewById(R.id.tv_register));
        return AppRun.nextStarted(RegistActivity.class);
    }

    @Test
    public void registerByPhoneWithSmsCode() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        LoginActivity login = AppRun.openLogin(AppRun.startToMain());
        Intent intent = openRegister(login);
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
        fill(regist, phone, "mypass1", "mypass1", "New Reader");
        tap(regist.findViewById(R.id.btn_register));

        CheckCodeDialog codeDialog = (CheckCodeDialog) ShadowDialog.getLatestDialog();
        AppRun.answerPermissionRequest(regist);
        String code = SMSSDK.getIssuedCode("86", phone);
        ((EditText) codeDialog.findViewById(R.id.et_identify_code)).setText(code.equals("0000") ? "1111" : "0000");
        tap(codeDialog.findViewById(R.id.btn_next_step));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.identifying_code_error)));
        assertNull(server.findUser(phone));
        ((EditText) codeDialog.findViewById(R.id.et_identify_code)).setText(code);
        tap(codeDialog.findViewById(R.id.btn_next_step));

        assertTrue(AppRun.runUntil(regist::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        assertEquals("mypass1", server.findUser(phone).getString("pwd"));
        User user = DatabaseHelper.getInstance(regist).findLoginUser();
        assertEquals(server.findUser(phone).getIntValue("userId"), user.getUserID());
        assertEquals("New Reader", user.getName());
        assertEquals(phone, user.getAccount());
        // The login screen that opened the register screen closes with it.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void badFormOrRegisteredNumberIsRefused() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "secret1", "Old Reader");
        LoginActivity login = AppRun.openLogin(AppRun.startToMain());
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, openRegister(login)).setup().get();

        fill(regist, phone, "mypass1", "mypass2", "Second Reader");
        tap(regist.findViewById(R.id.btn_register));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.password_not_same)));
        fill(regist, phone, "mypass1", "mypass1", "S");
        tap(regist.findViewById(R.id.btn_register));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.nick_name_format_error)));

        // A registered number is sent to the login screen, with the number filled in.
        fill(regist, phone, "mypass1", "mypass1", "Second Reader");
        tap(regist.findViewById(R.id.btn_register));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.phone_registered)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(regist.isFinishing());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, AppRun.nextStarted(LoginActivity.class))
                .setup().get();
        assertEquals(phone, ((EditText) again.findViewById(R.id.et_login_account)).getText().toString());
        assertEquals("secret1", server.findUser(phone).getString("pwd"));
    }
}
