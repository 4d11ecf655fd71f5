/*
 * Loads a list of books for an information page on a background thread and returns it through
 * InformationCallback. The request parameters depend on type: type 1 sends a device and location
 * string, type 2 sends the given link, and any other type sends nothing and reports an error. The
 * worker thread then calls GetInformationByPageUrl through ServiceHub.callWithKeys and maps each
 * ResultData entry to a Book. Finally it invokes at most one callback, on that worker thread.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.DeviceUtils;
import com.syviria.dreambook.util.IpCityFetcher;
import com.syviria.dreambook.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationApi {

    private static InformationApi instance = null;

    public interface InformationCallback {
        void onSuccess(ArrayList<Book> books);

        void onError(String errorMsg);
    }

    public final int defaultCode = 0;

    private InformationApi() {
    }

    public static InformationApi getInstance() {
        if (instance == null) {
            instance = new InformationApi();
        }
        return instance;
    }

    public void fetchInformation(final InformationCallback callback,
                                 final int type, final String link) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null for any type other than 1 or 2, and also for type 1 when a value
                // below is missing.
                String[] params = null;
                if (type == 1) {
                    // For type 1 the link is ignored. The city is looked up on this worker thread.
                    String areaCode = IpCityFetcher.getInstance().fetchCityName();
                    String phoneType = DeviceUtils.getDeviceModel();
                    String androidVersion = DeviceUtils.getSystemVersion();

                    // If any of the three values is empty, no request is made and the callback
                    // gets "json is null".
                    if (!TextUtils.isEmpty(areaCode)
                            && !TextUtils.isEmpty(phoneType)
                            && !TextUtils.isEmpty(androidVersion)) {
                        StringBuffer sb = new StringBuffer();
                        // Produces model-android version-city/time. For example, model "X1",
                        // version "9" and city "C" give "X1-android 9-C/" followed by the time in
                        // the pattern yyyy-MM-dd H:m:s, where hour, minute and second are not
                        // zero-padded.
                        sb.append(phoneType).append("-").append("android ")
                                .append(androidVersion).append("-")
                                .append(areaCode).append("/")
                                .append(new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA)
                                        .format(new Date(System.currentTimeMillis())));
                        params = new String[]{String.valueOf(type), sb.toString()};
                    }
                } else if (type == 2) {
                    // For type 2 the link is sent exactly as given.
                    params = new String[]{String.valueOf(type), link};
                }

                boolean success = false;
                String errorMsg = "json is null";
                int code = defaultCode;
                ArrayList<Book> bookList = null;

                if (params != null) {
                    String json = ServiceHub.getInstance().callWithKeys(
                            "GetInformationByPageUrl", params);

                    if (!TextUtils.isEmpty(json)) {
                        Logger.logDebug(json);
                        // The list exists before parsing, but it is delivered only when parsing
                        // finished and the code is 0.
                        bookList = new ArrayList<Book>();
                        try {
                            JSONObject jsonRoot = new JSONObject(json);
                            code = jsonRoot.optInt("HResult", -1);
                            errorMsg = jsonRoot.optString("ResultMessage");
                            if (code >= 0) {
                                JSONArray jsonArray = jsonRoot
                                        .getJSONArray("ResultData");
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    JSONObject jsonObject = jsonArray
                                            .getJSONObject(index);
                                    // Unlike the barcode scan, entries are plain Book objects and
                                    // every field uses an opt accessor. Missing keys therefore
                                    // give "" or 0 instead of failing. templateId defaults to "1",
                                    // and MAS_FullName is stored in extStr1.
                                    Book book = new Book();
                                    book.setGUID(jsonObject.optString("BookGUID"));
                                    book.setISBN(jsonObject.optString("BarCode"));
                                    book.setCoverImagePath(jsonObject
                                            .optString("bookIconURL"));
                                    book.setBookName(jsonObject.optString("BookName"));
                                    book.setBookSize(jsonObject.optLong("TotalSize"));
                                    book.setPressID(jsonObject.optString("PressID"));
                                    book.setPressName(jsonObject.optString("PressName"));
                                    book.setExtStr1(jsonObject.optString("MAS_FullName"));
                                    book.setBookType(jsonObject.optString("BookType"));
                                    book.setCreateDate(jsonObject.optString("CreateDate"));
                                    book.setFileListURL(jsonObject.optString("bookFileList"));
                                    book.setHandleType(jsonObject.optInt("handleType"));
                                    book.setTemplateId(jsonObject.optString("templateId", "1"));
                                    book.setBookTagList(jsonObject.optString("bookTagList"));
                                    book.setBookListID(jsonObject.optString("bookListID"));
                                    book.setUnlockType(jsonObject.optInt("unlockType"));
                                    bookList.add(book);
                                }
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (success) {
                    // Only HResult 0 yields onSuccess. Other non-negative codes report
                    // ResultMessage through onError.
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(bookList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
            }
        }).start();
    }

}
