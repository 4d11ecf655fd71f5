/*
 * Acts as a bridge between LoginActivity and the rest of the app: on create it starts
 * LoginActivity for a result with request code 0, then turns the outcome into an event on AppBus.
 * On RESULT_OK it reads the now logged-in user id and that user's device id and posts BusLogin
 * with them. On RESULT_CANCELED it posts BusLoginFail. For other result or request codes nothing
 * is posted and the activity stays open.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;

/**
 * 登入中间页面
 */
public class LoginMiddleActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
                        int userId = dbHelper.findLoginUserId();
                        String deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
                        AppBus.getInstance().post(new BusLogin(userId, deviceId));
                        finish();
                        break;
                }
                break;
            case RESULT_CANCELED:
                switch (requestCode) {
                    case 0:
                        AppBus.getInstance().post(new BusLoginFail());
                        finish();
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // Request code 0 must match the case checked in onActivityResult, or no event is posted.
        startActivityForResult(loginIntent, 0);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }
}
