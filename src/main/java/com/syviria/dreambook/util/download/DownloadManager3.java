/*
 * Downloads a batch of items concurrently, resuming each file from the byte offset recorded in a
 * JSON progress store and unzipping finished zip archives beside them. start() derives the store
 * path from the first item's guid, creates the store if it is missing, and launches a
 * DownloadRunnable on a new thread. That runnable gives each item its own pool task. Each task
 * probes the length, sends a Range request and streams into a RandomAccessFile, adding to a shared
 * byte counter that listeners read under listenerLock. Per-item failures come back as negative
 * codes, which run() turns into handler messages and a final error or finish notification.
 * Progress-store access is serialized by cacheLock, and items must be added before start().
 */
package com.syviria.dreambook.util.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.MxrException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多条目并发下载管理，支持断点续传，下载完成的 zip 文件会自动解压
 */
public class DownloadManager3 {

    private static DownloadManager3 instance = null;

    /**
     * Thirty seconds, used as both the connect and the read timeout for the length probe and for
     * the ranged download.
     */
    private final int connectTimeout = 30 * 1000;

    /**
     * Runs on the thread created by start(). The two volatile flags are read by every pool
     * thread's copy loop: running is raised only once run() begins, and cancelled is raised by
     * stop().
     */
    private class DownloadRunnable implements Runnable {

        /*线程池*/
        private ExecutorService pool = null;

        private List<DownloadItem> items = null;

        private volatile boolean running = false;

        private volatile boolean cancelled = false;

        /*缓存区块的大小*/
        private final int bufferSize = 8 * 1024;

        /**
         * Wraps one item so that a pool thread can download it and report the outcome as a
         * ThreadPoolFeedback instead of an exception.
         */
        private class ItemCallable implements Callable<ThreadPoolFeedback> {
            private DownloadItem item = null;

            public ItemCallable(DownloadItem item) {
                this.item = item;
            }

            @Override
            public ThreadPoolFeedback call() {
                return execute();
            }

            /**
             * Maps failures to codes: -1 for a timeout, -2 for a bad URL, -3 for other I/O errors
             * and -5 for an unzip failure. SocketTimeoutException and MalformedURLException are
             * IOException subclasses, so their clauses must stay above the IOException clause.
             */
            public ThreadPoolFeedback execute() {
                ThreadPoolFeedback feedback = new ThreadPoolFeedback();

                try {
                    downloadItem(item);
                    // The guid is set to the URL only on success; run() treats an error code of 0
                    // as success.
                    feedback.setGuid(item.getUrl());
                } catch (SocketTimeoutException e) {
                    feedback.setErrorCode(-1);
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    feedback.setErrorCode(-2);
                    e.printStackTrace();
                } catch (IOException e) {
                    feedback.setErrorCode(-3);
                    e.printStackTrace();
                } catch (MxrException e){
                	feedback.setErrorCode(-5);
                	e.printStackTrace();
                }

                return feedback;
            }

        };

        /**
         * 线程池大小与条目数量相同
         *
         * @param items
         */
        public DownloadRunnable(List<DownloadItem> items) {
            this.items = items;
            // One thread per item lets every item download at once. The size comes from the
            // manager's items field, which is the same list start() passes in; an empty list would
            // make newFixedThreadPool throw IllegalArgumentException.
            this.pool = Executors.newFixedThreadPool(DownloadManager3.this.items.size());
        }

        /**
         * 取消正在处理的下载操作
         */
        public void stop() {
            // The copy loop tests both flags before each buffer read, so a download stops after at
            // most one more read. It then persists its partial progress through saveItem.
            this.cancelled = true;
            this.running = false;
        }

        /**
         * 下载单个条目
         *
         * @param item 需要下载的条目对象
         * @throws IOException
         * @throws MalformedURLException
         */
        private void downloadItem(DownloadItem item) throws IOException, MxrException {
            
        	// Returning here raises no exception, so a skipped item is reported to run() as a
        	// success.
        	if (item == null || cancelled || !running) {
                return;
            }
            
            // The resume offset is looked up in the store by guid and URL; 0 means the download
            // starts from the beginning.
            long localFileSize = getDownloadedLength(item.getGuid(), item.getUrl());

            long recordTime = System.currentTimeMillis();
            long fileSize = 0L;

            HttpURLConnection conn = null;
            BufferedInputStream stream = null;
            RandomAccessFile oSavedFile = null;

            try {
                String tmpURL = item.getUrl();
                // The extra info, with stripDateSeparators applied, is appended to the URL. The
                // same extended URL is used for the length probe and for the download itself.
                if (!TextUtils.isEmpty(item.getExtraInfo())) {
                    tmpURL = tmpURL + ARUtil.getInstance().stripDateSeparators(item.getExtraInfo());
                }

                conn = (HttpURLConnection) new URL(AppUtil.getInstance().encodeUrl(tmpURL)).openConnection();
                // Asking for no compression keeps Content-Length equal to the number of bytes
                // actually written to disk.
                conn.setRequestProperty("Accept-Encoding", "identity");

                // Opens a separate probe connection. It returns -1 when the length is unknown or
                // the probe throws, and -2 for an HTTP status of 400 or above.
                fileSize = fetchContentLength(tmpURL);
                if (fileSize == -2) {
                	throw new IOException("HTTP error status");
                }

                // An unknown length falls back to the size stored on the item.
                if (fileSize == -1) {
                	fileSize = item.getSize();
                }

                // 断点续传：先把已下载的部分计入进度
                if (localFileSize != 0 && localFileSize < fileSize) {
                	// Counts bytes already on disk so the shared total starts at the resume point;
                	// with 40000 of 100000 bytes saved, the counter rises by 40000 before any
                	// read.
                	synchronized (listenerLock) { downloadedBytes += localFileSize; }
                	if(!cancelled){
                		synchronized (listenerLock) {
                            Iterator<DownloadListener> it = listeners.values().iterator();
                            while (it.hasNext()) {
                                DownloadListener listener = it.next();
                                listener.onProgress(downloadedBytes);
                            }
                        }
                	}
                }
                
                // A local length at or above the expected size means the file is treated as
                // complete: its full size is counted, no file is opened and nothing is fetched.
                // Sizes of 0 and 0 also land in this branch.
                if (localFileSize < fileSize) {
                	oSavedFile = new RandomAccessFile(item.getSavePath(), "rw");
                } else {
                	synchronized (listenerLock) { downloadedBytes += fileSize; }
                	if(!cancelled){
                		synchronized (listenerLock) {
                            Iterator<DownloadListener> it = listeners.values().iterator();
                            while (it.hasNext()) {
                                DownloadListener listener = it.next();
                                listener.onProgress(downloadedBytes);
                            }
                        }
                	}
                }
                
                if (oSavedFile != null) {
                	// Presizes the file to the full length, then positions the writer at the
                	// resume offset.
                	oSavedFile.setLength(fileSize);
                	oSavedFile.seek(localFileSize);

                	int status;
                	String byteRange = "bytes=" + localFileSize + "-";
                	
                	conn.setReadTimeout(connectTimeout);
        			conn.setConnectTimeout(connectTimeout);
        			conn.setRequestProperty("Keep-Alive", "300");
        			conn.setRequestProperty("Connection", "Keep-Alive");
                	// Asks the server only for the bytes from the local offset to the end.
                	conn.setRequestProperty("RANGE", byteRange);
                	conn.connect();
                	// A 200 reply to a Range request means the whole body is coming. The bytes
                	// counted earlier are taken back out and writing restarts at 0; with 40000
                	// bytes on disk, the counter drops by 40000.
                	if (localFileSize > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                		synchronized (listenerLock) { downloadedBytes -= localFileSize; }
                		localFileSize = 0;
                		oSavedFile.seek(0);
                	}

                	stream = new BufferedInputStream(conn.getInputStream());
                	byte buffer[] = new byte[bufferSize];

                	while (!cancelled && running) {
                		status = stream.read(buffer);

                		// read() returns -1 at end of stream, which ends the loop; a cancel also
                		// ends it.
                		if (status <= 0) {
                    		break;
                		}

                		oSavedFile.write(buffer, 0, status);
                		localFileSize += status;
                		
                		// The shared counter is updated on every buffer, but listeners and the
                		// item only every second, as below.
                		synchronized (listenerLock) { downloadedBytes += status; }

                		// Throttles progress updates to at most one a second across all reads in
                		// this call.
                		if (System.currentTimeMillis() - recordTime > 1 * 1000) {
                    		recordTime = System.currentTimeMillis();

                    		item.setProgressData(localFileSize);
                    		if(!cancelled){
	                    		synchronized (listenerLock) {
	                                Iterator<DownloadListener> it = listeners.values().iterator();
	                                while (it.hasNext()) {
	                                    DownloadListener listener = it.next();
	                                    listener.onProgress(downloadedBytes);
	                                }
	                    		}
                    		}
                		}
            		}

                	item.setProgressData(localFileSize);
                	item.setSize(fileSize);

                	// State 3 is set only when every expected byte arrived without cancellation; a
                	// short or cancelled transfer keeps the old state so the next start resumes.
                	if(!cancelled && running && localFileSize == fileSize){
                		item.setDownloadState(3);
                	}
                	
                	// Persists the offset and size so a later run can resume from this point.
                	saveItem(item);
                	
                	if(!cancelled){
	                	synchronized (listenerLock) {
	                        Iterator<DownloadListener> it = listeners.values().iterator();
	                        while (it.hasNext()) {
	                            DownloadListener listener = it.next();
	                            listener.onProgress(downloadedBytes);
	                            Logger.logDebug("onDownLoading---finish");
	                        }
	               		}
                	}

                	// Closing and nulling the file here keeps the finally block from closing it a
                	// second time.
                	if(oSavedFile != null){
	                    oSavedFile.close();
	                    oSavedFile = null;
                	}

                	if(null != stream){
                		stream.close();
                	}

                    if (conn != null) {
                    	conn.disconnect();
                    }
            	}
            } catch (MalformedURLException e) {
                // Saves whatever progress was last set on the item before rethrowing, so
                // ItemCallable can map the exception to an error code.
                saveItem(item);
                throw e;
            } catch (SocketTimeoutException e) {
                saveItem(item);
                throw e;
            } catch (IOException e) {
                saveItem(item);
                throw e;
            } finally {
                //判断zip是否下载完成，鉴定方式：下载完成，自动解压，解压后删除此文件，解压失败则抛出异常
                if(localFileSize !=0&& (localFileSize==fileSize)){
                	File zipFile = new File(item.getSavePath());
                	if(item.getSavePath().endsWith("zip")){
                    	if(zipFile.exists()){
                    		// Extracts into the save path's directory, keeping the trailing slash;
                    		// a save path of /a/b/c.zip gives /a/b/.
                    		String unzipDir = item.getSavePath().substring(0,item.getSavePath().lastIndexOf('/')+1);
                    		boolean res = FileUtils.extractZipAutoCharset(zipFile, unzipDir);
                    		// The archive is deleted whether or not extraction succeeded. A
                    		// failure throws MxrException, which becomes error code -5.
                    		zipFile.delete();
                    		if(!res){
                    			Logger.logError("error unzip failed");
                    			Logger.logError("error downloadURL:"+item.getUrl());
                    			throw new MxrException("UnZip File Error!");
                    		}else{
                    			Logger.logDebug("unzip completed");
                    		}
                    	}
                	}
                }

                // Close failures are only logged, so they cannot replace an exception already
                // propagating.
                try {
                    if(oSavedFile != null){
                    	oSavedFile.close();
                	}

                	if(null != stream){
                		stream.close();
                	}

                    if (conn != null) {
                    	conn.disconnect();
                    }
                } catch (IOException ex) {
                    Logger.logError("stream close failed");
                }
            }
        }

        @Override
        public void run() {
            
            // Lowers this coordinator thread's priority so downloads compete less with foreground
            // work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            
            if (items == null || items.size() == 0 || pool == null) {
                notifyError("mItems == null || mItems.size() == 0 || mDownloadPool == null");
                return;
            }

            // Must be set before submitting, otherwise every downloadItem call returns at its
            // first check.
            running = true;

            List<Future<ThreadPoolFeedback>> futureList = new ArrayList<Future<ThreadPoolFeedback>>();

            for (DownloadItem item : DownloadManager3.this.items) {
                futureList.add(pool.submit(new ItemCallable(item)));
            }

            boolean hasDownloadException = false;

            // get() blocks in submission order, so this loop ends only after every item's task has
            // finished.
            for (Future<ThreadPoolFeedback> future : futureList) {
                try {
                    ThreadPoolFeedback feedback = future.get();
                    
                    if (feedback != null && feedback.getErrorCode() != 0) {
                        // Codes -1 and -2 become network message -1, and codes -3 and -5 become
                        // message -2. Only the first failure in a run produces a message.
                        switch (feedback.getErrorCode()) {
                        case -1:
                        	if (handler != null && !hasDownloadException) {
                                handler.sendEmptyMessage(-1);
                            }
                        	hasDownloadException = true;
                            break;
                        case -3:
                            if (handler != null && !hasDownloadException) {
                                handler.sendEmptyMessage(-2);
                            }
                            hasDownloadException = true;
                            break;
                        case -2:
                            if (handler != null && !hasDownloadException) {
                                handler.sendEmptyMessage(-1);
                                hasDownloadException = true;
                            }
                            break;
                        case -5:
                        	if(handler != null && !hasDownloadException){
                                handler.sendEmptyMessage(-2);
                            }
                        	hasDownloadException = true;
                        	break;
                        default:
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    hasDownloadException = true;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (handler != null && !hasDownloadException) {
                        handler.sendEmptyMessage(-2);
                    }
                    hasDownloadException = true;
                }
            }

            // 当所有的下载操作不再返回消息后，结束本任务
            if (pool != null) {
                // Every future has completed by this point, so shutdownNow just releases the idle
                // pool threads.
                pool.shutdownNow();
                pool = null;
            }

            // 判断此次下载过程中，是否失败了还是成功了
            if (!running || hasDownloadException) {
                // 启动下载失败事件
                notifyError("mIsDownloading:" + running + " hasDownloadException:" + hasDownloadException);
                
                // A false running flag means stop() was called. The first item's guid identifies
                // the whole batch in the store, and state -1 marks it failed.
                synchronized (cacheLock) {
                	if(autoSave && DownloadManager3.this.items != null && DownloadManager3.this.items.size() > 0){
                		String mInstanceId = DownloadManager3.this.items.get(0).getGuid();
                		setStatus(mInstanceId, -1);
                	}
                }
                
                Logger.logDebug("single download failed");
            } else {
                // 启动下载完成事件
                notifyFinished();
                
                synchronized (cacheLock) {
                	if(autoSave && DownloadManager3.this.items != null && DownloadManager3.this.items.size() > 0){
                		String mInstanceId = DownloadManager3.this.items.get(0).getGuid();
                		setStatus(mInstanceId, 3);
                	}
                }
                
                Logger.logDebug("single download completed");
            }

            // 将在下载中的标识设置为假
            running = false;

            // Clears the cancel flag so the runnable's state ends idle.
            this.cancelled = false;
        }
    }

    // 下载事件的相关监听类
    public interface DownloadListener {

        /**
         * Every shown call passes -1 as the code; the message text names the cause.
         */
        public abstract void onError(int code, String message);

        /**
         * Receives the running total across all items in the batch, not a per-item count.
         */
        public abstract void onProgress(long downloadedBytes);

        public abstract void onFinished();
    }

    /**
     * Forwards messages to the manager only while the soft reference still holds it; otherwise
     * messages are dropped silently.
     */
    private static class DownloadHandler extends Handler {
        // 内存管理中的软引用，垃圾回收器根据内存容量决定是否回收
        private SoftReference<DownloadManager3> mRef = null;

        public DownloadHandler(DownloadManager3 instance) {
            this.mRef = new SoftReference<DownloadManager3>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRef != null) {
                DownloadManager3 download = mRef.get();
                if (download != null) {
                    download.dispatchMessage(msg);
                }
            }
        }
    }

    /**
     * Keyed by toString(), so adding the same listener twice replaces the earlier entry instead of
     * duplicating it.
     */
    private HashMap<String, DownloadListener> listeners = new HashMap<String, DownloadListener>();

    private DownloadRunnable task = null;
    private DownloadHandler handler = new DownloadHandler(instance);
    private Object listenerLock = new Object();
    private Object cacheLock = new Object();
    private List<DownloadItem> items = null;
    private String tempPath = null;
    /**
     * Shared by all pool threads and changed under listenerLock. start() does not clear it, so it
     * keeps growing across runs unless resetDownloadedBytes is called.
     */
    private long downloadedBytes = 0L;

    // 线程根对象
    private Thread thread = null;
    
    /**
     * Replaced on every start(); controls whether run() writes the final batch state to the store.
     */
    private boolean autoSave = true;

    public DownloadManager3(Context context) {
        
    }

    /**
     * 下载完成信息的分发
     */
    private void notifyFinished() {
        // Called from the worker thread, so listeners receive this callback off the handler's
        // thread.
        synchronized (listenerLock) {
            if (listeners != null) {
                Iterator<DownloadListener> it = listeners.values().iterator();

                while (it.hasNext()) {
                    DownloadListener listener = it.next();
                    listener.onFinished();
                }
            }
        }
    }

    private void notifyError(String message) {
        synchronized (listenerLock) {
            if (listeners != null) {
                Iterator<DownloadListener> it = listeners.values().iterator();

                while (it.hasNext()) {
                    DownloadListener listener = it.next();
                    listener.onError(-1, message);
                }
            }
        }
    }

    /**
     * Builds the store path only while tempPath is empty. After that, any guid reads the path
     * chosen first, for example APP_ROOT_PATH + "g1/dataPreview/downloadTemp.json".
     */
    public int getStatus(String guid) {
        synchronized (cacheLock) {
            if (TextUtils.isEmpty(tempPath)) {
                StringBuilder builder = new StringBuilder();
                builder.append(MXRConstant.APP_ROOT_PATH);
                builder.append(guid);
                builder.append(File.separator);
                builder.append("dataPreview");
                builder.append(File.separator);
                builder.append("downloadTemp.json");
                tempPath = builder.toString();
            }

            return DownloadJsonStore.getInstance().getDownloadState(tempPath, guid);
        }
    }
    
    /**
     * Relies on tempPath already being set by start() or getStatus().
     */
    public long getDownloadedLength(String guid, String mySavePath){
    	synchronized (cacheLock) {
    		return DownloadJsonStore.getInstance().getDownloadProgress(tempPath, guid, mySavePath);
    	}
    }

    /**
     * 停止此次下载
     */
    public synchronized void stop() {
        
        // Only signals the running task; the thread is not interrupted or joined, and run()
        // finishes once the futures return.
        if (task != null) {
            task.stop();
            task = null;
        }

        thread = null;
    }

    public void dispatchMessage(Message msg) {
        if (msg == null)
            return;

        // Negative codes become error notifications; code 1 carries a Long byte total in obj for
        // progress.
        switch (msg.what) {
        case -3:
        	notifyError("EXCEPTION_DISK_FULL");
        	break;
        case -2:
            notifyError("EXCEPTION_DOWNLOAD_EXCEPTION");
            break;
        case -1:
            notifyError("EXCEPTION_NETWORK");
            break;
        case 1:
            synchronized (listenerLock) {
                if (msg.obj != null) {
                	Long downloadedBytes = (Long)msg.obj;
                	
                	Iterator<DownloadListener> it = listeners.values().iterator();

                    while (it.hasNext()) {
                        DownloadListener listener = it.next();
                        listener.onProgress(downloadedBytes);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 向任务中添加条目对象
     *
     * @param item
     */
    public synchronized void addItem(DownloadItem item) {
        if (items == null) {
            items = new ArrayList<DownloadItem>();
        }

        items.add(item);
    }

    /**
     * 添加下载监听事件
     *
     * @param listener
     */
    public void addListener(DownloadListener listener) {
        synchronized (listenerLock) {
            if (listeners == null) {
                listeners = new HashMap<String, DownloadListener>();
            }

            // Creates the map again if release() has cleared it, so listeners can be added after a
            // release.
            listeners.put(listener.toString(), listener);
        }
    }

    public void setStatus(String guid, int status) {
    	synchronized (cacheLock) {
    	    // Writes the state for the guid into the store at tempPath, under the same lock as
    	    // every other store access.
    	    DownloadJsonStore.getInstance().updateDownloadState(tempPath, guid, status);
    	}
    }

    public synchronized void start(boolean isAutoUpdate) {
    	autoSave = isAutoUpdate;
        // An empty batch does nothing, though autoSave has already been updated.
        if (items == null || items.size() <= 0) {
            return;
        }

        String mInstanceId = items.get(0).getGuid();

        if (TextUtils.isEmpty(tempPath)) {
            StringBuilder builder = new StringBuilder();
            builder.append(MXRConstant.APP_ROOT_PATH);
            builder.append(mInstanceId);
            builder.append(File.separator);
            builder.append("dataPreview");
            builder.append(File.separator);
            builder.append("downloadTemp.json");
            tempPath = builder.toString();
        }

        // An existing store is kept so the offsets it records can be resumed.
        if (!FileUtils.fileExists(tempPath)) {
            DownloadJsonStore.getInstance().createDownloadFile(tempPath, mInstanceId);
        }

        // Each start builds a new runnable and thread over the current item list.
        task = new DownloadRunnable(items);
        thread = new Thread(task);
        thread.start();
    }

    /**
     * 释放相关资源
     */
    public synchronized void release() {
        // Signals the task first, then drops items and listeners. The notify helpers check for
        // null listeners, so a worker that finishes later skips its callbacks.
        stop();
        
        synchronized(cacheLock){
        	if(items != null){
        		items.clear();
        		items = null;
        	}
        }
        
        synchronized (listenerLock) {
            if (listeners != null) {
                listeners.clear();
                listeners = null;
            }

            if (handler != null) {
                // Discards pending messages so no dispatch reaches the released manager.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    /**
     * 保存当前条目的下载进度信息
     *
     * @param item
     */
    public void saveItem(DownloadItem item) {
    	synchronized (cacheLock) {
            // Stored under tempPath, so start() must have run first for the item to reach the
            // batch's store.
            DownloadJsonStore.getInstance().saveDownloadItem(tempPath, item);
    	}
    }

    /**
     * 将已下载字节计数清零
     */
    public void resetDownloadedBytes() {
        // Clears the total that onProgress reports; call this between batches to start the count
        // at zero.
        downloadedBytes = 0L;
    }
    
	// 获取文件长度
	private long fetchContentLength(String uri) {
		 // Stays -1 on any exception, which the caller treats as an unknown length.
		 long mLength = -1;
		 HttpURLConnection mConn = null;
		 try {
             
             mConn = (HttpURLConnection) new URL(AppUtil.getInstance().encodeUrl(uri)).openConnection();
             mConn.setConnectTimeout(connectTimeout);
             mConn.setReadTimeout(connectTimeout);
             
             // getContentLength() connects and returns -1 when the header is absent or not a valid
             // number.
             mLength = mConn.getContentLength();
             
             // An error status overrides any length the reply carried, so a 404 page's length is
             // never used as the file size.
             if (mConn.getResponseCode() >= 400) {
             	mLength = -2;
             }
         } catch (MalformedURLException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         } finally {
             if (mConn != null) {
                 mConn.disconnect();
             }
         }
         
         return mLength;
	}
}
