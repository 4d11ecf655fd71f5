/*
 * Holds one media entry: its file path, display name and timestamp, plus optional duration, size,
 * pixel dimensions, MIME type and media type. Equality and hashing both use only the path, so two
 * items with the same path count as one in lists and hash collections.
 */
package me.nereo.multi_image_selector.bean;

import android.text.TextUtils;

public class ImageItem {
    public String path;
    public String name;
    public long dateTime;
    public long duration;
    public long size;
    public String mimeType;
    public int width;
    public int height;
    public int mediaType;
    public ImageItem(String path, String name, long dateTime) {
        this.path = path;
        this.name = name;
        this.dateTime = dateTime;
    }

    public ImageItem(String path, String name, long dateTime, int mediaType) {
        this.path = path;
        this.name = name;
        this.mediaType = mediaType;
        this.dateTime = dateTime;
    }

    public ImageItem(String path, String name, long dateTime, long duration,long size,int width,int height,String mimeType,int mediaType) {
        this.path = path;
        this.name = name;
        this.dateTime = dateTime;
        this.duration = duration;
        this.size = size;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
    }

    /**
     * Paths are compared with TextUtils.equals, so two null paths count as equal, matching
     * hashCode's 0 for null. An argument of another type throws ClassCastException, which is
     * logged before falling back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageItem other = (ImageItem) o;
            return TextUtils.equals(this.path,other.path);
        }catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: items with equal paths hash alike.
        return path == null ? 0 : path.hashCode();
    }
}
