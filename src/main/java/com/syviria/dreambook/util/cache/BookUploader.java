package com.syviria.dreambook.util.cache;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the packed folder of a DIY book file by file to URLS.UPLOAD_FILE (multipart: bookGuid,
 * path relative to the folder, file), then the book's config.json. Files already sent are
 * remembered in the download progress table, so a resumed upload skips them. Progress goes to
 * UploadService.
 */
public class BookUploader {
    private final UploadInfo info;
    private final AtomicBoolean stopFlag;
    private final OkHttpClient client = new OkHttpClient();

    public BookUploader(UploadInfo info, AtomicBoolean stopFlag) {
        this.info = info;
        this.stopFlag = stopFlag;
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    private String packedDir() {
        return info.getPath() + "_temp";
    }

    /** Bytes of the packed folder and the book's config.json to upload. */
    public long calculateTotalSize() {
        long total = 0;
        for (File file : filesToSend(new File(packedDir()))) {
            total += file.length();
        }
        return total;
    }

    /**
     * The files of the packed folder, then the book's config.json, which BookPackager keeps in the
     * book's own folder (it rewrites its file list after packing).
     */
    private List<File> filesToSend(File dir) {
        List<File> files = listFiles(dir);
        File config = new File(info.getPath(), "config.json");
        if (config.isFile()) {
            files.add(config);
        }
        return files;
    }

    private static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<File>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    files.addAll(listFiles(entry));
                } else {
                    files.add(entry);
                }
            }
        }
        return files;
    }

    /**
     * Sends every file of dir not sent before. False when the upload was stopped or a file was
     * refused; the files sent so far count on a later try.
     */
    public boolean uploadBook(String dir) {
        String guid = info.getBookGUID();
        File root = new File(dir);
        List<File> files = filesToSend(root);
        long total = calculateTotalSize();
        DatabaseHelper helper = DatabaseHelper.getInstance(MainApplication.getInstance());
        long sent = 0;
        for (File file : files) {
            if (stopFlag.get()) {
                return false;
            }
            String path = file.getParentFile().equals(new File(info.getPath())) ? file.getName()
                    : root.toURI().relativize(file.toURI()).getPath();
            String key = guid + "/" + path;
            if (helper.findCacheProgressByUrl(key) == file.length()) {
                sent += file.length();
                continue;
            }
            if (!uploadFile(guid, path, file)) {
                return false;
            }
            CacheManager.getInstance().saveCacheSize(key, file.length(), guid);
            CacheManager.getInstance().updateProgress(guid, file.length(), false);
            sent += file.length();
            UploadService.getInstance().dispatchProgress(guid, sent, total, false);
        }
        UploadService.getInstance().dispatchProgress(guid, total, total, true);
        return true;
    }

    private boolean uploadFile(String guid, String path, File file) {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("bookGuid", guid)
                .addFormDataPart("path", path)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request.Builder builder = new Request.Builder().url(URLS.UPLOAD_FILE).post(body);
        for (Map.Entry<String, String> header : RequestHeaderBuilder.buildRequestHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try {
            Response response = client.newCall(builder.build()).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                return false;
            }
            return !ResponseHeaderParser.hasError(new JSONObject(response.body().string()));
        } catch (IOException e) {
            Logger.logError("upload of " + path + " failed: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            return false;
        }
    }
}
