package com.syviria.dreambook.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Ties a device id to a user: on the server (URLS.BIND_DEVICE) and, when asked, in the local user
 * table.
 */
public class DeviceManager {
    private static DeviceManager instance = null;

    /** Told whether the server accepted the binding. */
    public interface RegisterCallback {
        void onRegistered(boolean success);
    }

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Binds deviceId to userId on the server; with saveLocally the user's row keeps the device id
     * too. callback may be null.
     */
    public void registerDevice(final String deviceId, final String userId, boolean saveLocally,
                               final RegisterCallback callback) {
        Context context = MainApplication.getInstance();
        if (saveLocally) {
            UserDeviceDao.getInstance().updateDeviceId(context, userId, deviceId);
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.BIND_DEVICE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onRegistered(!ResponseHeaderParser.hasError(response));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logVolleyError(error, URLS.BIND_DEVICE);
                if (callback != null) {
                    callback.onRegistered(false);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
}
