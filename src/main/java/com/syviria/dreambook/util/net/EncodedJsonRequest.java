/*
 * Volley JSON request whose headers come from RequestHeaderBuilder and which makes a single
 * 10-second attempt. Subclasses that override getBody call encodeBody to send a map as encrypted,
 * Base64, single-line JSON text. The static handleNetworkError lets error listeners show the
 * network-bad toast for timeouts and lost connections.
 */
package com.syviria.dreambook.util.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;

import java.util.Map;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class EncodedJsonRequest extends JsonObjectRequest {

    /**
     * Returns true after showing the toast when the error is a timeout and the context is
     * non-null, or when the error is any NoConnectionError; false tells the caller to handle the
     * error itself.
     */
    public static boolean handleNetworkError(Context context, VolleyError error) {
        if ((context != null && error instanceof TimeoutError)
                || error instanceof NoConnectionError) {
            AppUtil.getInstance().showToastResId(context,
                    R.string.network_bad);
            return true;
        } else
            return false;
    }

    private final static int TIME_OUT_TIME = 10000;

    public EncodedJsonRequest(int method, String url, JSONObject jsonRequest,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Zero retries with a backoff multiplier of 1.0, so a request fails once 10000 ms pass
        // without a response.
        setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_TIME, 0, 1.0f));
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaderBuilder.buildRequestHeaders();
    }

    protected byte[] encodeBody(Map<String, Object> params) {
        byte[] encrypted = CryptoUtil.encryptToBytes(JSON.toJSONString(params),
                true);
        String sendStr = Base64.encode(encrypted);
        // Removing CR and LF keeps the body a single unbroken Base64 line, whatever line wrapping
        // the encoder adds.
        sendStr = sendStr.replace("\r", "");
        sendStr = sendStr.replace("\n", "");
        return sendStr.getBytes();
    }

}
