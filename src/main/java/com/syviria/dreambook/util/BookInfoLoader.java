package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadObject;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each fetch blocks its caller until the reply arrives, then returns a field. A failed call
 * returns null, or whatever an earlier call on the same instance left there.
 */
public class BookInfoLoader {
    private ResBookInfo previewBook;
    private ResBookInfo downloadBook;

    private List<Book> bookList;

    /**
     * Blocking. If called on the thread that delivers responses, the listeners can never run and
     * the wait never ends.
     */
    public ResBookInfo fetchPreviewBook(String planeId) {
        final Object lock = new Object();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every path through both listeners ends in notifyAll. A path that returned
                // without it would leave the caller waiting forever.
                if (ResponseHeaderParser.hasError(response)) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    return;
                }
                String bookJson = response.optString("Body");
                // The body is decrypted before parsing, and the result must be a JSON object.
                bookJson = CryptoUtil.decrypt(bookJson);
                try {
                    JSONObject bookObj = new JSONObject(bookJson);
                    // The fallback creation time is the current time. Hour, minute and second are
                    // not zero-padded.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA);
                    long currentTime = System.currentTimeMillis();

                    previewBook = new ResBookInfo();
                    previewBook.setBookGuid(JsonHelper.getString(bookObj,
                            "bookGuid"));
                    previewBook.setBarCode(JsonHelper.getString(bookObj,
                            "barCode"));
                    previewBook.setBookName(JsonHelper.getString(bookObj,
                            "bookName"));
                    previewBook.setCreateTime(bookObj.optString("createDate",
                            sdf.format(new Date(currentTime))));
                    previewBook.setBookIconUrl(JsonHelper.getString(bookObj,
                            "bookIconUrl"));
                    previewBook.setTotalSize(bookObj.optLong("totalSize", 0));
                    previewBook.setBookType(JsonHelper.getString(bookObj, "bookType"));
                    previewBook.setPublishID(JsonHelper.getString(bookObj,
                            "publisher"));
                    previewBook.setBookTagList(JsonHelper.getString(bookObj,
                            "bookTagList"));
                    previewBook.setBookListID(JsonHelper.getString(bookObj,
                            "bookListID"));

                    // Only the directory part is kept, so "x/y/markers.dat" becomes "x/y/". A
                    // value with no "/" becomes an empty string.
                    String url = JsonHelper.getString(bookObj, "MarkersURL");
                    if (!TextUtils.isEmpty(url)) {
                        url = url.substring(0, url.lastIndexOf("/") + 1);
                        previewBook.setFileUrl(url);
                    }

                    ArrayList<ResFile> list = new ArrayList<ResFile>();
                    JSONArray fileListArray = bookObj
                            .optJSONArray("bookModels");
                    if (fileListArray != null && fileListArray.length() > 0) {
                        for (int i = 0; i < fileListArray.length(); i++) {
                            JSONObject fileObj = fileListArray.getJSONObject(i);
                            String fileName = fileObj.optString("fileName");
                            // Entries without a fileName are skipped. fileState defaults to 0.
                            if (TextUtils.isEmpty(fileName)) {
                                continue;
                            }
                            String md5 = fileObj.optString("fileMD5");
                            long size = fileObj.optLong("fileSize");
                            int childState = fileObj.optInt("fileState", 0);
                            int fileType = fileObj.optInt("fileType");
                            ResFile resFile = new ResFile();
                            resFile.setFileName(fileName);
                            // The url holds only the file name. The base directory is kept
                            // separately in fileUrl.
                            resFile.setUrl(fileName);
                            resFile.setMd5(md5);
                            resFile.setSize(size);
                            resFile.setFileType(fileType);
                            resFile.setFileState(childState);
                            list.add(resFile);
                        }
                    }
                    // Once parsing reaches this point, the list is never null, though it may be
                    // empty.
                    previewBook.setResFileList(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE + planeId, null,
                listener, errorListener);
        // wait releases the lock while blocked, so a listener can enter the lock and notify. An
        // interrupt ends the wait early and returns whatever previewBook holds.
        synchronized (lock) {
            RequestQueueManager.getInstance().addRequest(request);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return previewBook;
    }

    /**
     * Same blocking pattern as fetchPreviewBook, but the request is keyed by bookGuid. Files come
     * from bookModel.fileList instead of bookModels.
     */
    public ResBookInfo fetchBookDownloadInfo(String bookGuid, String bookUrl) {
        final Object lock = new Object();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    return;
                }
                String bookJson = response.optString("Body");
                bookJson = CryptoUtil.decrypt(bookJson);
                try {
                    JSONObject bookObj = new JSONObject(bookJson);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA);
                    long currentTime = System.currentTimeMillis();

                    downloadBook = new ResBookInfo();
                    downloadBook.setBookGuid(JsonHelper.getString(bookObj,
                            "bookGuid"));
                    downloadBook.setBarCode(JsonHelper.getString(bookObj,
                            "barCode"));
                    downloadBook.setBookName(JsonHelper.getString(bookObj,
                            "bookName"));
                    downloadBook.setCreateTime(bookObj.optString("createDate",
                            sdf.format(new Date(currentTime))));
                    downloadBook.setBookIconUrl(JsonHelper.getString(bookObj,
                            "bookIconUrl"));
                    downloadBook.setTotalSize(bookObj.optLong("totalSize", 0));
                    downloadBook.setBookType(JsonHelper.getString(bookObj, "bookType"));
                    downloadBook.setPublishID(JsonHelper.getString(bookObj,
                            "publisher"));
                    String url = JsonHelper.getString(bookObj, "MarkersURL");
                    if (!TextUtils.isEmpty(url)) {
                        url = url.substring(0, url.lastIndexOf("/") + 1);
                        downloadBook.setFileUrl(url);
                    }

                    ArrayList<ResFile> list = new ArrayList<ResFile>();
                    // A missing bookModel gives an empty file list, not null.
                    JSONObject modelObj = bookObj.optJSONObject("bookModel");
                    if (modelObj != null) {
                        JSONArray fileListArray = modelObj.optJSONArray("fileList");
                        if (fileListArray != null && fileListArray.length() > 0) {
                            for (int i = 0; i < fileListArray.length(); i++) {
                                JSONObject fileObj = fileListArray.getJSONObject(i);
                                String fileName = fileObj.optString("fileName");
                                if (TextUtils.isEmpty(fileName)) {
                                    continue;
                                }
                                String fileMd5 = fileObj.optString("fileMD5");
                                long size = fileObj.optLong("fileSize");
                                int childState = fileObj.optInt("fileState", 0);
                                int fileType = fileObj.optInt("fileType");
                                ResFile resFile = new ResFile();
                                resFile.setFileName(fileName);
                                resFile.setUrl(fileName);
                                resFile.setMd5(fileMd5);
                                resFile.setSize(size);
                                resFile.setFileType(fileType);
                                resFile.setFileState(childState);
                                list.add(resFile);
                            }
                        }
                    }
                    downloadBook.setResFileList(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        String barCodeUrl;
        if (bookUrl.contains("http")) {
            int position = Math.max(bookUrl.indexOf("http") - 1, 0);
            barCodeUrl = bookUrl.subSequence(0, position).toString();
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.GET_BOOK_DOWNLOAD_BEFORE + bookGuid, null,
                listener, errorListener);
        synchronized (lock) {
            RequestQueueManager.getInstance().addRequest(request);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return downloadBook;
    }

    /**
     * POSTs the barcode and blocks until the reply. Returns LoadObject entries, or null or an
     * earlier result if the request fails.
     */
    public List<Book> fetchBooksByBarcode(final String barcode) {
        final Object lock = new Object();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    return;
                }
                String bookJson = response.optString("Body");
                bookJson = CryptoUtil.decrypt(bookJson);
                try {
                    JSONArray array = new JSONArray(bookJson);
                    // A new list for each parsed reply replaces the earlier one. An empty array
                    // gives an empty list.
                    bookList = new ArrayList<Book>();
                    for (int i = 0; i < array.length(); i++) {
                        // Entries that are not JSON objects are skipped.
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            Book book = new LoadObject();
                            book.setGUID(obj.optString("BookGUID"));
                            book.setISBN(obj.optString("BarCode"));
                            book.setCoverImagePath(obj.optString("bookIconURL"));
                            book.setBookName(obj.optString("BookName"));
                            book.setBookSize(obj.optLong("TotalSize", 0));
                            book.setPressID(obj.optString("PressID", ""));
                            book.setPressName(obj.optString("PressName", ""));
                            // A missing BookType and a missing unlockType both default to "0".
                            book.setBookType(obj.optString("BookType", "0"));
                            book.setCreateDate(obj.optString("CreateDate", ""));
                            book.setFileListURL(obj.optString("bookFileList"));
                            book.setSerialNum(obj.optString("BookSeries", ""));
                            book.setUnlockType(obj.optInt("unlockType", 0));
                            book.setLockedPage(obj.optString("bookLockedPage", ""));
                            String bookPrice = obj.optString("bookPrice");
                            // An empty or unparsable price leaves the Book's own default.
                            if (!TextUtils.isEmpty(bookPrice)) {
                                try {
                                    book.setBookPrice(Float.parseFloat(bookPrice));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            // A missing isLock counts as locked. Only 0 unlocks.
                            if (obj.optInt("isLock", 1) != 0) {
                                book.setSerialLock(true);
                            } else {
                                book.setSerialLock(false);
                            }
                            bookList.add(book);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,
                URLS.GET_BOOK_FROM_BARCODE, null,
                listener, errorListener) {

            // The body is built when the request is sent, from the barcode captured by this
            // method.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("barCode", barcode);
                return encodeBody(map);
            }
        };

        synchronized (lock) {
            RequestQueueManager.getInstance().addRequest(request);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bookList;
    }
}
