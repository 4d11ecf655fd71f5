package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.SerialNumberDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Binding the partner account that a serial-locked book asks for. */
@RunWith(RobolectricTestRunner.class)
public class EcnuAccountBindActivityTest {

    @Test
    public void partnerAccountUnlocksTheBooksSerial() throws Exception {
        String phone = newPhone();
        int id = AppRun.server().addUser(phone, "secret1", "Pupil");
        AppRun.server().addPartnerAccount("pupil" + phone, "school1");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        // The intent the download handler sends for a serial-locked book when no partner account is bound.
        StoreBook book = new StoreBook();
        book.setGUID("SERIAL-BOOK-" + phone);
        book.setBookName("Locked Book");
        book.setSerialNum("S-" + phone);
        Intent intent = new Intent(main.get(), EcnuAccountBindActivity.class)
                .putExtra("storeBook", book).putExtra("KEY_BIND_DOWNLOAD_TYPE", 2);
        EcnuAccountBindActivity bind = Robolectric.buildActivity(EcnuAccountBindActivity.class, intent).setup().get();
        DatabaseHelper db = DatabaseHelper.getInstance(bind);

        ((EditText) bind.findViewById(R.id.et_auth_account)).setText("pupil" + phone);
        ((EditText) bind.findViewById(R.id.et_auth_password)).setText("school2");
        tap(bind.findViewById(R.id.btn_ecnu_account_bind_auth));
        assertTrue(AppRun.latestToastText().contains(str(R.string.str_bind_failed)));
        assertTrue(SerialNumberDao.getInstance().isSerialAbsent(bind, "S-" + phone));
        assertFalse(db.isAuthorized(id, 1));

        ((EditText) bind.findViewById(R.id.et_auth_password)).setText("school1");
        tap(bind.findViewById(R.id.btn_ecnu_account_bind_auth));
        assertTrue(AppRun.latestToastText().contains(str(R.string.str_bind_success)));
        assertFalse(SerialNumberDao.getInstance().isSerialAbsent(bind, "S-" + phone));
        assertTrue(db.isAuthorized(id, 1));
        assertEquals(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT,
                ((MainApplication) bind.getApplication()).getAccountType());
        assertTrue(AppRun.runUntil(bind::isFinishing, 3000));
    }
}
