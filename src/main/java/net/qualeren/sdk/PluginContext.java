/*
 * Presents an addon as a Context: a ContextThemeWrapper whose package info, resources, class
 * loader and package manager come from the addon, while activity launches, the layout inflater and
 * the theme id come from the host context it wraps. setup() must run before the getters that read
 * packageInfo or resources, since they dereference those fields. createForContext copies the addon
 * state onto a new base context and rebuilds resources from the path CryptoUtil.getDataDirPath
 * gives for addonPath(".apk"). The theme is built lazily from the addon resources and cached.
 */
package net.qualeren.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginContext extends ContextThemeWrapper {

	private static final String TAG = PluginContext.class.getName();
	
	private PackageInfo packageInfo;
	private Resources resources;
	private ClassLoader classLoader;
	private PackageManager packageManager;
	private Resources.Theme theme = null;
	
	private Context hostContext;

	public PluginContext() {
		packageInfo = null;
		resources = null;
		classLoader = null;
	}

	/**
	 * Shares the addon state but not the host context or package manager; attaching a base
	 * supplies the first, and getPackageManager creates the second on demand.
	 */
	public PluginContext(PluginContext ref) {
		this.packageInfo = ref.packageInfo;
		this.resources = ref.resources;
		this.classLoader = ref.classLoader;
		this.theme = ref.theme;
	}

	/**
	 * Looks up the framework Theme, Theme.Holo and Theme.DeviceDefault style ids, each 0 when the
	 * name is not found, and lets chooseTheme pick one.
	 */
	public static int resolveThemeId(int defaultValue, int version) {
		int newDefaultValue = defaultValue;
		int id = 0;
		id = Resources.getSystem().getIdentifier("Theme", "style", "android");
		int pre11 = id;
		id = Resources.getSystem().getIdentifier("Theme.Holo", "style", "android");
		int pre14 = id;
		id = Resources.getSystem().getIdentifier("Theme.DeviceDefault", "style", "android");

		newDefaultValue = chooseTheme(newDefaultValue, version, pre11, pre14, id);

		return newDefaultValue;
	}

	/**
	 * A non-zero defaultValue is kept; only 0 is replaced by a version-based choice. For example,
	 * with defaultValue 0 and version 13, 13 is at least HONEYCOMB (11) and below
	 * ICE_CREAM_SANDWICH (14), so pre14 is returned.
	 */
	public static int chooseTheme(int defaultValue, int version, int pre11, int pre14, int since14) {
		int newDefaultValue = defaultValue;

		if (newDefaultValue == 0) {
			if (version < Build.VERSION_CODES.HONEYCOMB) {
				newDefaultValue = pre11;
			} else if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newDefaultValue = pre14;
			} else {
				newDefaultValue = since14;
			}
		}

		return newDefaultValue;
	}

	public PluginContext createForContext(Context context) {
		PluginContext other = new PluginContext(this);
		other.attachBaseContext(context);
		other.resources = (new PluginLoader.PluginResources(context, CryptoUtil.getDataDirPath(context,
				PathConfig.addonPath(".apk"), 0))).getResources();
		return other;
	}

	public void setup(Context context, PackageInfo packageInfo, Resources resources, ClassLoader classLoader) {
		this.packageInfo = packageInfo;
		this.resources = resources;
		this.classLoader = classLoader;

		attachBaseContext(context);

		// Built after attachBaseContext, since it reads hostContext.
		this.packageManager = (new PackageManagerWrapper(hostContext.getPackageManager(), this.packageInfo));
	}

	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);

		// Every base attached, through setup or createForContext, also becomes the host context
		// used for the package manager, inflater, theme id and activity launches.
		hostContext = newBase;
	}

	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	public ApplicationInfo getApplicationInfo() {
		return this.packageInfo.applicationInfo;
	}

	public AssetManager getAssets() {
		return this.resources.getAssets();
	}

	public Context getBaseContext() {
		return super.getBaseContext();
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public String getPackageCodePath() {
		return super.getPackageCodePath();
	}

	public PackageManager getPackageManager() {
		// Created on first use when the context was attached without setup, as createForContext
		// does.
		if (packageManager == null) {
			packageManager = (new PackageManagerWrapper(hostContext.getPackageManager(), packageInfo));
		}
		return packageManager;
	}

	public String getPackageName() {
		return this.packageInfo == null ? "" : this.packageInfo.packageName;
	}

	public Resources getResources() {
		return this.resources;
	}

	public Object getSystemService(String name) {
		Object service = null;

		if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
			// The host's inflater is cloned onto this context so inflated views resolve resources
			// and theme through the addon.
			LayoutInflater inflater = (LayoutInflater) (hostContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			service = inflater.cloneInContext(this);
		} else {
			super.getSystemService(name);
			service = super.getSystemService(name);
		}

		return service;
	}

	@Override
	public Resources.Theme getTheme() {
		if (theme == null) {
			int id = 0;
			// Below HONEYCOMB_MR2 the framework Theme is used; otherwise the host context's public
			// getThemeResId is called reflectively, and any failure leaves id at 0, which is
			// applied unchanged.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				id = Resources.getSystem().getIdentifier("Theme", "style", "android");
			} else {
				try {
					Method method = hostContext.getClass().getMethod("getThemeResId");
					id = (Integer) method.invoke(hostContext);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			// Created from the addon resources, so setup or createForContext must have supplied
			// them.
			theme = this.resources.newTheme();
			theme.applyStyle(id, true);
		}

		return theme;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void startActivities(Intent[] intents, Bundle options) {
		hostContext.startActivities(intents, options);
	}

	public void startActivity(Intent intent) {
		hostContext.startActivity(intent);
	}
}
