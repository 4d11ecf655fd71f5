/*
 * Android helpers for a Unity-hosted Activity: they copy bundled assets into the app's external
 * files directory, copy an image into a public Pictures subfolder and request a media scan, return
 * directory paths, and read a file into a string. The Activity passed to the constructor is the
 * shared state that every instance method uses for assets, directories and the media scanner.
 * Copied assets get the fixed timestamp mtlConst.DATE. Later calls compare a file's modification
 * time with that stamp to decide whether to copy again. Both copy methods close their streams in
 * finally through closeQuietly.
 */
package com.syviria.mtl;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Custom library to complete certain tasks not possible in Unity
 */
public class libmtl
{
	/* private member variables */
	private Activity UnityActivity;

	public libmtl(Activity activity)
	{
		Log.i(mtlConst.LOGTAG, "libmtl Constructor: " + activity);
		// Every later method dereferences this Activity, so it must be non-null before any of them
		// is called.
		UnityActivity = activity;
	}

	/**
	 * Copies a file from the assets folder into the applications external
	 * files directory
	 * 
	 * @param assetsPath
	 *            - The path inside the assets folder to be copies
	 * @param forceCopy
	 *            - Force a copy, even if the file exists and is up to date
	 * @return Success of the main function call
	 */
	public boolean CopyAssetsToExternalFilesDir(String assetsPath, boolean forceCopy)
	{
		boolean success = true;

		Log.i(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir");

		// The target mirrors the asset path under the external files directory. For example,
		// assetsPath "data/a.bin" becomes <externalFilesDir>/data/a.bin, so folders in the asset
		// path become folders on disk.
		final String ExtFilePath = UnityActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator + assetsPath;
		File mobExtFile = new File(ExtFilePath);

		Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir Asset Path: "
				+ assetsPath);
		Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir Data Path: "
				+ ExtFilePath);
		Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir Last Modified: "
				+ Long.toString(mobExtFile.lastModified()));

		// Copies when forced, when the file is missing, or when its modification time differs from
		// mtlConst.DATE. A file already stamped with DATE is skipped and the method returns true
		// without opening the asset.
		if ((forceCopy == true) 
				|| (mobExtFile.exists() == false)
				|| mobExtFile.lastModified() != mtlConst.DATE)
		{
			// These branches only choose a log message. Because of their order, a forced copy of a
			// missing or stale file logs the missing or stale reason rather than "Force Copy".
			if (mobExtFile.exists() == false)
			{
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: File does not exist, copying");
			}
			else if (mobExtFile.lastModified() != mtlConst.DATE)
			{
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: File not updated, copying");
			}
			else if (forceCopy == true)
			{
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: Force Copy");
			}


			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try
			{
				// The asset is opened before any directory is created. A missing asset therefore
				// throws IOException and returns false without touching the destination.
				inputStream = UnityActivity.getAssets().open(
						assetsPath);
				File parentDir = mobExtFile.getParentFile();
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir Parent Path: "
						+ parentDir.getAbsolutePath());
				if (!parentDir.exists())
				{
					// If mkdirs fails the method returns false at once; finally still runs and
					// closes the asset stream that is already open.
					success = parentDir.mkdirs();
					if(success == false){
						Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: Error in creating subdirectories");
						return success;
					}
				}
				// Deleting and recreating makes the output start empty. The results of delete and
				// createNewFile are not checked.
				mobExtFile.delete();
				mobExtFile.createNewFile();
				fileOutputStream = new FileOutputStream(
						mobExtFile);
				byte[] buffer = new byte[1024];
				int size;
				// Copies in 1024-byte chunks and writes only the bytes actually read on each pass,
				// until read returns -1.
				while ((size = inputStream.read(buffer)) != -1)
				{
					fileOutputStream.write(buffer, 0, size);
				}
				// Closing here flushes the output before the timestamp is set. The closeQuietly
				// calls in finally then run on streams that are already closed.
				inputStream.close();
				fileOutputStream.close();
				// Stamping with DATE marks the copy as current, so the next unforced call for this
				// asset path skips the copy. The result of setLastModified is not checked.
				mobExtFile.setLastModified(mtlConst.DATE);
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: Copy successful");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Log.d(mtlConst.LOGTAG, "libmtl CopyAssetsToExternalFilesDir: IOException in copying assets");
				success = false;
			}
			finally
			{
				closeQuietly(inputStream);
				closeQuietly(fileOutputStream);
			}
		}
		
		return success;
	}
	
	/**
	 * Copies a single image from the data folder to the picture album so it may
	 * be accessed by other applications/access
	 * @param ImageFile - The path inside the applications data folder
	 * @return Success of the main function call
	 */
	public boolean CopyImageToAlbum(String ImageFile)
	{
		boolean success = true;
		
		Log.i(mtlConst.LOGTAG, "libmtl CopyImageToAlbum");

		File inFile = new File(ImageFile);
		// The destination is the public Pictures directory, then an "MXR" subfolder, then the
		// input's file name. For example, /x/y/shot.png lands at <Pictures>/MXR/shot.png and
		// replaces any file of that name there.
		final String OutPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + File.separator + "MXR" + File.separator + inFile.getName();
		File outFile = new File(OutPath);

		Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum In Path: "
				+ inFile.getAbsolutePath());
		Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum Out Path: "
				+ outFile.getAbsolutePath());

		// A missing source returns false without creating folders or touching the destination.
		if (inFile.exists() == true)
		{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try
			{
				File parentDir = outFile.getParentFile();
				Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum Parent Path: "
						+ parentDir.getAbsolutePath());
				if (!parentDir.exists())
				{
					success = parentDir.mkdirs();
					if(success == false){
						Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum: Error in creating subdirectories");
						return success;
					}
				}
				outFile.delete();
				outFile.createNewFile();
				fis = new FileInputStream(inFile);
				fos = new FileOutputStream(outFile);
				byte[] buffer = new byte[1024];
				int size;
				while ((size = fis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, size);
				}
				fis.close();
				fos.close();
				Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum: Copy successful");
				
				// scanFile runs asynchronously. The log after it only confirms the request was
				// made; the listener later logs the scanned path and its content Uri.
				MediaScannerConnection.scanFile(	UnityActivity,
													new String[] { outFile.toString() }, 
													null,
												    new MediaScannerConnection.OnScanCompletedListener() 
												    {
												        @Override
												        public void onScanCompleted(String path, Uri uri) 
												        {
												            Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum Scanned: " + path +":");
												            Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum Uri: "+ uri);
												        }
												    } );
				Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum: Call to media scanner successful");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Log.d(mtlConst.LOGTAG, "libmtl CopyImageToAlbum: IOException in copying assets");
				success = false;
			}
			finally
			{
				closeQuietly(fis);
				closeQuietly(fos);
			}
		}
		else
		{
			success = false;
		}
		
		return success;
	}

	/**
	 * Closes a stream only if one was opened. Any IOException is printed and swallowed, so cleanup
	 * in finally cannot replace the caller's result.
	 */
	private static void closeQuietly(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the applications cache directory
	 * @return The applications cache directory
	 */
	public String GetCacheDir()
	{
		Log.i(mtlConst.LOGTAG, "libmtl GetCacheDir");
		String CacheDir = UnityActivity.getCacheDir().getPath();
		Log.i(mtlConst.LOGTAG, "libmtl GetCacheDir: " + CacheDir);
		return CacheDir;
	}

	/**
	 * Returns the applications external files directory
	 * @return The applications external files directory
	 */
	public String GetExternalFilesDir()
	{
		Log.i(mtlConst.LOGTAG, "libmtl GetExternalFilesDir");
		// getExternalFilesDir(null) gives the app's top-level external files directory, the same
		// root that CopyAssetsToExternalFilesDir copies into.
		String ExternalFilesDir = UnityActivity.getExternalFilesDir(null).getAbsolutePath();
		Log.i(mtlConst.LOGTAG, "libmtl GetExternalFilesDir: " + ExternalFilesDir);
		return ExternalFilesDir;
	}
	
	/**
	 * Returns the external storage directory
	 * @return The external storage directory
	 */
	public String GetExternalStorageDirectory()
	{
		Log.i(mtlConst.LOGTAG, "libmtl GetExternalStorageDirectory");
		String file = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i(mtlConst.LOGTAG, "libmtl GetExternalStorageDirectory: " + file);
		return file;
	}
	

	/**
	 * Reads the whole file by memory-mapping it read-only and decoding it with the platform
	 * default charset. Any IOException while opening or mapping returns "", so an empty result can
	 * mean either a failed read or an empty file.
	 */
	public String ReadFile(String path){
	    String ret = "";
	    FileInputStream inputStream = null;
	    try {
	    	inputStream = new FileInputStream(new File(path));
	        FileChannel fc = inputStream.getChannel();
	        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
	           fc.size());
	        ret = Charset.defaultCharset().decode(bb).toString();
	    }
	    catch(IOException e) {
	    	e.printStackTrace();
	    	Log.d(mtlConst.LOGTAG, "libmtl ReadFile: IOException On Open");
	    	// The finally block still runs after this return and closes the stream if it was
	    	// opened.
	    	return ret;
	    } finally {
	        try {
	        	if(inputStream != null){
	                inputStream.close();
	            }
	        }
	        catch(IOException e){
	        	e.printStackTrace();
	        	Log.d(mtlConst.LOGTAG, "libmtl ReadFile: IOException On Close");
	        }
	    }
	    return ret;
	}

}
