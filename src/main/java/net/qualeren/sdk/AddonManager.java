package net.qualeren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Keeps the addon apk in the host's data directory (shareplus/addon.apk) and loads it. The apk
 * comes from the host's assets or from an update that Updater left beside it as addon.tmp.apk.
 */
public class AddonManager {

	private static final String TAG = AddonManager.class.getName();

	private Context context;
	private ClassLoader parentClassLoader;
	private PluginContext addonContext;
	private boolean newVersion = false;

	public AddonManager(Context context, ClassLoader parentClassLoader) {
		this.context = context;
		this.parentClassLoader = parentClassLoader;
	}

	/**
	 * Installs a pending update or a newer bundled apk, then builds the addon context. On any
	 * failure getAddonContext stays null.
	 */
	public void load() {
		String apkPath = CryptoUtil.getDataDirPath(context, PathConfig.addonPath(".apk"), 0);
		String updatePath = CryptoUtil.getDataDirPath(context, PathConfig.addonPath(".tmp.apk"), 0);

		newVersion = false;
		if (CryptoUtil.fileExists(updatePath)) {
			if (CryptoUtil.isValidApk(context, updatePath) && new File(updatePath).renameTo(new File(apkPath))) {
				newVersion = true;
			} else {
				CryptoUtil.deleteFile(context, updatePath);
			}
		}
		if (!newVersion && isAssetNewer(apkPath)) {
			newVersion = copyAsset(apkPath);
		}

		if (!CryptoUtil.fileExists(apkPath) || !CryptoUtil.isValidApk(context, apkPath)) {
			Log.e(TAG, "no valid addon apk: " + apkPath);
			return;
		}

		PackageInfo packageInfo = CryptoUtil.getApkPackageInfo(context, apkPath);
		String dexPath = CryptoUtil.getDataDirPath(context, PathConfig.dexDirPath(), 0);
		new File(dexPath).mkdirs();
		PluginLoader loader = new PluginLoader(context, apkPath, dexPath, parentClassLoader);
		if (loader.getResources() == null) {
			Log.e(TAG, "addon resources not loaded: " + apkPath);
			return;
		}

		PluginContext plugin = new PluginContext();
		plugin.setup(context, packageInfo, loader.getResources(), loader.getDexClassLoader());
		addonContext = plugin;
	}

	/**
	 * The bundled apk counts as newer when nothing valid is installed, or when the bundled
	 * shareplus/addon.json names a higher "version" than the installed apk's versionCode.
	 */
	private boolean isAssetNewer(String apkPath) {
		if (!CryptoUtil.assetExists(context.getAssets(), PathConfig.busPath(".apk"))) {
			return false;
		}
		if (!CryptoUtil.fileExists(apkPath) || !CryptoUtil.isValidApk(context, apkPath)) {
			return true;
		}
		try {
			JSONObject meta = CryptoUtil.parseJsonStream(context.getAssets().open(PathConfig.busPath(".json")));
			PackageInfo installed = CryptoUtil.getApkPackageInfo(context, apkPath);
			return meta != null && meta.optInt("version", 0) > installed.versionCode;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean copyAsset(String apkPath) {
		String tmpPath = apkPath + ".part";
		try {
			InputStream is = context.getAssets().open(PathConfig.busPath(".apk"));
			boolean copied = CryptoUtil.copyStream(is, new FileOutputStream(tmpPath));
			is.close();
			if (copied && new File(tmpPath).renameTo(new File(apkPath))) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		CryptoUtil.deleteFile(context, tmpPath);
		return false;
	}

	/**
	 * Null until load has built it, and again after release.
	 */
	public Context getAddonContext() {
		return addonContext;
	}

	/**
	 * True when the last load installed an apk it had not loaded before.
	 */
	public boolean isNewVersion() {
		return newVersion;
	}

	public void release() {
		if (addonContext != null) {
			LoadedPackages.contexts.remove(addonContext);
			addonContext = null;
		}
	}
}
