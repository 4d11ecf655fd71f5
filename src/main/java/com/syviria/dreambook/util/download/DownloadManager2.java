/*
 * Builds the singleton on first use: it starts a background HandlerThread whose
 * DownloadNotifyHandler delivers queue-change and success callbacks, and creates messageForwarder
 * on the calling thread's Looper, so that first getInstance call must come from a thread with a
 * Looper. Worker messages on messageForwarder carry progress (1), a full disk (-3) or a failure
 * that shuts the queue and may restart it (-1). Almost every queue-editing method calls resetQueue
 * first, which shuts the queue down and reinitialises it, then reorders books and restarts with
 * startAll or startAllQueued. Download listeners are guarded by listenerLock; delete listeners are
 * not.
 */
package com.syviria.dreambook.util.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IBookDeleteListener;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.StatusToast;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.HashMap;

/**
 * Singleton in front of the download queue. It owns the listener maps, throttles queue and
 * progress notifications, and reacts to worker messages that arrive through handleForwardedMessage.
 */
public class DownloadManager2 implements MessageCallback
{
    //绘本下载通知
    private final int queueUpdateWhat = 2;
    /**
     * Message codes for notifyHandler only, separate from the worker codes 1, -1 and -3 read in
     * handleForwardedMessage.
     */
    private final int downloadSuccessWhat = 3;
    /**
     * Smallest gap in milliseconds between two queue-change broadcasts.
     */
    private final int throttleIntervalMillis = 500;

    private Context appContext = null;
    private HashMap<String, IBookDeleteListener> deleteListeners = new HashMap<String, IBookDeleteListener>();
    private HashMap<String, IDownloadListener> downloadListeners = new HashMap<String, IDownloadListener>();
    private static volatile DownloadManager2 instance = null;
    /**
     * Static, but assigned by the constructor, which runs once, and handed out through
     * getMessageForwarder.
     */
    private static MessageForwardHandler messageForwarder = null;
    private DownloadManager downloadQueue = null;
    private DownloadNotifyHandler notifyHandler;
    private Object listenerLock = new Object();
    /**
     * Set by a -1 worker message or setRestartPending and consumed by restartDownloads.
     */
    private boolean restartPending = false;
    /**
     * Last broadcast times used for throttling; starting at 0 lets the first progress and queue
     * notifications go out at once.
     */
    private long lastProgressTime = 0;
    private long lastQueueNotifyTime = 0;


    private DownloadManager2(Context context)
    {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's context.
        appContext = context.getApplicationContext();
        messageForwarder = new MessageForwardHandler(this);
        // Listener callbacks for queue changes and finished downloads run on this background
        // thread, not on the caller's thread.
        HandlerThread mHandlerThread = new HandlerThread("StateHandler");
        mHandlerThread.start();
        notifyHandler = new DownloadNotifyHandler(mHandlerThread.getLooper());
        CacheManager.getInstance().setContext(context);
    }

    public static DownloadManager2 getInstance(Context context)
    {
        // The context argument matters only on the very first call; later calls get the existing
        // instance whatever context they pass.
        if (null == instance)
        {
            synchronized (DownloadManager2.class)
            {
                if (null == instance)
                {
                    instance = new DownloadManager2(context);
                }
            }
        }
        return instance;
    }

    /**
     * The first call creates the queue. Later calls reuse the same DownloadManager object and only
     * call initialize on it.
     */
    private void initQueue()
    {
        // A new DownloadManager is built only once; afterwards resetQueue relies on initialize to
        // reuse it.
        if (downloadQueue == null)
        {
            downloadQueue = new DownloadManager();
        } else
        {
            downloadQueue.initialize();
        }
    }

    public void notifyQueueChanged()
    {
        synchronized (messageForwarder)
        {
            // Removing the pending message first collapses a burst of calls into one delayed
            // broadcast; for example, a last broadcast at 1000 and a call at 1200 give diff 200,
            // so the message is sent 300 ms later, at 1500. lastQueueNotifyTime is updated only on
            // the immediate path.
            notifyHandler.removeMessages(queueUpdateWhat);
            long ts = System.currentTimeMillis();
            long diff = ts - lastQueueNotifyTime;
            if (diff > throttleIntervalMillis)
            {
                lastQueueNotifyTime = ts;
                notifyHandler.sendEmptyMessage(queueUpdateWhat);
            } else
            {
                notifyHandler.sendEmptyMessageDelayed(queueUpdateWhat, throttleIntervalMillis - diff);
            }
        }
    }

    private class DownloadNotifyHandler extends Handler
    {

        public DownloadNotifyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case queueUpdateWhat:
                    synchronized (listenerLock)
                    {
                        // Listeners are called while listenerLock is held, so add and remove calls
                        // from other threads wait until the fan-out ends.
                        for (IDownloadListener listener : downloadListeners.values())
                        {
                            listener.onUpdateQueueView();
                        }
                    }
                    break;
                case downloadSuccessWhat:
                    LoadInfor infor = (LoadInfor) msg.obj;
                    synchronized (listenerLock)
                    {
                        for (IDownloadListener listener : downloadListeners.values())
                        {
                            listener.onDownloadSuccessful(infor);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void handleForwardedMessage(Message msg)
    {
        if (msg == null)
        {
            return;
        }
        switch (msg.what)
        {
            case 1:
                LoadInfor item = (LoadInfor) msg.obj;
                notifyDownloadProgress(item);
                break;
            case -3:
                if (appContext != null)
                {
                    AppUtil.getInstance().showCustomToast(appContext, appContext.getString(R.string.disk_full),
                            Toast.LENGTH_LONG);
                }
                break;
            case -1:
                // Set before the network check, so with no active network the flag stays set and a
                // later restartDownloads call performs the restart.
                restartPending = true;
                if (appContext != null)
                {
                    downloadQueue.shutdown();
                    if (ServiceHub.getInstance().getActiveNetwork(appContext) != null)
                    {
                        restartDownloads();
                    }
                }
                break;
        }
    }

    /**
     * 下载Book
     *
     * @param book
     */

    public synchronized void startDownload(final Book book)
    {
        // Same as enqueueBook with placeLast false.
        enqueueBook(book, false);
    }

    public synchronized void enqueueBook(Book book, boolean placeLast)
    {
        if (downloadQueue == null)
        {
            // The queue is created lazily on the first enqueue.
            initQueue();
        }
        downloadQueue.downloadBook(book, placeLast);
    }

    public synchronized void enqueueBookWithPosition(Book book, boolean placeLast, int position)
    {
        if (downloadQueue == null)
        {
            initQueue();
        }
        // Taken before the queue is reset, so the book that was current can be promoted again
        // after the new one is added.
        LoadInfor info = downloadQueue.getCurrentLoadInfor();
        CacheManager.getInstance().addDownloadRecord(book);
        if (downloadQueue.addDownload(book, placeLast, position))
        {
            // All of this runs only when addDownload accepts the book: auto resume is turned on,
            // the queue is reset, the former current book gets load state 2 and is promoted, and
            // the queue restarts from position.
            downloadQueue.setAutoResume(true);
            resetQueue();
            if (info != null)
            {
                info.setLoadState(2);
                downloadQueue.promoteBook(info.getBookGUID());
            }
            downloadQueue.startAll(position);
        }
    }

    /**
     * 添加删除缓存完成的监听
     *
     * @param listener
     */
    public void addDeleteListener(IBookDeleteListener listener)
    {
        // Keyed by listener.toString(), so removeDeleteListener needs that same string, and two
        // listeners with equal strings replace each other.
        deleteListeners.put(listener.toString(), listener);
    }

    /**
     * 添加下载监听
     *
     * @param listener
     */
    public void addDownloadListener(IDownloadListener listener)
    {
        synchronized (listenerLock)
        {
            // Same toString key as for delete listeners; removeDownloadListener takes that string.
            downloadListeners.put(listener.toString(), listener);
        }
    }

    /**
     * 通知下载进度
     *
     * @param infor
     */
    public void notifyDownloadProgress(LoadInfor infor)
    {
        if (infor == null)
        {
            return;
        }
        // Updates whose part number is 2 are never broadcast; onDownloadFinished skips them the
        // same way.
        if (infor.getPartNum() == 2)
        {
            return;
        }
        long ts = System.currentTimeMillis();
        long diff = ts - lastProgressTime;
        // At most one broadcast per 100 ms; updates inside that window are dropped, not delayed as
        // in notifyQueueChanged. For example, calls at 0, 50 and 120 ms broadcast only at 0 and
        // 120.
        if (diff > 100)
        {
            lastProgressTime = ts;
            synchronized (listenerLock)
            {
                for (IDownloadListener listener : downloadListeners.values())
                {
                    listener.onDownLoading(infor);
                }
            }
        }
    }

    /**
     * 下载成功
     */
    public void onDownloadFinished(final LoadInfor loadInfor, final int position)
    {
        if (loadInfor == null)
        {
            return;
        }
        if (loadInfor.getPartNum() == 2)
        {
            return;
        }

        // The success broadcast goes to the background notify thread, while the toast below runs
        // on messageForwarder's Looper.
        Message msg = notifyHandler.obtainMessage();
        msg.obj = loadInfor;
        msg.what = downloadSuccessWhat;
        notifyHandler.sendMessage(msg);

        //悬浮框显示
        messageForwarder.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A book that was waiting in ShelfUpdateQueue is announced as updated and removed
                // from that queue; any other book is announced as downloaded.
                if (ShelfUpdateQueue.getInstance().remove(loadInfor.getBookGUID()))
                {
                    StatusToast.showViaService(appContext, appContext.getResources().getString(R.string.book_update_finish, loadInfor.getBookName()),
                            Toast.LENGTH_LONG);
                } else
                {
                    StatusToast.showViaService(appContext, appContext.getResources().getString(R.string.book_download_finish, loadInfor.getBookName()),
                            Toast.LENGTH_LONG);
                }
            }
        });
        //如果专辑下载完，激活专辑
        BookCollectionManager.getInstance().activateCollection(loadInfor.getBookGUID());
        //添加数据采集下载记录
        ReadingStatsTracker.getInstance().updateDownload(loadInfor.getBookGUID(), 1, position);
    }

    /**
     * 删除下载监听
     *
     * @param tag
     */
    public void removeDownloadListener(String tag)
    {
        synchronized (listenerLock)
        {
            if (downloadListeners != null)
            {
                downloadListeners.remove(tag);
            }
        }

    }

    /**
     * 删除Book资源
     *
     * @param guid
     */
    public synchronized void deleteBookCache(String guid, boolean isForDeltaUpdate)
    {
        // Auto resume is only set when a queue exists; resetQueue then creates the queue if
        // needed, so downloadQueue is non-null when removeBook runs.
        if (downloadQueue != null)
        {
            downloadQueue.setAutoResume(true);
        }
        resetQueue();
        downloadQueue.removeBook(guid);
        CacheManager.getInstance().deleteBook(guid);
        Logger.logDebug("remove cache prgress of related guid:" + guid + "isForDeltaUpdate:" + isForDeltaUpdate);
        // A delta update keeps the stored book info, hot points and book directory; only the
        // cached progress is removed.
        if (!isForDeltaUpdate) {
            new BookInfoStore().removeBookInfo(appContext, guid);
            // Database and directory deletion run on a new thread, so they can still be running
            // when startAllQueued restarts the queue.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper.getInstance(appContext).deleteHotPoint(guid);
                    String bookDir = ARUtil.getInstance().getAppDir(guid);
                    FileUtils.deleteDirectory(bookDir);
                }
            }).start();
        }
        downloadQueue.startAllQueued();
    }

    /**
     * 下载Book资源 停止所有任务
     *
     * @param guid
     */
    public synchronized void queueBook(String guid, boolean hideLoadView, int position)
    {
        // resetBookState reorders the queue and marks the book, then the whole queue starts from
        // position and the download is recorded in the reading stats.
        resetBookState(guid, hideLoadView);
        downloadQueue.startAll(position);
        ReadingStatsTracker.getInstance().recordDownload(guid, 0, position);
    }

    /**
     * 设置重启状态
     *
     * @param restartPending
     */
    public void setRestartPending(boolean restartPending)
    {
        this.restartPending = restartPending;
    }


    public HashMap<String, IBookDeleteListener> getDeleteListeners()
    {
        return deleteListeners;
    }

    public synchronized void reEnqueueBook(Book book, boolean placeLast, int position)
    {
        enqueueBookWithPosition(book, placeLast, position);
        // The book is enqueued at position and then passed to pauseBook, which resets the queue
        // again and restarts it with startAllQueued.
        pauseBook(book.getGUID(), false);
    }

    /**
     * 返回Context
     *
     * @return
     */
    public Context getContext()
    {
        return appContext;
    }

    /**
     * 删除删除完成的监听
     *
     * @param tag
     */
    public void removeDeleteListener(String tag)
    {
        // tag must be the listener's toString() value used when it was added.
        if (deleteListeners != null)
        {
            deleteListeners.remove(tag);
        }
    }

    /**
     * 暂停下载  停止所有任务
     *
     * @param guid
     */
    public synchronized void pauseBook(String guid, boolean hideLoadView)
    {
        // Same reset as queueBook, but the queue resumes through startAllQueued instead of
        // startAll from a position, and no stats are recorded.
        resetBookState(guid, hideLoadView);
        downloadQueue.startAllQueued();
    }

    public void resetQueue()
    {
        // Any existing queue is shut down before it is reinitialised, so running transfers stop
        // before the caller reorders books.
        if (downloadQueue != null)
        {
            pauseQueue();
        }
        initQueue();
    }

    public MessageForwardHandler getMessageForwarder()
    {
        return messageForwarder;
    }


    public void cancelBook(String guid)
    {
        if (downloadQueue != null)
        {
            // A guid missing from the part queue leaves everything untouched; when no queue exists
            // yet, the method goes on and resetQueue creates one.
            if (downloadQueue.findPartByGuid(guid) == null)
            {
                return;
            }

            downloadQueue.setAutoResume(true);
        }
        resetQueue();
        downloadQueue.removeFromPartQueue(guid);
        downloadQueue.startAllQueued();
    }

    public synchronized void resetBookState(String guid, boolean hideLoadView)
    {
        // The saved book to open is cleared only when hideLoadView is true and such a book is
        // saved.
        if (hideLoadView && !TextUtils.isEmpty(ARUtil.getInstance().getBookNeedOpen(appContext)))
        {
            ARUtil.getInstance().saveBookNeedOpen(appContext, null);
            ARUtil.getInstance().saveBookFromScan(appContext, false);
        }
        resetQueue();
        downloadQueue.resumePaused();
        // A found book gets load state 2 both in memory and in the cache; if it is not in the
        // queue, only the cache gets state 3. A matching part gets state 0.
        LoadInfor info = downloadQueue.promoteBook(guid);
        if (info != null)
        {
            info.setLoadState(2);
            CacheManager.getInstance().saveLoadState(guid, 2);
        } else
        {
            CacheManager.getInstance().saveLoadState(guid, 3);
        }
        LoadInfor partInfor = downloadQueue.promotePart(guid);
        if (partInfor != null)
        {
            partInfor.setLoadState(0);
        }
        notifyQueueChanged();
    }

    public void pauseQueue()
    {
        if (downloadQueue != null)
        {
            downloadQueue.shutdown();
        }
    }

    public synchronized void pauseDownload(String guid, boolean hideLoadView)
    {
        resetQueue();
        // The cached state 1 is saved even when the book is not in the queue.
        CacheManager.getInstance().saveLoadState(guid, 1);
        LoadInfor mainInfor = downloadQueue.findByGuid(guid);
        if (mainInfor != null)
        {
            mainInfor.setLoadState(1);
            // The book gets state 1 with pause reason 1 so it stays paused while the next pending
            // book gets state 2.
            mainInfor.setPauseReason(1);
        }
        LoadInfor loadInfor = downloadQueue.getNextPending();
        if (loadInfor != null)
        {
            loadInfor.setLoadState(2);
        }
        // A queue-change broadcast is sent here only when startAllQueued returns false.
        if (!downloadQueue.startAllQueued())
        {
            notifyQueueChanged();
        }
    }


    public void release()
    {
        // Stops the queue, empties both listener maps and the cached progress, and drops pending
        // messages on messageForwarder; the notify thread and the singleton itself remain.
        pauseQueue();
        synchronized (listenerLock)
        {
            if (downloadListeners != null)
            {
                downloadListeners.clear();
            }
        }
        if (deleteListeners != null)
        {
            deleteListeners.clear();
        }
        CacheManager.getInstance().clearProgress();
        if (messageForwarder != null)
        {
            messageForwarder.removeCallbacksAndMessages(null);
        }
    }

    public void restartDownloads()
    {
        // Acts once per pending flag. The flag is cleared first, so a repeat call does nothing
        // until handleForwardedMessage or setRestartPending sets it again.
        if (restartPending) {
            restartPending = false;
            Logger.logDebug("ctrlRestartDownload");
            // The queue is reset before restartAll so the restart starts from a fresh shutdown and
            // reinitialisation.
            resetQueue();
            downloadQueue.restartAll();
        }
    }
}
