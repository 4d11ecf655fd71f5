/*
 * Draws a view into a reusable ARGB_8888 bitmap and passes that buffer's id to another component
 * as the Intent extra "bitmap_id", which getBitmap later resolves. drawViewToIntent picks or
 * creates a buffer of the view's size and puts the id in the intent at once. It draws the view 100
 * ms later on the view's queue, so the bitmap stays blank until that runnable has run.
 */
package com.syviria.dreambook.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewSnapshotCache {

	private static final ViewSnapshotCache instance = new ViewSnapshotCache();
	
	/**
	 * Access order is true, so each get moves the entry to the end, and findBuffer's last match is
	 * the most recently accessed buffer of that size.
	 */
	private LinkedHashMap<String, Buffer2> buffers = new LinkedHashMap<String, ViewSnapshotCache.Buffer2>(0,0.75f,true);
	
	private class Buffer2 {
		
		private Bitmap bitmap;
		
		private int width;
		
		private int height;
		
		private String id;
		
		private int refCount;
		
		private Buffer2(int width, int height) {
			this.width = width;
			this.height = height;
			// A width or height of 0, e.g. a view not yet laid out, makes createBitmap throw
			// IllegalArgumentException.
			bitmap = Bitmap.createBitmap(this.width, this.height,
					Bitmap.Config.ARGB_8888);
		}
		
		public int getRefCount() {
			return refCount;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
	}
	
	// Reuses the last buffer that is not referenced and has the requested size, otherwise creates a new one
	private Buffer2 findBuffer(int width, int height) {
		Buffer2 buffer = null;
		if (buffers.size() > 0) {
			Buffer2 last = null;
			for (Map.Entry<String, Buffer2> entry : buffers.entrySet()) {
				Buffer2 value = entry.getValue();
				if (value.getRefCount() <= 0 && value.width == width && value.height == height) {
					last = value;
				}
			}
			if (last == null) {
				buffer = createBuffer(width, height);
			} else {
				// Only a buffer of the requested width and height is reused.
				buffer = last;
			}
		} else {
			buffer = createBuffer(width, height);
		}
		return buffer;
	}
	
	private ViewSnapshotCache() {
		
	}

	public static ViewSnapshotCache getInstance() {
		return instance;
	}
	
	private Buffer2 createBuffer(int width, int height) {
		final Buffer2 buffer = new Buffer2(width,  height);
		// Ids come from the millisecond clock, so two buffers created in the same millisecond
		// share an id and the second replaces the first in the map.
		String id = "id_" + System.currentTimeMillis();
		buffer.setId(id);
		buffers.put(id, buffer);
		return buffer;
	}
	
	public Bitmap getBitmap(final String id) {
		final Buffer2 buffer = buffers.get(id);
		if (buffer != null) {
			return buffer.getBitmap();
		}
		return null;
	}
	
	public void drawViewToIntent(final Intent intent, final View view) {
		final Buffer2 buffer = findBuffer(view.getWidth(), view.getHeight());
		final Bitmap bitmap = buffer.getBitmap();
		intent.putExtra("bitmap_id", buffer.getId());
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.draw(new Canvas(bitmap));
			}
		}, 100);
	}
}
