/*
 * Seeds the local library on a background thread. It saves one preset book record and seven
 * placeholder records to the database, then unzips the bundled archive named after the book GUID
 * into the app root folder. The listener is also used as the Context for the database and assets,
 * and it is told on the UI thread whether every step succeeded.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CopyAssetsInterface;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.io.File;
import java.io.IOException;

public class AssetsCopier {

	private final String assetPath = "file:///android_asset/%s.zip";

	private CopyAssetsInterface listener = null;

	/**
	 * The listener must also be a Context, because the task casts it to Context. A failed cast is
	 * caught in the background and reported as a failure.
	 */
	public AssetsCopier(CopyAssetsInterface listener) {
		this.listener = listener;
	}

	public void copyAssets(String bookGuid) {
		
		// Each call starts a separate task, and nothing here stops repeat runs.
		new CopyAssetsTask(bookGuid).execute();
	}

	private class CopyAssetsTask extends AsyncTask<Void, Integer, Boolean> {

		String bookGuid;
				
		public CopyAssetsTask(String bookGuid) {
			this.bookGuid = bookGuid;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return copyInBackground(params);
		}

		private Boolean copyInBackground(Void... params) {
			
			// Stays true unless one of the two catch blocks below runs.
			Boolean success = true;
			try {

				Book book = new Book();
				String localPath = MXRConstant.APP_ROOT_PATH + File.separator;
				book.setGUID(bookGuid);
				book.setBookName(AppUtils.getResources().getString(R.string.book_name_aita));
				book.setPressID("0");
				book.setPressName(AppUtils.getResources().getString(R.string.all));
				book.setCoverImagePath(localPath + "bookIcon.png");
				book.setDownloadPercent(100);
				book.setBookSize(13399181);
				book.setBookType("0");

				book.setBookReadType(2);
				book.setLoadState(3);
				// The preset book goes in through saveBookProgress, and the placeholders through
				// insertBook.
				DatabaseHelper.getInstance((Context) listener).saveBookProgress(book);

				// 占位书籍
				for (int i=0; i<7;i++)
				{
					Book book1 = new Book();
					book1.setGUID("");
					book1.setBookName(AppUtils.getResources().getString(R.string.book_name_coming_soon));
					book1.setPressID("0");
					book1.setPressName(AppUtils.getResources().getString(R.string.all));
					book1.setCoverImagePath("");
					book1.setDownloadPercent(100);
					book1.setBookSize(100);
					book1.setBookType("0");
					book1.setLoadState(3);
					DatabaseHelper.getInstance((Context) listener).insertBook(book1);
				}

				// 将预置书籍压缩包解压到本地文件库中
				try {

					// Opens "<guid>.zip" from the app assets. A missing or unreadable archive
					// fails only this step, so the records saved above remain.
					FileUtils.unzip(((Context) listener).getAssets().open(
							bookGuid + ".zip"), MXRConstant.APP_ROOT_PATH);
				} catch (IOException e) {
					success = false;
					Log.e("DreamBook", "doInBackground error.");
				}
			} catch (Exception e) {
				// Any other exception, including a failed Context cast, is also reported as
				// failure.
				success = false;
				Log.e("DreamBook",
						"StandaloneChildResUzipTask doInBackground error.");
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			notifyResult(result);
		}

		private void notifyResult(Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread after doInBackground finishes.
			if (result)
			{
				listener.onFinishCopyAssets();
			}else
			{
				listener.onFailedCopyAssets();
			}
		}

	}

	
}
