/*
 * Keeps an ordered queue of books to upload and runs each one as a task on a single background
 * thread, packing the book's directory first when CacheManager shows no progress for it. Every
 * task shares the current idle flag as its stop signal: pausing, resuming or cancelling restarts
 * the executor, which raises that flag to stop the running task, and then resubmits each queue
 * entry not in the state pauseUpload sets. Progress, queue changes and finished books reach the
 * registered callbacks and listeners through a main-thread handler using message codes 1, 2 and 3.
 * Book state is saved through DatabaseHelper and CacheManager as it changes.
 */
package com.syviria.dreambook.util.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadService {
    /**
     * Created lazily by getInstance(); the public constructor can still build separate instances.
     */
    private static UploadService instance = null;
    /**
     * Submission order: tasks run one at a time in this order, and resumeUpload moves an entry to
     * the front; removal after a successful upload is posted to the main thread.
     */
    private LinkedList<UploadInfo> uploadQueue = new LinkedList<UploadInfo>();
    private HashSet<UploadCallback> callbacks = new HashSet<UploadCallback>();
    private HashSet<BookUploadListener> bookListeners = new HashSet<BookUploadListener>();
    private ExecutorService executor = null;
    /**
     * Shared stop signal: each submitted task holds the current object; shutdownExecutor sets it
     * true and swaps in a fresh one, which ensureExecutor sets false when it creates an executor.
     */
    private AtomicBoolean idle = new AtomicBoolean(true);
    private final Handler handler = new MessageHandler(Looper.getMainLooper());
    private Context context;
    private OkHttpClient httpClient = new OkHttpClient();

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                ProgressInfo info = (ProgressInfo) msg.obj;
                for (UploadCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onProgress(info.getBookGuid(), info.getProgress(), info.getMax(), info.isDone());
                    }
                }
                if (info.isDone()) {
                    // Runs once per finished book, whatever callbacks are registered.
                    DatabaseHelper.getInstance(context).updateCreateDate(info.getBookGuid(),
                            AppUtil.getInstance().getCurrentTimeString());
                }
                break;
            case 2:
                for (UploadCallback callback : callbacks) {
                    if (callback != null)
                        callback.onQueueChanged(uploadQueue);
                }
                break;
            case 3:
                UploadInfo diy = (UploadInfo) msg.obj;
                for (BookUploadListener listener : bookListeners) {
                    listener.onBookChanged(diy.getBookGUID(), diy.getDiySource(),
                            diy.getSourceContent());
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    public UploadService() {
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(20, TimeUnit.SECONDS);
    }

    /**
     * Uploads one book, packing its directory first when needed, and writes each state change to
     * the database before signalling a queue change.
     */
    private class BookDownloadTask implements Runnable {
        private UploadInfo info;
        private AtomicBoolean stopFlag;

        public BookDownloadTask(UploadInfo info, AtomicBoolean stopFlag) {
            this.info = info;
            this.stopFlag = stopFlag;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // An entry in state 1, the state pauseUpload sets, or a task whose stop flag is
            // already raised does nothing, which lets submitPending resubmit the whole queue
            // without restarting paused books.
            if (info.getLoadState() != 1 && !stopFlag.get()) {
                Book book = DatabaseHelper.getInstance(context)
                        .findBookByGuid(info.getBookGUID());
                // Packing runs only when CacheManager has no positive progress for the book;
                // otherwise the upload starts straight away.
                if (CacheManager.getInstance().getProgress(book.getGUID()) <= 0) {
                    book.setLoadState(-5);
                    book.setLoadType(2);
                    DatabaseHelper.getInstance(context).updateBook(book);
                    sendListChanged();
                    BookPackager.packBookDirectory(book.getGUID());
                    // A stop during packing records progress 1 and state 0, so a later run finds
                    // positive progress and skips packing.
                    if (stopFlag.get()) {
                        CacheManager.getInstance().updateProgress(book.getGUID(), 1, true);
                        book.setLoadState(0);
                        DatabaseHelper.getInstance(context).updateBook(book);
                        sendListChanged();
                        return;
                    }
                }

                info.setLoadState(2);
                book.setDownloadPercent(1);
                book.setLoadState(2);
                BookUploader uploader = new BookUploader(info, stopFlag);
                book.setBookSize(uploader.calculateTotalSize());
                DatabaseHelper.getInstance(context).updateBook(book);
                sendListChanged();
                // uploadBook is given the book path plus "_temp"; that directory is deleted only
                // after a successful upload.
                String tmpDir = info.getPath() + "_temp";
                boolean result = uploader.uploadBook(tmpDir);
                if (result) {
                    // Removed on the main thread, where the queue is iterated and handed to the callbacks.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadQueue.remove(info);
                        }
                    });
                    book.setDownloadPercent(100);
                    book.setLoadState(-4);
                    info.setLoadState(-4);
                    DatabaseHelper.getInstance(context).updateBook(book);
                    FileUtils.removeDirectory(tmpDir);
                    notifyBookListeners(info);
                } else if (!stopFlag.get()) {
                    info.setLoadState(1);
                    CacheManager.getInstance().saveLoadState(info.getBookGUID(),
                            1);
                }
                sendListChanged();
            }
        }
    }

    /**
     * <p>
     * UploadService创建实例
     * </p>
     * 
     */
    public static UploadService getInstance() {
        if (instance == null) {
            instance = new UploadService();
        }
        return instance;
    }

    /**
     * Linear search returning the first entry with this GUID, or null.
     */
    private UploadInfo findUpload(String bookGuid) {
        for (UploadInfo info : uploadQueue) {
            if (info.getBookGUID().equals(bookGuid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Removes only the first match and returns it, or returns null when the GUID is not queued.
     */
    private UploadInfo removeUpload(String bookGuid) {
        UploadInfo canceledInfo = null;
        Iterator<UploadInfo> iterator = uploadQueue.iterator();
        while (iterator.hasNext()) {

            UploadInfo info = iterator.next();

            if (info.getBookGUID().equals(bookGuid)) {
                iterator.remove();
                canceledInfo = info;
                break;
            }
        }
        return canceledInfo;
    }

    /**
     * Submits each entry not in state 1, in queue order; the callers run ensureRunning first, so
     * earlier copies of these tasks are already stopped or dropped with the old executor.
     */
    private void submitPending() {
        for (UploadInfo info : uploadQueue) {
            if (info.getLoadState() != 1) {
                BookDownloadTask task = new BookDownloadTask(info, idle);
                executor.submit(task);
            }
        }
    }

    /**
     * <p>
     * 设置上下文对象
     * </p>
     * 
     * @param context
     *            上下文对象
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * <p>
     * 添加上传书籍
     * </p>
     * 
     * @param book
     *            书籍对象
     */
    public void addBook(Book book) {
        // Creates the executor only when none is running; the new task shares the current stop
        // flag.
        if (idle.get()) {
            ensureExecutor();
        }
        String bookDir = MXRConstant.APP_ROOT_PATH + book.getGUID();
        // A book already queued is left as it is, and nothing is resubmitted.
        if (findUpload(book.getGUID()) == null) {
            UploadInfo info = new UploadInfo();
            info.setBookGUID(book.getGUID());
            info.setPath(bookDir);
            info.setDiySource(book.getBookSource());
            info.setSourceContent(book.getSourceContent());
            info.setLoadState(0);
            book.setDownloadPercent(0.1f);
            book.setLoadState(0);
            book.setLoadType(2);
            DatabaseHelper.getInstance(context).updateBook(book);
            uploadQueue.addLast(info);
            BookDownloadTask task = new BookDownloadTask(info, idle);
            executor.submit(task);
        }
    }

    /**
     * <p>
     * 通知书籍上传监听器
     * </p>
     * 
     * @param info
     *            上传信息
     */
    public void notifyBookListeners(UploadInfo info) {
        Message msg = Message.obtain();
        msg.obj = info;
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * <p>
     * 添加上传书籍监听器
     * </p>
     * 
     * @param listener
     *            书籍上传监听器
     */
    public void addBookListener(BookUploadListener listener) {
        this.bookListeners.add(listener);
    }

    /**
     * <p>
     * 添加上传进度回调接口
     * </p>
     * 
     * @param callback
     *            上传进度回调接口
     */
    public void addCallback(UploadCallback callback) {
        callbacks.add(callback);
    }

    /**
     * <p>
     * 恢复上传
     * </p>
     * 
     * @param bookGuid
     *            书籍Guid
     */
    public void resumeUpload(String bookGuid) {
        // Restarting stops the running task, so the resubmission below starts with this book at
        // the head of the queue.
        ensureRunning();
        String path = MXRConstant.APP_ROOT_PATH + bookGuid;
        UploadInfo info = findUpload(bookGuid);
        if (info != null) {
            // remove the original item and add new one so that the new one will be at
            // the front of the list
            uploadQueue.remove(info);
        } else {
            // A book not in the queue gets a new entry carrying only its GUID and path.
            info = new UploadInfo();
            info.setBookGUID(bookGuid);
            info.setPath(path);
        }
        info.setLoadState(0);
        CacheManager.getInstance().saveLoadState(bookGuid, 0);
        uploadQueue.addFirst(info);
        submitPending();
    }

    /**
     * <p>
     * 上传进度分发
     * </p>
     * 
     * @param bookGuid
     *            书籍Guid
     * @param progress
     *            上传进度
     * @param max
     *            进度总数
     * @param done
     *            是否完成
     */
    public void dispatchProgress(String bookGuid, long progress, long max, boolean done) {
        // Can be called from a worker thread: callbacks run on the main thread through message 1,
        // and a done report also stamps the book's create date there.
        Message msg = Message.obtain();
        msg.obj = new ProgressInfo(bookGuid, progress, max, done);
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * <p>
     * 发送列表变化通知
     * </p>
     */
    public void sendListChanged() {
        handler.sendEmptyMessage(2);
    }

    /**
     * <p>
     * 移除上传书籍监听器
     * </p>
     * 
     * @param listener
     *            书籍上传监听器
     */
    public void removeBookListener(BookUploadListener listener) {
        this.bookListeners.remove(listener);
    }

    /**
     * <p>
     * 移除上传进度回调接口
     * </p>
     * 
     * @param callback
     *            上传进度回调接口
     */
    public void removeCallback(UploadCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * <p>
     * 暂停上传
     * </p>
     * 
     * @param bookGuid
     *            书籍Guid
     */
    public void pauseUpload(String bookGuid) {
        // Restarting stops the running task; the resubmission then skips this book because its
        // state is now 1.
        ensureRunning();
        UploadInfo info = findUpload(bookGuid);
        if (info == null) {
            String path = MXRConstant.APP_ROOT_PATH + bookGuid;
            info = new UploadInfo();
            info.setBookGUID(bookGuid);
            info.setPath(path);
            // An unqueued book still gets an entry, kept in state 1 so it is listed but not
            // uploaded.
            uploadQueue.add(info);
        }
        info.setLoadState(1);
        CacheManager.getInstance().saveLoadState(bookGuid, 1);
        sendListChanged();
        submitPending();
    }

    /**
     * <p>
     * 初始化线程池
     * </p>
     */
    public void ensureExecutor() {
        if (executor == null) {
            idle.set(false);
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * <p>
     * 取消上传
     * </p>
     * 
     * @param bookGuid
     *            书籍Guid
     */
    public void cancelUpload(String bookGuid) {
        // Only a queued book is cancelled; an unknown GUID does nothing.
        UploadInfo canceledInfo = removeUpload(bookGuid);
        if (canceledInfo != null) {
            CacheManager.getInstance().saveLoadState(bookGuid, -3);
            CacheManager.getInstance().saveProgress(bookGuid, 100.0F);
            // List-changed is sent here after every cancel.
            sendListChanged();
            ensureRunning();
            submitPending();
        }
    }

    /**
     * <p>
     * 关闭线程池
     * </p>
     */
    public void shutdownExecutor() {
        // setup stop flag
        idle.set(true);
        // create new flag for new tasks
        idle = new AtomicBoolean(true);
        if (executor != null) {
            // Interrupts the running task and drops tasks still waiting; waits at most one second,
            // then forgets the executor whether or not it has stopped.
            executor.shutdownNow();
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }

    /**
     * <p>
     * 确保开始上传
     * </p>
     */
    public void ensureRunning() {
        // A busy executor is torn down first, which stops its running task through the old flag;
        // the fresh executor starts empty for the caller to refill.
        if (!idle.get())
            shutdownExecutor();
        ensureExecutor();
    }
}
