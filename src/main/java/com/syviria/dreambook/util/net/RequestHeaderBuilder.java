/*
 * Builds the headers attached to each request: fixed platform, version and app id fields, plus an
 * encrypted identity header. It reads the logged-in user id from DatabaseHelper, that user's
 * device id from UserDeviceDao and the channel from MainApplication. These go into a JSON object,
 * which is encrypted with CryptoUtil and Base64-encoded into "mxr-key".
 */
package com.syviria.dreambook.util.net;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 构建请求时加入的请求头封装了客户端的信息 主要用于在每次请求时辨别用户
 * 
 */
public class RequestHeaderBuilder {
	public static Map<String, String> buildRequestHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OS-Type", "android");
		headers.put("Soft-Version", "1.0.0");
		headers.put("appId", MXRConstant.MXR_APPID);

		int userId = DatabaseHelper.getInstance(MainApplication.getInstance())
				.findLoginUserId();
		String deviceId = UserDeviceDao.getInstance().getDeviceId(
				MainApplication.getInstance(), String.valueOf(userId));
		// The channel is sent as deviceUnique.
		String deviceUnique = ((MainApplication) MainApplication.getInstance())
				.getChannel();

		JSONObject object = new JSONObject();
		String header;
		try {
			object.put("userId", userId);
			object.put("deviceId", deviceId);
			object.put("region", 0);
			object.put("appVersion", "1.0.0");
			object.put("osType", 2);
			object.put("deviceUnique", deviceUnique);
			object.put("appId", MXRConstant.MXR_APPID);
			// Line breaks are stripped from the Base64 text so that it stays a single header
			// value.
			header = Base64.encode(
					CryptoUtil.encryptToBytes(object.toString(), true))
					.replace("\r", "").replace("\n", "");
			headers.put("mxr-key", header);
		} catch (JSONException e) {
			// If building the JSON fails, the map is returned without mxr-key and holds only the
			// three fixed fields.
			e.printStackTrace();
		}

		return headers;
	}
}
