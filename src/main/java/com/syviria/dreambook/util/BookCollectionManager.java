/*
 * Keeps book collection records in memory, keyed by book GUID, and mirrors them as JSON strings in
 * the private "book_collection" SharedPreferences file, using the GUID as the key there too.
 * Records enter through loadCollections from storage, or through addPendingCollection followed by
 * restoreCollection, which copies a pending record into the main map and into storage.
 * activateCollection takes a record out of both places and posts a download log. The first
 * activation fetches IP data and sends the log from that callback; later activations reuse the
 * cached data. reportShare posts a share record and does not touch this state.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookCollection;
import com.syviria.dreambook.model.IpData;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookCollectionManager {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static BookCollectionManager instance;
    private HashMap<String, BookCollection> collectionsByGuid = new HashMap<>();
    /**
     * Null until the first IP lookup parses. After that it is reused for every download log for
     * the life of the instance.
     */
    private IpData ipData;
    /**
     * Records staged by addPendingCollection, held in memory only. restoreCollection copies an
     * entry out of here without removing it.
     */
    private HashMap<String, BookCollection> pendingCollections = new HashMap<>();

    /**
     * Returns the same object on every call after the first.
     */
    public static BookCollectionManager getInstance() {
        if (instance == null) {
            instance = new BookCollectionManager();
        }
        return instance;
    }

    /**
     * On success the parsed result is cached in ipData, so later reports skip this lookup.
     */
    private void requestIpInfo(final BookCollection collection) {
        // The string from fetchCityName is appended as the ip query parameter without encoding.
        String currentIp = IpCityFetcher.getInstance().fetchCityName();
        StringRequest request = new StringRequest(Request.Method.GET, URLS.host("http://ip.taobao.com") + "/service/getIpInfo.php?ip=" + currentIp,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String responseBody) {
                    try {
                        // If the body is malformed, the exception is caught below and ipData stays
                        // null, so the next activateCollection starts a new lookup.
                        IpData data = JSON.parseObject(responseBody, IpData.class);
                        if (data != null) {
                            // Assigned before the report call because getBody of the download log
                            // reads this field.
                            ipData = data;
                            reportDownloadLog(collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                // A failed lookup sends nothing. This collection's download log is dropped, and
                // ipData stays null so the next activation retries the lookup.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Posts one download log for the given collection. The body is built in getBody when the queue
     * sends the request, so collection and ipData are read at send time, not when this method is
     * called.
     */
    private void reportDownloadLog(final BookCollection collection) {
        // Callers must have set ipData first, because getBody dereferences it when the request
        // is sent.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DOWNLOADED_LOG, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    if (ResponseHeaderParser.hasError(json)) {
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            }
        ) {
            @Override
            public byte[] getBody() {
                // Five keys go into the body. ipData is placed as the fastjson object tree of
                // getMxrData, not as a string.
                HashMap<String, Object> params = new HashMap<>();
                params.put("sourceType", collection.getSourceType());
                params.put("sourceKey", collection.getSourceKey());
                params.put("deviceId", collection.getDeviceId());
                params.put("bookGuid", collection.getBookGuid());
                params.put("ipData", JSON.toJSON(ipData.getMxrData()));
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Adds every stored entry to the map, keyed by the GUID read from the parsed record. Because
     * saveCollection stores each record under that same GUID, the two keys match. Each stored
     * value must be a String, or the cast throws ClassCastException. The map is not cleared first:
     * matching GUIDs are overwritten and other entries are kept.
     */
    public void loadCollections(Context context) {
        Map<String, ?> storedMap = context.getSharedPreferences("book_collection", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : storedMap.entrySet()) {
            BookCollection collection = JSON.parseObject((String) entry.getValue(), BookCollection.class);
            collectionsByGuid.put(collection.getBookGuid(), collection);
        }
    }

    /**
     * Writes the record under its GUID, replacing any earlier entry; commit writes synchronously
     * on the calling thread. It does not touch the in-memory map, so callers that need the record
     * in memory must put it there too, as restoreCollection does.
     */
    public void saveCollection(Context context, BookCollection collection) {
        SharedPreferences prefs = context.getSharedPreferences("book_collection", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(collection.getBookGuid(), JSON.toJSONString(collection));
        editor.commit();
    }

    /**
     * An unknown GUID does nothing. A known one is copied into the main map and stored, so
     * activateCollection can find it afterwards.
     */
    public void restoreCollection(Context context, String bookGuid) {
        BookCollection collection = pendingCollections.get(bookGuid);
        if (collection != null) {
            collectionsByGuid.put(collection.getBookGuid(), collection);
            saveCollection(context, collection);
        }
    }

    /**
     * sharerId is the logged-in user id turned into a string, and deviceId is looked up for that
     * id. Both are read on the calling thread before the request is queued, and the body uses
     * these captured values. shareWay goes in as a number.
     */
    public void reportShare(Context context, final String shareContent, final String shareType, final int shareWay, final String bookGuid) {
        final String sharerId = String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId());
        final String deviceId = UserDeviceDao.getInstance().getDeviceId(context, sharerId);
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.STATISTIC_SHARE, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    if (ResponseHeaderParser.hasError(json)) {
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("shareContent", shareContent);
                params.put("shareType", shareType);
                params.put("shareWay", shareWay);
                params.put("bookGuid", bookGuid);
                params.put("sharerId", sharerId);
                params.put("deviceId", deviceId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Stages a record in memory only; a later record with the same GUID replaces the first.
     * activateCollection cannot reach it until restoreCollection copies it into the main map.
     */
    public void addPendingCollection(BookCollection collection) {
        pendingCollections.put(collection.getBookGuid(), collection);
    }

    /**
     * Uses the application instance as Context. Only records in the main map count: for example,
     * addPendingCollection(r) followed directly by activateCollection with r's GUID finds nothing
     * and sends nothing.
     */
    public void activateCollection(String bookGuid) {
        BookCollection collection = takeCollection(MainApplication.getInstance(), bookGuid);
        if (collection != null) {
            // On the first activation ipData is null, so the lookup runs and its callback sends
            // the log. Later activations send the log straight away.
            if (ipData == null) {
                requestIpInfo(collection);
            } else {
                reportDownloadLog(collection);
            }
        }
    }

    /**
     * Removes the record from both the map and storage and returns it. If the GUID is not in the
     * map, it returns null and leaves storage untouched, even when a stored entry exists because
     * loadCollections has not run.
     */
    public BookCollection takeCollection(Context context, String bookGuid) {
        BookCollection collection = collectionsByGuid.remove(bookGuid);
        if (collection != null) {
            removeCollectionFromPrefs(context, bookGuid);
        }
        return collection;
    }

    /**
     * Removing a key that is not stored leaves the file unchanged; commit runs synchronously.
     */
    public void removeCollectionFromPrefs(Context context, String bookGuid) {
        SharedPreferences prefs = context.getSharedPreferences("book_collection", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(bookGuid);
        editor.commit();
    }
}
