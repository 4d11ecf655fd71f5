/*
 * Turns a JSON array string into a list of PressBanner objects, one per array element, copying the
 * id, bannerUrl, bannerType and bannerContent fields as strings. ServiceHub.loadBanners passes it
 * the response text, and parsing reads no instance state, so one instance can be reused for every
 * call.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PressBanner;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {

    private static final String categoriesUrl = URLS.GET_CATEGORIES_BY_TAG;
    private static String searchBaseUrl = URLS.SEARCH_URL
            + "/default.asmx";

    private HttpPost request = null;

    private final String encodedToken = "McQAAAAi3fcJECwkKyvd8e/r3REiCgoTC+gSAgAcGATZ9d3By53N1CggKyPz3CvYmfXUOuHL3tb20535kYydg5kz3sbtnJKU2eXdFU1nJ0xPI3dSIrNF2YLLhNGDnJjgm931wfEdExmr3NDN3qDaGfEd88MlqKZVoq8dvAuyHcvexubDAeXd6tnr3SMeJgEYIiDd+eHL+5QgeZN4Vd0ywzDdMwAE9NuZ4Z3jkeudK9gkyd4sIp2FmYvzUiQ1WBAtmTjaPA==";

    public BannerParser() {

    }

    /**
     * Returns null for a null or empty response but an empty list once the text is non-empty. If
     * the text is not a JSON array or an element is not an object, the JSONException is printed
     * and the banners built before the failure are returned; for example, a bad third element
     * yields two banners.
     */
    public List<PressBanner> parseBanners(String response) {
        List<PressBanner> bannerList = null;
        if (!TextUtils.isEmpty(response)) {
            bannerList = new ArrayList<PressBanner>();
            try {
                JSONArray jsonArray = new JSONArray(response);
                int length = jsonArray.length();
                JSONObject jsonObject = null;
                PressBanner banner;
                for (int i = 0; i < length; i++) {
                    banner = new PressBanner();
                    jsonObject = jsonArray.getJSONObject(i);
                    // optString gives an empty string for an absent key, so the setters never
                    // receive null.
                    banner.setBannerID(jsonObject.optString("id"));
                    banner.setBannerURL(jsonObject.optString("bannerUrl"));
                    banner.setBannerType(jsonObject.optString("bannerType"));
                    banner.setBannerContent(jsonObject.optString("bannerContent"));
                    bannerList.add(banner);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bannerList;
    }
}
