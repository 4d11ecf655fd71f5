/*
 * Posts a message id to the server once and records the success in shared preferences so the same
 * id is not posted again. handleMessage checks the stored flag first. If the flag is unset, it
 * queues a POST whose body sends the id under "userID", and only a response without an error
 * header sets the flag through markHandled. A network error is only logged and leaves the flag
 * unset, so a later call retries. The flag is written only in the callback, so calls made while a
 * request is still in flight also send.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;

import org.json.JSONObject;

public class MessageHandledTracker {

    /**
     * Preference keys join this prefix with the id; for example, id "42" is stored under
     * "hasHandle_42".
     */
    private static String handledKeyPrefix = "hasHandle_";

    public static void handleMessage(final Context context, final String messageId) {
        if (!isHandled(context, messageId)) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.HANDLE_MESSAGE, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!ResponseHeaderParser.hasError(response)) {
                      markHandled(context, messageId);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("userID", messageId);
                    return encodeBody(map);
                }
            };

            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Indicates whether the message has already been handled for the given id.
     */
    private static boolean isHandled(Context context, String messageId) {
        // isHandled and markHandled must use the same file name "HandeMessage" and the same mode,
        // or the flag written on success is never seen here.
        SharedPreferences preferences = context.getSharedPreferences("HandeMessage", Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(handledKeyPrefix + messageId, false);
    }

    /**
     * Marks the message as handled for the given id.
     */
    private static void markHandled(Context context, String messageId) {
        SharedPreferences preferences = context.getSharedPreferences("HandeMessage", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(handledKeyPrefix + messageId, true);
        // commit writes synchronously, so the flag is on disk before the callback returns.
        editor.commit();
    }

}
