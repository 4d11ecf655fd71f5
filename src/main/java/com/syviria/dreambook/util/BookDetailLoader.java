package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailLoader {

    public interface BookDetailCallback {
        void onDetailSuccess(Book book);

        void onDetailFailed(VolleyError error);
    }

    /**
     * With waitForResult true, this blocks until the reply. With false, it returns at once and
     * only the callback gets the result. callback may be null.
     */
    public static void fetchBookDetail(String bookGuid,
            final BookDetailCallback callback, final boolean waitForResult) {
        final Object lock = new Object();
        final boolean[] done = {false};
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A header error reports failure with a null error.
                if (ResponseHeaderParser.hasError(response)) {
                    if (callback != null) {
                        callback.onDetailFailed(null);
                    }
                    if (waitForResult) {
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                    return;
                }
                String bookJson = response.optString("Body");
                ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                if (header != null) {
                    // An empty body or the server's not-found message reports failure with a null
                    // error.
                    if (StringUtil.isEmpty(bookJson)
                            || "未找到数据".equals(header.getErrMsg())) {
                        if (callback != null) {
                            callback.onDetailFailed(null);
                        }
                        if (waitForResult) {
                            synchronized (lock) {
                                done[0] = true;
                                lock.notifyAll();
                            }
                        }
                        return;
                    }
                }
                bookJson = CryptoUtil.decrypt(bookJson);
                // Stays null if the body is not a JSON object. onDetailSuccess still receives it,
                // so callers must handle a null or partly filled book.
                Book book = null;
                try {
                    JSONObject bookObj = new JSONObject(bookJson);
                    book = new Book();
                    book.setBookName(JsonHelper.getString(bookObj, "bookName"));
                    book.setGUID(JsonHelper.getString(bookObj, "bookGUID"));
                    book.setCoverImagePath(JsonHelper.getString(bookObj,
                            "bookCoverURL"));
                    book.setPressID(JsonHelper.getString(bookObj, "pressId"));
                    book.setPressName(JsonHelper.getString(bookObj, "pressName"));
                    book.setDescription(JsonHelper.getString(bookObj, "bookDESC"));
                    book.setBookMailURL(JsonHelper.getString(bookObj,
                            "bookMailURL"));
                    book.setBookSize(bookObj.optLong("bookSize"));
                    book.setBookType(JsonHelper.getString(bookObj, "bookType"));
                    book.setCreateDate(JsonHelper.getString(bookObj,
                            "bookCreateTime"));
                    book.setFileListURL(JsonHelper.getString(bookObj,
                            "bookFileList"));
                    book.setDownloadTime(bookObj.optLong("bookDownloadTimes"));
                    book.setUnlockType(bookObj.optInt("bookUnlockType"));
                    book.setBookPublisherID(bookObj.optInt("bookPublisherID"));
                    book.setReadTime(bookObj.optLong("bookReadTimes"));
                    book.setStar(bookObj.optInt("bookStar"));
                    book.setLockedPage(JsonHelper.getString(bookObj,
                            "bookLockedPage"));
                    book.setDeletedPageNos(JsonHelper.getString(bookObj,
                            "deletedPageNos"));
                    book.setBookReadType(bookObj.optInt("bookReadType"));
                    book.setBookCategory(bookObj.optInt("bookCategory"));
                    // Only 1 means free by scan. A missing value or any other value gives false.
                    if (bookObj.optInt("isFreeByScan", 0) == 1) {
                        book.setFreeByScan(true);
                    } else {
                        book.setFreeByScan(false);
                    }
                    book.setSerialNum(JsonHelper.getString(bookObj, "bookSeries"));
                    // An empty or unparsable price leaves the Book's default.
                    String bookPrice = bookObj.optString("bookPrice");
                    if (!TextUtils.isEmpty(bookPrice)) {
                        try {
                            book.setBookPrice(Float.parseFloat(bookPrice));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // 测评id
                    book.setQaId(bookObj.optInt("qaId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onDetailSuccess(book);
                }

                // The callback runs before the waiter is released, so a blocked caller returns
                // after its effects.
                if (waitForResult) {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onDetailFailed(error);
                }
                if (waitForResult) {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.GET_BOOK_DETAIL + bookGuid, null, listener, errorListener);
        RequestQueueManager.getInstance().addRequest(request);
        // Waits only when asked. An interrupt ends the wait early.
        if (waitForResult) {
            synchronized (lock) {
                try {
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
