/*
 * Holds process-wide state for the app from start-up on: a static instance, a main-thread Handler
 * and a thread id that other code reads through static getters, plus account, book, channel and
 * name fields that callers set and read. onCreate initialises the SDKs and the app's singleton
 * services, creates the storage directories, loads book collections on a background thread, and
 * registers the screen receiver and an ActivityTracker. The screen receiver writes the click_home
 * and is_voice preferences, and ActivityTracker reads and resets them when the app comes back to
 * the foreground. resetSession undoes part of this start-up work and unregisters the receivers.
 */
package com.syviria.dreambook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.mob.MobSDK;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.lifecycle.ActivityTracker;
import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.bus.LetterManager;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.broadcase.ConnectionChangeReceiver;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.ExperienceAutoOpener;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.tsz.afinal.FinalBitmap;

public class MainApplication extends MultiDexApplication {
	/**
	 * Static list of callbacks that hear about phone binding changes; addListener and
	 * removeListener synchronize on this list object while changing it.
	 */
	public static List<ToolbarActivity.ToolbarCallback> listeners = new ArrayList<ToolbarActivity.ToolbarCallback>();

	/**
	 * Null is rejected with a RuntimeException, so the dispatch loops never meet a null entry.
	 * Duplicates are not checked, so a callback added twice is called twice per dispatch.
	 */
	public static void addListener(ToolbarActivity.ToolbarCallback handler) {
		synchronized (listeners) {
			if (handler == null) {
				throw new RuntimeException();
			} else {
				listeners.add(handler);
			}
		}
	}

	/**
	 * Calls onPhoneBound on each registered callback, in the order they were added, on the
	 * caller's thread.
	 */
	public static void dispatchPhoneBound(String phone) {
		for (ToolbarActivity.ToolbarCallback handler : listeners) {
			handler.onPhoneBound(phone);
		}
	}

	/**
	 * List.remove drops only the first entry equal to the handler, and a handler that was never
	 * added is ignored; null throws, as in addListener.
	 */
	public static void removeListener(ToolbarActivity.ToolbarCallback handler) {
		synchronized (listeners) {
			if (handler == null) {
				throw new RuntimeException();
			} else {
				listeners.remove(handler);
			}
		}
	}

	/**
	 * Returns null until onCreate has run, because instance is only assigned there.
	 */
	public static Context getInstance() {
		return instance;
	}

	public static void dispatchPhoneUnbound() {
		for (ToolbarActivity.ToolbarCallback handler : listeners) {
			handler.onPhoneUnbound();
		}
	}

	private static MainApplication instance;
	/**
	 * Created in onCreate, so it is bound to the looper of the thread that runs
	 * Application.onCreate, which is the main thread.
	 */
	private static Handler mainHandler;
	/**
	 * Kernel thread id of the thread that ran onCreate, taken with Process.myTid.
	 */
	private static int threadId;
	private FinalBitmap bitmap = null;

	private boolean ready = false;
	private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
	private boolean loggedIn = false;
	private ArrayList<Book> books = null;
	private boolean featureEnabled = false;
	private String channel = null;
	private ArrayList<String> selectedNames = null;
	/**
	 * Starts as an empty list so clearPendingNames works before any setter is called; passing null
	 * to setPendingNames would make clearPendingNames throw NullPointerException.
	 */
	private ArrayList<String> pendingNames = new ArrayList<String>();
	private boolean enabled = true;
	private boolean startupDone = true;
	private boolean unusedFlagN = false;
	private boolean unusedFlagO = false;
	private Set<String> names = new TreeSet<String>();

	public static Handler getMainHandler() {
		return mainHandler;
	}

	public static int getThreadId() {
		return threadId;
	}

	/**
	 * Loads the book collections on a new thread so onCreate returns without waiting for them;
	 * nothing here waits for that thread to finish.
	 */
	private void startBackgroundInit() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				BookCollectionManager.getInstance().loadCollections(
						MainApplication.this);
			}

		}.start();
	}

	private void initHooks() {

	}

	/**
	 * Marks MXRConstant.exist and clears the account first. It then blanks the saved prompt-box
	 * text and teacher setting, stops the letter uploader, the download manager and the request
	 * queue, and finally unregisters both receivers.
	 */
	public void resetSession() {
		MXRConstant.exist = true;
		this.resetAccount();
		LetterManager.getInstance().getUploader().stop();
		ARUtil.getInstance().savePromptBoxText(this, "");
		ARUtil.getInstance().saveTeacherOpen(this, false, "");
		DownloadManager2.getInstance(this).release();
		RequestQueueManager.getInstance().stopQueue();
		unregisterReceivers();
	}

	/**
	 * Keeps the previous channel when the device id comes back null or empty, so a failed lookup
	 * never clears a value that is already known.
	 */
	public void loadChannel(Context context) {
		String newChannel = AppUtil.getInstance().getDeviceUuid(context);
		if (!TextUtils.isEmpty(newChannel)) {
			this.channel = newChannel;
		}
	}

	public void setAccountType(MXRConstant.ACCOUNT2_TYPE accountType) {
		this.accountType = accountType;
	}

	public void setBooks(ArrayList<Book> books) {
		this.books = books;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	private ConnectionChangeReceiver connectionReceiver;

	/**
	 * Each call replaces the field with a new receiver, and unregisterReceivers acts only on the
	 * receiver stored last.
	 */
	public void registerConnectionReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		connectionReceiver = new ConnectionChangeReceiver();
		this.registerReceiver(connectionReceiver, filter);
	}

	public void setSelectedNames(ArrayList<String> names) {
		this.selectedNames = names;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Both unregistrations share one try. If the first throws (Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered), the screen receiver is
	 * skipped and the error is only printed.
	 */
	public void unregisterReceivers() {
		try {
			if (connectionReceiver != null) {
				unregisterReceiver(connectionReceiver);
			}
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPendingNames(ArrayList<String> pendingNames) {
		this.pendingNames = pendingNames;
	}

	/**
	 * The FinalBitmap is created on the first call and the same object is returned on later calls.
	 */
	public FinalBitmap getBitmap() {
		if (bitmap == null) {
			bitmap = FinalBitmap.create(this);
		}
		return bitmap;
	}

	public void markReady() {
		this.ready = true;
	}

	public boolean isReady() {
		return this.ready;
	}

	public MXRConstant.ACCOUNT2_TYPE getAccountType() {
		return accountType;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Restores the defaults from the field declarations: unknown account type and not logged in.
	 */
	public void resetAccount() {
		this.accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
		this.loggedIn = false;
	}

	public boolean isFeatureEnabled() {
		return featureEnabled;
	}

	public ArrayList<String> getSelectedNames() {
		return selectedNames;
	}

	public ArrayList<String> getPendingNames() {
		return pendingNames;
	}

	public void clearPendingNames() {
		pendingNames.clear();
	}

	public String getChannel() {
		return channel;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * instance, mainHandler and threadId are set before any service is initialised, so the static
	 * getters return real values from this point on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mainHandler = new Handler();
		threadId = android.os.Process.myTid();
		Logger.setEnabled(false);
		// JPush.
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		MobSDK.init(this, "", "");
		ReadingStatsTracker.getInstance().init(this);
		ReadingStatsTracker.getInstance().refreshSessionId();
		UploadService.getInstance().setContext(this);
		ImageLoader.getInstance().init(this);
		PurchaseCache.setAppContext(this);
		ExperienceAutoOpener.getInstance().setContext(this);
		EventRouter.getInstance().registerBus();
		FileUtils.createDirectory(MXRConstant.APP_ROOT_PATH);
		FileUtils.createDirectory(MXRConstant.IMAGE_ROOT_PATH);
		FileUtils.createDirectory(ARUtil.getInstance().getBookstoreDir());
		FileUtils.createDirectory(ARUtil.getInstance().getAvatarDir());
		FileUtils.createDirectory(ARUtil.getInstance().getLaunchIconDir());
		try {
			// A .nomedia file in the app root makes the Android media scanner skip that folder.
			// Failures here are only logged, so start-up carries on.
			FileUtils.createFileAndParents(MXRConstant.APP_ROOT_PATH + ".nomedia");
		} catch (Resources.NotFoundException e) {
			Log.e("DreamBook",
					"MXRApplication onCreate NotFoundException error.");
		} catch (IOException e) {
			Log.e("DreamBook", "MXRApplication onCreate IOException error.");
		}
		// Computed once at start-up; nothing in this class recomputes it later.
		featureEnabled = ARUtil.getInstance().hasEnoughMemory();

		initHooks();
		startBackgroundInit();

		// One receiver object is registered once for each of four single-action filters; one
		// unregisterReceiver call in unregisterReceivers removes all of these registrations.
		registerReceiver(
				screenReceiver,
				new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_USER_PRESENT));

		// The tracker counts started activities so it can detect the app returning from the
		// background.
		registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	/**
	 * Home key and screen off both set click_home to true and is_voice to false; screen on and
	 * user unlock (USER_PRESENT) set is_voice back to true. The checks are independent ifs, so
	 * each intent runs only the branch matching its action.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason", SYSTEM_HOME_KEY = "homekey",
				SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) { // 点击Home键
					PreferenceUtil.putBoolean(MainApplication.this
							.getApplicationContext(), "click_home", true);
					PreferenceUtil.putBoolean(MainApplication.this
							.getApplicationContext(), "is_voice", false);

				} else if (TextUtils.equals(reason, SYSTEM_RECENT_APPS)) {// 点击后台键

				}
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				PreferenceUtil.putBoolean(MainApplication.this.getApplicationContext(),
						"is_voice", true);
			}
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				PreferenceUtil.putBoolean(MainApplication.this.getApplicationContext(),
						"click_home", true);
				PreferenceUtil.putBoolean(MainApplication.this.getApplicationContext(),
						"is_voice", false);
			}
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				PreferenceUtil.putBoolean(MainApplication.this.getApplicationContext(),
						"is_voice", true);
			}
		}
	};

	/**
	 * Android calls onTerminate only in emulated process environments, not on production devices,
	 * so the tracker is normally not disposed here.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		ReadingStatsTracker.getInstance().dispose();
	}

	/**
	 * Returns the live TreeSet itself, kept sorted and free of duplicates, so changes made by the
	 * caller change the stored set.
	 */
	public Set<String> getNames() {
		return names;
	}
}
