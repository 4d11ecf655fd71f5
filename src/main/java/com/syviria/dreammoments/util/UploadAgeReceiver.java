/*
 * Sends the logged-in user's age, read from the local database, to the server when the
 * "upload_age" preference is set and a network is usable. It clears that preference once the
 * server reports success, so later broadcasts skip the request.
 */
package com.syviria.dreammoments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAgeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // The age is read before the checks so that the anonymous request body can capture it as a
        // final local.
        final String age = helper.findLoginUserExtStr2();
        NetworkInfo info = ServiceHub.getInstance().getActiveNetwork(context);
        // The preference acts as a pending flag: while it is true, every broadcast with a usable
        // network sends the age again.
        if (PreferenceUtil.getBoolean(context, "upload_age") && info != null && info.isAvailable()) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The Header field is parsed again to read ErrCode as a string; only 0 clears
                    // the flag, and any other value leaves it set for the next try.
                    if (!ResponseHeaderParser.hasError(response)) {
                        String body = response.optString("Header");
                        try {
                            JSONObject headerPacket = new JSONObject(body);
                            int errCode = Integer.parseInt(headerPacket.getString("ErrCode"));
                            if (errCode == 0) {
                                PreferenceUtil.putBoolean(context, "upload_age", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors leave the flag set, so the next qualifying broadcast retries.
                    Logger.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("age", age);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }
}
