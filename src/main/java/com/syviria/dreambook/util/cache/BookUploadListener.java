/*
 * UploadService calls this on the main thread after a book's upload succeeds.
 */
package com.syviria.dreambook.util.cache;

public interface BookUploadListener {
    public void onBookChanged(String bookGuid, int bookSource, String avatarUrl);
}
