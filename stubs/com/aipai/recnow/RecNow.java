package com.aipai.recnow;

import android.app.Application;

/**
 * Stand-in for aipai's RecNow screen recorder. Recording needs the native recorder of an ARMv7
 * device, which this build does not have: initialisation reports failure (-1), startRecord
 * answers -1 (not started) and no recording ever starts, so the listeners are kept but never
 * called.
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
        if (listener != null) {
            listener.onInit(-1);
        }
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
