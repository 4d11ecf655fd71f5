/*
 * Plain holder for one download entry: guid, url, save path, total size, downloaded byte count,
 * state and extra text. DownloadJsonStore builds these from its json file and writes guid, url,
 * size, progress and state back, while savePath and extraInfo are not part of that file.
 */
package com.syviria.dreambook.util.download;

/**
 * Download item encapsulating details about the task.
 */
public class DownloadItem {
    /**
     * Every field stays at its default until its setter is called; there is no validation or
     * derived value.
     */
    private String guid = null;
    private String url = null;
    private String savePath = null;
    private long size = 0;             //文件总体大小
    private long progressData = 0; //已下载的文件大小
    /**
     * Starts at -1, but findDownloadItem sets it from download_state, which reads as 0 when that
     * key is missing.
     */
    private int downloadState = -1;   //下载状态
    private String extraInfo = null;    //额外数据

    public String getGuid() {
        return guid;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUrl() {
        return url;
    }

    public void setProgressData(long progressData) {
        this.progressData = progressData;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public long getSize() {
        return size;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public long getProgressData() {
        return progressData;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
