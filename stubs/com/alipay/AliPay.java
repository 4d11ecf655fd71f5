package com.alipay;

import android.app.Activity;

/**
 * Stand-in for the app's Alipay payment helper. No payment is made: pay answers onPayFailed,
 * unless a test's own call to setNextPaymentSucceedsForTest chose success for the next payment.
 */
public class AliPay {

    private static boolean nextPaymentSucceeds;

    private PaySucceedCallBack callBack;

    public interface PaySucceedCallBack {
        void onPaySucceed();

        void onPayFailed();
    }

    public AliPay(Activity activity) {
        // the Alipay client would be opened from this activity; the stand-in opens nothing
    }

    public void setPaySucceedCallBack(PaySucceedCallBack callBack) {
        this.callBack = callBack;
    }

    /** Pays the signed order; the answer comes on a worker thread, as from the Alipay client. */
    public void pay(final String orderSign) {
        final boolean paid;
        synchronized (AliPay.class) {
            paid = nextPaymentSucceeds;
            nextPaymentSucceeds = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callBack == null) {
                    return;
                }
                if (paid && orderSign != null && orderSign.length() > 0) {
                    callBack.onPaySucceed();
                } else {
                    callBack.onPayFailed();
                }
            }
        }).start();
    }

    /** Test hook: whether the next payment (only) succeeds. */
    public static synchronized void setNextPaymentSucceedsForTest(boolean succeeds) {
        nextPaymentSucceeds = succeeds;
    }
}
