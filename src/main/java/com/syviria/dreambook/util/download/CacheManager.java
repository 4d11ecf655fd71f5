/*
 * Keeps download bookkeeping for books: per-URL cached byte counts and per-book load state are
 * kept in the database through DatabaseHelper. An in-memory map holds each book's downloaded
 * total. getProgress fills that map from the database rows on a miss, and finishDownload,
 * deleteBook and removeProgress drop entries from it. Database writes for progress, percent, state
 * and cache size go through one lock object so they run one at a time. The class also registers a
 * book on the shelf, records its start-up info, reports a download to the server and splits
 * resource file lists into two batches, all through one shared instance whose context comes from
 * MainApplication.
 */
package com.syviria.dreambook.util.download;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.CacheProgress;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

	private Context context;
	/**
	 * In-memory total of downloaded bytes keyed by book GUID or part-two GUID; getProgress treats
	 * a missing key as not yet loaded and rebuilds it from the database.
	 */
	private Map<String, Long> progressCache;

	/**
	 * Monitor that the progress, percent, state, cache-size and delete methods synchronize on, so
	 * those database calls never overlap each other.
	 */
	private Object lock = new Object();

	private static CacheManager instance;

	/**
	 * The context defaults to the application object; setContext can replace it, and several
	 * methods return early or a default value when it is null.
	 */
	private CacheManager() {
		this.progressCache = new HashMap<String, Long>();
		this.context = MainApplication.getInstance();
	}

	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/**
	 * The purchase record's unlock type wins when the book is in the purchase cache, otherwise the
	 * book's own value is used; a value of 3 is reported as 0.
	 */
	private int getUnlockType(Book book) {
		int unlockType;
		PurchaseBook purchaseBook = PurchaseCache.getInstance().findBook(book.getGUID());
		if (purchaseBook != null) {
			unlockType = purchaseBook.getUnlockType();
		} else {
			unlockType = book.getUnlockType();
		}
		unlockType = unlockType == 3 ? 0 : unlockType;
		return unlockType;
	}

	/**
	 * Removes the stored byte count for one file URL of a book; does nothing when no context is
	 * set.
	 */
	private void deleteRecord(String bookGUID, String bookFilesURL) {
		if (context == null) {
			return;
		}
		synchronized (lock) {
			DatabaseHelper.getInstance(context).deleteCacheProgress(bookGUID,
					bookFilesURL);
		}
	}

	/**
	 * Part-two downloads are tracked under the book GUID with this prefix, e.g. "abc" becomes
	 * "part2_abc".
	 */
	public static String toPartGuid(String bookGuid) {
		return "part2_" + bookGuid;
	}

	/**
	 * Every occurrence of the prefix is removed, so "part2_abc" gives "abc" and a GUID without the
	 * prefix comes back unchanged.
	 */
	public static String fromPartGuid(String bookGuid) {
		return bookGuid.replaceAll("part2_", "");
	}

	/**
	 * Opens a connection only to read the advertised length and always disconnects in finally.
	 * Returns the Content-Length value, which is -1 when the server sends none, or -2 when the
	 * status is 400 or above; URL and I/O errors are printed and rethrown.
	 */
	public long getContentLength(String url) throws IOException {

		HttpURLConnection connection = null;

		long length;

		int errorCode;

		try {
			URL downloadUrl = new URL(
					AppUtil.getInstance().encodeUrl(url));
			connection = (HttpURLConnection) downloadUrl.openConnection();
			length = connection.getContentLength();
			errorCode = connection.getResponseCode();
			if (errorCode >= 400) {
				length = -2;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

		}
		return length;
	}

	/**
	 * Splits the list into two batches. Files named others.zip or markers.zip, files FileUtils
	 * does not treat as zip, and common-publisher files stay in files, except a readThrough.zip
	 * among them, which is taken out and held aside. Every other file whose type is not
	 * FILE_TYPE_COMMON is moved out. The first half of the moved files, rounded up, is appended
	 * back to the end of files, and the rest is returned with the readThrough file added last. For
	 * example, five moved files send three back and return two plus readThrough.
	 */
	public ArrayList<ResFile> filterFiles(List<ResFile> files) {
		ArrayList<ResFile> pubShareFiles = new ArrayList<ResFile>();
		ResFile readThroughFile = null;

		Iterator<ResFile> iterator = files.iterator();
		while (iterator.hasNext()) {
			ResFile file = iterator.next();
			String fileName = FileUtils.getFileNameFromPath(file.getFileName());
			if (fileName.equals("others.zip")
					|| fileName.equals("markers.zip")
					|| !FileUtils.isZipFile(fileName)
					|| ResFile.PUBLISHER_COMMON
							.equals(file.getPublisher())) {
				if (fileName.equals("readThrough.zip")) {
					readThroughFile = file;
					iterator.remove();
					continue;
				}
				continue;

			}
			if (file.getFileType() != ResFile.FILE_TYPE_COMMON) {
				pubShareFiles.add(file);
				iterator.remove();
				continue;
			}

		}

		// Half is rounded up: size 5 gives 3, size 4 gives 2, and size 0 gives 0, so nothing is
		// moved back.
		int size = pubShareFiles.size();
		int half = size / 2;
		if (size % 2 > 0) {
			half++;
		}
		for (int index = 0; index < half; index++) {
			if (!pubShareFiles.isEmpty()) {
				files.add(pubShareFiles.remove(0));
			}
		}

		if (readThroughFile != null) {
			pubShareFiles.add(readThroughFile);
		}

		return pubShareFiles;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Posts a download record for the book. If the response carries an error flag, the book is
	 * dropped from the purchase cache and purchases are resynced from the server for the logged-in
	 * user's device. On success, the book is added as a purchase unless its unlock type is 1 or 4,
	 * and an activation row with state 0 is saved when its unlock type is not 0. The count left,
	 * taken from the decrypted body, is then broadcast with action_unlock_book. Network errors are
	 * only logged.
	 */
	public void addDownloadRecord(final Book book) {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,
				URLS.ADD_DOWNLOAD_RECORD, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						Logger.logDebug("onResponse");
						if (ResponseHeaderParser.hasError(response)) {
							PurchaseCache.getInstance().removeBook(
									book.getGUID());

							int userId = DatabaseHelper.getInstance(context)
									.findLoginUserId();
							String deviceId = UserDeviceDao.getInstance()
									.getDeviceId(context, String.valueOf(userId));

							PurchaseCache.getInstance().syncFromServer(
									deviceId, String.valueOf(userId), true, null);
						} else {
							if (book.getUnlockType() != 1
									&& book.getUnlockType() != 4) {
								PurchaseBook bookItem = BookConverter
										.toPurchaseBook(book);
								bookItem.setUnlockType(getUnlockType(book));
								PurchaseCache.getInstance().addBook(bookItem);
							}

							if (book.getUnlockType() != 0) {
								BookActivation activation = new BookActivation();
								activation.setBookGUID(book.getGUID());
								activation.setActivatState(0);
								BookActivationDao.getInstance()
										.saveActivation(context, activation);
							}

							// The Body field is encrypted; lastCount is read from the decrypted
							// JSON, and a parse failure skips the broadcast.
							String body = CryptoUtil.decrypt(response
									.optString("Body"));

							try {
								int surplusTimes = new JSONObject(body)
										.optInt("lastCount");
								Intent intent = new Intent("action_unlock_book");
								intent.putExtra("guid", book.getGUID());
								intent.putExtra("surplusTimes", surplusTimes);
								context.sendBroadcast(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logVolleyError(error,
								"URLS.ADD_DOWNLOAD_RECORD");
					}
				}) {

			@Override
			public byte[] getBody() {
				int unlockType = getUnlockType(book);
				HashMap<String, Object> body = new HashMap<String, Object>();
				int userId = DatabaseHelper.getInstance(context)
						.findLoginUserId();
				body.put("deviceID", UserDeviceDao.getInstance().getDeviceId(
						context, String.valueOf(userId)));
				body.put("bookGUID", book.getGUID());
				body.put("unlockType", unlockType);
				body.put("codeID", PurchaseCache.getInstance().getCodeId(book.getGUID()));
				body.put("userId", userId);
				return encodeBody(body);
			}

		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 *  保存启动信息
	 * 
	 * @param infor
	 */
	public void saveLoadInfor(LoadInfor infor) {
		// Upsert keyed by book GUID: inserts when no start-up info is stored for it, otherwise
		// overwrites the stored row.
		DatabaseHelper dh = DatabaseHelper.getInstance(context);
		LoadInfor existing = dh.findLoadInfor(infor.getBookGUID());
		if (existing == null) {
			dh.insertLoadInfor(infor);
		} else {
			dh.updateLoadInfor(infor);
		}
	}

	/**
	 * @category 保存下载进度
	 * @param bookGUID
	 * @param percent
	 *            已经下载的百分比
	 */
	public void saveProgress(String bookGUID, float percent) {

		synchronized (lock) {
			DatabaseHelper.getInstance(context).updateDownloadPercent(bookGUID,
					percent);
		}
	}
	
	/**
	 * @category 保存下载状态参数
	 */
	public void saveLoadState(String bookGUID, int loadState) {
		synchronized (lock) {

			DatabaseHelper.getInstance(context).updateLoadState(bookGUID,
					loadState);
		}
	}

	/**
	 * Stores the bytes already cached for one file URL of a book; getStoredSize reads this value
	 * back, and getProgress sums these rows per book.
	 */
	public void saveCacheSize(final String url, long cacheSize,String bookGuid) {
		synchronized (lock) {
			DatabaseHelper.getInstance(context).saveCacheProgress(bookGuid,url,
					cacheSize);
		}

	}

	/**
	 * With replace the value overwrites the entry; otherwise it is added to the existing entry,
	 * e.g. a stored 100 plus value 50 gives 150, and a missing key just stores the value.
	 */
	public void updateProgress(String key, long value, boolean replace) {
		if (progressCache != null) {

			if (replace) {
				progressCache.put(key, value);

			} else {
				if (progressCache.get(key) != null) {
					value += progressCache.get(key);
				}

				progressCache.put(key, value);
			}
		}
	}

	/**
	 * Order matters: the finished file's row is deleted, the cached total is dropped, and
	 * getProgress then rebuilds the total from the remaining rows so memory matches the database
	 * again.
	 */
	public void finishDownload(String bookGUID, String bookFilesURL) {
		deleteRecord(bookGUID, bookFilesURL);
		removeProgress(bookGUID);
		getProgress(bookGUID);
	}

	/**
	 * @category 添加书籍到数据库
	 * @param book
	 * @param loadState
	 * @param placeLast
	 * @return
	 */
	public boolean insertBook(Book book, int loadState, boolean placeLast) {
		// Returns true only when the book had no stored row and a new one was created; an existing
		// row is instead reset to 0 percent and shelf type 7, and its category is refreshed.
		boolean res = false;
		book.setIsNeedUpdate(false);
		Book b = DatabaseHelper.getInstance(context).findBookByGuid(
				book.getGUID());

		if (b == null) {
			//添加一本新书籍
			Book item = new Book();
			item.setBookName(book.getBookName());

			item.setGUID(book.getGUID());
			item.setISBN(book.getISBN());
			/** 添加书籍要保存书籍大小 **/
			item.setBookSize(book.getBookSize());
			item.setLoadState(loadState);
			// A read time of zero is replaced by the current time so the new shelf entry has a
			// timestamp.
			item.setReadTime(book.getReadTime() == 0L ? System
					.currentTimeMillis() : book.getReadTime());
			item.setPressID(book.getPressID());
			item.setPressName(book.getPressName());
			item.setBookType(book.getBookType());
			item.setCoverImagePath(book.getCoverImagePath());
			item.setCreateDate(book.getCreateDate());
			item.setFileListURL(book.getFileListURL());
			item.setBookTagList(book.getBookTagList());
			item.setBookListID(book.getBookListID()); // 书籍列表id
			item.setLoadType(1);
			item.setBookAuthor(book.getBookAuthor());
			item.setLockedPage(book.getLockedPage()); // 锁页

			item.setBookPrice(book.getBookPrice());
			item.setUnlockType(book.getUnlockType());

			// placeLast puts the book one past the highest order index, otherwise one below the
			// lowest, e.g. with indexes 3 to 8 it gets 9 or 2. The download index is always one
			// below the current minimum.
			if (placeLast) {
				item.setOrderIndex(BookOrderDao.getInstance().getMaxOrderIndex(
						context) + 1);
			} else {
				item.setOrderIndex(BookOrderDao.getInstance().getMinOrderIndex(
						context) - 1);
			}
			// 设置下载顺序位置
			item.setDownloadIndex(BookOrderDao.getInstance()
					.getMinDownloadIndex(context) - 1);
			item.setCreaterUserID(book.getCreaterUserID());

			item.setShelfType(7);

			item.setBookCategory(book.getBookCategory());

			/** “扫一扫”专属书籍 */
			item.setFreeByScan(book.isFreeByScan());

			DatabaseHelper.getInstance(context).saveBookProgress(item);
			res = true;
		} else {
			b.setDownloadPercent(0.0f);
			b.setBookCategory(book.getBookCategory());
			b.setIsNeedUpdate(false);
			b.setShelfType(7);
			DatabaseHelper.getInstance(context).updateBook(b);
		}

		return res;
	}

	/**
	 * @category 获取已经存储的文件大小
	 * @param url
	 * @return
	 */
	public long getStoredSize(String url) {
		// Returns -1 without a context, otherwise the byte count stored for this URL.
		if (context == null) {
			return -1;
		}
		synchronized (lock) {
			return DatabaseHelper.getInstance(context).findCacheProgressByUrl(
					url);
		}
	}

	public void clearProgress() {
		if (progressCache != null) {
			progressCache.clear();
		}
	}

	/**
	 * Keeps only the batch filterFiles returns, so files ends up holding that batch and the
	 * readThrough file, and everything filterFiles left in files is discarded.
	 */
	public void filterInPlace(List<ResFile> files) {
		ArrayList<ResFile> backup = filterFiles(files);
		files.clear();
		files.addAll(backup);
	}

	/**
	 * Deletes every cached-byte row for the book and its in-memory total under the lock, so a
	 * later getProgress reads an empty table and reports 0.
	 */
	public void deleteBook(String bookGUID) {
		if (context == null) {
			return;
		}
		synchronized (lock) {
			DatabaseHelper.getInstance(context).deleteCacheProgressByGuid(
					bookGUID);
			removeProgress(bookGUID);
		}
	}

	/**
	 * Cache first: a stored total is returned as is. On a miss, the per-URL rows for the key are
	 * summed and cached, e.g. rows of 300 and 200 bytes give and cache 500. If the query returns
	 * null, 0 is returned and nothing is cached, so the next call queries again.
	 */
	public long getProgress(String key) {
		if (context == null) {
			return 0;
		}
		if (progressCache != null) {
			Long p = progressCache.get(key);
			if (p == null) {
				List<CacheProgress> cps = DatabaseHelper.getInstance(context)
						.findCacheProgressByGuid(key);
				long downloadSize = 0;
				if (cps != null) {

					for (CacheProgress cp : cps) {
						downloadSize += cp.getProgress();
					}

					updateProgress(key, downloadSize, true);
				}

				return downloadSize;
			}
			return p;
		}
		return 0;
	}

	/**
	 * Only the in-memory total is dropped; the database rows stay, so the next getProgress
	 * rebuilds it.
	 */
	public void removeProgress(String key) {
		if (progressCache != null) {
			progressCache.remove(key);
		}
	}

}
