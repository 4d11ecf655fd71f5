/*
 * Keeps bitmaps in one process-wide LRU cache keyed by string and bounded at 10 << 20 = 10,485,760
 * bytes, where each entry is weighed by its byte size. Callers reach the singleton through
 * getInstance and then call putBitmap and getBitmap. clear empties the cache and sets it to null;
 * from then on gets return null and puts are ignored.
 */
package com.syviria.dreambook.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

/**
 * Bitmap缓存
 */
public class BitmapCache {

	private static BitmapCache instance = null;
	
	private LruCache<String, Bitmap> cache = null;
	
	/**
	 * 构造函数
	 */
	private BitmapCache()
	{
		if (null != cache) {
			clear();
		}
		cache = new LruCache<String, Bitmap>(10 << 20 /* capacity */) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return getBitmapSize(bitmap);
			}
		};
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	private static int getBitmapSize(Bitmap bitmap) {
        // getByteCount is used from API 12 on; earlier devices multiply row bytes by height, e.g.
        // 100x50 ARGB_8888 gives 400 * 50 = 20,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
	
	public Bitmap getBitmap(String key){
	    if (null != cache) {
	        Bitmap bitmap = cache.get(key);
	        if (null != bitmap) {
	            return bitmap;
	        }
	    }
		return null;
	}
	
	public void putBitmap(String key, Bitmap bitmap){
		if (!TextUtils.isEmpty(key) && bitmap != null && cache != null) {
			// A key that is already cached keeps its first bitmap; a later put with the same key
			// is dropped.
			if (cache.get(key) == null) {
				cache.put(key, bitmap);
			}
		}
	}
	
	public void clear()
	{
		if(null != cache)
		{
			cache.evictAll();
			cache = null;
		}
	}
	
}
