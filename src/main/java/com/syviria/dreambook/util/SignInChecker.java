/*
 * Polls the server for the logged-in user's sign-in state and reports it to a single listener. A
 * 5000 ms CountDownTimer restarts itself from onFinish. After startTimer the first check therefore
 * comes about 5 s later and then roughly every 5 s, until onFinish sees the static stopped flag
 * and cancels. Each check sends the user ID and device ID encrypted in the query string. Header
 * errors and Volley errors produce no callback, only a log line for the latter.
 */
package com.syviria.dreambook.util;

import android.os.CountDownTimer;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到状态检查工具类
 */
public class SignInChecker {

    private static SignInChecker instance = null;
    private static final Object lock = new Object();
    /**
     * Read only in onFinish, so setting it stops polling at the next 5-second boundary without a
     * further check.
     */
    public static boolean stopped = false;
    private SignInListener listener;

    //计时器
    private SignInTimer timer = new SignInTimer(5000, 1000);

    private SignInChecker() {
    }

    public static SignInChecker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SignInChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Must be set before the first response arrives, since onResponse calls the listener without a
     * null check.
     */
    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    public void startTimer() {
        timer.start();
    }

    public void checkSignIn() {
        int userID = DatabaseHelper.getInstance(AppUtils.getContext()).findLoginUserId();
        String deviceId = UserDeviceDao.getInstance().getDeviceId(AppUtils.getContext(), String.valueOf(userID));
        // Concatenating with "" turns the int, or a null device ID, into a string (null becomes
        // "null") before encryption.
        String encrUserID = CryptoUtil.encryptToString(userID + "", true);
        String encrDeviceId = CryptoUtil.encryptToString(deviceId + "", true);
        String url = URLS.GET_SIGN_DAYS + "?userId=" + encrUserID + "&deviceId=" + encrDeviceId;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean signState = jsonObject.optBoolean("signState");
                                String days = jsonObject.optString("signDays");
                                // signDays is passed on as a string; optString yields an empty
                                // string when it is missing.
                                listener.onSignInStatus(signState, days);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private class SignInTimer extends CountDownTimer {

        public SignInTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Ticks are ignored; only onFinish does work, so the 1000 ms interval has no visible
         * effect.
         */
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (!stopped) {
                checkSignIn();
                start();
            } else {
                cancel();
            }
        }
    }

    public interface SignInListener {
        void onSignInStatus(boolean signed, String days);
    }
}
