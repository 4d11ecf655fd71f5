/*
 * Process-wide holder for one Volley request queue, created on the first init and reused by every
 * add. The holder itself is created lazily, without locking.
 */
package com.syviria.collection.queue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syviria.collection.ReadingStatsTracker;

public class VolleyQueue {
    private RequestQueue requestQueue;

    private static VolleyQueue instance;

    private VolleyQueue() {
    }

    public static VolleyQueue getInstance() {
        if (instance == null) {
            instance = new VolleyQueue();
        }
        return instance;
    }

    public void init(Context context) {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(context);
        }
    }

    public void add(Request request) {
        // If init was never called, the queue is built from the tracker's stored context and
        // started before the request is queued.
        if(requestQueue == null){
            init(ReadingStatsTracker.getInstance().getContext());
            start();
        }
        this.requestQueue.add(request);
    }

    public void start() {
        if(this.requestQueue!=null){
            this.requestQueue.start();
        }
    }
}
