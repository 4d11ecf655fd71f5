/*
 * Holds one process-wide upload record (file path, storage key, finished flag, retry count) behind
 * a lazily created instance.
 */
package com.syviria.dreambook.util.cache;

public class UploadSession {
    private int retryCount = 0;
    private static UploadSession instance;
    private boolean finished = false;
    private String filePath;
    private String fileKey = "";

    public static UploadSession getInstance() {
        if (instance == null)
            instance = new UploadSession();
        return instance;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Returns every field to its starting value, with the key set back to an empty string rather
     * than null.
     */
    public void reset() {
        this.retryCount = 0;
        this.fileKey = "";
        this.filePath = null;
        this.finished = false;
    }

    public void setFileKey(String key) {
        this.fileKey = key;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getFileKey() {
        return this.fileKey;
    }
}
