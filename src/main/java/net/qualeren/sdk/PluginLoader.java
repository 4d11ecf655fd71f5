/*
 * Loads an addon APK in two parts: its code through a DexClassLoader with the given
 * optimized-output directory and parent loader, and its resources through an AssetManager built by
 * reflection. The four-argument constructor does both at once; the no-argument one leaves every
 * field null until load() is called.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginLoader {

	private static final String TAG = PluginLoader.class.getName();
	
	private Context context;
	private DexClassLoader dexLoader;
	private Resources resources;

	public PluginLoader() {
		context = null;
		dexLoader = null;
		resources = null;
	}

	public PluginLoader(Context context, String apkPath, String dalvikCachePath, ClassLoader parent) {
		this.context = context;
		dexLoader = null;
		resources = null;
		load(context, apkPath, dalvikCachePath, parent);
	}

	public ClassLoader getDexClassLoader() {
		return dexLoader;
	}

	public static class PluginResources {
		private Context context;
		private String path;
		private Resources resources;

		public PluginResources(Context context, String apkPath) {
			this.context = context;
			this.path = apkPath;
			this.resources = null;
			loadResources();
		}

		/**
		 * Creates an AssetManager reflectively, adds the APK path as an asset path, and wraps it
		 * in a Resources object that shares the host's display metrics and configuration.
		 */
		public void loadResources() {
			Resources ret = null;

			try {
				Class<?> assetMgCls = Class.forName("android.content.res.AssetManager");
				Object assetMg = assetMgCls.getConstructor().newInstance((Object[]) null);
				Method method = Reflect.findMethod(assetMgCls, "addAssetPath", String.class);
				method.invoke(assetMg, path);
				Resources hostResources = context.getResources();
				// Falls back to the host resources if the plugin resources cannot be created.
				ret = hostResources;
				// The constructor is matched on the exact runtime classes of the three arguments.
				Constructor<Resources> ctor = Resources.class.getConstructor(assetMg.getClass(), hostResources
						.getDisplayMetrics().getClass(), hostResources.getConfiguration().getClass());
				ret = ctor.newInstance(assetMg, hostResources.getDisplayMetrics(), hostResources.getConfiguration());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			// A failure before the host resources are read leaves resources null; a failure only
			// at the Resources constructor leaves the host resources in place.
			resources = ret;
		}

		public Resources getResources() {
			return resources;
		}
	}

	public void load(Context context, String apkPath, String odexPath, ClassLoader parent) {
		// No native library path is given.
		dexLoader = new DexClassLoader(apkPath, odexPath, null, parent);
		resources = (new PluginResources(context, apkPath)).getResources();
	}

	public Resources getResources() {
		return resources;
	}
}
