/*
 * Static helpers for building app-private paths, reading and writing files, assets and streams,
 * parsing JSON and computing MD5 digests. readPackageName shows how they chain: getCacheDirPath
 * builds a cache path, fileExists and loadJsonFile try it, and parseJsonStream on a bundled asset
 * is the fallback. Most helpers print I/O and JSON exceptions and return null, an empty string or
 * false rather than throwing, so callers must check results.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoUtil {
	
	private static final String TAG = CryptoUtil.class.getName();
	
	/**
	 * The bundled asset is read only when the cache file is missing or does not parse; with no
	 * JSON at all, or no "package" key, the result is the empty string.
	 */
	public static String readPackageName(Context context) {
		String packageName = "";
		
		JSONObject metaJson = null;
		String cacheMetaFile = getCacheDirPath(context, PathConfig.shareplusAddonPath(".json"));
		if (fileExists(cacheMetaFile)) {
			metaJson = loadJsonFile(cacheMetaFile);
		}
		
		if (metaJson == null) {
			String assetsMetaFile = PathConfig.busPath(".json");
			if (assetExists(context.getAssets(), assetsMetaFile)) {
				try {
					metaJson = CryptoUtil.parseJsonStream(context.getAssets()
							.open(assetsMetaFile));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (metaJson != null) {
			try {
				packageName = metaJson.getString("package");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return packageName;
	}
	
	public static String getCacheDirPath(Context context, String relPath) {
		// Runs of slashes count as one separator, so "a//b.json" and "a/b.json" give the same path
		// under the cache directory.
		String[] paths = relPath.split("/+");
		File f = context.getCacheDir();
		for (int i = 0; i < paths.length; ++i) {
			f = new File(f, paths[i]);
		}
		return f != null ? f.getAbsolutePath() : null;
	}
	
	public static String getDataDirPath(Context context, String relPath, int mode) {
		String[] paths = relPath.split("/+");
		File f = null;
		for (int i = 0; i < paths.length; ++i) {
			if (f == null) {
				// Only the first segment goes through Context.getDir, which creates that
				// app-private directory with the given mode; later segments are just joined, not
				// created.
				f = context.getDir(paths[i], mode);
			} else {
				f = new File(f, paths[i]);
			}
		}
		return f != null ? f.getAbsolutePath() : null;
	}
	
	/**
	 * An unreadable stream yields empty text rather than null, and JSONObject rejects empty text,
	 * so the result is then null.
	 */
	public static JSONObject parseJsonStream(InputStream inputStream) {
		JSONObject result = null;

		String str = readStreamText(inputStream);
		if (str != null) {
			try {
				result = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
	
	
	public static boolean isValidApk(Context context, String path) {
		Log.d(TAG, "checkIntegrity:" + path);
		PackageManager packageManager = context.getPackageManager();
		PackageInfo appInfo = packageManager.getPackageArchiveInfo(path, 16576);
		if (appInfo != null) {
			return true;
		}
		return false;
	}
	
	public static boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}
	
	public static PackageInfo getApkPackageInfo(Context context, String path) {
		return context.getPackageManager().getPackageArchiveInfo(path, 16576);
	}
	
	public static boolean assetExists(AssetManager am, String path) {
		// A null manager or an empty path gives false; otherwise the asset is opened and closed at
		// once, and any IOException means it is absent.
		if (am == null || path.equals("")) {
			return false;
		}
		
		try {
			am.open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Copies 4 KB at a time until read returns 0 or -1, then closes the output but not the input;
	 * false means an I/O error occurred.
	 */
	public static boolean copyStream(InputStream is, OutputStream os) {
		byte[] buf = new byte[4096];
		try {
			while (true) {
				int len = is.read(buf);
				if (len <= 0) {
					break;
				}

				os.write(buf, 0, len);
			}
			os.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void writeTextFile(String data, String path) {
		try {
			BufferedWriter out = 
					new BufferedWriter(
							new OutputStreamWriter(
									new FileOutputStream(new File(path))));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFile(Context context, String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * Reads to the end without closing the stream; an I/O error returns null and drops any bytes
	 * already read.
	 */
	public static byte[] readStreamBytes(InputStream stream) {
		byte[] result = null;
		
		try {
			BufferedInputStream bis = new BufferedInputStream(stream);
			ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
			byte[] temp = new byte[4096];
			int n;
			while ((n = bis.read(temp)) != -1) {
			    buf.write(temp, 0, n);
			}
			result = buf.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static byte[] readFileBytes(String filePath) {
		byte[] result = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
				byte[] temp = new byte[4096];
				int n;
				while ((n = bis.read(temp)) != -1) {
				    buf.write(temp, 0, n);
				}
				result = buf.toByteArray();
			} finally {
				bis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Every line, including the last, ends with \n in the result, so CRLF input becomes LF;
	 * closing the reader also closes the stream, but only after a full read.
	 */
	public static String readStreamText(InputStream stream) {
		StringBuilder result = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String str;
			while ((str = in.readLine()) != null) {
				result.append(str).append("\n");
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
	
	/**
	 * A missing file and an empty file both give "", which loadJsonFile treats alike as failure.
	 */
	public static String readTextFile(String path) {
		File f = new File(path);
		if (!f.exists()) {
			Log.w(TAG, path + " not exists");
			return "";
		}
		String result = "";
		try {
			result = readStreamText(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static JSONObject loadJsonFile(String path) {
		JSONObject result = null;
		
		String jsonString = readTextFile(path);
		if (jsonString.equals("")) {
			Log.w(TAG, "loadStringFromFile error: " + path);
		} else {
			try {
				result = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
	
	public static String computeMd5(String path) {
		String result = null;
		
		try {
			// DigestInputStream updates md with every byte read, so the loop only has to drain the
			// file; any failure, including an unknown algorithm or a missing file, returns null.
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(path);
			DigestInputStream dis = new DigestInputStream(fis, md);
			try {
				byte[] temp = new byte[8192];
				while (dis.read(temp) != -1);
			} finally {
				dis.close();
			}
			byte[] resultByte = md.digest();
			result = toHex(resultByte);
			
			Log.d(TAG, String.format("%s, md5:%s", path, result));
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xff strips sign
	 * extension, so byte -1 gives "FF".
	 */
	public static String toHex(byte[] buffer) {
		StringBuilder s = new StringBuilder(buffer.length * 2);
		int current = 0;
		for (int i = 0; i < buffer.length; i++) {
			current = buffer[i] & 0xff;
			s.append(HEX_DIGITS[current >>> 4]);
			s.append(HEX_DIGITS[current & 0xf]);
		}
		return s.toString();
	}
	
	protected static final char[] HEX_DIGITS = {
		'0' , '1' , '2' , '3' , '4' , '5' , 
		'6' , '7' , '8' , '9' , 'A' , 'B' , 
		'C' , 'D' , 'E' , 'F'
		};
}
