/*
 * Loops a cover animation by showing the same frame in every given ImageView, one frame every
 * frameDelay milliseconds. start makes a three-thread pool. The ImageListLoader there maps each
 * key to a resource path through BookParser, adds a Slide in key order and submits one bitmap load
 * per slide. When the bitmap for keys[0] is ready, a message to the handler starts the frame loop,
 * which re-posts itself. The slides list is shared between pool threads and the handler's thread,
 * so it is always accessed under synchronized(slides).
 */
package com.syviria.dreambook.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 动画幻灯片
 */
public class CoverSlideshow {
	/**
	 * In milliseconds, so the loop runs at about 10 frames per second.
	 */
	private final int frameDelay = 100;
	
	private ArrayList<Slide> slides;
	private List<ImageView> imageViews;
	private String[] keys;
	/**
	 * Position in the slides list of the next frame to show; it wraps back to 0 after the last
	 * slide.
	 */
	private int currentIndex;
	private boolean stopped;
	
	public CoverSlideshow(List<ImageView> imageViews, String[] keys) {
		slides = new ArrayList<Slide>();
		stopped = false;
		currentIndex = 0;
		this.imageViews = imageViews;
		this.keys = keys;
	}
	
	public void start() {
		stopped = false;
		// A new pool is made on each start, because stop shuts the previous one down.
		executor = Executors.newFixedThreadPool(3);
		executor.submit(new ImageListLoader());
	}
	
	public void stop() {
		stopped = true;
		// The flag, the executor shutdown and removing pending messages together stop both loading
		// and the frame loop. After that, bitmaps are recycled and the list is cleared under its
		// lock.
		executor.shutdownNow();
		handler.removeMessages(0);
		for (ImageView iv : imageViews) {
			iv.setImageBitmap(null);
		}
		synchronized (slides) {
			for (Slide slide : slides) {
				try {
					if(slide.bitmap != null)
						slide.bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			slides.clear();
			currentIndex = 0;
		}
	}
	
	private class ImageListLoader implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> imageList = BookParser.getInstance().getResourcePaths();
			int len = keys.length;
			for (int i = 0; i < len; i++) {
				// Checked on each key so that a stop during loading ends the scan early.
				if (stopped) break;
				String key = keys[i];
				String path = imageList.get(key);
				// Keys without a resource path are skipped, so list positions can differ from
				// s.index, which keeps the key's position.
				if (!TextUtils.isEmpty(path)) {
					Slide s = new Slide();
					s.index = i;
					s.path = path;
					synchronized (slides) {
						slides.add(s);
					}
					executor.submit(new ImageLoadTask(s));
				}
			}
		}
	}
	
	private class ImageLoadTask implements Runnable {
		private Slide s;
		
		public ImageLoadTask(Slide s) {
			this.s = s;
		}
		
		@Override
		public void run() {
			if (stopped) return;
			
			s.bitmap = ARUtil.getInstance().loadBitmapRgb(s.path);
			// Only the slide built from keys[0] starts the loop; if keys[0] has no path, nothing
			// is sent from here.
			if(s.index == 0) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the slideshow, so
	 * handleMessage and the view updates run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (stopped) return;
			synchronized (slides) {
				if(imageViews.isEmpty() || slides.isEmpty()) return;

				Slide curSlide = slides.get(currentIndex);
				// A slide whose bitmap is not loaded yet is skipped, leaving the previous frame on
				// screen, but the index still moves on.
				if (curSlide.bitmap != null) {
					for (ImageView iv : imageViews) {
						iv.setImageBitmap(curSlide.bitmap);
					}
				}
				// Wraps around, e.g. with 3 slides, index 2 goes back to 0.
				if(currentIndex >= slides.size() - 1) {
					currentIndex = 0;
				} else {
					currentIndex ++;
				}
			}
			// Re-posts itself outside the lock; the stopped check and removeMessages in stop end
			// the chain.
			handler.sendEmptyMessageDelayed(0, frameDelay);
		}
	};
	
	/**
	 * 幻灯片
	 */
	private class Slide implements Comparable<Slide> {
		private int index;
		private String path;
		private Bitmap bitmap;
		
		/**
		 * 根据index判断两个幻灯片哪个在前
		 */
		public int compareByIndex(Slide i) {
			// Orders slides by key position, e.g. index 2 against 5 gives -3.
			return this.index - i.index;
		}

		@Override
		public int compareTo(Slide another) {
			return this.compareByIndex(another);
		}
	}
	
	private ExecutorService executor;
}
