/*
 * Watches download progress and may open OpenMgExperienceActivity for the first guid returned by
 * getBookGuids(12) while a book of type "105" is downloading. setContext must be called before
 * registering or opening, because every lookup uses the stored context. The activity opens only
 * when all of these hold: that guid differs from the downloading book, the book is in the database
 * and not yet read, ARUtil reports no experience permission, and this downloading book id has not
 * triggered a launch before.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;

import com.syviria.dreambook.activity.OpenMgExperienceActivity;
import com.syviria.dreambook.bus.BookStoreManager;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.DownloadManager2;

import java.util.HashSet;

/**
 * 自动打开魔镜体验
 */
public class ExperienceAutoOpener implements IDownloadListener {

	private Context context = null;
	
	private static ExperienceAutoOpener instance = null;
	
	private boolean hasPermission = false;
	
	public static ExperienceAutoOpener getInstance() {
		if (instance == null) {
			instance = new ExperienceAutoOpener();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	private HashSet<String> openedBookIds = new HashSet<String>();
	
	public void openExperienceIfNeeded(String bookId) {
		
		hasPermission = ARUtil.getInstance().isMagicGlassExperience(context);
		
		String[] books = BookStoreManager.getInstance(context).getBookGuids(12);
		if (books == null || books.length <= 0) return;
		String bookGuid = books[0];
		if (bookId.equals(bookGuid)) return;
		Book book = DatabaseHelper.getInstance(context).findBookByGuid(bookGuid);
		if (book == null || book.hasRead()) return;
		if (hasPermission) return;
		// The id is recorded only after all earlier checks pass, so each downloading book id opens
		// the activity at most once while this object lives.
		if (openedBookIds.contains(bookId)) return;
		openedBookIds.add(bookId);
		Intent intent = new Intent(context,OpenMgExperienceActivity.class);  
		intent.putExtra("guid",bookGuid);
		// NEW_TASK is required because the stored context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		context.startActivity(intent);
	}
	
	public void registerListener() {
		DownloadManager2.getInstance(context).addDownloadListener(instance);
	}
	
	public void unregisterListener() {
		DownloadManager2.getInstance(context).removeDownloadListener(instance.toString());
	}
	
	@Override
	public void onDownLoading(LoadInfor loadInfor) {
		if (loadInfor == null) return;
		if (!"105".equals(loadInfor.getBookType())) return;
		openExperienceIfNeeded(loadInfor.getBookGUID());
	}

	@Override
	public void onDownloadSuccessful(LoadInfor loadInfor) {
	}

	@Override
	public void onUpdateQueueView() {
		
	}
	
}
