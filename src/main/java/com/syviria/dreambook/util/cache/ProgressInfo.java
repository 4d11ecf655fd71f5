package com.syviria.dreambook.util.cache;

/**
 * Upload progress of one book, passed from the upload thread to the main thread.
 */
public class ProgressInfo {
    private final String bookGuid;
    private final long progress;
    private final long max;
    private final boolean done;

    public ProgressInfo(String bookGuid, long progress, long max, boolean done) {
        this.bookGuid = bookGuid;
        this.progress = progress;
        this.max = max;
        this.done = done;
    }

    public String getBookGuid() {
        return bookGuid;
    }

    public long getProgress() {
        return progress;
    }

    public long getMax() {
        return max;
    }

    public boolean isDone() {
        return done;
    }
}
