/*
 * Adds or rewrites query parameters on request URLs: the app version name with an android platform
 * tag, and the logged-in user id taken from DatabaseHelper.
 */
package com.syviria.dreambook.util.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syviria.dreambook.util.db.DatabaseHelper;

/**
 * 为请求附加参数的工具类
 */
public class VersionParamUtil {

	public static String getVersionName(Context context) {
		String version = null;

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to "1.0" when the package lookup fails.
			version = "1.0";
		}

		return version;
	}

	public static String appendVersionParams(Context context, String url) {
		// Appends unless both "v=" and "&t=android" are present. For example, with version 2.0,
		// "a?x=1" becomes "a?x=1&v=2.0&t=android" and "a" becomes "a?v=2.0&t=android".
		if (!url.contains("v=") || !url.contains("&t=android")) {
			if (url.contains("?")) {
				url = String.format("%s&v=%s&t=android", url,
						getVersionName(context));
			} else {
				url = String.format("%s?v=%s&t=android", url,
						getVersionName(context));
			}
		}
		return url;
	}

	public static String replaceUserIdParam(String url, int userId) {
		if (url.contains("user_id=")) {
			int index = url.indexOf("user_id=");

			if (index != -1) {
				StringBuilder sb = new StringBuilder();
				sb.append(url.substring(0, index)).append("user_id=")
						.append(userId);

				// Keeps everything from the next & onward, so "p?user_id=5&k=1" with id 9 becomes
				// "p?user_id=9&k=1". With no later &, the URL ends right after the new id.
				int index2 = url.indexOf("&", index);
				if (index2 != -1) {
					sb.append(url.substring(index2));
				}

				url = sb.toString();
			}
		}

		return url;
	}

	private static int getUserId(Context context) {
		DatabaseHelper dh = DatabaseHelper.getInstance(context);

		return dh.findLoginUserId();
	}

	public static String appendUserIdParam(Context context, String url) {
		// Appends only when no user_id= is present. An existing value is left unchanged;
		// replaceUserIdParam is the method that rewrites it.
		if (!url.contains("user_id=")) {
			if (url.contains("?")) {
				url = String.format("%s&user_id=%d", url, getUserId(context));
			} else {
				url = String.format("%s?user_id=%d", url, getUserId(context));
			}
		}
		return url;
	}
}
