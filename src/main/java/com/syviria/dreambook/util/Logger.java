/*
 * Writes debug and error messages to the Android log under the tag MXR, gated by one static flag
 * that setEnabled switches for the whole process.
 */
package com.syviria.dreambook.util;

import android.util.Log;

import com.android.volley.VolleyError;

public class Logger {

	private static boolean enabled = true;

	public Logger() {
		super();
	}

	public static void logVolleyError(VolleyError error, String url) { 
		if (!enabled || error == null) return;
		Log.e("MXR", error.getMessage(), error);
		if (error.networkResponse != null) {
			byte[] bytes = error.networkResponse.data;
			Log.e("MXR", new String(bytes), error);
			Log.i("MXR", "-----------------------url:" + url);
		}
	}
	
	public static void logDebug(String msg) {
		if(enabled)
			Log.d("MXR", "" + msg);
	}
	
	public static void logError(String error) {
		if (enabled)
			Log.e("MXR", "" + error);
	}
	
	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}
}
