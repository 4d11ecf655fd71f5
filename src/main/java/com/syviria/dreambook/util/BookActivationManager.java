/*
 * Drives the scan-and-activation flow for books: each public method queues one Volley request
 * through RequestQueueManager, decrypts the response's Body and reports back by testing which of
 * the nested ScanView, CoinView and ActivationView interfaces the current context implements.
 * loadCustomization and checkActivationStatus gather book lists on a worker thread. That thread
 * calls BookDetailLoader.fetchBookDetail for each GUID with this object as callback, so
 * onDetailSuccess appends into the shared bookList before the list is shown on the UI thread.
 * loadCustomization can chain into activateBook when the customization carries an activation code.
 * Fields such as currentBook, bookList, tempId and publishId persist across calls and are read by
 * later ones.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookCollection;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.model.OttoEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书激活管理类
 */
public class BookActivationManager implements BookDetailLoader.BookDetailCallback {
    //当前的书本信息
    private Book currentBook;
    //当前扫描到的图书列表
    private List<Book> bookList;
    //当前界面的上下文
    private Context context;
    /**
     * Template ID from the last customization; a non-zero value is posted on AppBus as an
     * OttoEvent.
     */
    private int tempId;
    /**
     * Activation code from the last customization; when set and the first listed book is not
     * recorded as activated, loadCustomization passes it to activateBook instead of loading the
     * list.
     */
    private String activationCode;
    /**
     * Sent as channelCode in the bindChannel request body, read when the body is built rather than
     * when bindChannel is called.
     */
    private String channelCode;
    /**
     * Publish ID from the last customization; it is passed with the publisher icon to
     * downloadImageIfAbsent and saved through ARUtil when non-empty.
     */
    private String publishId;
    /**
     * usedTimes and lastTimes hold the counts from the last successful status check, which are
     * also passed to ActivationView.updateUsage.
     */
    private int usedTimes;
    private int lastTimes;

    /**
     * Listeners read the context field when a response arrives, so the context given here or later
     * through setContext decides which view callbacks fire; a context implementing none of the
     * nested interfaces gets only toasts.
     */
    public BookActivationManager(Context context) {
        this.context = context;
    }

    /**
     * Posts user ID, device ID and channelCode to the channel-binding endpoint and, on success,
     * shows the coin count from the decrypted body on a CoinView. A server-side error toasts and
     * ends the scan as unhandled; any Volley error, of whatever type, goes to
     * EncodedJsonRequest.handleNetworkError.
     */
    public void bindChannel() {
        EventTracker.getInstance(context).trackPressScanChannelButton();
        final EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CHANNEL_BINDING, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive as an HTTP success yet carry an error in its
                        // header, so the header is checked before the body is decrypted.
                        if (ResponseHeaderParser.hasError(response)) {   // 请求失败
                            AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                            // Reports the scan as not handled, with the isCheckPay flag set; the
                            // same call ends every failure path in this class.
                            if (context != null && context instanceof ScanView) {
                                ((ScanView) context).onScanFinished(false, true);
                            }
                        } else {
                            // Body is an encrypted JSON string: it is decrypted first, then
                            // parsed.
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // optInt yields 0 when coinNum is missing, so such a body shows
                                // zero coins.
                                int coinNum = jsonObject.optInt("coinNum");
                                if (context != null && context instanceof CoinView) {
                                    ((CoinView) context).showCoins(coinNum);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
                EncodedJsonRequest.handleNetworkError(context, arg0);
            }
        }) {

            // Volley calls getBody when it sends the request, so user ID, device ID and
            // channelCode are looked up at send time; encodeBody serializes the map.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                String userId = String.valueOf(DatabaseHelper.getInstance(context)
                        .findLoginUserId());
                params.put("userID", userId);
                String deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
                params.put("deviceID", deviceId);
                params.put("channelCode", channelCode);
                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Responses still in flight after this call report to the new context, since listeners read
     * the field only when they run.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 通过二维码获取指定图书信息。
     */
    public void loadBookByQr(String qrCodeStr) {
        // The QR string is appended directly after the base URL to form the lookup address.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.GET_DIYBOOK_BY_QR + qrCodeStr, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {   // 请求失败
                            AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                        } else {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // Each successful lookup replaces currentBook; missing keys become
                                // an empty string or 0 through optString and optLong, and the
                                // serial lock is set false.
                                currentBook = new Book();
                                currentBook.setGUID(jsonObject.optString("bookGUID"));
                                currentBook.setCoverImagePath(jsonObject.optString("bookCoverURL"));
                                currentBook.setBookName(jsonObject.optString("bookName"));
                                currentBook.setBookSize(jsonObject.optLong("bookSize"));
                                currentBook.setFileListURL(jsonObject.optString("bookFileList"));
                                currentBook.setSerialLock(false);
                                currentBook.setCreateDate(jsonObject.optString("bookCreateTime"));
                                currentBook.setBookType(jsonObject.optString("bookType"));
                                // The scanned book is shown together with whatever bookList holds
                                // from an earlier customization or status check, which may still
                                // be null.
                                if (context != null && context instanceof ScanView) {
                                    ((ScanView) context).showBookList(currentBook, bookList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
                // Timeouts and lost connections go to the shared network-error handler, and other
                // failures show the generic toast; this request does not call onScanFinished on
                // failure.
                if (arg0 instanceof TimeoutError || arg0 instanceof NoConnectionError) {
                    EncodedJsonRequest.handleNetworkError(context, arg0);
                } else {
                    AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Posts device ID, book GUID and activation code to the activation endpoint; loadCustomization
     * calls it with an empty GUID. Success calls ActivationView.onActivated, and every failure
     * path ends the scan as unhandled through ScanView.
     */
    public void activateBook(final String bookGuid, final String uuid) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.ACTIVATE_BOOK, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {   // 请求失败
                            AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                            if (context != null && context instanceof ScanView) {
                                ((ScanView) context).onScanFinished(false, true);
                            }
                        } else {
                            if (context != null && context instanceof ActivationView) {
                                ((ActivationView) context).onActivated();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
                if (arg0 instanceof TimeoutError || arg0 instanceof NoConnectionError) {
                    EncodedJsonRequest.handleNetworkError(context, arg0);
                } else {
                    // Only non-network failures call onActivationError; timeouts and lost
                    // connections are left to handleNetworkError.
                    if (context != null && context instanceof ActivationView) {
                        ((ActivationView) context).onActivationError();
                    }
                    AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                }
                // Runs for both kinds of Volley error.
                if (context != null && context instanceof ScanView) {
                    ((ScanView) context).onScanFinished(false, true);
                }
            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                String deviceId = UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(DatabaseHelper.getInstance(context)
                        .findLoginUserId()));
                params.put("deviceId", deviceId);
                params.put("bookGuid", bookGuid);
                params.put("code", uuid);
                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 请求某一个定制方案下的书本列表
     */
    public void loadCustomization(final String customizationId, final boolean directScan) {
        // Fetches a customization by ID and picks one of three outcomes: activate with its code,
        // show currentBook and bookList when it names no books, or load every named book's details
        // in the background, queue each as a pending collection and show them.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.CUSTOMIZATION + "?cid=" + customizationId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {   // 请求失败
                            AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                            if (context != null && context instanceof ScanView) {
                                ((ScanView) context).onScanFinished(false, true);
                            }
                        } else {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // customizationContent holds a second JSON document as a string;
                                // an empty value ends the scan as unhandled.
                                String customizationContent = jsonObject.optString("customizationContent");
                                if (TextUtils.isEmpty(customizationContent)) {
                                    if (context != null && context instanceof ScanView) {
                                        ((ScanView) context).onScanFinished(false, true);
                                    }
                                    // Returning here also skips the publish-ID save and the
                                    // template event that follow the try block.
                                    return;
                                } else {
                                    JSONObject content = new JSONObject(customizationContent);
                                    final String downloadBookList = content.optString("downloadBookList");
                                    String publishIcon = content.optString("publishIcon");
                                    activationCode = content.optString("activationCode");
                                    publishId = content.optString("publishID");
                                    tempId = content.optInt("tempId", 0);
                                    // publishIcon arrives URL-encoded, so it is decoded as UTF-8
                                    // before being handed to downloadImageIfAbsent with publishId.
                                    if (!TextUtils.isEmpty(publishIcon)) {
                                        String decodeSign = "";
                                        try {
                                            decodeSign = URLDecoder.decode(publishIcon, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        AppUtil.getInstance().downloadImageIfAbsent(context, decodeSign, publishId);
                                    }
                                    // split returns at least one element: an empty
                                    // downloadBookList gives [""], so bookGuids[0] below exists,
                                    // while "a,b" gives ["a","b"].
                                    final String[] bookGuids = downloadBookList.split(",");
                                    // The activation code wins over the book list whenever the
                                    // first listed GUID is not recorded locally as activated; only
                                    // otherwise is the list shown or loaded.
                                    if (!TextUtils.isEmpty(activationCode) && !BookActivationDao.getInstance().isBookActivated(context, bookGuids[0])) {
                                        activateBook("", activationCode);
                                    } else if (downloadBookList == null || downloadBookList.length() <= 0) {
                                        if (context != null && context instanceof ScanView) {
                                            ((ScanView) context).showBookList(currentBook, bookList);
                                        }
                                    } else {
                                        // Detail fetches and database lookups run off the UI
                                        // thread; results reach the screen only through
                                        // runOnUiThread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // bookList is emptied in place rather than replaced,
                                                // so a list object handed to a view earlier is
                                                // cleared too.
                                                if (bookList != null) {
                                                    if (bookList.size() > 0) {
                                                        bookList.clear();
                                                    }
                                                } else {
                                                    bookList = new ArrayList<>();
                                                }
                                                // Each fetch reports through onDetailSuccess, which
                                                // appends to bookList; the code after the loop reads
                                                // the list as filled by those callbacks.
                                                for (String guid : bookGuids) {
                                                    BookDetailLoader.fetchBookDetail(guid, BookActivationManager.this, true);
                                                }
                                                if (bookList != null && bookList.size() > 0) {
                                                    String userId = String.valueOf(DatabaseHelper.getInstance(context)
                                                            .findLoginUserId());
                                                    String deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
                                                    for (Book book : bookList) {
                                                        // For each loaded book the serial lock is set false
                                                        // and a pending collection is queued with source
                                                        // type 1, the decrypted customization ID as source
                                                        // key and the current device ID.
                                                        book.setSerialLock(false);
                                                        BookCollection collection = new BookCollection();
                                                        collection.setBookGuid(book.getGUID());
                                                        collection.setSourceType(1);
                                                        collection.setSourceKey(CryptoUtil.decrypt(customizationId));
                                                        collection.setDeviceId(deviceId);
                                                        BookCollectionManager.getInstance().addPendingCollection(collection);
                                                    }
                                                }
                                                if (context != null && context instanceof ScanView) {
                                                    // directScan picks the display: false hands the list
                                                    // to ScanActivity.showBookFromList, true passes it
                                                    // with currentBook to ScanView.showBookList.
                                                    if (!directScan) {
                                                        try {
                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((ScanActivity) context).showBookFromList(bookList);
                                                                }
                                                            });
                                                        } catch (Exception e2) {

                                                        }

                                                    } else {
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((ScanView) context).showBookList(currentBook, bookList);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after every parsed customization, including the activation
                            // branch, so the publish ID is saved and a non-zero tempId is posted
                            // even while activation is still pending.
                            if (!TextUtils.isEmpty(publishId)) {
                                ARUtil.getInstance().savePublishId(context, publishId);
                            }
                            if (tempId != 0) {
                                OttoEvent event = new OttoEvent();
                                event.setTempId(tempId);
                                AppBus.getInstance().post(event);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
                // Same split as in activateBook; either kind of failure then ends the scan as
                // unhandled.
                if (arg0 instanceof TimeoutError || arg0 instanceof NoConnectionError) {
                    EncodedJsonRequest.handleNetworkError(context, arg0);
                } else {
                    AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                }
                if (context != null && context instanceof ScanView) {
                    ((ScanView) context).onScanFinished(false, true);
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Asks how an activation code stands: code "X" with an empty bookGuid requests
     * ACTIVATE_STATUS_CHECK + "/X/status", and with bookGuid "g" the same path plus "?bgid=g".
     */
    public void checkActivationStatus(String bookGuid, String code) {
        String url = "";
        if (TextUtils.isEmpty(bookGuid)) {
            url = URLS.ACTIVATE_STATUS_CHECK + "/" + code + "/status";
        } else {
            url = URLS.ACTIVATE_STATUS_CHECK + "/" + code + "/status?bgid=" + bookGuid;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The header's error code selects the outcome: 201008 still carries a body
                        // listing unlockable books, 201007 means the code expired, 201009 shows
                        // the server's own message, and any other code shows the generic failure.
                        if (ResponseHeaderParser.hasError(response)) {   // 请求失败
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            if (header.getErrCode() == 201008) {
                                List<Book> unlockBooks = new ArrayList<>();
                                // Only this error code has its body decrypted, since it holds
                                // unlockBooksList.
                                String body = CryptoUtil.decrypt(response.optString("Body"));
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    JSONArray jsonArray = jsonObject.optJSONArray("unlockBooksList");
                                    if(jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Book book = new Book();
                                            // Each entry yields a Book with only name and GUID;
                                            // full details are not fetched on this path.
                                            JSONObject object = (JSONObject) jsonArray.opt(i);
                                            if(object != null) {
                                                book.setBookName(object.optString("bookName"));
                                                book.setGUID(object.optString("bookGuid"));
                                            }
                                            unlockBooks.add(book);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (context != null && context instanceof ActivationView) {
                                    ((ActivationView) context).showUnlockBooks(unlockBooks);
                                }
                            } else if (header.getErrCode() == 201007) {
                                if (context != null && context instanceof ActivationView) {
                                    ((ActivationView) context).onCodeExpired();
                                }
                            } else if(header.getErrCode() == 201009) {
                                if (context != null && context instanceof ActivationView) {
                                    ((ActivationView) context).onActivationError();
                                }
                                Toast.makeText(context, header.getErrMsg(), Toast.LENGTH_SHORT).show();
                            }else{
                                if (context != null && context instanceof ActivationView) {
                                    ((ActivationView) context).onActivationError();
                                }
                                AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                            }

                            // After every header error, whatever its code, the scan ends as
                            // unhandled.
                            if (context != null && context instanceof ScanView) {
                                ((ScanView) context).onScanFinished(false, true);
                            }
                        } else {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                JSONArray jsonArray = jsonObject.optJSONArray("unlockBooksList");
                                final List<Book> unlockBooks = new ArrayList<>();
                                if(jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Book book = new Book();
                                        JSONObject object = (JSONObject) jsonArray.opt(i);
                                        if (object != null) {
                                            book.setBookName(object.optString("bookName"));
                                            book.setGUID(object.optString("bookGuid"));
                                        }
                                        unlockBooks.add(book);
                                    }
                                }
                                // Both counts default to 0 when absent; they are kept in fields
                                // and sent to updateUsage.
                                usedTimes = jsonObject.optInt("usedTimes");
                                lastTimes = jsonObject.optInt("lastTimes");
                                if (context != null && context instanceof ActivationView) {
                                    ((ActivationView)context).updateUsage(usedTimes, lastTimes);
                                }
                                // With books to unlock, each book's details are fetched on a
                                // worker thread before the list is shown; with none, the scan ends
                                // as unhandled.
                                if(!unlockBooks.isEmpty()) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A fresh list replaces bookList here, unlike the
                                            // in-place clear in loadCustomization; it must exist
                                            // before the first fetch because onDetailSuccess
                                            // appends to it.
                                            bookList = new ArrayList<Book>();
                                            for (Book book : unlockBooks) {
                                                BookDetailLoader.fetchBookDetail(book.getGUID(), BookActivationManager.this, true);
                                            }
                                            if (context != null && context instanceof ScanView) {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ScanView) context).showBookList(currentBook, bookList);
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }else{
                                    if (context != null && context instanceof ScanView) {
                                        ((ScanView) context).onScanFinished(false, true);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Logger.logDebug("error");
                if (arg0 instanceof TimeoutError || arg0 instanceof NoConnectionError) {
                    EncodedJsonRequest.handleNetworkError(context, arg0);
                } else {
                    if (context != null && context instanceof ActivationView) {
                        ((ActivationView) context).onActivationError();
                    }
                    AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
                }
                if (context != null && context instanceof ScanView) {
                    ((ScanView) context).onScanFinished(false, true);
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Called when a detail fetch fails; a null error falls through to the generic toast, and the
     * failed book is simply absent from bookList.
     */
    @Override
    public void onDetailFailed(VolleyError e) {
        Logger.logDebug("error");
        if (e != null && (e instanceof TimeoutError || e instanceof NoConnectionError)) {
            EncodedJsonRequest.handleNetworkError(context, e);
        } else {
            AppUtil.getInstance().showToastResId(context, R.string.server_request_failed);
        }
    }

    @Override
    public void onDetailSuccess(Book book) {
        // Null results are dropped; a book marked free by scan gets unlock type 0 before it is
        // appended, and bookList must already exist, which both worker threads ensure before
        // fetching.
        if (book != null) {
            if (book.isFreeByScan()) {
                book.setUnlockType(0);
            }
            bookList.add(book);
        }
    }

    /**
     * 扫描视图必须实现该接口，用于显示扫描状态
     */
    public interface ScanView {

        /**
         * 显示扫描得到的图书列表
         * @param main 扫描的主图书
         * @param list 扫描获得的图书列表
         */
        void showBookList(Book main, List<Book> list);

        /**
         * 扫描状态获取之后回调的方法
         */
        void onScanFinished(boolean isHandled, boolean isCheckPay);
    }

    /**
     * Implemented by a context that displays the coin count returned by bindChannel.
     */
    public interface CoinView {
        void showCoins(int coins);
    }

    /**
     * Callbacks for activateBook and checkActivationStatus.
     */
    public interface ActivationView {
        void onActivated();
        /**
         * Called when a status check returns header error 201007.
         */
        void onCodeExpired();
        void onActivationError();
        /**
         * Receives the unlockBooksList carried by a 201008 status error.
         */
        void showUnlockBooks(List<Book> books);
        /**
         * used and last are usedTimes and lastTimes from a successful status check.
         */
        void updateUsage(int used, int last);
    }
}
