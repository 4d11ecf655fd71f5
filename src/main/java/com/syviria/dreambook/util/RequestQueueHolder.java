package com.syviria.dreambook.util;

import com.android.volley.Request;

/**
 * Gives access to the app's single Volley queue (the one RequestQueueManager holds).
 */
public class RequestQueueHolder {
    private static RequestQueueHolder instance = null;

    private RequestQueueHolder() {
    }

    public static synchronized RequestQueueHolder getInstance() {
        if (instance == null) {
            instance = new RequestQueueHolder();
        }
        return instance;
    }

    public void addRequest(Request<?> request) {
        RequestQueueManager.getInstance().addRequest(request);
    }
}
