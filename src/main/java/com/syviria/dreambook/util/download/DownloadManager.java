/*
 * Queues books for download in two lists, one for books and one for their part-two entries keyed
 * by "part2_"-prefixed GUIDs. Each started entry runs as a DownloadTask on a single-thread
 * executor, so downloads execute one after another. Load states are integers on each LoadInfor:
 * pauseDownload sets 1, the active entry gets 2 and waiting entries get 0, and the start methods
 * skip entries in state 1 or 4. Many changes are also saved through CacheManager, and
 * DownloadManager2 is told when the queue changes. The inherited flags object is replaced whenever
 * initialize runs, so it should be read through getFlags rather than kept.
 */
package com.syviria.dreambook.util.download;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * @category 下载队列管理器
 */
public class DownloadManager extends DownloadBase{

	/**
	 *  正在运行的线程池
	 */
	private ExecutorService executor;
	
	/**
	 * @category 下载队列
	 */
	private List<LoadInfor> queue = new ArrayList<LoadInfor>();
	
	/**
	 * @category 正在下载的本书籍
	 */
	private LoadInfor currentInfor;
	
	
	/**
	 * @category part2的下载队列
	 */
	private List<LoadInfor> partQueue = new ArrayList<LoadInfor>();
	
	/**
	 * The executor exists from construction; shutdown clears it and the start methods rebuild it
	 * through initialize.
	 */
	public DownloadManager(){
		initialize();
	}


	

	/**
	 * @category  添加到下载队列
	 * @param book
	 * @param loadState
	 * @param downloadPart1
	 * @param placeLast
	 * @param sourceType
	 * @return
	 */
	private boolean enqueueBook(Book book, int loadState, boolean downloadPart1,
			boolean placeLast, int sourceType) {
		
		// Returns false and changes nothing when the GUID is already queued. Otherwise the book is
		// stored through CacheManager and queued. Only a newly stored book of type "0" returns
		// true: its entry becomes part 1, a clone with part 2 and the prefixed GUID is saved and
		// put on the part queue, and no task is started. In every other case a task is started
		// unless loadState is 1 or 4.
		boolean flag = false;
		
		LoadInfor infor = findByGuid(book.getGUID());
		
		if (infor != null) {
			flag = false;
		} else {
			
			// -1 means no source type; only other values are recorded.
			if( sourceType != -1 ){
				
				ReadingStatsTracker.getInstance().recordDownload(book.getGUID(),0, sourceType);
				
			}
			
			infor = new LoadInfor(book.getGUID(), book.getBookName(),
					book.getBookType(), book.getBookSize(), loadState,
					book.getFileListURL(), book.getCreateDate(), downloadPart1);

			boolean result = CacheManager.getInstance().insertBook(book,
					loadState, placeLast);

			queue.add(infor);

			if (result) {
				if (book.getBookType().equals("0")) {
					flag = true;
					infor.setPartNum(1);

					LoadInfor bookInfor = infor.clone();
					bookInfor.setPartNum(2);
					bookInfor.setBookGUID(CacheManager
							.toPartGuid(book.getGUID()));

					CacheManager.getInstance().saveLoadInfor(bookInfor);

					partQueue.add(bookInfor);

				}
			}

			if (!flag) {

				if (loadState != 1 && loadState != 4) {
					startDownloadWithReason(infor,sourceType);
				}

			}

			// 通知队列改变
			DownloadManager2.getInstance(null).notifyQueueChanged();
		}
		return flag;
	}
	
	/**
	 * @category 队列中是否有待处理的任务
	 * @return
	 */
	private boolean hasPendingTask() {
		// True when any queued book is in state 2 or 0, that is, something is active or waiting;
		// an empty queue gives false.
		boolean flag = false;
		
		if (queue.isEmpty()){
			flag = false;
		} else {
			for (LoadInfor lInfor : queue) {
				if (lInfor.getLoadState()==2 || lInfor.getLoadState()==0 ){
					flag=true;
					break;
				}
			}
		}
		return flag;
	}



	@Override
	public LoadInfor getCurrentLoadInfor(){
		
		return currentInfor;
	}
	

	/**
	 * @category 下载一本书籍
	 */
	public void downloadBook(Book book, boolean placeLast) {
		// Queues with state 4 and source type -1, so no task is started and nothing is recorded
		// for statistics.
		enqueueBook(book, 4, false, placeLast,-1);
	}
	
	/**
	 * @category 启动下载
	 */
	public void startDownload(LoadInfor loadInfor){
		
		
		// The executor may have been cleared by shutdown; initialize rebuilds it and also resets
		// all flags, including stopped.
		if (executor==null){
			
			initialize();
		}

		flags.running = true;
		flags.paused = false;
		// Each call submits a new task with source type 0; with one worker thread, tasks run in
		// submission order, and calling again for the same entry queues a second task.
		DownloadTask task = new DownloadTask(this,loadInfor,0);
		executor.execute(task);
	}

	
	/**
	 * 启动下载
	 * 
	 * @param loadInfor
	 *            待下载的任务
	 * @param sourceType
	 */
	public void startDownloadWithReason(LoadInfor loadInfor, int sourceType) {
		
		// Same as startDownload, but the caller's sourceType is passed to the task.
		if (executor==null){
			
			initialize();
		}
	
		flags.running = true;
		flags.paused = false;
		DownloadTask task = new DownloadTask(this,loadInfor,sourceType);
		executor.execute(task);
	}
	
	/**
	 * @category 移除下载任务
	 * @param bookGUID
	 */
	public void removeBook(String bookGUID) {
		// Only the first entry with this GUID is removed, then its part-two entry if there is one.
		for (Iterator<LoadInfor> iterator = queue.iterator(); iterator.hasNext();) {
			LoadInfor lInfor = iterator.next();
			if (lInfor.getBookGUID().equals(bookGUID)) {
				iterator.remove();
                break;
			}
		}
		
		removeFromPartQueue(bookGUID);
	}
	
	/**
	 * @category 暂停下载
	 * @param bookGUID
	 * @param pauseType
	 */
	@Override
	public void pauseDownload(String bookGUID,int pauseType){
		
		//检查数据
		if (queue==null){
			Logger.logError("pauseDownload---mDownloadQueue == null");
			return ;
		}
		
		// State 1 is saved, currentInfor cleared and paused set before the queue is searched, so
		// they happen even for a GUID that is not queued.
		CacheManager.getInstance().saveLoadState(bookGUID,1);
		currentInfor = null;
			
		flags.paused=true;
	    
	    //更新正在下载的队列的状态为已经暂停，队列中没有该书籍则直接返回
		boolean found = false;
		for (LoadInfor lInfor :queue){
			if (!lInfor.getBookGUID().equals(bookGUID)){
				continue;
			}
			lInfor.setLoadState(1);
			lInfor.setPauseReason(pauseType);
			found = true;

			break;
		}
		if (!found) {
			return;
		}
		//如果下载列表中还有等待的书籍，则将其标记为下载中
	    LoadInfor loadInfor = getNextPending();
		if (loadInfor!=null) {
			loadInfor.setLoadState(2);
		}
		// Listeners are not notified once shutdown has set stopped.
		if (!flags.stopped) {
			DownloadManager2.getInstance(null).notifyQueueChanged();
		}

	}
	
	/**
	 * @category 设置是否自动启动下一本书的下载
	 * @param autoResume    true表示自动启动下一本， false表示不
	 */
	public void setAutoResume(boolean autoResume){
		
		flags.autoResume = autoResume;
	}
	
	/**
	 * Starts every book and part entry that is not in state 1 or 4, one task each, and reports
	 * whether any was started; empty lists give false.
	 */
	public boolean startAll(int sourceType) {
		boolean result = false;
		for (LoadInfor lInfor : queue) {
			if (lInfor.getLoadState() == 1
					|| lInfor.getLoadState() == 4) {
				continue;
			}
			startDownloadWithReason(lInfor,sourceType);
			result = true;
		}
		
		for (LoadInfor lInfor : partQueue) {
			if (lInfor.getLoadState() == 1
					|| lInfor.getLoadState() == 4) {
				continue;
			}
			startDownloadWithReason(lInfor,sourceType);
			result = true;
		}

		return result;
	}

	/**
	 * A new book gets state 0 when something is already active or waiting, and 2 otherwise. On an
	 * empty queue the first book gets 2 and the second gets 0, and both are submitted to the
	 * executor in order, unless enqueueBook takes the part-two path.
	 */
	public boolean addDownload(Book book, boolean placeLast,int sourceType) {

		// 添加到队列的时候，需要首先判断队列中的
		// 1、是否有处于下载中的任务
		return enqueueBook(book,
				hasPendingTask() ? 0 : 2,
				false, placeLast, sourceType);
	}

	public void setCurrentLoadInfor(LoadInfor infor) {
		this.currentInfor = infor;
	}

	/**
	 * Takes the plain book GUID and adds the part prefix before matching.
	 */
	public void removeFromPartQueue(String bookGuid) {
		bookGuid = CacheManager.toPartGuid(bookGuid);
		for (Iterator<LoadInfor> iterator = partQueue.iterator(); iterator
				.hasNext();) {
			LoadInfor lInfor = iterator.next();
			if (lInfor.getBookGUID().equals(bookGuid)) {
				iterator.remove();
                break;
			}
		}
	}

	public void setRunning(boolean running) {
		this.flags.running = running;
	}

	@Override
	public DownloadFlags getFlags() {
		return flags;
	}

    /**
     * First waiting entry (state 0) in queue order, or null; the part queue is not searched.
     */
    public LoadInfor getNextPending() {
		for (LoadInfor infor : queue) {
			if (infor.getLoadState() == 0) {
				return infor;
			}
		}
		return null;
	}



	public LoadInfor findByGuid(String bookGuid) {
		for (LoadInfor infor : queue) {
			if (infor.getBookGUID().equals(bookGuid)) {
				return infor;
			}
		}
		return null;
	}


	/**
	 * Removes by equality from both lists, so it works for a book entry or a part entry.
	 */
	public void removeInfor(LoadInfor infor) {
		queue.remove(infor);
		partQueue.remove(infor);
	}

	

	/**
	 * Takes the plain book GUID and adds the part prefix before matching.
	 */
	public LoadInfor findPartByGuid(String bookGUID) {
		bookGUID = CacheManager.toPartGuid(bookGUID);

		for (LoadInfor infor : partQueue) {
			if (infor.getBookGUID().equals(bookGUID)) {
				return infor;
			}
		}
		return null;
	}
	
	
	   /**
	    * @category 将下载中的书籍全部改为等待并提至最前
	    */
		public void resumePaused() {
			// GUIDs are collected first because resumeBook moves entries inside queue, which would
			// break a direct iteration. Each is moved to the front in turn, so the last one
			// collected ends first: [A(2), X, B(2)] becomes [B, A, X], both set to 0.
			List<String> guids = new ArrayList<String>();

			for (LoadInfor lInfor : queue) {
				if (lInfor.getLoadState() != 2) {
					continue;
				}
				guids.add(lInfor.getBookGUID());
			}

			for (String guid : guids) {
				resumeBook(guid);
			}
		}
		
		/**
		 * @category 将书籍提至最前并设为等待
		 * @param guid
		 */
		public void resumeBook(String guid) {
			// 提至最前
		    LoadInfor  promotedLoadInfor = promoteBook(guid);
			// Only a queued book gets state 0 in memory and in the database; its part-two entry is
			// moved to the front regardless, with no state change.
			if (promotedLoadInfor!=null) {
				promotedLoadInfor.setLoadState(0);
				CacheManager.getInstance().saveLoadState(promotedLoadInfor.getBookGUID(), 0);
			}

			
			
			//如果是part1,同样将part2提至最前
			promotePart(guid);

		}
		
		/**
		 * @category  启动等待中的下载
		 * @return
		 */
		public boolean startAllQueued() {
			// Same selection as startAll, but each task gets source type 0 through startDownload.
			boolean results = false;
			for (LoadInfor infor : queue) {
				if (infor.getLoadState() == 1
						|| infor.getLoadState() == 4) {
					
					continue;
					
				}
				startDownload(infor);
				
				results = true;
			}
			
			for (LoadInfor infor : partQueue) {
				if (infor.getLoadState() == 1
						|| infor.getLoadState() == 4) {
					
					continue;
					
				}
				startDownload(infor);
				results = true;
			}
			 

			return results;
		}
		
		/**
		 * @param bookGuid
		 */
		public LoadInfor promoteBook(String bookGuid) {
			// Moves the entry to index 0 and returns it, or null when the GUID is not queued.
			LoadInfor infor = findByGuid(bookGuid);
			if (infor == null) {
				return null;
			}
			queue.remove(infor);
			queue.add(0, infor);
			return infor;
		}
		
		
		public LoadInfor promotePart(String bookGuid) {
			
			LoadInfor infor = findPartByGuid(bookGuid);
			if (infor == null) {
				return null;
			}
			partQueue.remove(infor);
			partQueue.add(0, infor);
			return infor;
		}
		
		/**
		 * @category  重新启动下载
		 */
		public void restartAll() {
			
			// Among book entries with pause reason 2 or state 0 or 2, the first in queue order
			// becomes 2 and the rest 0. Each has its reason cleared, gets a task and has its state
			// saved. Matching part entries become 0 and get a task, but their state is not saved.
			boolean flag = false;
			
			for (LoadInfor lInfor : queue) {
					if (lInfor.getPauseReason()==2 || lInfor.getLoadState() == 0 || lInfor.getLoadState() == 2) {
						if (!flag) {
							lInfor.setLoadState(2);
							flag = true;
						} else {
							lInfor.setLoadState(0);
						}
						lInfor.setPauseReason(0);
						startDownload(lInfor);
						
						CacheManager.getInstance().saveLoadState(lInfor.getBookGUID(), lInfor.getLoadState());
						
						continue;
					}
			}
			
			for (LoadInfor lInfor : partQueue) {
				if (lInfor.getPauseReason()==2 || lInfor.getLoadState() == 0 || lInfor.getLoadState() == 2) {
					lInfor.setLoadState(0);
					lInfor.setPauseReason(0);
					startDownload(lInfor);
					continue;
				}
			}
			DownloadManager2.getInstance(null).notifyQueueChanged();
		}

		/**
		 *  初始化下载管理器
		 */
		public void initialize(){
			
		 // A new flags object replaces the old one on each call, so stopped, paused, running and
		 // autoResume all return to false; the executor is created only when missing.
		 flags = new DownloadFlags();
			 	
			if (executor==null){
			
				executor = Executors.newFixedThreadPool(1);
			}
			
		}
		
		/**
		 *  关闭后台下载
		 */
		public void shutdown(){
			
			// Flags are set before stopping the executor; shutdownNow interrupts the running task
			// and the wait of up to one second lets it end. Clearing executor makes the next start
			// call run initialize again.
			flags.stopped = true;
			flags.paused = true;
			flags.running = false;
			
			if (executor!=null){
				executor.shutdownNow();
				try {
					
					executor.awaitTermination(1, TimeUnit.SECONDS);
					
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}
				currentInfor = null;
				executor = null;
			}	
		}
		
		/**
		 *  将指定书籍设为下载中，其余下载中的书籍改为等待
		 */
		public void switchActive(String lastGuid) {
			flags.paused = false;
			// Iterates over a copy of the queue. The given GUID gets state 2, saved only while not
			// stopped. Every other entry in state 2 drops to 0, and that change is always saved.
			List<LoadInfor> temp = new ArrayList<LoadInfor>();
			temp.addAll(queue);
			for (LoadInfor t : temp) {
				if (t.getBookGUID().equals(lastGuid)) {
					t.setLoadState(2);
					if (! flags.stopped) {
						CacheManager.getInstance().saveLoadState(lastGuid,
								2);
					}
					continue;
				}
				if (t.getLoadState() == 2) {
					t.setLoadState(0);
					CacheManager.getInstance().saveLoadState(t.getBookGUID(),
							0);
				}
			}
			DownloadManager2.getInstance(null).notifyQueueChanged();
		}

}
