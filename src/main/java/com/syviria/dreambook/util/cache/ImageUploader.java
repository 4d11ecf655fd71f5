/*
 * Uploads image files one at a time to a storage service through the storage SDK's UploadManager.
 * enqueue() fills a bounded queue that a background worker, launched by start(), drains: for each
 * task it gets a cached or freshly requested upload token, compresses letter images, and puts the
 * file under the folder prefix the token reply gave. The worker then blocks on a semaphore until
 * the put's completion handler or failUpload releases it, so uploads never overlap. Listeners get
 * progress and completion keyed by the name passed to enqueue, with the folder prefix stripped
 * off. stop() sets a flag and interrupts the worker, and tasks left in the queue wait for the next
 * start().
 */
package com.syviria.dreambook.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class ImageUploader {
    /**
     * Sent with the token request, where it picks which MXRConstant base URL the reply updates,
     * and "letter" is also the only type compressed before upload.
     */
    private String imageType = "letter";
    /**
     * Set semantics: adding the same listener twice registers it once.
     */
    private HashSet<UploadListener> listeners = new HashSet<ImageUploader.UploadListener>();
    /**
     * Holds at most 100 waiting tasks; enqueue() uses add(), which throws IllegalStateException
     * once the deque is full rather than blocking.
     */
    private LinkedBlockingDeque<UploadTask> pendingQueue = new LinkedBlockingDeque<ImageUploader.UploadTask>(
            100);
    /**
     * Fetched once and then reused for every later upload by this instance; while null or empty,
     * each upload sends a new token request.
     */
    private String uploadToken;
    /**
     * Folder name from the token reply plus a trailing slash; prepended to each upload key and
     * stripped again before listeners see the key.
     */
    private String folderPrefix;
    /**
     * Starts with no permits. The put completion handler, or a failure before any put, releases one
     * and the worker acquires one after each upload, which holds the worker until the current
     * upload finishes.
     */
    private Semaphore completionSemaphore = new Semaphore(0);
    /**
     * Starts true so the first start() launches the worker. The worker checks the flag before
     * each take and again after starting each upload.
     */
    private volatile boolean stopped = true;
    /**
     * Identity of the current worker: a worker whose thread no longer matches leaves its loop at
     * the next check, so stop() followed by start() leaves only the new worker taking tasks.
     */
    private volatile Thread workerThread = null;
    /**
     * Together with lastProgress, the last report made, so notifyProgress can skip an exact repeat
     * of it.
     */
    private String lastPath = null;
    private double lastProgress = 0;
    // Uploads go to the dreambook.host setting where one is given (a server on this machine), looked up without
    // the SDK's own DNS servers; otherwise to the SDK's default upload hosts.
    private UploadManager uploadManager = System.getProperty("dreambook.host") == null ? new UploadManager()
            : new UploadManager(new Configuration.Builder().dns(null).zone(new Zone(
                    new ServiceAddress(System.getProperty("dreambook.host")),
                    new ServiceAddress(System.getProperty("dreambook.host")))).build());

    /**
     * The type must not be null, as the token reply handler calls equals on it.
     */
    public ImageUploader(String type) {
        imageType = type;
    }

    private class UploadWorker implements Runnable {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Exits once stop() has set the flag or start() has replaced this thread as the
            // worker.
            while (!stopped && Thread.currentThread() == workerThread) {
                UploadTask task = null;
                try {
                    // Blocks until a task is queued; stop()'s interrupt ends the wait with task
                    // still null, and the loop condition then ends the thread.
                    task = pendingQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (task == null)
                    continue;
                Log.d("ImageUpload.Load", task.filePath + "  |  " + task.fileName);
                // Returns once the put has been handed to the SDK or a failure has been posted;
                // the result arrives later through the semaphore.
                uploadFile(task.filePath, task.fileName);
                // Checked here so a stop during uploadFile ends the loop before the semaphore
                // wait.
                if (stopped)
                    break;
                try {
                    // Waits for the completion handler or failUpload to release a permit, so the
                    // next task starts only after this one has reported; an interrupt cuts the
                    // wait short and the loop condition decides whether to go on.
                    completionSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One queued upload: the local path to read and the name that forms the storage key and
     * identifies the file to listeners.
     */
    public class UploadTask {
        private String fileName;
        private String filePath;
    }

    /**
     * Returns 1 when the bounds already fit within reqWidth x reqHeight, or when they are 0 after
     * a failed bounds decode; otherwise the smaller of the rounded height and width ratios.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            // For a 1000x3000 image against 720x1280, heightRatio is round(2.34)=2 and widthRatio
            // is round(1.39)=1, so the factor is 1.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Launches a worker only when stopped; calling it again while running does nothing.
     */
    public void start() {
        if (stopped) {
            stopped = false;
            workerThread = new Thread(new UploadWorker());
            workerThread.start();
        }
    }

    /**
     * May be called before start(); tasks wait in the queue until a worker takes them.
     */
    public void enqueue(String filePath, String fileName) {
        UploadTask task = new UploadTask();
        task.filePath = filePath;
        task.fileName = fileName;
        pendingQueue.add(task);
    }

    /**
     * Interrupts the worker out of take() or the semaphore wait; queued tasks stay for the next
     * start().
     */
    public void stop() {
        stopped = true;
        Thread worker = workerThread;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Both methods get the name passed to enqueue, not the full storage key.
     */
    public interface UploadListener {
        public void progress(String fileName, double percent);

        public void complete(String fileName, boolean success);
    }

    public void addListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    private void notifyProgress(String fileName, double percent) {
        // Reports only when the file or the percent differs from the last report; the first call
        // always reports because lastPath starts null.
        if (!fileName.equals(lastPath) || percent != lastProgress) {
            lastPath = fileName;
            lastProgress = percent;
            Log.d("ImageUpload.progress", fileName + " : " + percent);
            for (UploadListener listener : listeners) {
                listener.progress(fileName, percent);
            }
        }
    }

    private void notifyComplete(String fileName, boolean status) {
        Log.d("ImageUpload.complete", fileName + " : " + status);
        for (UploadListener listener : listeners) {
            listener.complete(fileName, status);
        }
    }

    /**
     * Decodes the bounds first, then decodes downsampled toward 720x1280. PNG sources are
     * re-encoded as lossless PNG and all others as JPEG at quality 50. An empty destination uses
     * one fixed cache file. Returns null if decoding or writing fails. A picture given by its http(s) URL (a shared cover or
     * topic picture) is fetched into the upload cache first, as the decoding reads files.
     */
    public static String compressImage(String filePathOrUrl, String dstFilePath) {
        String compressedFilePath = null;
        // A remote source is swapped for a local copy; if fetching fails the URL is kept, the
        // decode below yields null and the method returns null.
        if (filePathOrUrl.startsWith("http://") || filePathOrUrl.startsWith("https://")) {
            filePathOrUrl = fetchToCache(filePathOrUrl);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only the dimensions and MIME type without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePathOrUrl, options);

        options.inSampleSize = calculateInSampleSize(options, 720, 1280);
        options.inJustDecodeBounds = false;

        Bitmap bmp = BitmapFactory.decodeFile(filePathOrUrl, options);
        if (bmp == null) {
            return compressedFilePath;
        }

        if (TextUtils.isEmpty(dstFilePath)) {
            dstFilePath = MXRConstant.IMAGE_ROOT_PATH + "/UploadCache/temporary.png";
        }
        File file = new File(dstFilePath);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if ("image/png".equals(options.outMimeType)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            }
            out.flush();
            compressedFilePath = file.getAbsolutePath();
            return compressedFilePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return compressedFilePath;
        } catch (IOException e) {
            e.printStackTrace();
            return compressedFilePath;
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

    /** Saves the picture at url as one fixed upload cache file and returns its path; url itself when it cannot be read. */
    private static String fetchToCache(String url) {
        // Every fetch overwrites this same file, so a fetched copy stays valid only until the next
        // remote image is compressed.
        File file = new File(MXRConstant.IMAGE_ROOT_PATH + "/UploadCache/fetched");
        file.getParentFile().mkdirs();
        try {
            InputStream in = new URL(url).openStream();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read() returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Turns a storage key back into the name given to enqueue: with prefix "abc/", "abc/x.jpg"
     * becomes "x.jpg"; keys without the prefix pass through unchanged.
     */
    private String stripPrefix(String key) {
        if (key.startsWith(folderPrefix)) {
            return key.substring(folderPrefix.length());
        } else {
            return key;
        }
    }

    /**
     * Blocks the calling worker thread until the token request answers, then returns the cached
     * token; it stays null or empty when the request fails, and uploadFile then reports failure.
     */
    private String fetchUploadToken() {
        if (!TextUtils.isEmpty(uploadToken))
            return uploadToken;
        // Per-call monitor that the response and error callbacks notify to release the wait below.
        final Object lock = new Object();

        long userId = DatabaseHelper.getInstance((Context) null).findLoginUserId();
        // The user id is encrypted, Base64-encoded and placed in the URL together with the image
        // type.
        EncodedJsonRequest req = new EncodedJsonRequest(Method.GET, String.format(URLS.QINIU_UPLOADTOKEN,
                Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true)), imageType), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An error reply leaves the cached token and prefix as they were.
                        boolean error = ResponseHeaderParser.hasError(response);
                        if (error) {
                            synchronized (lock) {
                                lock.notifyAll();
                                return;
                            }
                        }
                        String body = response.optString("Body");
                        body = CryptoUtil.decrypt(body);
                        try {
                            JSONObject uploadTokenObj = new JSONObject(body);
                            String cdnAddress = uploadTokenObj.optString("cdnAddr");
                            String bucketName = uploadTokenObj.optString("bucketName");
                            // Stored with a trailing slash so keys become folder, slash, file
                            // name: folder "f" and file "a.jpg" give key "f/a.jpg".
                            folderPrefix = uploadTokenObj.optString("folderName") + '/';
                            uploadToken = uploadTokenObj.optString("uploadToken");
                            // Publishes cdnAddr + "/" + folder prefix as the global base URL for
                            // this image type; types not listed here publish nothing.
                            if (imageType.equals("dynamic")) {
                                MXRConstant.DYNAMIC_IMAGE_URL = cdnAddress + "/" + folderPrefix;
                            } else if (imageType.equals("letter")) {
                                MXRConstant.LETTER_IMAGE_URL = cdnAddress + "/" + folderPrefix;
                            } else if (imageType.equals("bookShareVideo")) {
                                MXRConstant.VIDEO_IMAGE_URL = cdnAddress + "/" + folderPrefix;
                            } else if (imageType.equals("userIcon")) {
                                MXRConstant.AVATAR_IMAGE_URL = cdnAddress + "/" + folderPrefix;
                            } else if (imageType.equals("screenshot")) {
                                MXRConstant.SCREENSHOT_IMAGE_URL = cdnAddress + "/" + folderPrefix;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                synchronized (lock) {
                    lock.notifyAll();
                }

            }
        });
        // block until the token request has answered; the request is added under the lock, so
        // a reply cannot notify before the wait starts
        synchronized (lock) {
            RequestQueueManager.getInstance().addRequest(req);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uploadToken;
    }

    /**
     * Only "letter" images are compressed before upload. A zero-length file is not put at all; it,
     * a failed compression and a missing token report failure at once under the original fileName.
     */
    private void uploadFile(String filePath, String fileName) {
        // compressImage writes every letter image to one fixed cache file; the worker's semaphore
        // wait keeps the next file from overwriting it before this put completes.
        String dstPath = "letter".equals(imageType) ? compressImage(filePath, null) : filePath;
        if (dstPath == null) {
            failUpload(fileName);
            return;
        }
        File file = new File(dstPath);
        String token = fetchUploadToken();
        if (!TextUtils.isEmpty(token)) {
            String key = folderPrefix + fileName;
            if ((int) file.length() != 0) {
                uploadManager.put(file, key, token, new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject json) {
                        // Listeners get the enqueue name back, and the permit is released only
                        // after they have all been told, so the worker moves on after every
                        // listener has seen the result.
                        key = stripPrefix(key);
                        notifyComplete(key, info.isOK());
                        completionSemaphore.release();
                    }
                }, new UploadOptions(null, null, false, new UpProgressHandler() {

                    @Override
                    public void progress(String key, double percent) {
                        key = stripPrefix(key);
                        notifyProgress(key, percent);

                    }
                }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Never cancels: a put that has started always runs to completion,
                        // whatever stop() does.
                        return false;
                    }
                }));
            } else {
                failUpload(fileName);
            }
        } else {
            failUpload(fileName);
        }
    }

    /**
     * Reports a failure on the main thread, where the put completion handler reports too (listeners
     * touch views), and frees the worker for the next file.
     */
    private void failUpload(final String fileName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyComplete(fileName, false);
                completionSemaphore.release();
            }
        });
    }
}
