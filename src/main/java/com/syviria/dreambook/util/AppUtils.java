/*
 * Static helpers for state held by MainApplication: its resources, its context and its main-thread
 * handler, plus a recursive media-file scan.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syviria.dreambook.MainApplication;

import java.io.File;
import java.util.ArrayList;

public class AppUtils {

	public static Resources getResources() {
		return MainApplication.getInstance().getResources();
	}

	/**
	 * Walks the folder tree depth-first and collects absolute paths ending in .jpg, .png or .mp4.
	 * The suffix match is case-sensitive. An empty path, a missing path or an unreadable folder
	 * gives an empty list, never null.
	 */
	public static ArrayList<String> listMediaFiles(String path) {
		ArrayList<String> mediaResList = new ArrayList<String>();
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file != null && file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							mediaResList.addAll(listMediaFiles(files[i].getAbsolutePath()));
						} else {
							String url = files[i].getAbsolutePath();
							if (url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".mp4")) {
								mediaResList.add(url);
							}
						}
					}
				}
			}
		}
		return mediaResList;
	}

	/**
	 * 在主线程执行Runnable
	 * 
	 * @param r
	 */
	public static void runOnUiThread(Runnable r) {
		// Runs inline when the current thread is the one whose ID MainApplication recorded;
		// otherwise the Runnable is queued and runs later.
		if (Thread.currentThread().getId() == MainApplication.getThreadId()) {
			r.run();
		} else {
			MainApplication.getMainHandler().post(r);
		}
	}

	public static Context getContext() {
		return MainApplication.getInstance();
	}
}
