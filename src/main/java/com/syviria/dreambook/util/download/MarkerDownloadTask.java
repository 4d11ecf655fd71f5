/*
 * Downloads the zip archives of markers whose folders are missing from the book's app directory.
 * downloadAround fills pendingMarkers outward from a starting index. startDownload then submits
 * one worker per pending marker to a single-thread pool without waiting on them. stopDownload
 * marks the flags paused and stopped and shuts the pool down. ResBookInfo is loaded once in the
 * constructor, so a book with no stored info makes every startDownload log and return.
 */
package com.syviria.dreambook.util.download;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads the resources of markers whose folders are missing, starting at a given marker.
 */
public class MarkerDownloadTask extends DownloadBase {
    private ExecutorService executor;
    private Context context;
    private ResBookInfo bookInfo = null;
    private MessageForwardHandler handler;
    /**
     * Cleared and refilled by each downloadAround call, and read by startDownload in the order it
     * was filled.
     */
    private ArrayList<Marker> pendingMarkers;
    private String bookGuid;
    private BookInfoStore resBookStore;
    private LoadInfor loadInfo;

    /**
     * This task owns a new DownloadFlags and passes it, along with itself, to each worker. The
     * handler comes from the DownloadCoordinator singleton.
     */
    public MarkerDownloadTask(String bookGuid) {
        pendingMarkers = new ArrayList<Marker>();
        this.bookGuid = bookGuid;
        this.context = MainApplication.getInstance();
        this.loadInfo = new LoadInfor();
        this.loadInfo.setBookGUID(this.bookGuid);
        this.flags = new DownloadFlags();
        resBookStore = new BookInfoStore();
        bookInfo = resBookStore.loadBookInfo(context, this.bookGuid, true);
        handler = DownloadCoordinator.getInstance().getMessageForwarder();
    }

    /**
     * Check if a marker's resource folder exists; if not, queue it for download.
     * @param marker the marker to queue if missing
     */
    private void queueMissingMarker(Marker marker) {
        String appDir = ARUtil.getInstance().getAppDir(this.bookGuid);
        // A marker counts as present when a file or folder with its folder name exists directly
        // under the book's app directory.
        String filePath = appDir + File.separator + marker.getFolderName();
        if (!FileUtils.fileExists(filePath)) {
            pendingMarkers.add(marker);
        }
    }

    /**
     * Submit zip files for all pending markers to the download executor.
     * @param lists output list to collect submitted download futures
     */
    private void submitMarkedFiles(List<Future<ThreadPoolFeedback>> lists) {
        // For each pending marker, the first resource whose file name, without its path, equals
        // the folder name plus ".zip" is submitted. A marker with no such resource is skipped, and
        // file states are not checked.
        List<ResFile> resFiles = bookInfo.getResFileList();
        String curLastModifyDate = bookInfo.getCreateTime();
        String updateTimeStr = ARUtil.getInstance().stripDateSeparators(curLastModifyDate);
        for (Marker marker : pendingMarkers) {
            for (ResFile resFile : resFiles) {
                String fileName = FileUtils.getFileNameFromPath(resFile.getFileName());
                if (fileName.equals(marker.getFolderName() + ".zip")) {
                    // The URL and path rules are the same as in DownloadTask: the create time
                    // without separators is appended, and common files use the shared path.
                    String fileURL = resFile.getUrl() + updateTimeStr;
                    String filePath;
                    if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) ||
                            ResFile.FILE_TYPE_COMMON == resFile.getFileType()) {
                        filePath = AppUtil.getInstance().getResFilePath(resFile);
                    } else {
                        filePath = AppUtil.getInstance().getFilePathInDir(resFile.getUrl(), bookInfo.getBookGuid());
                    }
                    Future<ThreadPoolFeedback> threadPoolFeedbackFuture = executor.submit
                            (new FileDownloadWorker(MarkerDownloadTask.this, flags, fileURL,
                                    filePath, bookInfo.getBookGuid(), resFile));
                    lists.add(threadPoolFeedbackFuture);
                    break;
                }
            }
        }
    }

    @Override
    public void pauseDownload(String guid, int reason) {
        // Ignores guid and reason and only forwards message -2 to the coordinator's handler.
        handler.sendEmptyMessage(-2);
    }

    @Override
    public LoadInfor getCurrentLoadInfor() {
        return loadInfo;
    }

    /**
     * @param markerIndex 起始 marker 在列表中的位置
     * @param markers marker 列表
     */
    public void downloadAround(int markerIndex, ArrayList<Marker> markers) {
        // Queues the start marker, then checks one marker after and one before it each round until
        // both ends are passed. Index 2 of 5 checks 2, 3, 1, 4 and 0. An empty list or an
        // out-of-range index throws from markers.get.
        int size = markers.size();
        pendingMarkers.clear();
        queueMissingMarker(markers.get(markerIndex));
        int next = markerIndex, pre = markerIndex;
        do {
            next++;
            if (next < size) {
                queueMissingMarker(markers.get(next));
            }
            pre--;
            if (pre >= 0) {
                queueMissingMarker(markers.get(pre));
            }
        } while (next < size || pre >= 0);
    }

    public void startDownload() {
        // An empty queue returns before the pool is created.
        if (pendingMarkers.isEmpty()) {
            return;
        }
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        // The pool is created before this check, so it survives for a later call even when
        // bookInfo is null.
        if (bookInfo == null) {
            Logger.logError("mResBookInfo == null" + "...pauseDownload");
            return;
        }
        flags.running = true;
        List<Future<ThreadPoolFeedback>> lists = new ArrayList<Future<ThreadPoolFeedback>>();
        // Futures are not awaited. File states are set to 1 as soon as the files are submitted,
        // and any exception from that update is logged.
        submitMarkedFiles(lists);
        try {
            BookInfoStore bookInfoStore = new BookInfoStore();
            bookInfoStore.updateFileState(context, bookInfo, 1);
        } catch (Exception e) {
            Logger.logError("updateFileState failed: " + e);
        }
    }

    public void stopDownload() {
        flags.running = false;
        flags.paused = true;
        // Unlike the read-through task, this also sets stopped.
        flags.stopped = true;
        if (executor != null) {
            // pendingMarkers is not cleared, so a later startDownload without a new downloadAround
            // submits the same markers to a new pool.
            executor.shutdownNow();
            executor = null;
        }
    }
}
