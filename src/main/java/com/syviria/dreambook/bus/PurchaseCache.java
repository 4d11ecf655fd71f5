/*
 * Holds the books the user has purchased, both as an in-memory list of PurchaseBook and as a JSON
 * array in the app-private file purchase.json. Every file access uses the static context from
 * setAppContext, so it has to be set before getInstance first builds the instance; otherwise the
 * constructor reads nothing. syncFromServer replaces the list and the file with the decrypted
 * server body, retrying failed requests a bounded number of times, while addBook appends one entry
 * to each. Lookups by GUID scan only the in-memory list.
 */
package com.syviria.dreambook.bus;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCache {

    //设置最大重连次数
    private final int maxRetries = 2;

    private static PurchaseCache instance = null;

    private static Context appContext = null;

    private List<PurchaseBook> books;

    /**
     * Retries left for the current sync; each failed request decrements it, and the constructor or
     * a sync started with reset restores it to maxRetries.
     */
    private int retriesLeft;

    /**
     * The file is read only here; the list is not reloaded from it afterwards.
     */
    public PurchaseCache() {
        this.books = new ArrayList<>();
        this.retriesLeft = maxRetries;
        String json = readCache(appContext);
        if (!TextUtils.isEmpty(json)) {
            parseCache(json);
        }
    }

    public static PurchaseCache getInstance() {
        if (instance == null) {
            instance = new PurchaseCache();
        }
        return instance;
    }

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * Adds the book as one object to the array and then rewrites the file with the whole array, so
     * the file holds the complete list rather than a delta. A JSONException aborts before the
     * write.
     */
    private void appendBookJson(JSONArray jsonArray, PurchaseBook book) {
        try {
            JSONObject json = new JSONObject();
            json.put("bookGUID", book.getGUID());
            json.put("bookName", book.getBookName());
            json.put("bookCoverURL", book.getCoverImagePath());
            json.put("bookDESC", book.getBookDesc());
            json.put("publisherName", book.getPublisherName());
            json.put("bookSize", book.getBookSize());
            json.put("bookFilelistURL", book.getFileListURL());
            json.put("bookUnlockType", book.getUnlockType());
            json.put("surplusUnlockTimes", book.getSurplusUnlockTimes());
            jsonArray.put(json);
            writeCache(appContext, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no context or no file, and whatever was read so far if an I/O error
     * occurs. Lines are joined without separators, which leaves JSON content intact.
     */
    private String readCache(Context ctx) {
        String result = "";
        if (ctx != null && hasCacheFile(ctx)) {
            FileInputStream fis;
            BufferedReader reader;
            try {
                fis = ctx.openFileInput("purchase.json");
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                fis.close();
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }
        }
        return result;
    }

    /**
     * An empty or null result leaves the current list unchanged rather than clearing it; fastjson
     * parse errors are only logged.
     */
    private void parseCache(String json) {
        try {
            List<PurchaseBook> purchaseBooks = ARUtil.getInstance().parsePurchaseBooks(json);
            if (purchaseBooks != null && purchaseBooks.size() > 0) {
                replaceBooks(purchaseBooks);
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            Logger.logDebug("json parse exception");
        }
    }

    /**
     * Membership uses PurchaseBook.equals; a book already present is neither added again nor
     * written to the file.
     */
    public void addBook(PurchaseBook book) {
        if (!books.contains(book)) {
            books.add(book);
            saveBook(book);
        }
    }

    /**
     * reset true starts a fresh retry budget; retries pass false so the count keeps falling across
     * attempts.
     */
    public void syncFromServer(final String deviceId, final String userId, final boolean reset, final Callback2 callback) {
        if (reset) {
            retriesLeft = maxRetries;
        }
        EncodedJsonRequest req = new EncodedJsonRequest(Request.Method.POST, URLS.DOWNLOAD_LOGS, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response whose header reports an error calls neither callback and
                        // changes nothing.
                        if (!ResponseHeaderParser.hasError(response)) {
                            String retStr = response.optString("Body");
                            retStr = CryptoUtil.decrypt(retStr);
                            // The in-memory list is updated first; the file is written even when
                            // the parsed list is empty.
                            parseCache(retStr);
                            writeCache(appContext, retStr);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logDebug("error");
                        // Post-decrement: with retriesLeft at 2 the first failure retries (1
                        // left), the second retries (0 left), and the third sees 0, drops to -1
                        // and reports onFailure, so a reset sync makes at most three requests.
                        if (retriesLeft-- > 0) {
                            syncFromServer(deviceId, userId, false, callback);
                        } else if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceID", deviceId);
                map.put("userID", userId);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(req);
    }

    /**
     * Copies the elements into the existing list, so later changes to the caller's list do not
     * reach the cache. Memory only; the file is not touched.
     */
    public void replaceBooks(List<PurchaseBook> books) {
        this.books.clear();
        this.books.addAll(books);
    }

    public boolean writeCache(Context ctx, String jsonStr) {
        boolean result = false;
        FileOutputStream fos;
        try {
            // Null or empty content is not written and returns false, so an existing file is left
            // intact. Opening with MODE_PRIVATE and no append flag replaces the file's previous
            // contents.
            if (!TextUtils.isEmpty(jsonStr)) {
                fos = ctx.openFileOutput("purchase.json", Context.MODE_PRIVATE);
                fos.write(jsonStr.getBytes("utf-8"));
                fos.flush();
                fos.close();
                result = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean containsGuid(String guid) {
        for (PurchaseBook book : books) {
            // guid must be non-null, since equals is called on it.
            if (guid.equals(book.getGUID()))
                return true;
        }
        return false;
    }

    public void saveBook(PurchaseBook book) {
        // If the existing file does not parse as a JSONArray, the book stays in memory but is not
        // added to the file.
        String cacheContent = readCache(appContext);
        if (!TextUtils.isEmpty(cacheContent)) {
            JSONArray array = null;
            try {
                array = new JSONArray(cacheContent);
                appendBookJson(array, book);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONArray jsonArray = new JSONArray();
            appendBookJson(jsonArray, book);
        }
    }

    public void removeBook(String guid) {
        // Only the in-memory list changes, so purchase.json keeps the book until the file is
        // rewritten. Only the first matching entry is removed.
        if (!TextUtils.isEmpty(guid) && books != null && books.size() > 0) {
            for (Iterator<PurchaseBook> it = books.iterator(); it.hasNext(); ) {
                PurchaseBook newBook = it.next();
                if (guid.equals(newBook.getGUID())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public boolean hasCacheFile(Context context) {
        File file = context.getFileStreamPath("purchase.json");
        return (file != null && file.exists());
    }

    /**
     * Returns 0 for an empty GUID or for a book not in the list.
     */
    public int getCodeId(String GUID) {
        if (!TextUtils.isEmpty(GUID)) {
            for (PurchaseBook purchaseBook : books) {
                if (GUID.equals(purchaseBook.getGUID())) {
                    return purchaseBook.getCodeID();
                }
            }
        }
        return 0;
    }


    /**
     * Returns null for an empty id or no match; the id is compared with each book's GUID.
     */
    public PurchaseBook findBook(String bookId) {
        if (!TextUtils.isEmpty(bookId)) {
            for (PurchaseBook purchaseBook : books) {
                if (bookId.equals(purchaseBook.getGUID())) {
                    return purchaseBook;
                }
            }
        }
        return null;
    }

    public interface Callback2 {
        void onSuccess();

        void onFailure();
    }

}
