/*
 * Download progress and success callbacks carrying a LoadInfor, plus a queue-view refresh hook.
 */
package com.syviria.dreambook.model;

public interface IDownloadListener {
        public void onDownLoading(LoadInfor loadInfor);
        public void onDownloadSuccessful(LoadInfor loadInfor);
        public void onUpdateQueueView();
    }
