/*
 * Reports reading statistics to a stats server. saveDuration adds reading time per book guid in
 * the BookDuration shared preferences, and sendPendingDurations later queues one encrypted POST
 * per book and then empties that store. Share counts are posted immediately, and banner clicks go
 * through ARUtil on a background thread. Request bodies are built in getBody from the logged-in
 * user's device id, so the database is read when Volley sends a request, not when the request is
 * created.
 */
package com.syviria.dreambook.util.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsReporter {

    public StatsReporter() {

    }


    /**
     * POSTs one book's total reading time; success and error are only logged.
     */
    private void sendDuration(final Context context, final String bookGuid,
                              final int readingDuration) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,
                URLS.host("http://stats-api.example") + "/book/readingduration", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.logDebug(response.toString());
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        Logger.logDebug(response.getMessage());
                    }
                }) {

            @Override
            public byte[] getBody() {
                // Runs when Volley sends the request, so the device id belongs to whichever user
                // is logged in at that moment, looked up by the user id as a string.
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                int userId = dbHelper.findLoginUserId();
                String userIdStr = String.valueOf(userId);
                String deviceId = UserDeviceDao.getInstance().getDeviceId(
                        context, userIdStr);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("deviceId", deviceId);
                params.put("bookGuid", bookGuid);
                // readingDuration goes in as an Integer, so the encoded JSON carries a number, not
                // a string.
                params.put("readingDuration", readingDuration);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    // Sends every stored reading duration, then clears the store.
    public void sendPendingDurations(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BookDuration", Context.MODE_MULTI_PROCESS);
        // The cast treats every BookDuration entry as an Integer, which holds while saveDuration
        // is the only writer to this file.
        HashMap<String, Integer> map = (HashMap<String, Integer>) sp.getAll();
        Set<Map.Entry<String, Integer>> entries = map.entrySet();
        Iterator<Map.Entry<String, Integer>> iterator = entries.iterator();
        Map.Entry<String, Integer> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            sendDuration(context, entry.getKey(), entry.getValue());
        }
        // The store is cleared right after the requests are queued, not when they succeed, so the
        // stored totals are gone whatever the server replies.
        sp.edit().clear().commit();
    }

    /**
     * Queues a POST with deviceId and bookGuid at once; share counts are not accumulated.
     */
    public void sendShareCount(final Context context, final String bookGuid) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,
                URLS.host("http://stats-api.example") + "/book/sharecount", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {

                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError response) {
                    }
                }) {

            @Override
            public byte[] getBody() {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                int userId = dbHelper.findLoginUserId();
                String userIdStr = String.valueOf(userId);
                String deviceId = UserDeviceDao.getInstance().getDeviceId(
                        context, userIdStr);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("deviceId", deviceId);
                params.put("bookGuid", bookGuid);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    public void saveDuration(Context context, String bookGuid,
                             int readingSeconds) {
        SharedPreferences sp = context.getSharedPreferences("BookDuration", Context.MODE_MULTI_PROCESS);
        // Adds to any existing total; for example, 120 stored plus 30 gives 150, and a book with
        // no entry starts from 0.
        int total = sp.getInt(bookGuid, 0) + readingSeconds;
        // commit writes synchronously, so the new total is persisted before the method returns.
        sp.edit().putInt(bookGuid, total).commit();
    }

    public void sendBannerClick(final String[] params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply is decrypted and parsed only to read HResult; its value and any parse
                // error are ignored, so the caller never learns the outcome.
                String resxml = ARUtil
                        .getInstance()
                        .postForResult(
                                URLS.host("http://stats-service.example") + "/default.asmx",
                                "CollectBannerClickData",
                                ARUtil.getInstance().encodeStringParams(params),
                                "CollectBannerClickDataResult", 1);
                if (!TextUtils.isEmpty(resxml)) {
                    String jsonStr = CryptoUtil.decrypt(resxml);
                    try {
                        JSONObject response = new JSONObject(jsonStr);
                        response.getInt("HResult");
                    } catch (JSONException e) {
                    }
                }
            }
        }).start();
    }
}
