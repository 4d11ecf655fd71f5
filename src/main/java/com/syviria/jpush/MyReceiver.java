/*
 * Handles broadcasts from the JPush push service and a local long-absence alarm, with onReceive
 * choosing a handler by intent action. Custom messages either go straight to the registered
 * IMessageListener set or start a background thread that refreshes a shelf book's details and file
 * list, queues it for update and notifies BookListRegistry. Notifications are parsed from their
 * JSON extra, may change a book's load state and store a message, then reach listeners through an
 * onReceiveMsg or onReceiveInfo overload chosen by which fields are present. Opened notifications
 * launch NewMessageCenterActivity. onReceive stores the context in a field, and the worker thread
 * shares bookGuid, bookJson, currentBookGuid and updatedBookGuids through fields.
 */
package com.syviria.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LaunchActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.WrapBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BadgeManager;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.db.BookUpdateDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of every onReceive so the anonymous callbacks in the worker thread can
	 * reach it through MyReceiver.this.context.
	 */
	private Context context;
	public static boolean enabled = false;
	/**
	 * Static, so listeners registered through addMessageListener are seen by every receiver
	 * instance; stays null until the first add, which is why each dispatch loop checks for null
	 * first.
	 */
	private static HashMap<String, IMessageListener> messageListeners;
	/**
	 * 发送长时间未使用的提醒通知
	 */
	private void showLongAbsenceNotification(Context context) {
		// Clicking the notification starts LaunchActivity through a PendingIntent with request
		// code 0.
		Notification notif = new Notification.Builder(context)
				.setContentTitle(
						context.getResources().getString(R.string.app_name))
				.setContentText(
						context.getResources().getString(
								R.string.long_not_go_alert))
				.setContentIntent(
						PendingIntent.getActivity(context, 0, new Intent(
								context, LaunchActivity.class), 0))
				.getNotification();
		notif.icon = R.drawable.ic_launcher;
		notif.defaults = Notification.DEFAULT_ALL;
		// Assigning flags replaces any flags the builder set, leaving only auto-cancel so the
		// notification disappears once tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
				1234, notif);
	}

	/**
	 * Reads the book GUID from the extra's "BookGuid" key, then either forwards the message text
	 * to listeners or, for any other text, refreshes that book on a new thread.
	 */
	private void handleCustomMessage(Context context, Bundle bundle) {
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		bundle.getString(JPushInterface.EXTRA_TITLE);
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(extra)) {
			try {
				JSONObject json = new JSONObject(extra);
				if (json.length() > 0) {
					// getString throws when "BookGuid" is absent; the catch below then leaves the
					// bookGuid field holding whatever it held before.
					bookGuid = json.getString("BookGuid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// "research" and "qrcodeScanned" go to onReceiveInfo, "unshelve" goes to onReceiveMsg with
		// the parsed GUID and an empty third argument, and any other text, including null, falls
		// through to the background refresh.
		if("research".equals(message) || "qrcodeScanned".equals(message)){
			if(messageListeners != null){
				Collection<IMessageListener> listeners = messageListeners.values();
				for (IMessageListener listener : listeners) {
					listener.onReceiveInfo(message);
				}
			}
			
		}else if("unshelve".equals(message)) {//下架
			if(messageListeners != null){
				Collection<IMessageListener> listeners = messageListeners.values();
				for (IMessageListener listener : listeners) {
					listener.onReceiveMsg(message, bookGuid, "") ;
				}
			}
		}else{
		// Runs off the broadcast thread because it queries the database and calls the detail and
		// download-list loaders.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// With no GUID the thread does nothing at all, so BookListRegistry is not
				// notified.
				if (!TextUtils.isEmpty(bookGuid)) {
					// Reset for each message, so the list passed to notifyListeners holds only
					// books updated by this message: one GUID or none.
					updatedBookGuids = new ArrayList<String>();
					List<String> bookGuids = new ArrayList<String>();
					bookGuids.add(bookGuid);
					List<Book> books = DatabaseHelper.getInstance(
	    							context).getBooksOrderedByIndex();
					// An empty shelf returns before notifyListeners, so registry listeners are not
					// told about this message.
					if (books == null || books.size() == 0) {
						return;
					}
					for (String guid : bookGuids) {
						currentBookGuid = guid;
						boolean cacheFromDB = false;
						for (Book book : books) {
							if (book.getGUID().equals(guid)) {
								// A matching book whose load state is 0 has its cached files
								// deleted before its details are fetched again.
								if(book.getLoadState() == 0 ){
									CacheManager.getInstance().deleteBook(book.getGUID());
								}
								// Only a GUID already on the shelf is refreshed; one that matches
								// no book is skipped.
								cacheFromDB = true;
							}
						}
						if (cacheFromDB) {
							final WrapBook newBook = new WrapBook();
							BookDetailLoader.fetchBookDetail(currentBookGuid, new BookDetailLoader.BookDetailCallback() {
								
								@Override
								public void onDetailSuccess(Book book) {
									newBook.setBook(book);
                                    if(book != null){
                                    	// The fetched book is marked with load state 1 before
                                    	// being saved, replacing the stored copy's state.
                                    	book.setLoadState(1);
                                        DatabaseHelper.getInstance(
    											MyReceiver.this.context).saveBook(book);
                                    }
								}
								
								@Override
								public void onDetailFailed(VolleyError error) {
									
								}
							}, true);
							
							// Holds whatever onDetailSuccess stored; if that callback has not run
							// or failed, it is null and the remaining steps are skipped.
							Book book = newBook.getBook();
							if (book != null) {
								String loadedGuid = book.getGUID();
								if (!TextUtils.isEmpty(loadedGuid)) {
									BookInfoStore store = new BookInfoStore();
									DownloadListLoader.fetchDownloadList(loadedGuid, new DownloadListLoader.DownloadListCallback() {
										
										@Override
										public void onListSuccess(String result) {
											if (result != null) {
		    	    			    			// Stored in a field so the code after
		    	    			    			// fetchDownloadList can compare it with the local
		    	    			    			// JSON; a null result leaves the previous value.
		    	    			    			bookJson = result;
		    	    			    		}
										}
										
										@Override
										public void onListFailed(VolleyError error) {
											error.printStackTrace();
										}
									}, true);
									String localBookjson = store
											.getBookJson(context,
													currentBookGuid);
									// Files are synced only when both the downloaded list and the
									// locally stored JSON are non-empty; bookJson starts as "".
									if (!TextUtils.isEmpty(bookJson)
											&& !TextUtils
													.isEmpty(localBookjson)) {
										store.syncFileStates(
												context, localBookjson,
												bookJson, currentBookGuid);
										// The fetched book's create date is compared with the one
										// stored for this GUID; only when it is the same or later
										// is the book queued, recorded in updatedBookGuids and its
										// update row set to state 1 with the new date.
										if (isMessageNewerThanBook(context,
												currentBookGuid,
												book.getCreateDate())) {
											// 更新队列加入新书
											ShelfUpdateQueue
													.getInstance()
													.enqueue(
															currentBookGuid);
											updatedBookGuids
													.add(currentBookGuid);
											// 更新bookupdate
											BookUpdateDao
													.getInstance()
													.updateState(
															context,
															currentBookGuid,
															1);
											BookUpdateDao
													.getInstance()
													.updateCreateDate(
															context,
															currentBookGuid,
															book.getCreateDate());
										}
										Logger.logDebug("finish update json");
									}
								}
							}
						}
					}
					BookListRegistry.getInstance().notifyListeners(updatedBookGuids);
					Logger.logDebug("send update listener");
				} 
				
			}
		}).start();
		}
	}
	
	/**
	 * Does nothing if no listener was ever added; an unknown key is ignored by the map.
	 */
	public static void removeMessageListener(String key){
		if(messageListeners != null){
			messageListeners.remove(key);
		}

	}
	
	/**
	 * Creates the map on first use; a second call with the same key replaces the earlier listener.
	 */
	public static void addMessageListener(String key,IMessageListener listener){
		if(messageListeners == null){
			messageListeners = new HashMap<String, IMessageListener>();
		}
		messageListeners.put(key, listener);
	}
	
	/**
	 * Parses both dates as "yyyy-MM-dd HH:mm:ss", e.g. "2016-03-01 12:00:00". Returns true when
	 * messageDate is not earlier than the stored date, and false if either date fails to parse.
	 */
	private boolean isMessageNewerThanBook(Context context, String bookguid,
			String messageDate) {
		boolean newer = false;
		Book book = DatabaseHelper.getInstance(context).findBookByGuid(
				bookguid);
		String dateStr = book.getCreateDate();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		try {
			Date msgTime = sdf.parse(messageDate);
			Date bookTime = sdf.parse(dateStr);
			// Equal times count as newer, so "2016-03-01 12:00:00" against the same stored string
			// returns true.
			if(msgTime.getTime()>= bookTime.getTime()){
				newer = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newer;
	}

	private List<String> updatedBookGuids;
	private String currentBookGuid;
	private String bookJson = "";
	private String bookGuid = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must come first, because handleCustomMessage's callbacks read this field rather than
		// their own parameter.
		this.context = context;
		Bundle bundle = intent.getExtras();
		String mMessageType = null ;
		// messageType is read for every action but used only when a notification is opened. A
		// missing key gives "", which is not forwarded.
		// The weekly alarm's intent (action_custom_notification) carries no extras.
		String extra = bundle == null ? null : bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(extra)) {
			try {
				JSONObject json = new JSONObject(extra);
				if (json.length() > 0) {
					mMessageType = json.optString("messageType", "").trim();
				}
			} catch (JSONException e) {
			}
		}
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// The registration and connection branches only log; apart from the custom-message,
			// notification, opened and alarm branches, nothing changes state.
			Log.d("JPush",
					"[MyReceiver] 接收Registration Id : "
							+ bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d("JPush",
					"[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			handleCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");
			Log.d("JPush",
					"[MyReceiver] 接收到推送下来的通知的ID: " + bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
			handleNotification(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d("JPush", "[MyReceiver] 用户点击打开了通知将跳到消息页面");
			JPushInterface.reportNotificationOpened(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID));
			Intent messageCenterIntent = new Intent(context,
					NewMessageCenterActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("newMsg", true);
            // Only these three types are passed on; for example "comment-message" adds
            // mMessageType, while any other value sends just newMsg=true.
            if ("private-message".equals(mMessageType)
					|| "comment-message".equals(mMessageType)
			        || "notice-message".equals(mMessageType)) {
                mBundle.putString("mMessageType", mMessageType);
            }
			messageCenterIntent.putExtras(mBundle);
			// Needed because the activity is started from a receiver's context, which has no task
			// of its own.
			messageCenterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(messageCenterIntent);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d("JPush",
					"[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			// Defaults to false when the extra is missing.
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.e("JPush", "[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else if ("action_custom_notification".equals(intent.getAction())) {
			showLongAbsenceNotification(context);
		} else {
			Log.d("JPush", "[MyReceiver] Unhandled intent - "
					+ intent.getAction());
		}
	}

	/**
	 * Parses the notification's JSON extra, shows a badge notification, and chooses a listener
	 * callback by which fields are non-empty; nothing at all happens when the extra is empty.
	 */
	private void handleNotification(Context context, Bundle bundle) {
		bundle.getString(JPushInterface.EXTRA_ALERT);
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		String messageTitle = null;
		String messageContent = null;
		String messageUrl = null;
		String messageType = null;
		String messageid = null;
		String bookGuid = null;
		String userName = null;
		String pushTime = null;
		String auditResult = null;
		if (!TextUtils.isEmpty(extra)) {
			try {
				JSONObject json = new JSONObject(extra);
				if (json.length() > 0) {
					messageTitle = json.optString("messageTitle", "");
					messageContent = json.optString("messageContent", "");
					messageUrl = json.optString("messageUrl", "");
					messageType = json.optString("messageType", "");
					bookGuid = json.optString("bookGuid", "");
					messageid = json.optString("messageId", "");
					userName = json.optString("userName", "");
					pushTime = json.optString("pushTime", "");
					auditResult = json.optString("AuditResult", "");
				}
			} catch (JSONException e) {
				// A malformed extra leaves every field null, so the badge gets a null type and
				// control reaches the last branch, onReceiveInfo.
				auditResult = null;
			}
			// Shown for every non-empty extra, before any of the field checks below.
			BadgeManager.getInstance(context).showNotification(context,
					bundle.getString(JPushInterface.EXTRA_ALERT), messageType);
			// A full set including type and book GUID is treated as an audit message: it updates
			// the book, saves the message and calls the five-argument onReceiveMsg.
			if(!TextUtils.isEmpty(messageType) && !TextUtils.isEmpty(bookGuid) &&  !TextUtils.isEmpty(messageTitle) && !TextUtils.isEmpty(messageContent)
							&& !TextUtils.isEmpty(messageUrl)){
				List<Message> dataList = new ArrayList<Message>() ;
				Message message = new Message() ;
				message.setMessageID(messageid);
				message.setMessageTitle(messageTitle);
				message.setMessageUrl(messageUrl);
				message.setIsimportant(0);
				message.setMessagePraise(null);
				message.setMessageThumbImg("");
				message.setCreateDate(pushTime);
				message.setCreaterName(userName);
				message.setCreaterType(null);
				dataList.add(0, message) ;
				
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context) ;
				int userId = dbHelper.findLoginUserId() ;
				dbHelper.findMessages(DatabaseHelper.TableName.inboxTable, userId).contains(messageid);
				// Audit result "0" or "1" sets the book's load state to 3, "2" sets it to -4, and
				// any other value leaves it unchanged.
				if("0".equals(auditResult) || "1".equals(auditResult)){
					dbHelper.updateLoadState(bookGuid, 3);
				}else if("2".equals(auditResult)){
					dbHelper.updateLoadState(bookGuid, -4);
				}
				
				// Saved under the logged-in user's id, converted to a string.
				ARUtil.getInstance().saveMessage(context,  String.valueOf(userId) , auditResult, messageContent, messageUrl,messageid);
				if(messageListeners != null){
					Collection<IMessageListener> listeners = messageListeners.values();
					for (IMessageListener listener : listeners) {
						listener.onReceiveMsg(messageTitle, messageContent, messageUrl,auditResult,bookGuid) ;
					}
				}
			}else if(!TextUtils.isEmpty(messageTitle) && !TextUtils.isEmpty(messageContent) && !TextUtils.isEmpty(messageUrl)){
				if(messageListeners != null){
					Collection<IMessageListener> listeners = messageListeners.values();
					for (IMessageListener listener : listeners) {
						listener.onReceiveMsg(messageTitle, messageContent, messageUrl) ;
					}
				}
			}else{
				// Anything else triggers the no-argument onReceiveInfo, and only when at least one
				// listener is registered.
				if(messageListeners != null && messageListeners.size() > 0){
					Collection<IMessageListener> listeners = messageListeners.values();
					for (IMessageListener listener : listeners) {
						listener.onReceiveInfo() ;
					}
				}
			}
		}
	}

}
