/*
 * Reads the "Header" object of a reply: hasError reports whether ErrCode is non-zero, and
 * parseHeader copies ErrCode and ErrMsg into a ResponseHeader.
 */
package com.syviria.dreambook.util.net;

import com.syviria.dreambook.model.ResponseHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHeaderParser {

	/**
	 * A missing Header is caught and counts as no error. A Header without ErrCode also gives
	 * false, because optInt defaults to 0.
	 */
	public static boolean hasError(JSONObject rootObject) {
		boolean result = false;
		try {
			JSONObject headerObject = rootObject.getJSONObject("Header");

			if (headerObject.optInt("ErrCode") != 0) {
				result = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null when Header is missing.
	 */
	public static ResponseHeader parseHeader(JSONObject rootObject) {
		ResponseHeader result = null;
		try {
			JSONObject headerObject = rootObject.getJSONObject("Header");

			if (headerObject != null) {
				result = new ResponseHeader();
				result.setErrCode(headerObject.optInt("ErrCode"));
				result.setErrMsg(headerObject.optString("ErrMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
