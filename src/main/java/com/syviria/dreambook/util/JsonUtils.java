/*
 * Static helpers that read a string, int or long from a JSONObject without throwing. lenient is
 * true and nothing here changes it, so the opt methods run and missing or unconvertible values
 * give "" or 0. The strict branch turns a JSONException into null or 0. A null object or key gives
 * null or 0.
 */
package com.syviria.dreambook.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	private static boolean lenient = true;
	
	public JsonUtils() {
		
	}
	
	/**
	 * 安全得到json中的字符串 也就是说，禁止JSONException出现，如果出现JSONException则返回为null
	 * 唯一的不安全是，不能判断json中的一个key是否为null
	 * @param key
	 * @return
	 */
	public static String safeGetString(JSONObject jsonObject, String key){
		if (jsonObject == null || key == null)
			return null;
		if (lenient) {
			String result = jsonObject.optString(key);
			// optString returns a JSON null as the text "null"; it is returned as "" instead.
			if ("null".equals(result))
				return "";
			return result;
		} else {
			try {
				return jsonObject.getString(key);
			} catch (JSONException e) {
			}
			return null;
		}
	}
	
	/**
	 * 安全得到json中的整型
	 * 唯一的不安全同上
	 * @param key
	 * @return
	 */
	public static int safeGetInt(JSONObject jsonObject, String key){
		if (jsonObject == null || key == null)
			return 0;
		if (lenient) {
			return jsonObject.optInt(key);
		} else {
			try {
				return jsonObject.getInt(key);
			} catch (JSONException e) {
			}
			return 0;
		}
	}
	
	/**
	 * 安全得到json中的Long
	 * 唯一的不安全同上
	 * @param key
	 * @return
	 */
	public static long safeGetLong(JSONObject jsonObject, String key){
		if (jsonObject == null || key == null)
			return 0;
		if (lenient) {
			return jsonObject.optLong(key);
		} else {
			try {
				return jsonObject.getLong(key);
			} catch (JSONException e){
				
			}
			return 0;
		}
	}
}
