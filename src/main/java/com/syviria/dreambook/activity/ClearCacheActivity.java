/*
 * Shows and clears two caches. The first is the topic directories plus a recommend-topic file; the
 * second is the per-book directories under the app root. onCreate starts a thread that collects
 * both path lists and sums their sizes. Workers post codes 0 to 3 to a handler that updates the
 * views on the main thread. The path lists are shared between threads, so building and copying
 * them happens under the activity's lock. Clearing the book cache also deletes every shelf book
 * through BookOrderDao and finally posts a shelf-change event.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 清理缓存的页面
 */
public class ClearCacheActivity extends ToolbarActivity implements View.OnClickListener {

	private RelativeLayout dreamGroupLayout;
	private TextView dreamGroupSizeView;
	private RelativeLayout bookStoreLayout;
	private TextView bookStoreSizeView;
	
	/**屏蔽双击事件，限定800毫秒*/
	private long lastClickTime;
	
	/**
	 * Rebuilt under the activity lock. Read by the size calculation and, through a locked copy, by
	 * the clearing threads.
	 */
	private List<String> dreamGroupPaths;
	private List<String> bookCachePaths;
	
	/**
	 * Written on a worker before its message is sent, and read in updateUi on the main thread.
	 */
	private String dreamGroupSizeText;
	private String bookStoreSizeText;
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there.
	 */
	private Handler handler = new ActivityHandler(this);
	
	

	// 静态内部类避免 handler内存泄露
	private static class ActivityHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected. Messages arriving afterwards are
		 * dropped.
		 */
		private final WeakReference<ClearCacheActivity> activityRef;

		public ActivityHandler(ClearCacheActivity activity) {
			activityRef = new WeakReference<ClearCacheActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() != null && msg != null) {
				activityRef.get().updateUi(msg);
			}
		}
	}

	/**字节大小转换为带单位的文字类型*/
	private String formatSize(long size) {
		// The comparisons are strict. 1536 gives "1.50KB", exactly 1024 gives "<1KB", and 0 gives
		// an empty string, which leaves the size view blank. The number format follows the default
		// locale.
		if (size - 1073741824L > 0) {
			return String.format("%.2f", size / 1073741824.0) + "GB";
		} else if (size - 1048576L > 0) {
			return String.format("%.2f", size / 1048576.0) + "MB";
		} else if (size - 1024L > 0) {
			return String.format("%.2f", size / 1024.0) + "KB";
		} else if (size != 0) {
			return "<1KB";
		} else {
			return "";
		}
	}

	private void bindViews() {
		dreamGroupLayout = (RelativeLayout) findViewById(R.id.rl_clear_dream_group);
		dreamGroupSizeView = (TextView) findViewById(R.id.tv_dream_group_cache_size);
		bookStoreLayout = (RelativeLayout) findViewById(R.id.rl_clear_book_store);
		bookStoreSizeView = (TextView) findViewById(R.id.tv_book_store_cache_size);
	}
	
	private void updateUi(Message msg){
		if(msg != null) {
			switch (msg.what) {
			case 0://更新热门话题文件夹大小
				dreamGroupSizeView.setText(dreamGroupSizeText);
				break;
			case 1://更新书城文件夹大小
				bookStoreSizeView.setText(bookStoreSizeText);
				break;
			case 2://清空热门话题数据
				// After clearing, the size is hidden, not recomputed.
				dreamGroupSizeView.setVisibility(View.INVISIBLE);
				break;
			case 3://清空本地书籍数据
				AppBus.getInstance().post(new BusShelfChange());//通知我的书籍，刷新书架
				bookStoreSizeView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}

	private void calculateCacheSizes() {
		// Both sums run on one thread, topics first, so message 0 is sent before message 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				calculateDreamGroupSize();
				calculateBookStoreSize();
			}
		}).start();
	}

	private void setListeners() {
		dreamGroupLayout.setOnClickListener(this);
		bookStoreLayout.setOnClickListener(this);
	}

	/**计算热门话题的缓存大小*/
	private void calculateDreamGroupSize() {
		//创建计算缓存路径
		collectDreamGroupPaths();
		long totalSize = 0;
		for (String path: dreamGroupPaths) {
			totalSize += FileUtils.getTotalSize(new File(path));
		}
		dreamGroupSizeText = formatSize(totalSize);
		if(handler != null){
			handler.sendEmptyMessage(0);
		}
	}

	private synchronized void collectDreamGroupPaths() {
		// A new list is assigned and filled while the lock is held. A clearing thread copying the
		// list therefore waits until the list is complete.
		dreamGroupPaths = new ArrayList<String>();
		listDreamGroupDirs();
		addRecommendTopicPath();
	}
	
	private void listDreamGroupDirs() {
		File root = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH);
		// Only subdirectories count. listFiles returns null for a missing or unreadable root, and
		// then nothing is added.
		File[] files = root.listFiles();
		if (files != null) {
			try {
				for (File file : files) {
					if (file != null && file.isDirectory()) {
						dreamGroupPaths.add(file.getCanonicalPath());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addRecommendTopicPath() {
		File path = new File(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
		if (path != null) {
			try {
				// The file path is added whether or not the file exists.
				dreamGroupPaths.add(path.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private void clearDreamGroupCache() {
		// A click that comes before the first size calculation has filled the list does nothing.
		if (dreamGroupPaths == null || dreamGroupPaths.isEmpty()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> paths;
				synchronized (ClearCacheActivity.this) {
					paths = new ArrayList<String>(dreamGroupPaths);
				}
				for (String path: paths) {
					// Paths containing "TopicData" are deleted as a single path; every other path
					// is removed as a directory.
					if(path.contains("TopicData")) {
						FileUtils.deleteFilePath(path);
					}else {
						FileUtils.removeDirectory(path);
					}
				}
				//清除热门话题缓存给Ui的提示消息
				if(handler != null){
					handler.sendEmptyMessage(2);
				}
			}

		}).start();
	}

	private void calculateBookStoreSize() {
		collectBookStorePaths();
		long totalSize = 0;
		for (String path: bookCachePaths) {
			totalSize = totalSize + FileUtils.getTotalSize(new File(path));
		}
		bookStoreSizeText = formatSize(totalSize);
		if(handler != null){
			handler.sendEmptyMessage(1);
		}
	}

	private synchronized void collectBookStorePaths() {
		bookCachePaths = new ArrayList<String>();
		File root = new File(MXRConstant.APP_ROOT_PATH);
		File[] files = root.listFiles();
		if (files != null) {
			try {
				for (File file : files) {
					if (file != null && file.isDirectory()) {
						String name = file.getName();
						// Only directories whose names are exactly 32 characters long count as
						// book directories.
						if (name.length() == 32) {
							bookCachePaths.add(file.getCanonicalPath());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**清除本地书籍缓存*/
	private void clearBookStoreCache() {
		// Reads the shelf books on the calling thread, then deletes every book through
		// BookOrderDao on a worker. Builds bookCachePaths itself if calculateBookStoreSize
		// has not filled it yet.
		final List<String> bookGuids = new ArrayList<String>();
		// The shelf is read on the calling thread before the worker starts, and the worker
		// iterates over that snapshot.
		final ArrayList<Book> books = (ArrayList<Book>)DatabaseHelper.getInstance(this).getBooksOrderedByIndex();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Book book : books) {
					// The shelf's "coming soon" placeholders have an empty GUID, whose book
					// directory would be the app root itself.
					if (TextUtils.isEmpty(book.getGUID())) continue;
					bookGuids.add(book.getGUID());
				}
				for (String guid : bookGuids) {
					BookOrderDao.getInstance().deleteBook(ClearCacheActivity.this, guid);
				}
				List<String> paths = new ArrayList<String>();
				List<String> cachePaths;
				synchronized (ClearCacheActivity.this) {
					// Builds the list here if the size calculation has not yet filled it.
					if (bookCachePaths == null) {
						collectBookStorePaths();
					}
					cachePaths = new ArrayList<String>(bookCachePaths);
				}
				for (String s: cachePaths) {
					File path = new File(s);
					// Only paths that still exist are removed.
					if (path.exists()) {
						paths.add(s);
					}
				}
				for (String path: paths) {
					FileUtils.removeDirectory(path);
				}
				//清理缓存的结果提示
				if(handler != null){
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// This check comes before the switch, so any click on a registered view resets the 800 ms
		// window.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		switch (id) {
		case R.id.rl_clear_dream_group:
			clearDreamGroupCache();
			break;
		case R.id.rl_clear_book_store:
			clearBookStoreCache();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear_cache_layout);
		bindViews();
		setListeners();
		calculateCacheSizes();
	}
	
	@Override
	protected void onDestroy() {
		if(handler != null) {
			// Drops pending messages so updateUi is not called after destruction. Worker threads
			// already running continue.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
