package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Binding a phone to a third-party account, and the linked accounts screen. */
@RunWith(RobolectricTestRunner.class)
public class BindAccountActivityTest {

    static Map<String, String> platformUser(String token, String nickName) {
        Map<String, String> user = new HashMap<String, String>();
        user.put("userID", token);
        user.put("nickname", nickName);
        return user;
    }

    /** An incoming SMS as the system hands it to receivers: one GSM SMS-DELIVER PDU in UCS-2. */
    static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] time = {0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void bindPhoneAndPasswordToANewQqAccount() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        LoginActivity login = AppRun.openLogin(AppRun.startToMain());
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, platformUser("qq-" + phone, "Binding Reader"));
        tap(login.findViewById(R.id.iv_login_qq));
        Intent guide = AppRun.nextStarted(BindPhoneActivity.class);
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, guide).setup().get();

        EditText phoneEdit = (EditText) bind.findViewById(R.id.et_account_phone);
        phoneEdit.setText("1234");
        tap(bind.findViewById(R.id.tv_send_code));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.phone_format_error)));
        phoneEdit.setText(phone);
        tap(bind.findViewById(R.id.tv_send_code));
        AppRun.answerPermissionRequest(bind);
        String code = SMSSDK.getIssuedCode("86", phone);
        EditText codeEdit = (EditText) bind.findViewById(R.id.et_identify_code);
        codeEdit.setText(code.equals("0000") ? "1111" : "0000");
        tap(bind.findViewById(R.id.btn_bind));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.identifying_code_error)));
        // The code's SMS fills the field by itself (SmsReceiver).
        RuntimeEnvironment.getApplication().sendBroadcast(sms("10690000", str(R.string.sms_text) + "：" + code));
        AppRun.runFor(300);
        assertEquals(code, codeEdit.getText().toString());
        tap(bind.findViewById(R.id.btn_bind));

        Intent pwdIntent = AppRun.nextStarted(SetLoginPwdActivity.class);
        SetLoginPwdActivity setPwd = Robolectric.buildActivity(SetLoginPwdActivity.class, pwdIntent).setup().get();
        ((EditText) setPwd.findViewById(R.id.et_phone_pwd)).setText("abc");
        ((EditText) setPwd.findViewById(R.id.et_confirm_pwd)).setText("abc");
        tap(setPwd.findViewById(R.id.btn_finish));
        assertTrue(AppRun.latestDialogText().contains(str(R.string.psw_len_wrong)));
        ((EditText) setPwd.findViewById(R.id.et_phone_pwd)).setText("bindpass1");
        ((EditText) setPwd.findViewById(R.id.et_confirm_pwd)).setText("bindpass1");
        tap(setPwd.findViewById(R.id.btn_finish));

        Activity success = Robolectric.buildActivity(BindPhoneSuccessActivity.class,
                AppRun.nextStarted(BindPhoneSuccessActivity.class)).setup().get();
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7),
                ((TextView) success.findViewById(R.id.tv_bound_phone)).getText().toString());
        // The phone and its password now log in to the QQ account, which the app logs in as well.
        int userId = guide.getIntExtra("userId", -1);
        assertEquals(userId, server.findUser(phone).getIntValue("userId"));
        assertEquals("bindpass1", server.findUser(phone).getString("pwd"));
        shadowOf(bind).receiveResult(pwdIntent, shadowOf(setPwd).getResultCode(), null);
        assertTrue(bind.isFinishing());
        shadowOf(login).receiveResult(guide, shadowOf(bind).getResultCode(), null);
        assertTrue(AppRun.runUntil(login::isFinishing, 10000));
        assertEquals(userId, DatabaseHelper.getInstance(login).findLoginUserId());
        assertTrue(server.dump().contains("\"firstLogin\":" + userId));
    }

    @Test
    public void linkAndUnlinkQqOnTheLinkedAccountsScreen() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "Linked Reader");
        server.addPlatformUser("qq", "qq-taken-" + phone, "Someone Else");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        SettingActivity setting = SettingActivityTest.openSettings(main);
        tap(setting.findViewById(R.id.fl_account_bind));
        ActivityController<BindAccountActivity> screen = Robolectric.buildActivity(BindAccountActivity.class,
                AppRun.nextStarted(BindAccountActivity.class)).setup();
        BindAccountActivity accounts = screen.get();
        AppRun.runFor(1000);
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7),
                ((TextView) accounts.findViewById(R.id.tv_account_regist)).getText().toString());

        // A QQ account that belongs to another user is refused.
        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, platformUser("qq-taken-" + phone, "Someone Else"));
        tap(accounts.findViewById(R.id.fl_qq_bind));
        assertTrue(AppRun.latestDialogText().contains("bound to another user"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();

        ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, platformUser("qq-own-" + phone, "My QQ"));
        tap(accounts.findViewById(R.id.fl_qq_bind));
        assertEquals("My QQ", ((TextView) accounts.findViewById(R.id.tv_qq_bind)).getText().toString());
        assertTrue(server.dump().contains("\"UserId\":" + id + ",\"BindType\":\"qq\",\"LgName\":\"qq-own-" + phone));

        tap(accounts.findViewById(R.id.fl_qq_bind));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.runFor(1500);
        assertTrue(AppRun.latestToastText().contains(str(R.string.unbind_success)));
        assertFalse(server.dump().contains("qq-own-" + phone));
        assertEquals(str(R.string.example_2), ((TextView) accounts.findViewById(R.id.tv_qq_bind)).getText().toString());
        screen.pause().stop().destroy();
    }
}
