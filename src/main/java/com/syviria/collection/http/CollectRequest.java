/*
 * A Volley JSON request that makes a single 10-second attempt and attaches the platform and
 * app-version headers to every call.
 */
package com.syviria.collection.http;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syviria.collection.util.Base642;
import com.syviria.collection.util.PayloadCodec;

import java.util.Map;

import org.json.JSONObject;

public class CollectRequest extends JsonObjectRequest {
    private final int timeout = 10000; //  超时时间 （ms)
    private Context context;

    public CollectRequest(Context context,int method,String url,JSONObject jsonObject,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        super(method,url,jsonObject,listener,errorListener);
        this.context = context;
        // Zero retries with a 1.0 backoff multiplier means one attempt, which fails once the
        // timeout passes.
        setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1.0f));
    }

    protected byte[] encodeBody(String body) {
        // Scrambles the body with a random key, Base64-encodes it, and strips the CRLF breaks that
        // Base642 inserts every 60 characters, so the body is one unbroken line.
        return Base642.encode(PayloadCodec.encodeBody(body, true)).replace("\r", "").replace("\n", "").getBytes();
    }
    @Override
    public Map<String, String> getHeaders(){
        return RequestHeaders.buildHeaders(context);
    }
}
