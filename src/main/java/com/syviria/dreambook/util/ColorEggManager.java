/*
 * Walks the user through a configured, ordered list of bonus "color egg" books, at most one per
 * day. showNextEgg decrypts the egg config into a JSON array and picks the entry at the index
 * saved in ARUtil. If that book is already in the local database, it moves the index forward and
 * sends a broadcast with a message string. Otherwise ColorEggTask fetches the book's details in
 * the background and builds a Book from them. Back on the main thread, it queues the download,
 * marks the guide as shown today, moves the index forward and sends a broadcast with an empty
 * message.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.ServiceHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorEggManager {
	/**
	 * Created lazily by getInstance on its first call and reused after that.
	 */
	public static ColorEggManager instance = null;
	private ColorEggManager(){}
	
	public static ColorEggManager getInstance(){
		if(instance == null)
			instance = new ColorEggManager();
		return instance;
	}
	
	private void sendColorEggBroadcast(Context context, String msg) {
		Intent intent = new Intent();
		intent.setAction("action_get_color_egg");
		intent.putExtra("msg", msg);
		// Because the broadcast is sticky, the last one stays available to receivers that register
		// after it was sent.
		context.sendStickyBroadcast(intent);
	}
	
	/**
	 * Turns one egg entry into a queued download; it returns null, and so does nothing in
	 * onPostExecute, if the GUID is empty or no details are available.
	 */
	private class ColorEggTask extends AsyncTask<Void, Integer, Book> {
		
		private Context context;
		private String guid;
		private String fileListUrl;
		private int index;
		private String statusText;
		private Book book;
		
		public ColorEggTask(Context context, String guid, String fileListUrl, int index) {
			this.index = 0;
			statusText = "";
			book = null;
			
			this.context = context;
			this.guid = guid;
			this.fileListUrl = fileListUrl;
			this.index = index;
		}

		protected Book doInBackground(Void... params) {
			if(!TextUtils.isEmpty(guid)) {
				// Field book is read as soon as this call returns, so the later check only passes
				// if onDetailSuccess has already run by then with a non-null result.
				BookDetailLoader.fetchBookDetail(guid, new BookDetailLoader.BookDetailCallback(){
					
					@Override
					public void onDetailSuccess(Book result) {
						//success
						if(result != null){
							book = result;
						}
					}

					@Override
					public void onDetailFailed(VolleyError error) {
						//fail
						error.printStackTrace();
					}
				}, true);
				if (book != null) {
					// A new Book is built from the config's GUID and file list URL plus cover,
					// type, name and creation date taken from the fetched details.
					Book eggBook = new Book();
					eggBook.setGUID(guid);
					eggBook.setFileListURL(fileListUrl);
					eggBook.setCoverImagePath(book.getCoverImagePath());
					eggBook.setBookType(book.getBookType());
					eggBook.setBookName(book.getBookName());
					// Tag list, list ID, load state and unlock type are the same fixed values for
					// every egg book.
					eggBook.setBookTagList("14");
					eggBook.setBookListID("248");
					eggBook.setLoadState(0);
					eggBook.setUnlockType(1);
					eggBook.setCreateDate(book.getCreateDate());
					
					return eggBook;
				}
			}
            return null;
		}

		protected void onPostExecute(Book eggBook) {
			super.onPostExecute(eggBook);
			// Runs on the main thread; a null result leaves the saved index and the daily flag
			// unchanged, so the same entry is tried again on the next call.
			if(eggBook != null) {
				DownloadManager2.getInstance(context).enqueueBookWithPosition(eggBook, false, 0);
                // When the active network is not Wi-Fi, the download is paused by GUID right after
                // being queued.
                if(ServiceHub.getInstance().getActiveNetwork(context).getType() != ConnectivityManager.TYPE_WIFI){
                    DownloadManager2.getInstance(context).pauseDownload(eggBook.getGUID(), false);
                }
				ARUtil.getInstance().setGuideShownToday(context);
				// The saved index points at the next config entry, e.g. finishing entry 2 stores
				// 3.
				ARUtil.getInstance().saveColorEggsIndex(context, index + 1);
				sendColorEggBroadcast(context, "");
			}
		}
	}
	
	private void startEggTask(Context context, String guid, String fileListUrl, int index) {
		new ColorEggTask(context, guid, fileListUrl, index).execute();
	}
	
	public void showNextEgg(Context context){
		// An empty config makes this method do nothing.
		String eggs_config = ARUtil.getInstance().getColorEggsConfig(context);
		if(!TextUtils.isEmpty(eggs_config)){
			String jsonStr = CryptoUtil.decrypt(eggs_config);
			int color_eggs_index = ARUtil.getInstance().getColorEggsIndex(context);
			try {
				JSONArray eggArr = new JSONArray(jsonStr);
				// Nothing happens if an egg was already given today or every entry has been used,
				// e.g. index 5 with a 5-entry array.
				if(!ARUtil.getInstance().isGuideShownToday(context) && color_eggs_index < eggArr.length()){
					JSONObject egg_obj = eggArr.getJSONObject(color_eggs_index);
					String eggGuid = egg_obj.optString("eggGuid");
					// optString returns "" for a missing key; an empty eggGuid makes the task
					// return null.
					String fileListUrl = egg_obj.optString("fileList");
					// A book that is already owned is skipped by moving the index forward without
					// a download. The daily flag is not set here.
					if(DatabaseHelper.getInstance(context).hasBook(eggGuid)){
						ARUtil.getInstance().saveColorEggsIndex(context, ++color_eggs_index);
						sendColorEggBroadcast(context, context.getResources().getString(R.string.get_color_egg_msg));
					} else {
						startEggTask(context, eggGuid, fileListUrl, color_eggs_index);
					}
				}
			} catch (JSONException e) {
				// A malformed array is only logged, and the saved index stays as it was.
				e.printStackTrace();
			}
			
		}
	}
}
