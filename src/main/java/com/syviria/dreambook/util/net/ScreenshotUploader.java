/*
 * Calls the UploadAppScreenshots web method with the encoded app id, decrypts the reply and
 * returns the pictureID of the first ResultData entry. It returns null when the reply is empty or
 * cannot be parsed.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotUploader {

    public ScreenshotUploader() {
    }

    public String uploadScreenshots(String appId) {
        String bannerID = null;
        String[] params = ARUtil.getInstance()
                .encodeStringParams(new String[]{appId});
        String xmlDoc = ARUtil.getInstance().postForResultV1(URLS.AVATAR_URL,
                "UploadAppScreenshots", params, "UploadAppScreenshotsResult");
        if (!TextUtils.isEmpty(xmlDoc)) {
            String returnMsg = CryptoUtil.decrypt(xmlDoc);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(returnMsg);
                // getJSONArray and getJSONObject(0) throw when ResultData is missing or empty; the
                // catch then leaves the result null.
                JSONArray jsonArray = jsonObject.getJSONArray("ResultData");
                JSONObject jsonArrayObject = jsonArray.getJSONObject(0);
                bannerID = jsonArrayObject.getString("pictureID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bannerID;
    }
}
