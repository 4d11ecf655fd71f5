package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.PanoramaSafetyActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Group;
import com.syviria.dreambook.model.HotPoint;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.SceneImage;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.download.DownloadManager2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * The app's toolbox: SOAP calls to the .asmx services, opening books, the storage paths of a book,
 * bitmaps, the event/action lookups of the reader, and the small flags kept in the "ar_util"
 * preferences.
 */
public class ARUtil {

    private static ARUtil instance = null;

    /** Request code of a system crop; the callers handle its result as request 3. */
    private static final int REQUEST_CROP = 3;

    private static final String SOAP_NAMESPACE = "http://tempuri.org/";
    private static final int TIME_OUT = 10000;

    /** Order of the coin amounts saveCoinNum receives. */
    private static final String[] COIN_KEYS = {"register", "tpos", "share_friends", "share_circle", "qrcode"};

    /** Folder savePicture writes to; setUserDir points it at a book's screenshot folder. */
    private String userDir = MXRConstant.SCREEN_SHOT_PATH;

    private ARUtil() {
    }

    public static synchronized ARUtil getInstance() {
        if (instance == null) {
            instance = new ARUtil();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ar_util", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ SOAP services

    /**
     * Each value is codec-encoded (CryptoUtil with a random seed) and Base64 encoded without line
     * breaks. A null value is sent as "".
     */
    public String[] encodeStringParams(String[] params) {
        if (params == null) {
            return new String[0];
        }
        String[] encoded = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            String value = params[i] == null ? "" : params[i];
            encoded[i] = Base64.encode(CryptoUtil.encryptToBytes(value, true))
                    .replace("\r", "").replace("\n", "");
        }
        return encoded;
    }

    /**
     * The values are sent as they are (they are already the service's text, e.g. JSON).
     */
    public String[] encodeRawParams(String[] params) {
        if (params == null) {
            return new String[0];
        }
        String[] raw = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            raw[i] = params[i] == null ? "" : params[i];
        }
        return raw;
    }

    /**
     * Calls method on the .asmx service at url with the given (already encoded) parameters, named
     * param0, param1 …, and returns the text of the resultTag element of the reply, or null when
     * the call fails. version 1 sends a SOAP 1.1 envelope, 2 a SOAP 1.2 one. Blocks: call it off
     * the main thread.
     */
    public String postForResult(String url, String method, String[] params, String resultTag, int version) {
        String envelopeNs = version == 2 ? "http://www.w3.org/2003/05/soap-envelope"
                : "http://schemas.xmlsoap.org/soap/envelope/";
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        body.append("<soap:Envelope xmlns:soap=\"").append(envelopeNs).append("\"><soap:Body>");
        body.append('<').append(method).append(" xmlns=\"").append(SOAP_NAMESPACE).append("\">");
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                body.append("<param").append(i).append('>').append(escapeXml(params[i]))
                        .append("</param").append(i).append('>');
            }
        }
        body.append("</").append(method).append("></soap:Body></soap:Envelope>");

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (version == 2) {
                conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\""
                        + SOAP_NAMESPACE + method + "\"");
            } else {
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "\"" + SOAP_NAMESPACE + method + "\"");
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String reply = readStream(conn.getInputStream());
            return extractElement(reply, resultTag);
        } catch (IOException e) {
            Logger.logError("soap " + method + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String postForResultV1(String url, String method, String[] params, String resultTag) {
        return postForResult(url, method, params, resultTag, 1);
    }

    public String soapCall(String url, String method, String[] params, String resultTag) {
        return postForResult(url, method, params, resultTag, 1);
    }

    /**
     * As soapCall; the reply text is returned trimmed, ready to be decoded into JSON.
     */
    public String soapCallJson(String url, String method, String[] params, String resultTag) {
        String result = postForResult(url, method, params, resultTag, 1);
        return result == null ? null : result.trim();
    }

    /**
     * Encodes the plain params, calls method and returns the decoded reply (JSON text), or null.
     */
    public String callWebApi(String url, String method, String[] params, int version) {
        String result = postForResult(url, method, encodeStringParams(params), method + "Result", version);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        return CryptoUtil.decrypt(result);
    }

    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Text of the first element named tag (any namespace prefix), unescaped; null when absent. */
    private static String extractElement(String xml, String tag) {
        if (xml == null || tag == null) {
            return null;
        }
        int open = -1;
        int search = 0;
        while (true) {
            int lt = xml.indexOf('<', search);
            if (lt < 0) {
                return null;
            }
            int end = xml.indexOf('>', lt);
            if (end < 0) {
                return null;
            }
            String name = xml.substring(lt + 1, end).trim();
            boolean selfClosed = name.endsWith("/");
            if (selfClosed) {
                name = name.substring(0, name.length() - 1).trim();
            }
            int space = name.indexOf(' ');
            if (space > 0) {
                name = name.substring(0, space);
            }
            int colon = name.indexOf(':');
            String local = colon >= 0 ? name.substring(colon + 1) : name;
            if (tag.equals(local) && !name.startsWith("/")) {
                if (selfClosed) {
                    return "";
                }
                open = end + 1;
                int close = xml.indexOf("</" + name, open);
                if (close < 0) {
                    return null;
                }
                return xml.substring(open, close).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
            }
            search = end + 1;
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    // ------------------------------------------------------------------ opening books

    /**
     * A downloaded book (progress 100) opens in the reader; a book being downloaded is paused;
     * any other book is queued for download. The app's own row of the book tells which, as a copy
     * made from the store's data carries neither its progress nor its state.
     */
    public void onBookClick(Book book, Context context) {
        if (book == null || context == null) {
            return;
        }
        Book stored = DatabaseHelper.getInstance(context).findBookByGuid(book.getGUID());
        Book state = stored != null ? stored : book;
        if (state.getDownloadPercent() >= 100) {
            openDownloadedBook(book, context);
        } else if (state.getLoadState() == 2) {
            DownloadManager2.getInstance(context).pauseDownload(book.getGUID(), false);
        } else {
            saveBookNeedOpen(context, book.getGUID());
            DownloadManager2.getInstance(context).startDownload(book);
        }
    }

    /** Opens the book in the reader for its type (each reads the "guid" extra) and marks it read. */
    public void openDownloadedBook(Book book, Context context) {
        if (book == null || context == null || TextUtils.isEmpty(book.getGUID())) {
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        Book stored = helper.findBookByGuid(book.getGUID());
        if (stored != null && !stored.hasRead()) {
            stored.setHasRead(true);
            helper.updateBook(stored);
        }
        // Flash cards ("5") and magic glasses / safety books ("105", "107") have readers of their own.
        Class<?> reader = MXRARActivity.class;
        if ("5".equals(book.getBookType())) {
            reader = FlashCardsActivity.class;
        } else if ("105".equals(book.getBookType()) || "107".equals(book.getBookType())) {
            reader = PanoramaSafetyActivity.class;
        }
        Intent intent = new Intent(context, reader);
        intent.putExtra("guid", book.getGUID());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a book bought earlier: in the reader once downloaded, else it starts its download. */
    public void startBook(Book book, Context context) {
        onBookClick(book, context);
    }

    /** Shows the store page of a book; source goes to the detail screen as its download source. */
    public void openBookDetail(Context context, StoreBook book, int source) {
        if (context == null || book == null) {
            return;
        }
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("bookGUID", book.getGUID());
        intent.putExtra("download_source_type", source);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public String getBookNeedOpen(Context context) {
        return prefs(context).getString("book_need_open", null);
    }

    /** A null guid clears the book waiting to be opened after its download. */
    public void saveBookNeedOpen(Context context, String guid) {
        prefs(context).edit().putString("book_need_open", guid).apply();
    }

    public void saveBookFromScan(Context context, boolean fromScan) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean("book_from_scan", fromScan);
        if (!fromScan) {
            editor.remove("scan_book_guid").remove("scan_book_mail_url");
        }
        editor.apply();
    }

    /** Records that the book guid (with its physical book address) came from a scan. */
    public void saveBookFromScan(Context context, String guid, String mailUrl) {
        prefs(context).edit().putBoolean("book_from_scan", true).putString("scan_book_guid", guid)
                .putString("scan_book_mail_url", mailUrl).apply();
    }

    // ------------------------------------------------------------------ parsing

    /** A store book from the fields of the book detail JSON. */
    public StoreBook parseStoreBook(JSONObject json) {
        StoreBook book = parseBriefStoreBook(json);
        if (json == null) {
            return book;
        }
        book.setBookDesc(json.optString("bookDESC"));
        book.setBookPrice(json.optDouble("bookPrice", 0));
        book.setBookCategory(json.optInt("bookCategory"));
        book.setPublisher(json.optString("bookPublisherName"));
        book.setPressID(json.optString("bookPublisherID"));
        book.setIsNeedShowPublisherInfo(json.optInt("isNeedShowPublisherInfo"));
        book.setDownloadTimes(json.optInt("bookDownloadTimes"));
        book.setBookReadTimes(json.optInt("bookReadTimes"));
        book.setStars(json.optInt("bookStar"));
        book.setPraiseTimes(json.optInt("bookStarClickNum"));
        book.setBookMailUrl(json.optString("bookMailURL"));
        book.setBookId(json.optString("bookId"));
        book.setSerialNum(json.optString("bookSeries"));
        book.setQaId(json.optInt("qaId"));
        book.setFreeByScan(json.optInt("isFreeByScan", 0) == 1);
        return book;
    }

    /** The fields a book needs to be saved and downloaded: guid, name, type, cover, files. */
    public StoreBook parseBriefStoreBook(JSONObject json) {
        StoreBook book = new StoreBook();
        if (json == null) {
            return book;
        }
        book.setGUID(json.optString("bookGUID"));
        book.setBookName(json.optString("bookName"));
        book.setBookType(json.optString("bookType"));
        book.setCoverImagePath(json.optString("bookCoverURL"));
        book.setCreateDate(json.optString("bookCreateTime"));
        book.setBookSize(json.optLong("bookSize"));
        book.setFileListURL(json.optString("bookFileList"));
        book.setUnlockType(json.optInt("bookUnlockType", 0));
        book.setLockedPage(json.optString("bookLockedPage"));
        book.setBookIconRealPath(AppUtil.getInstance().encodeUrl(book.getCoverImagePath())
                + stripDateSeparators(book.getCreateDate()));
        return book;
    }

    /**
     * The purchased books of a JSON array. Text that is not an array throws fastjson's
     * (unchecked) JSONException.
     */
    public List<PurchaseBook> parsePurchaseBooks(String json) {
        List<PurchaseBook> books = new ArrayList<PurchaseBook>();
        if (TextUtils.isEmpty(json)) {
            return books;
        }
        com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSON.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            if (item instanceof com.alibaba.fastjson.JSONObject) {
                PurchaseBook book = new PurchaseBook();
                try {
                    book.parseJson(new JSONObject(((com.alibaba.fastjson.JSONObject) item).toJSONString()));
                } catch (JSONException e) {
                    throw new com.alibaba.fastjson.JSONException(e.getMessage());
                }
                books.add(book);
            }
        }
        return books;
    }

    /** Only the digits of a date, e.g. "2017-03-05 12:30:00" gives "20170305123000". */
    public String stripDateSeparators(String date) {
        if (date == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < date.length(); i++) {
            char c = date.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /** Drops the parts in brackets, e.g. "Animals (2nd edition)" gives "Animals". */
    public String stripParentheses(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\([^()]*\\)|\uff08[^\uff08\uff09]*\uff09", "").trim();
    }

    // ------------------------------------------------------------------ storage paths

    /** The folder of a book, without a trailing separator. */
    public String getAppDir(String guid) {
        return MXRConstant.APP_ROOT_PATH + guid;
    }

    /** The preview download of a book. */
    public String getDataPreviewDir(String guid) {
        return getAppDir(guid) + File.separator + "dataPreview";
    }

    /** Preview page index (from 1) of a book. */
    public String getPreviewImagePath(String guid, int index) {
        return getDataPreviewDir(guid) + File.separator + "previewImages" + File.separator + index + ".png";
    }

    public String getFirstPreviewPath(String guid) {
        return getPreviewImagePath(guid, 1);
    }

    /** True when every preview page (one per address) is on disk; false for none. */
    public boolean hasAllPreviewImages(String guid, List<String> previewImages) {
        if (previewImages == null || previewImages.isEmpty()) {
            return false;
        }
        for (int i = 0; i < previewImages.size(); i++) {
            if (!FileUtils.fileExists(getPreviewImagePath(guid, i + 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The user's own pictures of a book (cover, preview pages), ending in a separator: the book's
     * "UserPicture" folder, which BookPackager uploads and the book's size leaves out.
     */
    public String getUserPictureDir(String guid) {
        return getAppDir(guid) + File.separator + "UserPicture" + File.separator;
    }

    /** Custom markers added to a book, ending in a separator. */
    public String getCustomMarkerDir(String bookPath) {
        return bookPath + File.separator + "customMarkers" + File.separator;
    }

    /** The list of custom markers of a book. */
    public String getConfigJsonPath(String bookPath) {
        return getCustomMarkerDir(bookPath) + "config.json";
    }

    /** Custom buttons of a book, ending in a separator. */
    public String getCustomBtnDir(String bookPath) {
        return bookPath + File.separator + "customButtons" + File.separator;
    }

    public String getHotPointJsonPath(String bookPath) {
        return bookPath + File.separator + "hotPoint.json";
    }

    public String getChangeMarkerJsonPath(String bookPath) {
        return bookPath + File.separator + "changeMarker.json";
    }

    /** Reading state of a book in the store's page view; null for an empty guid. */
    public String getBookstoreJsonPath(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        return getAppDir(guid) + File.separator + "bookstore.json";
    }

    /** Course progress of a curriculum book; null for an empty guid. */
    public String getCurriculumSchedulePath(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        return getAppDir(guid) + File.separator + "curriculumSchedule.json";
    }

    public String getBookstoreDir() {
        return MXRConstant.APP_ROOT_PATH + "BookStore" + File.separator;
    }

    public String getAvatarDir() {
        return MXRConstant.IMAGE_ROOT_PATH + "Avatar" + File.separator;
    }

    /** Launch images of publishers, named by publisher id. */
    public String getLaunchIconDir() {
        return MXRConstant.IMAGE_ROOT_PATH + "LaunchIcon" + File.separator;
    }

    /** Makes the screenshot folder of the book the folder savePicture writes to. */
    public void setUserDir(Context context, String bookName) {
        userDir = MXRConstant.SCREEN_SHOT_PATH + bookName + File.separator;
        FileUtils.createDirectory(userDir);
    }

    /** A new file in the public picture album, for a copy of a photo. */
    public String getImageFilePath() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DreamBook");
        if (!album.exists()) {
            album.mkdirs();
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        return new File(album, name).getAbsolutePath();
    }

    /** Copies a recorded file into the public album and has the media scanner index it. */
    public void moveToAlbum(Context context, String path) {
        if (TextUtils.isEmpty(path) || !FileUtils.fileExists(path)) {
            return;
        }
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DreamBook");
        if (!album.exists()) {
            album.mkdirs();
        }
        String target = new File(album, new File(path).getName()).getAbsolutePath();
        try {
            FileUtils.copyFile(path, target);
            MediaScannerConnection.scanFile(context, new String[]{target}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void copyFile(String source, String target) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(target)) {
            return;
        }
        try {
            FileUtils.createFileAndParents(target);
            FileUtils.copyFile(source, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes the picture Unity wrote for the last photo or share. */
    public void deleteSharedPicture() {
        FileUtils.deleteFilePath(MXRConstant.SHARED_PICTURE);
    }

    /**
     * The file path of a picked content uri: a file uri gives its path; media and document uris
     * are looked up in the media store. Null when it cannot be resolved.
     */
    public String getRealPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":");
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                if (split.length < 2) {
                    return null;
                }
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ cropping

    private Intent buildCropIntent(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Only a device with a crop activity gets the crop; the callers fall back otherwise.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return null;
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        return intent;
    }

    private boolean startCrop(Activity activity, Uri uri, int requestCode) {
        Intent intent = buildCropIntent(activity, uri);
        if (intent == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Starts the system crop of the picture; the square result comes back to the fragment as
     * request 3 with the bitmap in "data". False when no crop is available.
     */
    public boolean cropImage(Fragment fragment, Uri uri) {
        Intent intent = fragment == null ? null : buildCropIntent(fragment.getActivity(), uri);
        if (intent == null) {
            return false;
        }
        fragment.startActivityForResult(intent, REQUEST_CROP);
        return true;
    }

    /** As cropImage(Fragment, Uri), for an activity. */
    public boolean cropImage(Activity activity, Uri uri) {
        return startCrop(activity, uri, REQUEST_CROP);
    }

    /** Crops a new marker picture; the result comes back as request 3. */
    public boolean cropImageIfSupported(Activity activity, Uri uri) {
        return startCrop(activity, uri, REQUEST_CROP);
    }

    /** Crops a replacement marker picture; the result comes back as request 3. */
    public boolean processImageUri(Activity activity, Uri uri) {
        return startCrop(activity, uri, REQUEST_CROP);
    }

    /**
     * Crops a camera picture of a DIY cover; the result comes back as the camera request (1) with
     * the cropped bitmap in "data" and no uri, which ends the loop.
     */
    public boolean handlePickedImage(Activity activity, Uri uri) {
        return startCrop(activity, uri, 1);
    }

    // ------------------------------------------------------------------ bitmaps

    /** Decodes a file at full size in ARGB_8888; null when it is missing or not a picture. */
    public Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Decodes a file in RGB_565, halving it until it fits 1280 px; null when it can't. */
    public Bitmap loadBitmapRgb(String path) {
        return decodeScaled(path, 1280, Bitmap.Config.RGB_565);
    }

    /** A thumbnail of a file, at most 256 px a side. */
    public Bitmap decodeSmallBitmap(String path) {
        return decodeScaled(path, 256, Bitmap.Config.RGB_565);
    }

    private Bitmap decodeScaled(String path, int maxSide, Bitmap.Config config) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while ((options.outWidth + sample - 1) / sample > maxSide || (options.outHeight + sample - 1) / sample > maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Width and height of a picture file, read without decoding it; null when unreadable. */
    public Size getImageSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /** The rotation (0, 90, 180 or 270) the EXIF data of a photo asks for. */
    public int getImageRotation(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Rotates the bitmap by degree, then scales and centre-crops it to exactly width x height.
     */
    public Bitmap cropBitmap(int width, int height, Bitmap bitmap, int degree) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        Bitmap source = rotateBitmap(bitmap, degree);
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int srcWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int srcHeight = Math.min(source.getHeight(), Math.round(height / scale));
        int left = (source.getWidth() - srcWidth) / 2;
        int top = (source.getHeight() - srcHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, new Rect(left, top, left + srcWidth, top + srcHeight),
                new Rect(0, 0, width, height), paint);
        return result;
    }

    /** A copy of the bitmap with its corners rounded by radius pixels; null stays null. */
    public Bitmap roundBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** Writes the bitmap as PNG (path ends in .png) or JPEG at the given quality. */
    public boolean savePictureWithQuality(String path, Bitmap bitmap, int quality) {
        if (TextUtils.isEmpty(path) || bitmap == null) {
            return false;
        }
        OutputStream out = null;
        try {
            FileUtils.createFileAndParents(path);
            out = new BufferedOutputStream(new FileOutputStream(path));
            Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the photo made from the engine's picture name into the current screenshot folder (see setUserDir), named
     * by the time it was taken (yyyyMMdd_HHmmss.jpg), the names the reader's album lists.
     */
    public boolean savePicture(String name, Bitmap bitmap) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        return savePictureWithQuality(userDir + fileName, bitmap, 100);
    }

    /**
     * Where a point of a page (x, y from -1 to 1 across it) falls in a view showing the page of
     * baseSize scaled to fit and centred.
     */
    public Vector2D computeViewPosition(Size viewSize, Size baseSize, Vector2D location) {
        float viewWidth = viewSize.getWidth();
        float viewHeight = viewSize.getHeight();
        float shownWidth = viewWidth;
        float shownHeight = viewHeight;
        if (baseSize != null && baseSize.getWidth() > 0 && baseSize.getHeight() > 0) {
            float scale = Math.min(viewWidth / baseSize.getWidth(), viewHeight / baseSize.getHeight());
            shownWidth = baseSize.getWidth() * scale;
            shownHeight = baseSize.getHeight() * scale;
        }
        float x = (viewWidth - shownWidth) / 2 + (location.getX() + 1) / 2 * shownWidth;
        float y = (viewHeight - shownHeight) / 2 + (location.getY() + 1) / 2 * shownHeight;
        return new Vector2D(x, y);
    }

    // ------------------------------------------------------------------ animation and media

    /**
     * Runs the frame animation set as the view's background, or else spins the view.
     */
    public void startAnimation(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).stop();
            ((AnimationDrawable) background).start();
        } else {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            view.startAnimation(rotate);
        }
    }

    /** Restarts the frame animation of the view's background from its first frame. */
    public void startFrameAnimation(View view) {
        if (view != null && view.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) view.getBackground();
            animation.stop();
            animation.selectDrawable(0);
            animation.start();
        }
    }

    public void stopAnimation(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) view.getBackground()).stop();
        }
        view.clearAnimation();
    }

    /**
     * Plays the clip from start to end (ms, scaled by timeScale; end -1 = to the end) of a
     * prepared player. False, without playing, when the clip lies outside the audio.
     */
    public boolean seekMediaPlayer(Context context, float start, float end, float duration,
                                   MediaPlayer player, int timeScale) {
        if (player == null) {
            return false;
        }
        float from = start * timeScale;
        float to = end < 0 ? duration : end * timeScale;
        if (from < 0 || (duration > 0 && from >= duration) || to <= from) {
            return false;
        }
        try {
            player.seekTo((int) from);
            player.start();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ events and actions

    private static List<BaseAction> actionsOf(Map<String, BaseEvent> events, String key) {
        if (events == null || TextUtils.isEmpty(key)) {
            return null;
        }
        BaseEvent event = events.get(key);
        if (event == null) {
            return null;
        }
        Group group = event.getInstanceGroup();
        return group == null ? null : group.getActions();
    }

    private static String touchKey(Button3D button) {
        if (button instanceof Button3DZone) {
            return MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON + "+" + button.getID();
        }
        return MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + button.getID();
    }

    /**
     * Runs every action of the event key (e.g. "DE_EVENT_TRACKED+12") against the context and
     * returns how many ran.
     */
    public int executeEventActions(Context context, String key, Map<String, BaseEvent> events) {
        List<BaseAction> actions = actionsOf(events, key);
        if (actions == null) {
            return 0;
        }
        int count = 0;
        for (BaseAction action : new ArrayList<BaseAction>(actions)) {
            if (action != null) {
                action.setContext(context);
                action.responseEvent();
                count++;
            }
        }
        return count;
    }

    /** Stops every action of the event key. */
    public void cancelEventActions(String key, Map<String, BaseEvent> events) {
        List<BaseAction> actions = actionsOf(events, key);
        if (actions == null) {
            return;
        }
        for (BaseAction action : new ArrayList<BaseAction>(actions)) {
            if (action != null) {
                action.noResponseEvent();
            }
        }
    }

    /** The first button the event key shows; null when it shows none. */
    public Button3D getButton3D(Map<String, BaseEvent> events, String key) {
        List<BaseAction> actions = actionsOf(events, key);
        if (actions != null) {
            for (BaseAction action : actions) {
                if (action instanceof Button3D) {
                    return (Button3D) action;
                }
            }
        }
        return null;
    }

    /** The model or game the button's touch starts; null when it starts none. */
    public BaseAction getModelAction(Map<String, BaseEvent> events, Button3D button) {
        if (button == null) {
            return null;
        }
        List<BaseAction> actions = actionsOf(events, touchKey(button));
        if (actions != null) {
            for (BaseAction action : actions) {
                if (action instanceof Game || action instanceof BaseModel) {
                    return action;
                }
            }
        }
        return null;
    }

    /** The audio the button's touch plays; null when it plays none. */
    public BaseAction getAudioAction(Map<String, BaseEvent> events, Button3D button) {
        if (button == null) {
            return null;
        }
        List<BaseAction> actions = actionsOf(events, touchKey(button));
        if (actions != null) {
            for (BaseAction action : actions) {
                if (action instanceof Audio) {
                    return action;
                }
            }
        }
        return null;
    }

    /** True when touching the button runs at least one action. */
    public boolean hasEventActions(Map<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = actionsOf(events, MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonId);
        return actions != null && !actions.isEmpty();
    }

    /** True when touching the button plays audio and does nothing else. */
    public boolean isAudioOnlyAction(Map<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = actionsOf(events, MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonId);
        if (actions == null || actions.isEmpty()) {
            return false;
        }
        for (BaseAction action : actions) {
            if (!(action instanceof Audio)) {
                return false;
            }
        }
        return true;
    }

    /** True when touching the button opens a 360° scene. */
    public boolean has360SceneImage(Map<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = actionsOf(events, MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonId);
        if (actions != null) {
            for (BaseAction action : actions) {
                if (action instanceof SceneImage) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ hot points

    /** Records that the hot point actionId of the book was opened (unread until played through). */
    public void markHotPointRead(Context context, String guid, String actionId) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        HotPoint hotPoint = helper.findHotPointByFields(new String[]{"guid", "actionID"}, new Object[]{guid, actionId});
        if (hotPoint == null) {
            hotPoint = new HotPoint();
            hotPoint.setGUID(guid);
            hotPoint.setActionID(actionId);
            hotPoint.setIsReaded(false);
            helper.insertHotPoint(hotPoint);
        }
    }

    /**
     * Marks the hot point read once it was played through; the first time it earns the user a
     * hot point, and true is returned.
     */
    public boolean updateHotPoint(Context context, String guid, String actionId, boolean isPlayFinished) {
        if (!isPlayFinished) {
            return false;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        HotPoint hotPoint = helper.findHotPointByFields(new String[]{"guid", "actionID"}, new Object[]{guid, actionId});
        if (hotPoint == null || hotPoint.isReaded()) {
            return false;
        }
        hotPoint.setIsReaded(true);
        helper.updateHotPoint(hotPoint);
        addHotPoint(context);
        return true;
    }

    /** Adds one hot point to the logged-in user's total and to the part not yet sent. */
    public void addHotPoint(Context context) {
        int userId = DatabaseHelper.getInstance(context).findLoginUserId();
        HotPointDao dao = HotPointDao.getInstance();
        dao.updateHotPointCount(context, dao.getHotPointCount(context) + 1, String.valueOf(userId));
        dao.saveDeltaHotPoint(context, dao.getDeltaHotPoint(context, String.valueOf(userId)) + 1, userId);
    }

    public int getHotPointCount(Context context) {
        return HotPointDao.getInstance().getHotPointCount(context);
    }

    // ------------------------------------------------------------------ reading statistics

    private void count(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("read_stats", Context.MODE_PRIVATE);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    private static boolean online(MXRConstant.READ_TYPE readType) {
        return readType != null && readType != MXRConstant.READ_TYPE.OFFLINE;
    }

    /** Counts a video opened while reading; ugc is true for the user's own video. */
    public void updateOnlineState(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        count(context, readType + (ugc ? "_ugc" : "") + "_video");
        EventTracker tracker = EventTracker.getInstance(context);
        if (online(readType)) {
            if (ugc) tracker.trackPressOnlineUgcVideo(); else tracker.trackPressOnlineVideo();
        } else {
            if (ugc) tracker.trackPressOfflineUgcVideo(); else tracker.trackPressOfflineVideo();
        }
    }

    /** Counts a picture opened while reading; ugc is true for the user's own picture. */
    public void recordReadState(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        count(context, readType + (ugc ? "_ugc" : "") + "_image");
        EventTracker tracker = EventTracker.getInstance(context);
        if (online(readType)) {
            if (ugc) tracker.trackPressOnlineUgcImage(); else tracker.trackPressOnlineImage();
        } else {
            if (ugc) tracker.trackPressOfflineUgcImage(); else tracker.trackPressOfflineImage();
        }
    }

    /** Counts a web page opened while reading; ugc is true for the user's own link. */
    public void updateReadCounter(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        count(context, readType + (ugc ? "_ugc" : "") + "_website");
        EventTracker tracker = EventTracker.getInstance(context);
        if (online(readType)) {
            if (ugc) tracker.trackPressOnlineUgcWebsite(); else tracker.trackPressOnlineWebsite();
        } else {
            if (ugc) tracker.trackPressOfflineUgcWebsite(); else tracker.trackPressOfflineWebsite();
        }
    }

    /** Counts an audio played while reading; ugc is true for the user's own recording. */
    public void updateReadState(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        count(context, readType + (ugc ? "_ugc" : "") + "_audio");
        EventTracker tracker = EventTracker.getInstance(context);
        if (online(readType)) {
            if (ugc) tracker.trackPressOnlineUgcAudio(); else tracker.trackPressOnlineAudio();
        } else {
            if (ugc) tracker.trackPressOfflineUgcAudio(); else tracker.trackPressOfflineAudio();
        }
    }

    /** Counts a 3D model shown while reading. */
    public void updateReadCount(Context context, MXRConstant.READ_TYPE readType) {
        count(context, readType + "_model");
        if (online(readType)) {
            EventTracker.getInstance(context).trackPressOnlineModel();
        } else {
            EventTracker.getInstance(context).trackPressOfflineModel();
        }
    }

    /** Counts a page read aloud by continuous reading. */
    public void increaseReadCount(Context context, MXRConstant.READ_TYPE readType) {
        count(context, readType + "_read_through");
        EventTracker.getInstance(context).trackPressReadThrough();
    }

    /** Counts a click on a page button. */
    public void onClickImage(Context context, MXRConstant.READ_TYPE readType) {
        count(context, readType + "_button");
    }

    /** Counts a share of a book (type 3 book detail, 4 photo, 5 video). */
    public void recordReadStat(Context context, int type, String guid) {
        count(context, "share_" + type);
        count(context, "share_" + type + "_" + guid);
    }

    // ------------------------------------------------------------------ coins

    /**
     * Stores the coin amounts of the gift rules, in the order register, tpos, share_friends, share_circle, qrcode. A
     * negative amount (not given) is not stored, so getCoinNum keeps answering its default for that rule.
     */
    public void saveCoinNum(Context context, int[] coinNums) {
        if (coinNums == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < coinNums.length && i < COIN_KEYS.length; i++) {
            if (coinNums[i] >= 0) {
                editor.putInt("coin_" + COIN_KEYS[i], coinNums[i]);
            }
        }
        editor.apply();
    }

    /** The coins the rule key gives, or defaultNum when the server has not said. */
    public int getCoinNum(Context context, String key, int defaultNum) {
        return prefs(context).getInt("coin_" + key, defaultNum);
    }

    public int getRewardCoins(Context context, String key, int defaultNum) {
        return getCoinNum(context, key, defaultNum);
    }

    public int getCopyGoldCount(Context context) {
        return prefs(context).getInt("copy_gold", 0);
    }

    public void saveCopyGold(Context context, int count) {
        prefs(context).edit().putInt("copy_gold", count).apply();
    }

    // ------------------------------------------------------------------ accounts and user

    /** Remembers an account typed at login or registration, most recent first. */
    public void addUserAccount(Context context, String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        JSONArray saved = readAccounts(context);
        JSONArray accounts = new JSONArray();
        accounts.put(account);
        for (int i = 0; i < saved.length() && accounts.length() < 10; i++) {
            String old = saved.optString(i);
            if (!account.equals(old)) {
                accounts.put(old);
            }
        }
        prefs(context).edit().putString("accounts", accounts.toString()).apply();
    }

    private JSONArray readAccounts(Context context) {
        try {
            return new JSONArray(prefs(context).getString("accounts", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The account last typed; "" when none. */
    public String getLastActiveAccount(Context context) {
        return readAccounts(context).optString(0, "");
    }

    /** The logged-in user's account, else the account last typed. */
    public String getLastLoginAccount(Context context) {
        String account = DatabaseHelper.getInstance(context).findLoginUserAccount();
        return TextUtils.isEmpty(account) ? getLastActiveAccount(context) : account;
    }

    /** Stores the grade of a user. */
    public void saveIntByKey(Context context, int gradeId, int userId) {
        prefs(context).edit().putInt("grade_" + userId, gradeId).apply();
    }

    /** Stores the child's age, grade and sex chosen before login. */
    public void saveUserProfile(Context context, String age, String grade, String sex) {
        prefs(context).edit().putString("profile_age", age).putString("profile_grade", grade)
                .putString("profile_sex", sex).apply();
    }

    public void markFirstToBookStore(Context context) {
        prefs(context).edit().putBoolean("first_to_book_store", false).apply();
    }

    public void saveTeacherOpen(Context context, boolean open, String guid) {
        prefs(context).edit().putBoolean("teacher_open", open).putString("teacher_guid", guid).apply();
    }

    public boolean isTeacherOpen(Context context) {
        return prefs(context).getBoolean("teacher_open", false);
    }

    /** The book teacher mode was opened for; "" when none. */
    public String getTeacherGuid(Context context) {
        return prefs(context).getString("teacher_guid", "");
    }

    public void savePublishId(Context context, String publishId) {
        prefs(context).edit().putString("publish_id", publishId).apply();
    }

    /** The publisher whose books the app shows; "0" for none. */
    public String getPublishId(Context context) {
        return prefs(context).getString("publish_id", "0");
    }

    public void savePromptBoxText(Context context, String text) {
        prefs(context).edit().putString("prompt_box_text", text).apply();
    }

    /** The share balloon texts: the lines of the prompt box text. */
    public List<String> getBalloonTexts(Context context) {
        List<String> texts = new ArrayList<String>();
        String text = prefs(context).getString("prompt_box_text", "");
        for (String line : text.split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                texts.add(line.trim());
            }
        }
        return texts;
    }

    public void saveTopic(Context context, String name, String description) {
        prefs(context).edit().putString("topic_name", name).putString("topic_description", description).apply();
    }

    /** Keeps the last push message of a user: status, content, title (address) and id. */
    public void saveMessage(Context context, String userId, String status, String content, String title,
                            String messageId) {
        prefs(context).edit().putString("message_status_" + userId, status)
                .putString("message_content_" + userId, content)
                .putString("message_title_" + userId, title)
                .putString("message_id_" + userId, messageId).apply();
    }

    /** status, content, title and id of the user's last push message; "" for missing fields. */
    public String[] getMessageFields(Context context, String userId) {
        SharedPreferences sp = prefs(context);
        return new String[]{sp.getString("message_status_" + userId, ""),
                sp.getString("message_content_" + userId, ""),
                sp.getString("message_title_" + userId, ""),
                sp.getString("message_id_" + userId, "")};
    }

    /** True while the position of the device has not been reported. */
    public boolean getIpAndPosition(Context context) {
        return prefs(context).getBoolean("ip_and_position", true);
    }

    public void saveIpAndPosition(Context context, boolean needed) {
        prefs(context).edit().putBoolean("ip_and_position", needed).apply();
    }

    /**
     * True when the user has already read a magic glass book (type "105"), so the experience is
     * not opened for them again.
     */
    public boolean isMagicGlassExperience(Context context) {
        List<Book> books = DatabaseHelper.getInstance(context).getBooksOrderedByIndex();
        if (books != null) {
            for (Book book : books) {
                if ("105".equals(book.getBookType()) && book.hasRead()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ book flags

    public void saveAddShelf(Context context, boolean added, String guid) {
        prefs(context).edit().putBoolean("shelf_" + guid, added).apply();
    }

    public boolean isAddedToShelf(Context context, String guid) {
        return prefs(context).getBoolean("shelf_" + guid, false);
    }

    public void saveBookStatusData(Context context, String data) {
        prefs(context).edit().putString("book_status_data", data).apply();
    }

    public String getBookStatusData(Context context) {
        return prefs(context).getString("book_status_data", "");
    }

    public void saveIsReading(Context context, boolean reading) {
        prefs(context).edit().putBoolean("is_reading", reading).apply();
    }

    public void saveScreenShotsUrl(Context context, String url) {
        prefs(context).edit().putString("screenshots_url", url).apply();
    }

    /** The address of the last uploaded screenshot; "" when none. */
    public String getScreenShotsUrl(Context context) {
        return prefs(context).getString("screenshots_url", "");
    }

    /** True when a DIY book's preview pages were changed and must be uploaded again. */
    public boolean isAlterPreviewPage(Context context) {
        return prefs(context).getBoolean("alter_preview_page", false);
    }

    public void saveAlterPreviewPage(Context context, boolean altered) {
        prefs(context).edit().putBoolean("alter_preview_page", altered).apply();
    }

    public String getColorEggsConfig(Context context) {
        return prefs(context).getString("color_eggs_config", "");
    }

    public int getColorEggsIndex(Context context) {
        return prefs(context).getInt("color_eggs_index", 0);
    }

    public void saveColorEggsIndex(Context context, int index) {
        prefs(context).edit().putInt("color_eggs_index", index).apply();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** True when a colour egg was already handed out today. */
    public boolean isGuideShownToday(Context context) {
        return today().equals(prefs(context).getString("egg_shown_day", ""));
    }

    public void setGuideShownToday(Context context) {
        prefs(context).edit().putString("egg_shown_day", today()).apply();
    }

    /** True when the guide of the book type was closed once. */
    public boolean isGuideShown(Context context, String bookType) {
        return prefs(context).getBoolean("guide_" + bookType, false);
    }

    public void markGuideShown(Context context, String bookType) {
        prefs(context).edit().putBoolean("guide_" + bookType, true).apply();
    }

    /** True while the help screen is still due, i.e. until markHelpShown was called for it. */
    public boolean isHelpDue(Context context, MXRConstant.HELP_TYPE type) {
        return !prefs(context).getBoolean("help_" + type.name(), false);
    }

    public void markHelpShown(Context context, MXRConstant.HELP_TYPE type) {
        prefs(context).edit().putBoolean("help_" + type.name(), true).apply();
    }

    public boolean hasShowGuideScan(Context context) {
        return prefs(context).getBoolean("guide_scan", false);
    }

    public boolean hasShowGuideBuyHistory(Context context) {
        return prefs(context).getBoolean("guide_buy_history", false);
    }

    /** True until the user turned off the low-memory notice ("ecnu" preferences, "notTip"). */
    public boolean isFlagSet(Context context) {
        return context.getSharedPreferences("ecnu", Context.MODE_PRIVATE).getBoolean("notTip", true);
    }

    /** True while the reset-position help is due. */
    public boolean isDefaultFlagSet(Context context) {
        return prefs(context).getBoolean("default_flag", true);
    }

    public void saveDefaultFlag(Context context, boolean set) {
        prefs(context).edit().putBoolean("default_flag", set).apply();
    }

    /** True while the swipe-left guide of online reading is due. */
    public boolean isOnlineLeft(Context context) {
        return prefs(context).getBoolean("online_left", true);
    }

    public void saveOnlineLeft(Context context, boolean due) {
        prefs(context).edit().putBoolean("online_left", due).apply();
    }

    /** True while the scan guide of online reading is due. */
    public boolean isOnlineScan(Context context) {
        return prefs(context).getBoolean("online_scan", true);
    }

    public void saveOnlineScan(Context context, boolean due) {
        prefs(context).edit().putBoolean("online_scan", due).apply();
    }

    /** True while the album guide is due. */
    public boolean isAlbum(Context context) {
        return prefs(context).getBoolean("album", true);
    }

    public void saveIsAlbum(Context context, boolean due) {
        prefs(context).edit().putBoolean("album", due).apply();
    }

    public boolean isClickHomeButton(Context context) {
        return prefs(context).getBoolean("click_home", false);
    }

    public void saveIsClickHomeBtn(Context context, boolean clicked) {
        prefs(context).edit().putBoolean("click_home", clicked).apply();
    }

    public int getOnlyOneClick(Context context) {
        return prefs(context).getInt("only_one_click", 0);
    }

    public void saveOnlyOneClick(Context context, int value) {
        prefs(context).edit().putInt("only_one_click", value).apply();
    }

    public void saveBackClickCount(Context context, int count) {
        prefs(context).edit().putInt("back_click_count", count).apply();
    }

    // ------------------------------------------------------------------ device

    /** Status bar height in pixels; 0 when the platform does not say. */
    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public boolean isArmV7Device() {
        for (String abi : supportedAbis()) {
            if ("armeabi-v7a".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    /** True on x86 devices and on Asus ones, which the AR view treats alike. */
    public boolean isIntelOrAsusDevice() {
        for (String abi : supportedAbis()) {
            if (abi != null && abi.startsWith("x86")) {
                return true;
            }
        }
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("asus");
    }

    private static String[] supportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    /** True when the device has at least 1 GB of memory, enough for the AR books. */
    public boolean hasEnoughMemory() {
        long total = Runtime.getRuntime().maxMemory();
        try {
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader("/proc/meminfo"));
            String line = reader.readLine();
            reader.close();
            if (line != null) {
                String digits = line.replaceAll("[^0-9]", "");
                if (digits.length() > 0) {
                    total = Long.parseLong(digits) * 1024;
                }
            }
        } catch (IOException e) {
            // the heap limit stands in when the memory file can't be read
        } catch (NumberFormatException e) {
            // as above
        }
        return total >= 1024L * 1024 * 1024;
    }
}
