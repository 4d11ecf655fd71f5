package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device identity the app makes when a network connects, and the user it is bound to at login. */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectChangedReceiverTest {

    private static Intent connectivity(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void aConnectedNetworkGivesTheDeviceAnIdThatLoginBinds() throws Exception {
        StandInServer server = AppRun.server();
        String phone = String.format("1360000%04d", System.nanoTime() % 10000);
        int id = server.addUser(phone, "secret1", "Device Owner");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Application app = RuntimeEnvironment.getApplication();
        UserDeviceDao devices = UserDeviceDao.getInstance();
        // The id the launch made is lost (e.g. its request failed); a lost network brings no new one.
        devices.updateDeviceId(app, "0", "");
        app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
        AppRun.runFor(300);
        assertTrue(TextUtils.isEmpty(devices.getDeviceId(app, "0")));

        app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
        AppRun.runFor(300);
        String deviceId = devices.getDeviceId(app, "0");
        assertEquals(36, deviceId.length());

        AppRun.logIn(main, phone, "secret1");
        assertEquals(id, DatabaseHelper.getInstance(app).findLoginUserId());
        assertEquals(deviceId, devices.getDeviceId(app, String.valueOf(id)));
        assertTrue(server.dump().contains("{\"deviceId\":\"" + deviceId + "\",\"userIds\":[" + id + "]"));
    }
}
