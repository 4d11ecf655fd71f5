/*
 * Keeps the bookstore's tag categories (a top group and a bottom group of BookTag entries) and the
 * set of book GUIDs they reference, in one process-wide instance. Tag JSON comes from three
 * sources: a copy saved in SharedPreferences, a bundled string resource, and a server fetch whose
 * decrypted body replaces the saved copy. Each successful parse refills the tag lists in place,
 * attaches icons from a fixed id table, rebuilds the GUID set and calls the registered
 * DataListeners.
 */
package com.syviria.dreambook.bus;

import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreManager {

    private Context context;

    private final String prefsName = "BookStoreData";
    private final String tagListPrefKey = "BookStoreDataTagList";

    private static BookStoreManager instance;

    // set once the bundled tag list has been used as a fallback after a parse error
    private boolean fallbackParsed = false;
    /**
     * Set to true by the first server response without an error header and never cleared here;
     * ensureLoaded reads it.
     */
    private boolean tagsLoaded = false;
    /**
     * Set to true when fetchTagList starts; only the error callback sets it back to false.
     */
    private boolean fetching = false;

    /**
     * Union of the GUIDs of all tags from the last successful parse; a GUID shared by several tags
     * is stored once.
     */
    private HashSet<String> bookGuids = new HashSet<>();

    private SparseArray<Integer> tagIconRes = new SparseArray<>();

    /**
     * Top tags followed by bottom tags; getTags hands out this same list object, so it is refilled
     * in place rather than replaced.
     */
    private ArrayList<BookTag> allTags = new ArrayList<>();
    private ArrayList<BookTag> topTags = new ArrayList<>();
    private ArrayList<BookTag> bottomTags = new ArrayList<>();

    private final String tagListJson = AppUtils.getResources().getString(R.string.tag_list_res);

    /**
     * The stored copy is tried before the bundled resource, so a list saved by an earlier fetch
     * wins at startup. initIcons must run first because parseTagList calls applyIcons.
     */
    private BookStoreManager(Context ctx) {
        this.context = ctx;
        initIcons();
        parseTagList(loadString(tagListPrefKey, tagListJson));
    }

    public static interface DataListener {
        public void onChanged();
    }

    private HashSet<DataListener> dataListeners = new HashSet<>();

    /**
     * Creates the instance lazily; the Context passed on the first call is kept for the life of
     * the process and later arguments are ignored.
     */
    public static BookStoreManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BookStoreManager(ctx);
        }
        return instance;
    }

    /**
     * Does nothing when the root object lacks "Top". A missing "Bottom" becomes an empty list, and
     * an empty "Top" array reparses the bundled resource instead of clearing the current tags. The
     * lists are cleared only after the new arrays have parsed.
     */
    private void parseTagList(String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            if (obj.has("Top")) {
                List<BookTag> theTags = JSON.parseArray(obj.optJSONArray("Top").toString(), BookTag.class);
                List<BookTag> otherTags = obj.optJSONArray("Bottom") == null ? new ArrayList<BookTag>() : JSON.parseArray(obj.optJSONArray("Bottom").toString(), BookTag.class);
                if (theTags.isEmpty()) {
                    parseTagList(tagListJson);
                } else {
                    topTags.clear();
                    bottomTags.clear();
                    allTags.clear();

                    topTags.addAll(theTags);
                    bottomTags.addAll(otherTags);
                    allTags.addAll(theTags);
                    allTags.addAll(otherTags);
                    applyIcons(allTags);

                    // Rebuilt from scratch so GUIDs of tags dropped from the new list do not
                    // linger.
                    bookGuids.clear();
                    for (BookTag tag : allTags) {
                        String[] guids = tag.getBookGUIDs();
                        if (guids != null) {
                            for (String guid : guids) {
                                bookGuids.add(guid);
                            }
                        }
                    }
                    // Listeners hear only of parses that actually replaced the lists.
                    notifyListeners();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The flag limits the fallback to one attempt per instance; later JSON errors are only
            // logged and the current lists stay.
            if (!fallbackParsed) {
                fallbackParsed = true;
                parseTagList(tagListJson);
            }
        }
    }

    private void saveString(String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void applyIcons(ArrayList<BookTag> tags) {
        for (BookTag tag : tags) {
            // Tags with no entry in the table keep whatever icon they already carry.
            Integer resId = tagIconRes.get(tag.getTagId());
            if (resId != null) {
                tag.setIconRes(resId);
            }
        }
    }

    private String loadString(String key, String defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private void initIcons() {
        tagIconRes.put(2, R.drawable.bookstore_icon_reading);
        tagIconRes.put(3, R.drawable.bookstore_icon_read);
        tagIconRes.put(14, R.drawable.bookstore_icon_science);
        tagIconRes.put(11, R.drawable.bookstore_icon_mhs);
        tagIconRes.put(8, R.drawable.bookstore_icon_akx);
        tagIconRes.put(16, R.drawable.bookstore_icon_4drenzhika);
        tagIconRes.put(15, R.drawable.bookstore_icon_4dhiuben);
        tagIconRes.put(12, R.drawable.bookstore_icon_4dmojing);
        tagIconRes.put(17, R.drawable.bookstore_icon_yrhb);
        tagIconRes.put(100, R.drawable.bookstore_icon_tuijian);
        tagIconRes.put(18, R.drawable.bookstore_icon_4degg);
        tagIconRes.put(10009, R.drawable.bookstore_icon_zhencai);
        tagIconRes.put(10006, R.drawable.bookstore_icon_mxr);
        tagIconRes.put(10004, R.drawable.bookstore_icon_axh);
        tagIconRes.put(101, R.drawable.bookstore_icon_shangcheng);
        tagIconRes.put(10005, R.drawable.bookstore_icon_jys);
        tagIconRes.put(10000, R.drawable.bookstore_icon_diy);
        tagIconRes.put(10010, R.drawable.bookstore_icon_tutor);
        tagIconRes.put(10008, R.drawable.bookstore_icon_anquan);
        tagIconRes.put(10007, R.drawable.bookstore_icon_ar_zhuanqu);
    }

    /**
     * Called by every getTags. When the lists are empty it parses the bundled list synchronously
     * and then starts a fetch, skipping it only while a fetch is running and no response has
     * succeeded yet.
     */
    private void ensureLoaded() {
        if (allTags.isEmpty()) {
            parseTagList(tagListJson);
            if (!fetching || tagsLoaded) {
                fetchTagList();
            }
        }
    }

    private String getAppType() {
        // A missing preference gives app type "1", which becomes part of the tag-list URL.
        return context.getSharedPreferences("ecnu", Context.MODE_PRIVATE).getString("appType", "1");
    }

    public void notifyListeners() {
        // HashSet iteration, so listeners run in no fixed order.
        for (DataListener listener : dataListeners) {
            listener.onChanged();
        }
    }


    /**
     * Returns the array of the first tag with this id; null both when no tag matches and when that
     * tag carries no GUIDs.
     */
    public String[] getBookGuids(int tagId) {
        for (BookTag tag : allTags) {
            if (tag.getTagId() == tagId) {
                return tag.getBookGUIDs();
            }
        }
        return null;
    }

    public BookTag getTag(int tagId) {
        for (BookTag tag : allTags) {
            if (tag.getTagId() == tagId) {
                return tag;
            }
        }
        return null;
    }

    public void fetchTagList() {
        fetching = true;
        String publishingId = ARUtil.getInstance().getPublishId(context);
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GETTAGLIST + getAppType() + "&publishingID=" + publishingId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response with an error header is ignored entirely: nothing is saved,
                        // no listener is called, and fetching stays true.
                        if (!ResponseHeaderParser.hasError(response)) {
                            tagsLoaded = true;
                            String retStr = response.optString("Body");
                            retStr = CryptoUtil.decrypt(retStr);
                            // Saved before parsing, so the stored copy read at the next startup is
                            // this body even if it then fails to parse here.
                            saveString(tagListPrefKey, retStr);
                            parseTagList(retStr);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetching = false;
                Logger.logVolleyError(error, URLS.FIRST_INSTALL);
                // Re-reads the stored copy, or the bundled list, so listeners still get data
                // without network; a successful parse here plus the call below notifies them
                // twice.
                parseTagList(loadString(tagListPrefKey, tagListJson));
                notifyListeners();
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    public ArrayList<BookTag> getTags() {
        // Returns the live list, which later parses clear and refill.
        ensureLoaded();
        return allTags;
    }
}
