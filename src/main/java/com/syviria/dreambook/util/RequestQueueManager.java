/*
 * Lazily created holder of one Volley RequestQueue. On first use, addRequest creates the queue
 * from the application context and starts it, so callers need not call initQueue or startQueue
 * first.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syviria.dreambook.MainApplication;

public class RequestQueueManager {
	private static RequestQueueManager instance = null;
	private RequestQueue requestQueue;

	private RequestQueueManager() {
	}

	public static RequestQueueManager getInstance() {
		if (instance == null) {
			instance = new RequestQueueManager();
		}
		return instance;
	}

	public void initQueue(Context context) {
		// Repeat calls keep the first queue.
		if (this.requestQueue == null) {
			this.requestQueue = Volley.newRequestQueue(context);
		}
	}

	public void addRequest(Request<?> request) {
		if (this.requestQueue == null) {
			initQueue(MainApplication.getInstance());
			startQueue();
		}
		this.requestQueue.add(request);
	}

	public void startQueue() {
		if (this.requestQueue != null) {
			this.requestQueue.start();
		}
	}

	public void stopQueue() {
		if (this.requestQueue != null) {
			this.requestQueue.stop();
		}
	}
}
