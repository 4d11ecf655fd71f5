/*
 * Fetches the advertising list and asks the book service to email a book, both as SOAP calls to
 * the multimedia book service address built with URLS.host. Replies are decrypted with CryptoUtil
 * and parsed as JSON. Errors surface as a null or partial list, or as false.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingApi {

	/**
	 * 获取广告列表
	 */
	public List<Advertising> getAdvertisings() {
		// The service takes no parameters, but the empty array is still encoded.
		String result = ARUtil.getInstance().soapCall(
				URLS.host("http://api.bookservice.example:2632") + "/Services/MultimediaBookService.asmx", "GuangGao",
				ARUtil.getInstance().encodeStringParams(new String[] {}),
				"GuangGaoResult");
		List<Advertising> list = null;
		if (!TextUtils.isEmpty(result)) {
			// The list is created before parsing. A JSON error part way through therefore returns
			// the entries read so far, and only an empty reply gives null.
			list = new ArrayList<Advertising>();
			try {
				result = CryptoUtil.decrypt(result);
				JSONObject jsonRoot = new JSONObject(result);

				// Every field of an entry is read with getString. A missing one ends the loop, and
				// the earlier entries are kept.
				JSONArray jsonArray = jsonRoot.getJSONArray("advertising");

				int length = jsonArray.length();
				Advertising advertising = null;
				JSONObject object = null;
				for (int i = 0; i < length; i++) {
					advertising = new Advertising();
					object = jsonArray.getJSONObject(i);
					advertising.setAdvertisingId(object.getString("ID"));
					advertising.setAdvertisingTitle(object.getString("Title"));
					advertising.setAdvertisingIntroduction(object
							.getString("Introduction"));
					advertising.setAdvertisingIcon(object.getString("Icon"));
					advertising.setAdvertisingBackground(object
							.getString("BackGround"));
					advertising.setAdvertisingType(object.getString("Type"));
					advertising
							.setAdvertisingLinkData(object.getString("LinkData"));
					list.add(advertising);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	public boolean sendBookToEmail(String bookGuid, String email) {
		boolean result = false;

		// Returns false without any request when either argument is null or empty.
		if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(email)) {
			return result;
		}

		// This call uses soapCallJson rather than soapCall.
		String json = ARUtil.getInstance()
				.soapCallJson(
						URLS.host("http://api.bookservice.example:2632") + "/Services/MultimediaBookService.asmx",
						"BookSendToEmail",
						ARUtil.getInstance().encodeStringParams(
								new String[] { bookGuid, email }),
						"BookSendToEmailResult");

		if (!TextUtils.isEmpty(json)) {
			try {
				json = CryptoUtil.decrypt(json);
				JSONObject jsonRoot = new JSONObject(json);

				// Success needs a digits-only HResult of at most 0, which in practice means "0". A
				// missing HResult defaults to "1" and fails.
				String strHResult = jsonRoot.optString("HResult", "1");
				if (TextUtils.isDigitsOnly(strHResult)) {
					int code = Integer.parseInt(strHResult);
					if (code <= 0)
						result = true;
				}
			} catch (JSONException e) {
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}

}
