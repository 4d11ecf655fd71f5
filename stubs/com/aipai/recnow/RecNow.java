package com.aipai.recnow;

import android.app.Application;
import android.os.Bundle;

import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.shareplus.util.MetaDataHelper;

/**
 * Stand-in for aipai's RecNow screen recorder. Initialisation starts the recorder add-on host
 * (Invoker, which loads the installed add-on and then sets up SharePlus with the listener), with
 * the app's aipai meta-data as parameters. Recording needs the native recorder of an ARMv7
 * device, which this build does not have: startRecord answers -1 (not started) and no recording
 * ever starts, so the listeners are kept but never called.
 */
public class RecNow {

    private static OnStartListener onStartListener;
    private static OnStopListener onStopListener;
    private static OnPauseListener onPauseListener;

    public interface OnInitListener {
        /** 0 when the recorder is ready, otherwise an error code. */
        void onInit(int result);
    }

    public interface OnStartListener {
        void onStart(int width, int height, String mode);
    }

    public interface OnStopListener {
        void onStop(int width, int height, String path);
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnResumeListener {
        void onResume();
    }

    public interface OnErrorListener {
        void onError(int code);
    }

    public interface OnScreenshotListener {
        void onOver(String screenshotPath);
    }

    public static void initializeWithApplication(Application application, OnInitListener listener) {
        Bundle parameters = MetaDataHelper.getMetaData(application);
        Invoker.setup(application, parameters != null ? parameters : new Bundle(), listener);
    }

    public static void setOnStartListener(OnStartListener listener) {
        onStartListener = listener;
    }

    public static void setOnStopListener(OnStopListener listener) {
        onStopListener = listener;
    }

    public static void setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
    }

    /** 0 when recording started; here always -1. */
    public static int startRecord() {
        return -1;
    }

    /** Nothing is recording, so there is nothing to stop and no stop callback. */
    public static void stopRecord() {
    }
}
