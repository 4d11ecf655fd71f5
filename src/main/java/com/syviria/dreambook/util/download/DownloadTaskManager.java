package com.syviria.dreambook.util.download;

import android.content.Context;

import com.syviria.dreambook.model.IDownloadListener;

/**
 * The book download queue as the store screens see it: listeners and pausing, served by the
 * app's one queue, DownloadManager2.
 */
public class DownloadTaskManager {
    private static DownloadTaskManager instance = null;
    private final DownloadManager2 queue;

    private DownloadTaskManager(Context context) {
        queue = DownloadManager2.getInstance(context);
    }

    public static synchronized DownloadTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTaskManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The listener is told of progress; it is removed again by its toString(). */
    public void addDownloadListener(IDownloadListener listener) {
        queue.addDownloadListener(listener);
    }

    public void removeDownloadListener(String tag) {
        queue.removeDownloadListener(tag);
    }

    public void pauseDownload(String guid, boolean hideLoadView) {
        queue.pauseDownload(guid, hideLoadView);
    }
}
