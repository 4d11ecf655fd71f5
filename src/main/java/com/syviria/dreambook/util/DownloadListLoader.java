/*
 * Fetches a download list and passes the decrypted body to a callback, optionally blocking the
 * caller until a reply arrives. Both listeners set a shared flag and notify a lock, which the
 * calling thread waits on in synchronous mode.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import org.json.JSONObject;

public class DownloadListLoader {

	public interface DownloadListCallback {
		void onListSuccess(String result);

		void onListFailed(VolleyError error);
	}

	/**
	 * requestURL is appended to the download-list base URL. With isSynchronize false the method
	 * returns right after queuing; with true, the caller must not be the thread that runs the
	 * listeners, or the wait never ends.
	 */
	public static void fetchDownloadList(final String requestURL,
			final DownloadListCallback callback, final boolean isSynchronize) {
		final Object lock = new Object();
		// One-element array, so the anonymous listeners can set a flag that the enclosing method
		// reads.
		final boolean[] done = new boolean[1];
		com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// A reply flagged as an error calls neither callback method, but still releases a
				// waiting caller.
				if (ResponseHeaderParser.hasError(response)) {
					if (isSynchronize) {
						synchronized (lock) {
							done[0] = true;
							lock.notifyAll();
						}
					}
				} else {
					final String result = CryptoUtil.decrypt(response
							.optString("Body"));
					if (callback != null) {
						callback.onListSuccess(result);
					}
					if (isSynchronize) {
						synchronized (lock) {
							done[0] = true;
							lock.notifyAll();
						}
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.onListFailed(error);
				if (isSynchronize) {
					synchronized (lock) {
						done[0] = true;
						lock.notifyAll();
					}
				}
			}
		};
		EncodedJsonRequest volleyRequest = new EncodedJsonRequest(Request.Method.GET,
				URLS.GET_NEW_DOWNLOAD_LIST + requestURL, null, listener,
				errorListener);
		// The request is added under the lock, so a reply cannot notify before the wait starts.
		synchronized (lock) {
			RequestQueueManager.getInstance().addRequest(volleyRequest);
			// block the caller until a listener has answered
			if (isSynchronize) {
				try {
					// The loop guards against spurious wakeups; an interrupt ends the wait early,
					// and the method returns with the list still pending.
					while (!done[0]) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
