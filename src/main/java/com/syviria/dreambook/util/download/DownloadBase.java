/*
 * Base for download queues: subclasses pause a book and report the book being loaded, and keep
 * running, paused, stopped and auto-resume state in flags.
 */
package com.syviria.dreambook.util.download;

import com.syviria.dreambook.model.LoadInfor;

/**
 *  下载有关的状态
 */
public abstract class DownloadBase {
	
	/**
	 * @category 表示当前下载状态
	 */
	protected DownloadFlags flags;
	
	
	public abstract void pauseDownload(String bookGuid,int reason);
	public abstract LoadInfor getCurrentLoadInfor();
	public DownloadFlags getFlags(){
		
	  return flags;	
	}
	
    /**
     * Inner class, not static, so each instance belongs to a DownloadBase; subclasses write its
     * public fields directly.
     */
    public class DownloadFlags{
		
        //表示队列是否在处于暂停状态
		public boolean paused = false;
		
		//表示队列是否在处于运行状态
		public boolean running = false;
		
		//停止
		public boolean stopped = false;
		
		//默认不自动启动
		public boolean autoResume=false;

		public boolean isRunning() {
			return running;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isAutoResume() {
			return autoResume;
		}

		public boolean isStopped() {
			return stopped;
		}
		
		
	}
}
