/*
 * Checks on a background thread whether a book is activated for a given user and device, and
 * reports the outcome through ActivationCallback. The lazily created singleton starts a new Thread
 * for each check. That thread requests CheckBookActivatedState from ServiceHub and parses the JSON
 * reply. It then calls at most one of onSuccess or onError on that worker thread, not on the
 * caller's thread.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookActivationApi {

    private static BookActivationApi instance = null;

    public interface ActivationCallback {
        /**
         * 激活成功或者没有激活
         */
        void onSuccess(BookActivation activation);

        void onError(String errorMsg);
    }

    /**
     * Only the starting value of the code. It is compared only after parsing succeeded, when it
     * has already been replaced by HResult, so on its own it never decides the outcome.
     */
    public final int defaultCode = 0;

    private BookActivationApi() {
    }

    public static BookActivationApi getInstance() {
        if (instance == null) {
            instance = new BookActivationApi();
        }
        return instance;
    }

    public void checkBookActivated(final int userId,
                                   final String deviceModel,
                                   final String deviceId,
                                   final String bookGuid,
                                   final ActivationCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order is fixed: the user id as decimal text, then the device model, the
                // device id and the book GUID.
                String[] params = new String[]{String.valueOf(userId), deviceModel, deviceId, bookGuid};
                boolean success = false;
                // Kept when the reply is empty. Once HResult is read it is replaced by
                // ResultMessage, which may be empty.
                String errorMsg = "json is null";
                int code = defaultCode;

                // The reply is parsed directly, with no CryptoUtil step in this class.
                String json = ServiceHub.getInstance().requestString(
                        "CheckBookActivatedState", params);

                BookActivation bookActivation = new BookActivation();

                if (!TextUtils.isEmpty(json)) {
                    Logger.logDebug(json);

                    try {
                        JSONObject jsonRoot = new JSONObject(json);
                        // A missing HResult becomes -1 and is treated as failure.
                        code = jsonRoot.optInt("HResult", -1);
                        errorMsg = jsonRoot.optString("ResultMessage");
                        if (code >= 0) {
                            JSONArray jsonArray = jsonRoot
                                    .getJSONArray("ResultData");
                            // Each entry overwrites the activation code, so only the last entry's
                            // code is kept. An empty array leaves the code unset but still counts
                            // as success.
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonObject = jsonArray
                                        .getJSONObject(index);
                                bookActivation
                                        .setActivationCode(jsonObject
                                                .optString("activationCode"));

                            }
                            success = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (success) {
                    // Of the non-negative codes, only 0 and 201000 reach onSuccess, with the code
                    // stored as the activation state. For example, a code of 5 goes to onError
                    // with ResultMessage.
                    if (code == 0 || code == 201000) {
                        bookActivation.setUserID(userId);
                        bookActivation.setDeviceID(deviceId);
                        bookActivation.setBookGUID(bookGuid);
                        bookActivation.setActivatState(code);
                        if (callback != null) {
                            callback.onSuccess(bookActivation);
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
