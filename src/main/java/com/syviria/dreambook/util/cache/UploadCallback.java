/*
 * Receives per-book upload progress and the whole upload queue whenever it changes.
 */
package com.syviria.dreambook.util.cache;

import com.syviria.dreambook.model.UploadInfo;

import java.util.List;

public interface UploadCallback {
    public void onProgress(String bookGuid, long progress, long max, boolean done);

    public void onQueueChanged(List<UploadInfo> infos);
}
