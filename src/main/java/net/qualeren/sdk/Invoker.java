package net.qualeren.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.aipai.recnow.RecNow;

import net.qualeren.sdk.listener.DispatchListener;

/**
 * The process-wide AddonHost. setup keeps its arguments in the static fields that
 * SharePlusInitListener hands to SharePlus.setup once the addon has initialized.
 */
public class Invoker extends AddonHost {

    static Application mApplication;
    static Bundle mBundle;
    static RecNow.OnInitListener mListener;

    private static Invoker instance;

    private Invoker(Application application, Bundle parameters) {
        super(application, null, parameters, new SharePlusInitListener());
    }

    /**
     * The first call creates the host, which starts loading the addon. Later calls only replace the
     * stored arguments.
     */
    public static synchronized void setup(Application application, Bundle parameters, RecNow.OnInitListener listener) {
        mApplication = application;
        mBundle = parameters;
        mListener = listener;
        if (instance == null) {
            instance = new Invoker(application, parameters);
        }
    }

    /**
     * Null until setup has run.
     */
    public static synchronized Invoker getInstance() {
        return instance;
    }

    /**
     * Passes the intent to the addon's dispatcher. Before setup the call is dropped.
     */
    public static void invoke(Intent intent, DispatchListener listener) {
        Invoker invoker = getInstance();
        if (invoker != null) {
            invoker.invokeImpl(intent, listener);
        }
    }
}
