/*
 * Reads the "Header" object of a server JSON reply to tell success from failure, and copies its
 * code and message into a ResponseHeader.
 */
package com.syviria.collection.http;

import com.syviria.collection.model.ResponseHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析响应包
 */
public class ResponseParser {

	/**
	 * 是否出错
	 * 
	 * @return true if there is error, false otherwise;
	 */
	public static boolean hasError(JSONObject json) {

		try {
			JSONObject headerObject = json.getJSONObject("Header");
			// optInt returns 0 when ErrCode is absent, so a header without it counts as success. A
			// missing Header throws and counts as an error.
			int errCode = headerObject.optInt("ErrCode");
			if (errCode == 0)
				return false;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	public static ResponseHeader parseHeader(JSONObject json) {
		try {
			// When Header is missing, getJSONObject throws, and the method returns null. A missing
			// ErrMsg becomes an empty string.
			JSONObject headerObject = json.getJSONObject("Header");
			if (headerObject != null) {
				ResponseHeader header = new ResponseHeader();
				header.setErrCode(headerObject.optInt("ErrCode"));
				header.setErrMsg(headerObject.optString("ErrMsg"));

				return header;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

}
