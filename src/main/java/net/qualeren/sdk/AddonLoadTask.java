/*
 * Loads the addon off the main thread and reports the outcome through LoadCallback. In the
 * background it has AddonManager load the addon, records the addon context in LoadedPackages,
 * creates the addon's Dispatcher from that context's class loader and runs
 * SharePlusInstaller.install. onPostExecute then passes the context and dispatcher, either of
 * which may be null, to the callback. The fields written in the background are read on the main
 * thread only after the task completes.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import qualeren.sharep.setup.SharePlusInstaller;

public class AddonLoadTask extends AsyncTask<String, Integer, Integer> {

	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	
	private static final String TAG = AddonLoadTask.class.getName();

	private AddonManager addonManager;
	
	public interface LoadCallback {
		void onLoaded(int ret, Context context, Object dispatcher);
	}
	private LoadCallback listener;

	private Context context;
	private Context addonContext;

	private Object dispatcher;

	public AddonLoadTask(AddonManager addonManager, LoadCallback listener, Context context) {
		this.addonManager = addonManager;
		this.listener = listener;
		this.context = context;
	}

	protected Integer loadInBackground(String... params) {
		
		Log.d(TAG, "doInBackground begin");
		
		addonManager.load();

		addonContext = addonManager.getAddonContext();
		if (addonContext != null) {
			LoadedPackages.contexts.add(addonContext);
		}

		dispatcher = createDispatcher();

		final boolean newVersion = addonManager.isNewVersion();
		// Runs even when the addon context is null.
		SharePlusInstaller.install(context, addonContext, newVersion);

		Log.d(TAG, "doInBackground done");
		
		// Every path returns SUCCESS, and onLoadDone reports SUCCESS whatever the result; load
		// problems show up only as a null context or dispatcher.
		return SUCCESS;
	}

	protected Object createDispatcher() {
		// Without an addon context there is no class loader to load the dispatcher from.
		if (dispatcher == null && addonContext != null) {
			try {
				// A missing class is ignored silently and other reflective failures are logged;
				// both leave dispatcher null.
				Class<?> clazz = addonContext.getClassLoader().loadClass("net.qualeren.addon.Dispatcher");
				dispatcher = clazz.getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}

		return dispatcher;
	}
	
    protected void onLoadDone(Integer result) {
        if (null != listener) {
    		listener.onLoaded(SUCCESS, addonContext, dispatcher);
        }
    }

	@Override
	protected Integer doInBackground(String... params) {
		return loadInBackground(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onLoadDone(result);
	}
}
