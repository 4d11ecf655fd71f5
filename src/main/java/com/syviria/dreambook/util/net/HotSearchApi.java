/*
 * Fetches hot search keywords on a background thread and delivers them through HotSearchCallback.
 * The lazily created singleton starts a new Thread for each fetch. That thread calls
 * GetHotSearchWords through ServiceHub.callService and collects keyWords from ResultData. It then
 * invokes at most one of onSuccess or onError on the worker thread.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSearchApi {

    private static HotSearchApi instance = null;

    public interface HotSearchCallback {
        void onSuccess(ArrayList<String> arrayList);

        void onError(String errorMsg);
    }

    public final int defaultCode = 0;

    private HotSearchApi() {
    }

    public static HotSearchApi getInstance() {
        if (instance == null) {
            instance = new HotSearchApi();
        }
        return instance;
    }

    public void fetchHotSearchWords(final HotSearchCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The service takes a single parameter, which is sent as an empty string.
                String[] params = new String[]{""};
                boolean success = false;
                String errorMsg = "json is null";
                int code = defaultCode;
                ArrayList<String> arrayList = null;

                String json = ServiceHub.getInstance().callService(
                        "GetHotSearchWords", params);

                if (!TextUtils.isEmpty(json)) {
                    Logger.logDebug(json);
                    try {
                        JSONObject jsonRoot = new JSONObject(json);
                        // A missing HResult becomes -1, so no list is built and onError is called.
                        code = jsonRoot.optInt("HResult", -1);
                        errorMsg = jsonRoot.optString("ResultMessage");
                        if (code >= 0) {
                            arrayList = new ArrayList<String>();
                            JSONArray jsonArray = jsonRoot
                                    .getJSONArray("ResultData");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonObject = jsonArray
                                        .getJSONObject(index);
                                // An entry without keyWords adds an empty string rather than being
                                // skipped.
                                arrayList.add(jsonObject
                                        .optString("keyWords"));

                            }
                            success = true;
                        }
                    } catch (JSONException e) {
                        // After this, onError reports ResultMessage if it was already read, and
                        // "json is null" if the failure came earlier.
                        e.printStackTrace();
                    }
                }

                if (success) {
                    // Only code 0 delivers the list. A positive code goes to onError with
                    // ResultMessage, even though the words were parsed.
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(arrayList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
            }
        }).start();
    }

}
