/*
 * Handles two purchase-related calls. submitPurchase posts a purchase record through ARUtil's web
 * API on a new background thread and reports the outcome through PurchaseCallback. fetchMxbBalance
 * queues a Volley GET and passes the decrypted balance to MxbCallback. submitPurchase's callbacks
 * run on its worker thread and fetchMxbBalance's run on Volley's delivery thread; both methods
 * accept a null callback.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService {
    public PurchaseService() {
    }

    /**
     * The callback runs on the new worker thread, not the caller's thread, so UI work inside it
     * must be posted back.
     */
    public void submitPurchase(final PurchaseCallback callback, final PurchaseHistory history) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean requestState = false;
                final String str = "json is null";
                int returnCode = -1;
                // reason starts as "json is null", so an empty reply or a parse failure still
                // gives onFailure a message.
                String reason = str;
                try {
                    // The web method receives these positionally in the order userId, deviceId,
                    // guid, coin count, with the count turned into a string.
                    final String[] params = {history.getUserId(),
                            history.getDeviceId(), history.getGuid(), history.getUsedCoinNum() + ""};
                    String resxml = ARUtil.getInstance()
                            .callWebApi(
                                    URLS.MY_URL,
                                    "PurchaseHistory_Add",
                                    params, 1);
                    if (!TextUtils.isEmpty(resxml)) {
                        Logger.logDebug(resxml);
                        JSONObject response = new JSONObject(resxml);
                        returnCode = response.optInt("HResult", -1);
                        reason = response.optString("ResultMessage");
                        // A non-negative HResult marks a readable reply, but only 0 counts as
                        // success. For example, HResult 2 sends ResultMessage to onFailure, while
                        // -1 or a missing HResult falls to the outer failure branch.
                        if (returnCode >= 0) {
                            requestState = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (requestState) {
                    if (returnCode == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(reason);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(reason);
                    }
                }
            }
        }).start();
    }

    /**
     * Neither username nor scmki is sent; the GET has no body and carries only the headers that
     * EncodedJsonRequest adds.
     */
    public void fetchMxbBalance(final MxbCallback callback, String username,
                                String scmki) {
        String url = URLS.USER_URL + "/mxb/all";
        EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {
                        if (!ResponseHeaderParser.hasError(reponse)) {
                            // The Body field holds ciphertext and is decrypted before parsing. A
                            // missing userMxb or bad JSON only prints the exception, so the
                            // callback is not called in that case.
                            String body = CryptoUtil.decrypt(reponse.optString("Body"));
                            JSONObject bodyJson;
                            try {
                                bodyJson = new JSONObject(body);
                                // userMxb is read as an int and widened to the float that
                                // onBalance takes; for example, 120 arrives as 120.0.
                                int userMxb = bodyJson.getInt("userMxb");
                                if (callback != null)
                                    callback.onBalance(userMxb);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }

        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    public interface MxbCallback {
        void onBalance(float balance);
    }

    public interface PurchaseCallback {

        void onSuccess();

        void onFailure(String reason);
    }

    public final int defaultCode = 0;
}
