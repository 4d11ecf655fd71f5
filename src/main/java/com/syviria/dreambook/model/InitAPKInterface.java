/*
 * Callbacks for an APK download: progress as done and total counts, success and failure.
 */
package com.syviria.dreambook.model;

public interface InitAPKInterface {

    /**
     * 下载完成
     */
    public void downloadFinished();

    /**
     * 更新下载进度
     */
    public void updateProgressBar(long process, long total);

    /**
     * 下载失败
     */
    public void downloadFailed();

}
