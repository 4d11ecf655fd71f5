/*
 * Downloads one resource file over HTTP into savePath, resuming from the byte offset CacheManager
 * holds for its URL, then checks it by MD5 (or by length when no MD5 is given) and extracts zip
 * archives beside it. The thread pool calls call, which runs execute; execute runs download in a
 * retry loop and turns each outcome into an error code in a ThreadPoolFeedback. During the copy,
 * progress goes to CacheManager and, about once a second, to a message handler picked in the
 * constructor by the kind of source. The shared DownloadFlags are read before and during the
 * transfer, so a pause or stop ends the copy within one buffer.
 */
package com.syviria.dreambook.util.download;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.MxrException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.lingala.zip4j.exception.ZipException;

public class FileDownloadWorker implements Callable {
	private final int bufferSize = 8192;
	private final int timeoutMillis = 30000;

	private String url = null;
	private String savePath = null;
	private String guid = null;
	private ResFile resFile = null;
	private String bookGuid = null;

	private LoadInfor loadInfor;
	private DownloadBase source;
	private DownloadBase.DownloadFlags state;
	private MessageForwardHandler handler;
	/**
	 * Extra attempts after the first, shared by both retry paths in execute, so download runs at
	 * most four times.
	 */
	private int retryCount = 3;
	private boolean isBookSource = true;

	public FileDownloadWorker(DownloadBase source,
							  DownloadBase.DownloadFlags state, String url, String savePath,
							  String guid, ResFile resFile) {
		this.source = source;
		this.state = state;
		this.url = url;
		this.savePath = savePath;
		this.guid = guid;
		this.resFile = resFile;
		// Decides the progress payload (the LoadInfor or the ResFile) and whether part numbers
		// matter.
		isBookSource = (source instanceof DownloadManager);
		if (isBookSource) {
			handler = DownloadManager2.getInstance(null).getMessageForwarder();
		} else {
			handler = DownloadCoordinator.getInstance().getMessageForwarder();
		}
	}

	private boolean download(String url, String savePath, String guid,
							 ResFile resFile) throws MxrException, IOException {
		HttpURLConnection httpURLConnection = null;
		BufferedInputStream is = null;
		RandomAccessFile outputStream = null;
		long ContentRealLength = 0;
		long nStartPos = 0;
		String strMd5 = resFile.getMd5().toLowerCase();

		try {
			if (!state.isRunning())
				return false;
			LoadInfor currentInfor = source.getCurrentLoadInfor();
			// Gives up without touching the file when there is no current entry, or when the flags
			// are paused and the current entry is this guid.
			if (currentInfor == null
					||  (state.isPaused() && (guid.equals(currentInfor.getBookGUID())))  /*上次下载状态是暂停，中断了*/
					)
				return false;

			Log.d("start_download_url - " + Thread.currentThread().getId(), url);
			// A negative stored size means nothing is cached, so the offset is clamped to 0.
			nStartPos = CacheManager.getInstance().getStoredSize(url);
			nStartPos = nStartPos < 0 ? 0 : nStartPos;

			Logger.logDebug("DownloadRes-guid:" + guid + " url:" + url);

			Logger.logDebug("DownloadRes-nStartPos:" + nStartPos);

			long updateCacheTime = System.currentTimeMillis();
			long updateCacheSize = 0;

			String destUrl = AppUtil.getInstance().encodeUrl(url);
			URL url_File = new URL(destUrl);
			httpURLConnection = (HttpURLConnection) url_File.openConnection();


			// The total prefers the cached content length and falls back to the ResFile size; both
			// negative is an error.
			ContentRealLength = CacheManager.getInstance().getContentLength(url);
			if(ContentRealLength < 0) {
				ContentRealLength = resFile.getSize();
			}

			if(ContentRealLength < 0)
				throw new MxrException("Access to the file size error");

			// A stored offset past the total cannot be resumed, so this attempt counts as failed.
			if(nStartPos > ContentRealLength) {
				return false;
			}

			// A complete non-zip returns at once, skipping the MD5 check below. A complete zip
			// counts only if its extracted folder exists, e.g. "res/a.zip" needs "res/a";
			// otherwise it is fetched again from 0.
			if (nStartPos == ContentRealLength) {
				if(FileUtils.isZipFile(savePath)){
					String unzipPath = savePath.substring(0, savePath.length() - 4);
		    	    File  file = new File(unzipPath);
		    	    if(file.exists()){
		    	    	 return true;
		    	    }else{
		    	    	nStartPos = 0;
		    	    }
				}else{
					return true;
				}
			}

			FileUtils.createFileAndParents(savePath);
			outputStream = new RandomAccessFile(savePath, "rw");
			// Pre-sizes the file to the full length, then places writing at the resume offset.
			outputStream.setLength(ContentRealLength);
			outputStream.seek(nStartPos);

			// For example, an offset of 4096 asks for "bytes=4096-", the rest of the file.
			String pstrRange = "bytes=" + nStartPos + "-";

			httpURLConnection.setReadTimeout(timeoutMillis);
			httpURLConnection.setConnectTimeout(timeoutMillis);
			httpURLConnection.setRequestProperty("Keep-Alive", "300");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
    	    httpURLConnection.setRequestProperty("RANGE", pstrRange);
			httpURLConnection.connect();
			// A server that ignores the range sends the whole body, so writing restarts at byte 0.
			if (nStartPos > 0 && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				nStartPos = 0;
				outputStream.seek(0);
			}

			is = new BufferedInputStream(httpURLConnection.getInputStream());
			byte[] buffer = new byte[bufferSize];
			int len;

			// Besides end of stream, the loop ends once more bytes than the expected total have
			// been written.
			while ((len = is.read(buffer)) >= 0 && nStartPos <= ContentRealLength) { // 文件下载位置大于原始文件大小时，结束循环
				// Checked on every chunk; code 2 is caught below, where the offset is saved before
				// rethrowing.
				if(!state.isRunning() || state.isPaused()) {
					Log.d("DownloadBook_subTask", loadInfor.getBookName() + " | " + state.isRunning() + " | " + state.isPaused());
					throw new MxrException(2,
							"download pause");
				}
				outputStream.write(buffer, 0, len);
				nStartPos += len;
				updateCacheSize += len;

				// updateCacheSize holds the bytes since the last flush; it is added to the book's
				// progress, then reset.
				if (System.currentTimeMillis() - updateCacheTime > 1000) {
					updateCacheTime = System.currentTimeMillis();
					CacheManager.getInstance().updateProgress(bookGuid, (int) updateCacheSize, false);
					updateCacheSize = 0;

					// 如果是分册就不要发送信息
					if (!isBookSource || (loadInfor.getPartNum() != 2)) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = 1;
							if (isBookSource) {
								msg.obj = loadInfor;
							} else {
								// Percentage, e.g. 512 of 2048 bytes gives 25.
								resFile.setProgress(((float)nStartPos / (float)ContentRealLength) *100);
								msg.obj = resFile;
							}
							handler.sendMessage(msg);
						}
					}
				}
			}

			// Stores the unflushed bytes and the final offset so a later run resumes from there.
			if (!state.isAutoResume()) {
				CacheManager.getInstance().updateProgress(bookGuid, (int) updateCacheSize, false);
				CacheManager.getInstance().saveCacheSize(url, nStartPos, bookGuid);
				Logger.logDebug("DownloadRes load over");
			}
		} catch (Exception e) {
				Log.d("DownloadBook_subTask", loadInfor.getBookName() + " | " + this.resFile.getUrl() + " | " + e.getMessage());

				// With auto-resume set, the exception is not rethrown and control falls through to
				// the checks below.
				if(!state.isAutoResume()) {
					CacheManager.getInstance().saveCacheSize(url, nStartPos, bookGuid);

					// A worker of a stopped task (its queue was reset) must not pause the manager's
					// current flags and entry, which now belong to the task that replaced it.
					if (!state.isStopped()) {
						source.pauseDownload(guid, 2);
					}
					throw e;
				}
		} finally {
			// Errors while closing are logged, not thrown.
			try {
				if (outputStream != null)
					outputStream.close();
				if (is != null)
					is.close();
				if (httpURLConnection != null)
					httpURLConnection.disconnect();
			} catch (IOException e2) {
				Logger.logError("stream close failed");
			}
		}

		// Without an MD5, success means exactly the expected bytes. Otherwise the file's MD5 must
		// match ignoring case, and a null digest fails.
		if (TextUtils.isEmpty(strMd5)) {
			return nStartPos == ContentRealLength;
		}
		String md5 = FileUtils.getFileMd5(new File(savePath));
		if (md5 != null && strMd5.equalsIgnoreCase(md5)) {
			return true;
		} else {
			return false;
		}
	}

	public ThreadPoolFeedback execute() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		boolean needRetry = false;
		ThreadPoolFeedback fileFeedback = new ThreadPoolFeedback();
		// Read once per run; its GUID keys every CacheManager progress call, while the worker's
		// own guid goes to download and unzip.
		loadInfor = source.getCurrentLoadInfor();

		if (loadInfor == null) {
			fileFeedback.setErrorCode(-6);
		} else {
			bookGuid = loadInfor.getBookGUID();

			// continue jumps to the while test with needRetry set, so it loops. A false result
			// while paused or stopped leaves the error code unset.
			do {
				needRetry = false;
				try {
					if (download(url, savePath, guid , resFile)) {
						unzip(url, savePath, guid);
					} else if (state.isRunning() && !state.isPaused() && retryCount > 0) {
						needRetry = true;
						--retryCount;
						CacheManager.getInstance().finishDownload(bookGuid,url);
						continue;
					} else if (state.isRunning() && !state.isPaused()) {
						// Every attempt failed its size or MD5 check: its bytes do not count.
						CacheManager.getInstance().finishDownload(bookGuid,url);
						fileFeedback.setErrorCode(-6);
					}
					// Set on every path through download that did not throw, failures included.
					fileFeedback.setGuid(guid);
				} catch (SocketTimeoutException e) {
					fileFeedback.setErrorCode(-1);
					e.printStackTrace();
				} catch (MalformedURLException e) {
					fileFeedback.setErrorCode(-2);
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					String msg = e.getMessage();
					// A message containing "no space left" in any case maps to -4; any other
					// IOException maps to -3.
					if (!TextUtils.isEmpty(msg)
							&& msg.toLowerCase(Locale.US).contains(
							"no space left"))
						fileFeedback.setErrorCode(-4);
					else
						fileFeedback.setErrorCode(-3);
				} catch (MxrException e) {
					// Retried unless its code is -1 or retries are spent, so a pause (code 2)
					// loops back and the next attempt reads the flags again.
					if (e.getCode() != -1 && retryCount > 0) {
						--retryCount;
						needRetry = true;
					} else {
						fileFeedback.setErrorCode(-5);
						e.printStackTrace();
					}
				} catch (Exception e) {
					fileFeedback.setErrorCode(-6);
					e.printStackTrace();
				}
			} while (needRetry);
		}
		return fileFeedback;
	}

	/**
	 * Extracts into the zip's own directory, e.g. "/x/y/a.zip" into "/x/y/". The archive is
	 * deleted whether or not extraction worked.
	 */
	public void unzip(String url, String savePath, String bookGuid) throws MxrException {
		File zipFile = new File(savePath);
		if (savePath.endsWith("zip") && zipFile.exists()) {
			boolean extracted = false;
			// One fixed book guid is extracted with GBK file names; all others detect the charset.
			if (bookGuid.equals("3DD279BF405D4DFB98FC800547645067")) {
				try {
					FileUtils.extractZipWithCharset(savePath, savePath.substring(0, savePath.lastIndexOf('/') + 1), "GBK");
					extracted = true;
				} catch (ZipException e) {
					extracted = false;
					e.printStackTrace();
				}
			} else {
				extracted = FileUtils.extractZipAutoCharset(zipFile,
						savePath.substring(0, savePath.lastIndexOf('/') + 1));
			}

			zipFile.delete();
			if (!extracted) {
				// The thrown code 0 is retried by execute while retries remain.
				CacheManager.getInstance().finishDownload(this.bookGuid, url);
				throw new MxrException(0,
						"UnZip File Error!");
			}else{
				// Common-publisher resources are recorded in BookInfoStore after extraction.
				if(resFile != null && ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher())){
			        BookInfoStore bookStore = new BookInfoStore();
			        bookStore.saveFileInfo(resFile);
			    }

				// Non-book sources get a final message at 100%.
				if(handler != null && !isBookSource) {
					Message msg = new Message();
					msg.what = 1;
					resFile.setProgress(100);
					msg.obj = resFile;
					handler.sendMessage(msg);
				}
			}
        }
	}

	@Override
	public Object call() {
		return execute();
	}
}
