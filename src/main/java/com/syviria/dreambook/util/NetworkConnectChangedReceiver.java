/*
 * Turns connectivity broadcasts into bus events and makes sure a device GUID is stored for the
 * current user. A connected, available Wi-Fi or mobile network posts a success event. If
 * UserDeviceDao then has no device id for the logged-in user's id, it requests a GUID from
 * ServiceHub and saves it in the callback. A network that is not connected, or not available,
 * posts a failure event instead. GUID errors are ignored, so the next connect broadcast tries
 * again.
 */
package com.syviria.dreambook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ServiceHub;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取当前网络状态
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            // The state comes from the broadcast's own extra; a broadcast without that extra posts
            // no event at all.
            NetworkInfo activeNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (activeNetwork != null) {
                if (NetworkInfo.State.CONNECTED == activeNetwork.getState() && activeNetwork.isAvailable()) {
                    // Other connected types, such as Ethernet, post no event and request no GUID.
                    if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) ) {
                        // 网络已连接，请求GUID
                        MyOttoEvent myOttoEvent = new MyOttoEvent();
                        myOttoEvent.setSuccess(true);
                        SimpleBus.getInstance().post(myOttoEvent);
                        User user = DatabaseHelper.getInstance(context).findLoginUser();
                        // 0 stands for no logged-in user, so a device id fetched while logged out
                        // is kept under the key "0".
                        int userId = 0;
                        if (user!=null) {
                            userId = user.getUserID();
                        }
                        if (TextUtils.isEmpty(UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(userId)))) {
                            // A final copy is needed because the anonymous callback can capture
                            // only effectively final locals, and userId is reassigned above.
                            final int finalUserId = userId;
                            ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
                                @Override
                                public void onGuid(String guid) {
                                    //保存本地
                                    UserDeviceDao.getInstance().updateDeviceId(context, String.valueOf(finalUserId), guid);
                                }

                                @Override
                                public void onError2(String message) {

                                }
                            }, "2", AppUtil.getInstance().getDeviceInfo());
                        }
                    }
                }
                else {
                    //网络未连接
                    MyOttoEvent myOttoEvent = new MyOttoEvent();
                    // Reached when the state is anything other than CONNECTED, or when the network
                    // reports itself as unavailable.
                    myOttoEvent.setSuccess(false);
                    SimpleBus.getInstance().post(myOttoEvent);

                }
            }
        }
    }
}
