/*
 * Keeps one shared list of books that need attention: books whose status from the server is not 0,
 * plus books marked locally as needing an update. The first getInstance builds the list from the
 * status string last stored through ARUtil, then adds pending local books. syncWithServer posts
 * the GUIDs of started downloads to the server, stores the decrypted reply, and rebuilds both the
 * list and ShelfUpdateQueue. parseBookStatus broadcasts the GUID of each book it adds. release
 * writes the list back to storage and drops the singleton, so the next getInstance reloads it.
 */
package com.syviria.dreambook.util.bookstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.kobjects.base64.Base64;

public class BookStatusManager {

	/**
	 * 需要更新的Book数据列表<br>
	 * 包括服务器同步返回的状态非正常的书籍, 以及本地标记为需要更新的书籍
	 */
	private List<Book> books = new ArrayList<Book>();
	/**
	 * Created lazily by getInstance and set back to null by release; the constructor is private,
	 * so this is the only instance and its list is shared by every caller.
	 */
	private static BookStatusManager instance;

	/**
	 * Cached statuses are parsed first, so server-flagged books come before locally pending ones;
	 * collectPendingBooks then skips books already in the list.
	 */
	private BookStatusManager(Context context) {
		String bookStatusData = ARUtil.getInstance().getBookStatusData(context);
		if (!TextUtils.isEmpty(bookStatusData)) {
			parseBookStatus(bookStatusData, books);
		}
		collectPendingBooks(context);
	}

	/**
	 * 首次调用时恢复上次缓存的书籍状态并收集待更新的书籍<br>
	 * 之后再调用就直接返回单例
	 */
	public static BookStatusManager getInstance(Context context) {
		// The context is only used on the first call; later calls ignore it and return the same
		// object until release resets instance.
		if (instance == null) {
			instance = new BookStatusManager(context);
		}
		return instance;
	}

	/**
	 * 将书籍的状态及附加数据写入缓存
	 */
	private void saveBooks(Context context) {
		// Writes the same shape parseBookStatus reads: an array of objects with bookGUID and
		// bookStatus, plus extStr2 stored as appDownloadPath for status 2 or as deleteBookReason
		// for status 3. For example, status 3 with extStr2 "x" becomes
		// {"bookGUID":…,"bookStatus":3,"deleteBookReason":"x"}.
		JSONStringer jb = new JSONStringer();
		try {
			jb.array();
			for (Book book : books) {
				jb.object();
				jb.key("bookGUID").value(book.getGUID());
				jb.key("bookStatus").value(book.getBookStatus());
				switch (book.getBookStatus()) {
					case 2:
						jb.key("appDownloadPath").value(book.getExtStr2());
						break;
					case 3:
						jb.key("deleteBookReason").value(book.getExtStr2());
						break;
					default:
						break;
				}
				jb.endObject();
			}
			jb.endArray();
			// On a JSONException nothing is saved, and the previously stored string stays in
			// place.
			ARUtil.getInstance().saveBookStatusData(context, jb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回内部缓存的图书列表
	 */
	public List<Book> getBooks() {
		// Returns the live list, not a copy, so changes made by callers also change what saveBooks
		// writes.
		return books;
	}

	/**
	 * 发送处理过的图书GUID广播
	 */
	public void sendBookGuidBroadcast(Context context, String bookGuid) {
		Intent msgIntent = new Intent();
		// Receivers listening for this action read the GUID from the JSON put under
		// JPushInterface.EXTRA_EXTRA, keyed BookGuid.
		msgIntent.setAction("cn.jpush.android.intent.MESSAGE_RECEIVED");
		Bundle bundle = new Bundle();
		JSONObject extras = new JSONObject();
		try {
			extras.put("BookGuid", bookGuid);
			bundle.putString(JPushInterface.EXTRA_EXTRA, extras.toString());
			msgIntent.putExtras(bundle);
			context.sendBroadcast(msgIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从缓存列表中移除指定GUID的第一本书
	 */
	public void removeBook(String bookGuid) {
		// Only the first matching book is removed. Breaking right after remove stops the for-each
		// before it touches the changed list, which would otherwise throw
		// ConcurrentModificationException.
		if (books.size() > 0) {
			for (Book book : books) {
				if (book.getGUID().equals(bookGuid)) {
					books.remove(book);
					break;
				}
			}
		}
	}

	/**
	 * 从服务器同步书籍状态, 保存返回数据并重新解析需要更新的Book列表
	 * <p/>
	 * bookStatus为2时extStr2保存appDownloadPath, 为3时extStr2保存deleteBookReason
	 */
	public void syncWithServer(final Context context) {
		// With no active network, nothing is sent and the current list is kept.
		if (ServiceHub.getInstance().getActiveNetwork(context) != null) {
			// This local list shadows the field, so the callbacks below use
			// BookStatusManager.this.books to reach the field.
			final List<Book> books = DatabaseHelper.getInstance(context).getBooksOrderedByIndex();
			if (books == null || books.size() == 0) {
				return;
			}

			// ------------------------------------------------------------
			// 发送POST请求检查书籍状态
			// ------------------------------------------------------------
			EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Method.POST, URLS.CHECK_BOOK_STATUS, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The status is saved first. Then the list and the queue are cleared,
							// the reply is parsed and pending books are appended. This happens
							// only for a reply with no error, so a failed request leaves the
							// previous state unchanged.
							if (!ResponseHeaderParser.hasError(response)) {
								String bookStatusData = CryptoUtil.decrypt(response.optString("Body"));
								ARUtil.getInstance().saveBookStatusData(context, bookStatusData);

								BookStatusManager.this.books.clear();
								ShelfUpdateQueue.getInstance().clear();
								parseBookStatus(bookStatusData, BookStatusManager.this.books);
								collectPendingBooks(context);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error the request is logged and handled, and the list
							// is left as it was.
							Logger.logVolleyError(error, URLS.CHECK_BOOK_STATUS);
							EncodedJsonRequest.handleNetworkError(context, error);
						}
					}) {

				@Override
				public byte[] getBody() {
					// If serialization fails, body stays null and getBody returns null.
					byte[] body = null;
					JSONStringer jb = new JSONStringer();
					try {
						jb.array();
						for (Book book : books) {
							// If no book has a download percent above 0, the body is an encrypted
							// empty array.
							if (book.getDownloadPercent() <= 0) {
								// ------------------------------------------------------------
								// 下载进度为0的书籍不参与状态检查
								// ------------------------------------------------------------
								continue;
							}
							jb.object();
							jb.key("bookGuid").value(book.getGUID());
							jb.key("bookLocalTime").value(book.getCreateDate());
							jb.endObject();
						}
						jb.endArray();
						// ------------------------------------------------------------
						// 加密后做Base64编码, 并去除'\r'和'\n'字符
						// ------------------------------------------------------------
						body = Base64.encode(CryptoUtil.encryptToBytes(jb.toString(), true)).replace("\r", "").replace("\n", "").getBytes();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return body;
				}
			};
			RequestQueueManager.getInstance().addRequest(jsonRequest);
		}
	}

	/**
	 * 从缓存恢复和同步书籍状态的时候都走这里解析数据
	 */
	private void parseBookStatus(String bookStatusData, List<Book> updatedBooks) {
		try {
			// A JSONException partway through stops parsing, but books added before the bad entry
			// stay in the list.
			JSONArray bookArray = new JSONArray(bookStatusData);
			for (int index = 0; index < bookArray.length(); index++) {
				JSONObject bookObj = bookArray.getJSONObject(index);
				// ------------------------------------------------------------
				// bookStatus为0表示状态正常, 不做处理;
				// 书架类型为0或尚未开始下载的书籍从列表中移除
				// ------------------------------------------------------------
				int bookStatus = bookObj.optInt("bookStatus", 0);
				if (bookStatus != 0) {
					// Books are read fresh from the database by GUID, and the status and extStr2
					// are set on the returned object.
					Book book = DatabaseHelper.getInstance(MainApplication.getInstance())
							.findBookByGuid(bookObj.optString("bookGUID"));
					if (book == null || book.getShelfType() == 0 || book.getDownloadPercent() <= 0) {
						if (book != null) {
							// removeBook works on the field list; every caller shown passes that
							// same list as updatedBooks.
							removeBook(book.getGUID());
						}
						continue;
					}
					book.setBookStatus(bookStatus);
					// For example, {"bookGUID":"g","bookStatus":2,"appDownloadPath":"p"} sets
					// status 2 and extStr2 "p"; any other non-zero status leaves extStr2
					// unchanged.
					switch (bookStatus) {
						case 2:
							book.setExtStr2(bookObj.optString("appDownloadPath"));
							break;
						case 3:
							book.setExtStr2(bookObj.optString("deleteBookReason"));
							break;
						default:
							break;
					}
					// A GUID that appears twice in the data is added twice.
					updatedBooks.add(book);
					// ------------------------------------------------------------
					// 每加入一本书就发送该书的GUID广播
					// ------------------------------------------------------------
					sendBookGuidBroadcast(MainApplication.getInstance(), book.getGUID());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 收集本地标记为需要更新的书籍, 加入更新队列和缓存列表
	 */
	public void collectPendingBooks(Context context) {
		// ------------------------------------------------------------
		// 获取书架类型为2的书籍
		// ------------------------------------------------------------
		List<Book> books = BookOrderDao.getInstance().getBooksSortedBy(context, 2);
		// Books come from BookOrderDao with argument 2. The contains checks use Book.equals, so
		// repeat calls, for example after a sync, do not append the same book again.
		for (Book book : books) {
			// ------------------------------------------------------------
			// 需要更新、尚未加入列表且已开始下载的书籍才加入
			// ------------------------------------------------------------
			if (book.isNeedUpdate() && !this.books.contains(book) && book.getDownloadPercent() > 0) {
				// The GUID is queued in ShelfUpdateQueue before the book is added to the list.
				ShelfUpdateQueue.getInstance().enqueue(book.getGUID());
				if (!this.books.contains(book)) {
					this.books.add(book);
				}
			}
		}
	}

	/**
	 * 保存缓存数据, 清除books缓存并释放单例
	 */
	public void release(Context context) {
		// The list must be saved before it is cleared; reversing the order would store an empty
		// array.
		saveBooks(context);
		books.clear();
		// The next getInstance builds a new manager and reloads the stored statuses.
		instance = null;
	}

}
