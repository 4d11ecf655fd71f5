/*
 * Reads a JSON field as text. Missing keys and JSONObject.NULL, which equals null, give "". Other
 * values go through String.valueOf, so 5 gives "5".
 */
package com.syviria.dreammoments.util;

import org.json.JSONObject;

public class JsonHelper {
	private static String toStringOrNull(Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		return value != null ? String.valueOf(value) : null;
	}

	public static String getString(JSONObject json, String key) {
		Object value = json.opt(key);
		return ((value == null) || (value.equals(null))) ? "" : toStringOrNull(value);
	}

}
