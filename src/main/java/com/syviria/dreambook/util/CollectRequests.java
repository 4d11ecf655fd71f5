/*
 * Sends add-to-favourites and cancel-favourites POST requests through the shared Volley queue.
 * Each call reads the logged-in user ID from the database and that user's device ID. It builds a
 * request whose body is encoded from a map at send time and fills any null listener with a no-op.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class CollectRequests {

	public static void addCollect(Context context, final String bookGuid,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null listener is replaced by a no-op, so callers may pass null.
		if (listener == null) {
			listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
				}
			};
		}

		if (errorListener == null) {
			errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
		}
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		// The user ID is turned into a string here and parsed back to an int in getBody. A
		// non-numeric value throws only when the body is built.
		String userId = dbHelper.findLoginUserId() + "";
		String deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
		// The JSON body argument is null because getBody below supplies the body.
		EncodedJsonRequest request = new EncodedJsonRequest(Method.POST,
				URLS.COLLECT_ADD, null , listener, errorListener) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", Integer.parseInt(userId));
				map.put("deviceId", deviceId);
				map.put("bookGuid", bookGuid);
				return encodeBody(map);
			}
		};

		// Adding to the queue sends the request asynchronously, and results arrive through the
		// listeners.
		RequestQueueManager.getInstance().addRequest(request);

	}
	

	public static void cancelCollect(Context context, final String[] bookGuids,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		if (listener == null) {
			listener = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
				}
			};
		}

		if (errorListener == null) {
			errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
		}
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		String userId = dbHelper.findLoginUserId() + "";
		String deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
		EncodedJsonRequest request = new EncodedJsonRequest(Method.POST,
				URLS.COLLECT_CANCEL, null , listener, errorListener) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", Integer.parseInt(userId));
				map.put("deviceId", deviceId);
				// The whole GUID array goes into the map under one key. How it is serialized is up
				// to encodeBody.
				map.put("bookGuids", bookGuids);
				return encodeBody(map);
			}
		};

		RequestQueueManager.getInstance().addRequest(request);

	}

}
