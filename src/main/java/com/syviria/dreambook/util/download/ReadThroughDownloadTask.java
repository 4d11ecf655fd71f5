/*
 * Downloads a book's single read-through archive. Each startDownload call loads the stored
 * ResBookInfo, then submits the first resource whose file name contains "readThrough.zip" to a
 * one-thread pool without waiting for it. If no such resource exists, the task stops itself. This
 * task owns its flags object and hands it, along with itself, to the worker.
 */
package com.syviria.dreambook.util.download;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ReadThroughDownloadTask extends DownloadBase {
    private ExecutorService executor;
    private Context context;
    private ResBookInfo bookInfo = null;
    private String bookGuid;
    private LoadInfor loadInfo;

    /**
     * The LoadInfor holds only the GUID, and getCurrentLoadInfor returns that same object.
     */
    public ReadThroughDownloadTask(String bookGuid) {
        this.bookGuid = bookGuid;
        this.context = MainApplication.getInstance();
        this.loadInfo = new LoadInfor();
        this.loadInfo.setBookGUID(this.bookGuid);
        this.flags = new DownloadFlags();
    }

    /**
     * Submit the read-through file to the download executor; stops the download if the book has none.
     * @param lists output list to collect submitted download futures
     */
    private void submitReadThroughFile(List<Future<ThreadPoolFeedback>> lists) {
        List<ResFile> resFiles = bookInfo.getResFileList();
        String curLastModifyDate = bookInfo.getCreateTime();
        String updateTimeStr = ARUtil.getInstance().stripDateSeparators(curLastModifyDate);
        boolean found = false;
        for (ResFile resFile : resFiles) {
            // A substring match, so any path ending in or containing "readThrough.zip" qualifies.
            // Only the first match is submitted.
            if (resFile.getFileName().contains("readThrough.zip")) {
                // The create time without date separators is appended to the URL, and common files
                // use the shared path, as in DownloadTask.
                String fileURL = resFile.getUrl() + updateTimeStr;
                String filePath;
                if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) ||
                        ResFile.FILE_TYPE_COMMON == resFile.getFileType()) {
                    filePath = AppUtil.getInstance().getResFilePath(resFile);
                } else {
                    filePath = AppUtil.getInstance().getFilePathInDir(resFile.getUrl(), bookInfo.getBookGuid());
                }
                Future<ThreadPoolFeedback> threadPoolFeedbackFuture = executor.submit
                        (new FileDownloadWorker(ReadThroughDownloadTask.this, flags, fileURL,
                                filePath, bookInfo.getBookGuid(), resFile));
                lists.add(threadPoolFeedbackFuture);
                found = true;
                break;
            }
        }
        if (!found) {
            // Nothing was submitted, so stopping sets running back to false and shuts down and
            // drops the pool created in startDownload.
            stopDownload();
        }
    }

    public void startDownload() {
        // The pool is kept across calls until stopDownload drops it.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        BookInfoStore resBookStore = new BookInfoStore();
        // Loaded on every start, so each call uses the latest stored resource list. A missing
        // entry logs and returns before running is set.
        bookInfo = resBookStore.loadBookInfo(context, bookGuid, true);
        if (bookInfo == null) {
            Logger.logError("mResBookInfo == null" + "...pauseDownload");
            return;
        }
        flags.running = true;
        List<Future<ThreadPoolFeedback>> lists = new ArrayList<Future<ThreadPoolFeedback>>();
        submitReadThroughFile(lists);
    }

    /**
     * Does nothing, so a pause request leaves the flags and the pool unchanged.
     */
    @Override
    public void pauseDownload(String guid, int reason) {

    }

    @Override
    public LoadInfor getCurrentLoadInfor() {
        return loadInfo;
    }

    /**
     * Leaves stopped unset. Shutting the pool down interrupts the running worker, and a later
     * startDownload creates a new pool.
     */
    public void stopDownload() {
        flags.running = false;
        flags.paused = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
