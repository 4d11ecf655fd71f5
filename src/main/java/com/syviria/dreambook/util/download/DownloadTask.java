/*
 * Runs one book's download on a background thread. run() fetches the book details, refreshes the
 * stored resource list through syncBookList, loads the ResBookInfo (for part number 2 it falls
 * back to the parent GUID), filters out files already cached and records the remaining size.
 * submitResFiles then hands each file in state 0 to a two-thread pool. handleFutureErrors waits on
 * every future and turns worker error codes into handler messages, and finishDownload either saves
 * progress and reports failure or marks the book complete. The flags come from the DownloadManager
 * and are passed to every worker, so a pause or stop set elsewhere decides which branch
 * finishDownload takes.
 */
package com.syviria.dreambook.util.download;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.StatusToast;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.StubListRegistry;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 下载内容
 * 加载解析 ResBookInfo
 * 下载文件
 * 下载完成
 */
public class DownloadTask implements Runnable {
    /**
     * Receives the running, active and pause calls and supplies the flags object that this task
     * and its workers share.
     */
    private DownloadManager downloadManager;
    /*
     * 下载的状态标志
     */
    private DownloadBase.DownloadFlags downloadFlow;
    /*
     * 当前下载书籍的下载信息
     */
    private LoadInfor loadInfo;
    /**
     * Stays null until run() loads it. submitResFiles, computeTotalSize and finishDownload
     * dereference it, and run() calls them only after a non-null load.
     */
    private ResBookInfo bookInfo = null;
    /*
     * 上下文对象
     */
    private Context context;

    /**
     * Filled by the list callback in syncBookList. An empty value or the text "null" is treated as
     * no server data.
     */
    private String serverResult;

    /**
     * Receives the negative codes sent by handleFutureErrors, and only the first error of a run is
     * forwarded.
     */
    private MessageForwardHandler handler;

    /**
     * Created with two threads in run(), then shut down and set to null by shutdownExecutor after
     * finishDownload.
     */
    private ExecutorService executor = null;

    /**
     * Set true by the detail callback when the book's press ID is "1". run() reads it after
     * syncBookList, and a part-2 load of such a book is then marked complete without downloading.
     */
    private boolean pressBook = false;

    /**
     * Handed to finishDownload as source and from there to onDownloadFinished.
     */
    private int startMode;

    private final int downloadMode = 2;
    /**
     * Set in submitResFiles and kept until the downloads end. It holds the persisted list of
     * common files that were already downloaded, and is cleared back to null after that.
     */
    private List<ResFile> savedResFiles = null;

    /**
     * The flags are taken from downloadManager, so pausing or stopping through the manager is seen
     * here. The context and handler come from the DownloadManager2 singleton, fetched with a null
     * argument.
     */
    public DownloadTask(DownloadManager downloadManager, LoadInfor loadInfo,
                        int startMode) {
        this.downloadManager = downloadManager;
        this.loadInfo = loadInfo;
        this.downloadFlow = downloadManager.getFlags();
        this.startMode = startMode;
        this.context = DownloadManager2.getInstance(null).getContext();
        handler = DownloadManager2.getInstance(null).getMessageForwarder();
    }

    /**
     * Pauses this book with reason 0 while a network is active. When getActiveNetwork returns null
     * it pauses with reason 2 and marks a restart as pending.
     */
    private void handleNetworkState() {
        NetworkInfo activeNetworkInfo = ServiceHub.getInstance().getActiveNetwork(context);
        int reason = 0;
        if (activeNetworkInfo == null) {
            // 网络断开
            reason = 2;
            DownloadManager2.getInstance(null).setRestartPending(true);
        }
        downloadManager.pauseDownload(loadInfo.getBookGUID(), reason);
    }


    /**
     * 获取书籍列表
     */
    private void syncBookList(BookInfoStore resBookStore) {

        // Part number 2 skips the list refresh entirely, so lazy part loads use whatever JSON is
        // already stored.
        if (loadInfo.getPartNum() != 2) {
            // 非lazy模式
            DownloadListLoader.fetchDownloadList(loadInfo.getBookGUID(), new DownloadListLoader.DownloadListCallback() {

                @Override
                public void onListFailed(VolleyError error) {
                    error.printStackTrace();
                }

                @Override
                public void onListSuccess(String resBookJson) {
                    // A null body counts as a network problem and pauses the download through
                    // handleNetworkState.
                    if (resBookJson != null) {
                        serverResult = resBookJson;
                    } else {
                        handleNetworkState();
                    }
                }
            }, true);

            // network not good...
            if (TextUtils.isEmpty(serverResult) || "null".equals(serverResult)) {
                //本地无缓存
                if (StringUtil.isEmpty(resBookStore
                        .getBookJson(context, loadInfo.getBookGUID()))) {
                    // With no server data and no cached JSON, the cached entry for this GUID is
                    // dropped and the download paused. If local JSON exists, nothing happens here
                    // and run() goes on with the stored copy.
                    CacheManager.getInstance().deleteBook(
                            loadInfo.getBookGUID());
                    handleNetworkState();
                }
            } else {
                // 本地无缓存,直接存储下来
                if (!resBookStore.isStoredBookValid(context,
                        loadInfo.getBookGUID())) {
                    // The stored JSON is missing or invalid, so the cached entry is discarded and
                    // the server JSON is saved as received.
                    CacheManager.getInstance().deleteBook(
                            loadInfo.getBookGUID());
                    resBookStore.saveBookJson(context, loadInfo.getBookGUID(),
                            serverResult);
                } else {
                    // 本地有
                    String resBookInfoStr = resBookStore.getBookJson(context, loadInfo.getBookGUID());
                    if (StringUtil.isNotEmpty(resBookInfoStr)) {
                        // The stored info is parsed only to check the preview flag. A preview book
                        // keeps its stored JSON unmerged. Any other book, or one whose stored JSON
                        // does not parse, gets its file states merged with the server list.
                        ResBookInfo localResBookInfo = resBookStore.loadBookInfo(context, loadInfo.getBookGUID(), true);
                        // 不是预览,特征文件大小为0也可以下载...
                        if (null == localResBookInfo || !localResBookInfo.isPreviewBook()) {
                            resBookStore.syncFileStates(context, resBookInfoStr, serverResult,
                                    loadInfo.getBookGUID());
                        }

                    }
                }
            }
        }
    }

    /**
     * 包括：
     * 单本书下载完成
     * 被暂停
     * 下载异常
     */
    private void finishDownload(BookInfoStore resBookStore, boolean downloadError, int source) {
        // The running flag is cleared first, so it is cleared even when the database lookup below
        // returns early.
        downloadManager.setRunning(false);
        Log.d("start_download_book_dR", loadInfo.getBookGUID());
        Book book = DatabaseHelper.getInstance(context).findBookByGuid(loadInfo.getBookGUID());
        // When neither this GUID nor the GUID derived by fromPartGuid is in the database, nothing
        // is saved, broadcast or finished.
        if (book == null) {
            String guid = CacheManager.fromPartGuid(loadInfo
                    .getBookGUID());
            // 数据库中找不到该书则不再继续
            if (DatabaseHelper.getInstance(context)
                    .findBookByGuid(guid) == null) {
                return;
            }
        }
        // A pause or an error saves progress only if the task was not stopped. A stopped task
        // falls through this branch without saving anything.
        if (downloadFlow.isPaused() || downloadError) {
            if (!downloadFlow.isStopped()) {
                if (book != null) {
                    // 保存进度
                    CacheManager.getInstance().saveLoadState(
                            book.getGUID(), 1);
                    // The percent is cached bytes over the size computed in run(). For example, 30
                    // cached bytes of a 120-byte book gives 25.0.
                    book.setDownloadPercent(CacheManager
                            .getInstance().getProgress(
                                    bookInfo.getBookGuid()) * 100.0f / ((float) loadInfo
                            .getBookSize()));
                    DatabaseHelper.getInstance(context).updateBook(book);
                    Logger.logDebug("pause or exception save obook");
                }
                // Only errors, not plain pauses, send the fail broadcast with the GUID and show
                // the failure toast with the book name.
                if (downloadError) {
                    Intent broadIntent = new Intent();
                    broadIntent.setAction(".download_fail");
                    broadIntent.putExtra("guid", loadInfo.getBookGUID());
                    context.sendBroadcast(broadIntent);
                    StatusToast.showViaService(context, context.getResources().getString(
                                            R.string.book_download_fail,
                                            bookInfo.getBookName()), 0);
                }
            }
        } else {
            // A part-2 load only records load state 3 and marks its files done. The full-book
            // branch also clears the cache, updates the database row and notifies the manager.
            if (loadInfo.getPartNum() == 2) {
                loadInfo.setLoadState(3);
                CacheManager.getInstance().saveLoadInfor(loadInfo);
                resBookStore.updateFileState(context, bookInfo, 1);
            } else {
                Logger.logDebug("finish download");
                Logger.logDebug("cache size:" + CacheManager.getInstance().getProgress(bookInfo.getBookGuid()));
                Logger.logDebug("real size:" + loadInfo.getBookSize());
                downloadManager.removeInfor(loadInfo);
                CacheManager.getInstance().updateProgress(
                        bookInfo.getBookGuid(), loadInfo.getBookSize(), true);
                resBookStore.updateFileState(context, bookInfo, 1);
                // The registry is reset only for completed, unstopped downloads on supported
                // devices whose book type is not "4".
                if (!downloadFlow.isStopped() && StubListRegistry.getInstance().isSupported(context) && !"4".equals(bookInfo.getBookType())) {
                    StubListRegistry.getInstance().setTimeout(context, 0);
                    StubListRegistry.getInstance().setEnabled(context, false);
                }
                CacheManager.getInstance().deleteBook(bookInfo.getBookGuid());
                if (book != null) {
                    book.setDownloadPercent(100.0f);
                    book.setLoadState(3);
                    book.setCreaterUserID(resBookStore.getPublishId(
                            context, bookInfo.getBookGuid()));
                    DatabaseHelper.getInstance(context).updateBook(book);
                }
                // A stopped task does not trigger a queue change, but onDownloadFinished below
                // runs either way.
                if (!downloadFlow.isStopped()) {
                    DownloadManager2.getInstance(null).notifyQueueChanged();
                }
                // 退出 finish
                DownloadManager2.getInstance(null)
                        .onDownloadFinished(loadInfo, source);

                EventTracker.getInstance(context).saveDataEntry(
                        bookInfo.getBookGuid(),
                        String.valueOf(DatabaseHelper.getInstance(context)
                                .findLoginUserId()));
            }
        }
    }

    /**
     * Submits one FileDownloadWorker per file in state 0 and appends each future to futures in
     * list order. Common files, by publisher or type, go to a shared path and are tracked in
     * savedResFiles. Other files go into the book's own directory.
     */
    private void submitResFiles(List<Future<ThreadPoolFeedback>> futures)  {
        List<ResFile> resFiles = bookInfo.getResFileList();
        String curLastModifyDate = bookInfo.getCreateTime();
        String updateTimeStr = ARUtil.getInstance().stripDateSeparators(curLastModifyDate);
        // 单次下载保留的文件
        savedResFiles = (List<ResFile>) FileObjectStore.readObjectFile(this.context, ".file_saved_res_list");
        // No list has been written yet, so every common file is treated as new.
        if (null == savedResFiles)
            savedResFiles = new ArrayList<ResFile>();

        for (ResFile resFile : resFiles) {
            if (resFile.getFileState() == 0) {
                // The book's create time, with its date separators stripped, is appended to each
                // file URL.
                String fileUrl = resFile.getUrl() + updateTimeStr;

                String filePath;
                // 特殊的文件保存,不依赖书籍
                if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) ||
                        ResFile.FILE_TYPE_COMMON == resFile.getFileType()) {
                    filePath = AppUtil.getInstance().getResFilePath(resFile);

                    String rootPath = AppUtil.getInstance().getResFileDirPath(resFile);
                    File file = new File(rootPath);
                    // 增量还是要删除才下载
                    if (file.exists() && savedResFiles.contains(resFile)) {
                        int i = savedResFiles.indexOf(resFile);
                        ResFile savedFile = savedResFiles.get(i);
                        String md5 = resFile.getMd5();
                        String oldMd5 = savedFile.getMd5();
                        if (!md5.equals(oldMd5)) {
                            savedResFiles.remove(i);
                        } else continue;
                    }

                    // The entry is added before its download finishes. run() persists the list
                    // only when no error occurred and the task was not paused.
                    savedResFiles.add(resFile);
                } else {
                    filePath = AppUtil.getInstance().getFilePathInDir(resFile.getUrl(), bookInfo.getBookGuid());
                }
                Future<ThreadPoolFeedback> threadPoolFeedbackFuture
                        = executor.submit(new FileDownloadWorker(downloadManager, downloadFlow, fileUrl,
                        filePath, bookInfo.getBookGuid(), resFile));
                futures.add(threadPoolFeedbackFuture);
            }
        }
    }

    /**
     * @return 计算书籍大小
     */
    private long computeTotalSize() {
        long loadedSize = 0L;
        // Non-preview books sum the sizes of files still in state 0 after filtering, so files of
        // 10 and 20 bytes give 30. Preview books use the total size reported by ResBookInfo.
        if (!bookInfo.isPreviewBook()) {
            List<ResFile> resFiles = bookInfo.getResFileList();
            for (ResFile resFile : resFiles) {
                if (resFile.getFileState() == 0) {
                    loadedSize += resFile.getSize();
                }
            }
        } else {
            loadedSize = bookInfo.getTotalSize();
        }
        return loadedSize;
    }

    /**
     * 等待子线程执行完毕
     * 判断执行结果
     *
     * @param lists future列表
     * @return 在下载过程中是否发生异常
     */
    private boolean handleFutureErrors(List<Future<ThreadPoolFeedback>> lists) {
        // Waits on every future in order, even after an error, so the method returns only once all
        // workers end. Codes -5 and -3 send -2, -4 sends -3, and -2 and -1 send -1. Code -6 sends
        // nothing, and codes outside the switch count as success. Only the first error sends a
        // message, so futures returning -4 then -1 send only -3.
        boolean downloadError = false;
        for (Future<ThreadPoolFeedback> threadPoolFeedbackFuture : lists) {
            try {
                ThreadPoolFeedback feedback = threadPoolFeedbackFuture.get();
                if (feedback != null
                        && feedback.getErrorCode() != 0) {
                    switch (feedback.getErrorCode()) {
                        case -6:
                            downloadError = true;
                            break;
                        case -5:
                        case -3:
                            if (handler != null && !downloadError) {
                                handler.sendEmptyMessage(-2);
                            }
                            downloadError = true;
                            break;
                        case -4:
                            if (handler != null && !downloadError) {
                                handler.sendEmptyMessage(-3);
                            }
                            downloadError = true;
                            break;
                        case -2:
                            if (handler != null && !downloadError) {
                                handler.sendEmptyMessage(-1);
                            }
                            downloadError = true;
                            break;
                        case -1:
                            if (handler != null && !downloadError) {
                                handler.sendEmptyMessage(-1);
                            }
                            downloadError = true;
                            break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                downloadError = true;
            } catch (ExecutionException e) {
                e.printStackTrace();
                if (handler != null && !downloadError) {
                    handler.sendEmptyMessage(-2);
                }
                downloadError = true;
            } catch (Exception e) {
                e.printStackTrace();
                downloadError = true;
            }
        }
        return downloadError;
    }

    private void shutdownExecutor() {
        // 下载结束后,清空线程池
        if (executor != null) {
            // shutdownNow interrupts any worker still running. Setting the field to null releases
            // the pool, and the next run() creates its own.
            executor.shutdownNow();
            executor = null;
        }
    }


    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // A task already stopped returns before touching any state, so running, the active book
        // and the pool are left as they were.
        if (downloadFlow.isStopped()) {
            Log.d("DownloadBook_Task", loadInfo.getBookName() + " |  mDownloadFlow.isClosed()");
            return;
        }
        Log.d("start_download_book", loadInfo.getBookGUID());
        // 获取书籍详情
        if (loadInfo.getPartNum() != 2) {
            // Saves the book and puts it ahead of all others by setting its order index to the
            // current minimum minus one; a minimum of 5 gives 4.
            BookDetailLoader.fetchBookDetail(loadInfo.getBookGUID(), new BookDetailLoader.BookDetailCallback() {
                @Override
                public void onDetailSuccess(Book book) {
                    if (book != null) {
                        DatabaseHelper.getInstance(context).saveBook(book);
                        // 根据minIndex减少一
                        book.setOrderIndex(BookOrderDao.getInstance().getMinOrderIndex(context) - 1);
                        BookOrderDao.getInstance().updateOrderIndex(context, book);
                        if ("1".equals(book.getPressID())) {
                            pressBook = true;
                        }
                    }
                }

                @Override
                public void onDetailFailed(VolleyError error) {

                }
            }, true);
        }

        downloadManager.setCurrentLoadInfor(loadInfo);
        executor = Executors.newFixedThreadPool(2);
        // The book is made active and the running flag set before syncBookList, so a pause from
        // handleNetworkState there applies to this book.
        downloadManager.switchActive(loadInfo.getBookGUID());
        downloadManager.setRunning(true);
        BookInfoStore resBookStore = new BookInfoStore();
        syncBookList(resBookStore);
        // Loaded after syncBookList, so the stored JSON already reflects any server list that was
        // merged or saved.
        bookInfo = resBookStore.loadBookInfo(context,
                loadInfo.getBookGUID(), true);
        // Both early returns clear running by hand, because finishDownload is not reached. A full
        // book pauses at once with reason 0, while a part-2 load first retries with the parent
        // GUID from fromPartGuid.
        if (bookInfo == null) {
            if (loadInfo.getPartNum() != 2) {
                downloadManager.pauseDownload(loadInfo.getBookGUID(),
                        0);
                downloadManager.setRunning(false);
                Logger.logError("mResBookInfo == null" + "...pauseDownload");
                return;
            } else {
                String partGuid = CacheManager.fromPartGuid(loadInfo
                        .getBookGUID());
                bookInfo = resBookStore.loadBookInfo(context, partGuid, true);
                if (bookInfo == null) {
                    downloadManager.pauseDownload(loadInfo.getBookGUID(),
                            0);
                    downloadManager.setRunning(false);
                    Logger.logError("mResBookInfo == null" + "...pauseDownload");
                    return;
                }
            }
        }

        // A press book of part 2 is marked state 3 and saved without downloading. A press book of
        // any other part number skips filtering and downloads every file in state 0.
        if (pressBook) {
            // 设置完成
            if (loadInfo.getPartNum() == 2) {
                loadInfo.setLoadState(3);
                CacheManager.getInstance().saveLoadInfor(loadInfo);
                return;
            }
        } else {
            // Part 2 filters the list in place and part 1 uses filterFiles. Other part numbers
            // keep every listed file.
            if (loadInfo.getPartNum() == 2) {
                // 边读边下,排除已下载的文件
                CacheManager.getInstance().filterInPlace(
                        bookInfo.getResFileList());
            } else if (loadInfo.getPartNum() == 1) {
                CacheManager.getInstance().filterFiles(
                        bookInfo.getResFileList());
            }
        }

        // The size is computed after filtering, so it counts only files still to fetch. Only part
        // 1 writes it to the database.
        loadInfo.setBookSize(computeTotalSize());
        if (loadInfo.getPartNum() == 1) {
            DatabaseHelper.getInstance(context).updateTotalSize(loadInfo.getBookGUID(), loadInfo.getBookSize());
        }
        // 新建线程下载资源文件
        List<Future<ThreadPoolFeedback>> lists = new ArrayList<Future<ThreadPoolFeedback>>();
        submitResFiles(lists);
        // Blocks until every submitted worker has ended.
        boolean downloadError = handleFutureErrors(lists);
        // The list is persisted only when every submitted file finished downloading.
        if (!downloadError && !downloadFlow.isPaused()) {
            FileObjectStore.writeObjectFile(this.context, savedResFiles, ".file_saved_res_list");
        }
        // Cleared so the next run reads the list again from the file.
        savedResFiles = null;
        // 设置完成或暂停
        finishDownload(resBookStore, downloadError, startMode);
        shutdownExecutor();
        Logger.logDebug("finish close flow---2");

    }
}
