/*
 * Sends a POST purchase request for one book through the shared Volley request queue and reports
 * the outcome to an optional callback. The JSON reply is checked with ResponseHeaderParser: an
 * error header or a network failure both end in onResultFailed, otherwise onResultOk is called.
 * When waitForResult is true, the calling thread blocks on a lock object made for this call until
 * one of the two listeners calls notifyAll right after invoking the callback.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookPurchaser {

	/**
	 * callback may be null; then the result is used only to release a waiting caller.
	 */
	public static void purchaseBook(final String bookGuid, final PurchaseCallback callback, final boolean waitForResult) {
        // A new monitor per call, so concurrent purchases each wait on their own object.
        final Object lock = new Object();
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    if (callback != null) {
                        callback.onResultFailed();
                    }
                    if (waitForResult) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResultOk();
                    }
                    if (waitForResult) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResultFailed();
                }
                if (waitForResult) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        };
        // The body is built in getBody, so the only parameter sent is the book GUID, encoded by
        // encodeBody; the null argument means no JSON object body is given to the constructor.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.POST, URLS.PURCHASE_BOOK, null, responseListener, errorListener) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("bookGuid", bookGuid);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(jsonRequest);
        // Blocks here until a listener notifies; an interrupt is printed and the method then
        // returns without a result.
        if (waitForResult) {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface PurchaseCallback {
        void onResultOk();
        void onResultFailed();
    }
}
