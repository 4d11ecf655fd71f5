/*
 * Routes Otto bus events and direct calls to at most one listener of each kind: sync, refresh,
 * login and book unlock. Listeners are set and cleared under a shared lock, and a remove call
 * clears a slot only while it still holds the given listener, so a screen going away cannot clear
 * one set later by another. Bus events reach the listeners only after registerBus has registered
 * the router with AppBus.
 */
package com.syviria.dreambook.bus;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.squareup.otto.Subscribe;

public class EventRouter {
	private static EventRouter instance;
	private static final Object lock = new Object();

	private SyncListener syncListener;
	private RefreshListener refreshListener;
	private LoginListener loginListener;
	private BookUnlockListener bookListener;

	public static EventRouter getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new EventRouter();
				}
			}
		}
		return instance;
	}

	public void setSyncListener(SyncListener syncListener) {
		synchronized (lock) {
			this.syncListener = syncListener;
		}
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		synchronized (lock) {
			this.refreshListener = refreshListener;
		}
	}

	public void setLoginListener(LoginListener loginListener) {
		synchronized (lock) {
			this.loginListener = loginListener;
		}
	}

	public void setBookListener(BookUnlockListener bookListener) {
		synchronized (lock) {
			this.bookListener = bookListener;
		}
	}

	/**
	 * Must be called before bus login and unlock events can reach the listeners.
	 */
	public void registerBus() {
		AppBus.getInstance().register(this);
	}

	public void removeSyncListener(SyncListener syncListener) {
		if (this.syncListener == syncListener) {
			synchronized (lock) {
				if (this.syncListener == syncListener) {
					this.syncListener = null;
				}
			}
		}
	}

	public void removeRefreshListener(RefreshListener refreshListener) {
		if (this.refreshListener == refreshListener) {
			synchronized (lock) {
				if (this.refreshListener == refreshListener) {
					this.refreshListener = null;
				}
			}
		}
	}

	public void removeLoginListener(LoginListener loginListener) {
		if (this.loginListener == loginListener) {
			synchronized (lock) {
				if (this.loginListener == loginListener) {
					this.loginListener = null;
				}
			}
		}
	}

	public void removeBookListener(BookUnlockListener bookListener) {
		if (this.bookListener == bookListener) {
			synchronized (lock) {
				if (this.bookListener == bookListener) {
					this.bookListener = null;
				}
			}
		}
	}

	/**
	 * Unlock state 0 means purchase, 1 means code and any other value means failure; a null book
	 * or no listener drops the event. The boolean from onUnlockedByPurchase is not used.
	 */
	@Subscribe
    public void bookUnlocked(final BusBookUnlocked unlocked){
		BookInfo book = unlocked.getBookInfo();
		if (book != null) {
			if (this.bookListener != null) {
				if (unlocked.getUnlockState() == 0) {
					this.bookListener.onUnlockedByPurchase(book);
				} else if (unlocked.getUnlockState() == 1) {
					this.bookListener.onUnlockedByCode(book);
				} else {
					this.bookListener.onUnlockFailed(book);
                }
			}
		}
	}

	/**
	 * These triggers call the listener on the calling thread and do nothing when no listener is
	 * set.
	 */
	public void refreshData() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void startSync() {
		if (syncListener != null) {
			syncListener.onSyncStart();
		}
	}

	public void stopSync() {
		if (syncListener != null) {
			syncListener.onSyncStop();
		}
	}

	@Subscribe
	public void loginFail(final BusLoginFail fail) {
		if (loginListener != null) {
			loginListener.onLoginFailed();
		}
	}

	@Subscribe
	public void logined(final BusLogin login) {
		if (loginListener != null) {
			loginListener.onLogined();
		}
	}

	public interface SyncListener {
		void onSyncStart();
		void onSyncStop();
	}

	public interface RefreshListener {
		void onRefresh();
	}

	public interface LoginListener {
		void onLoginFailed();
		void onLogined();
	}

	public interface BookUnlockListener {
		boolean onUnlockedByPurchase(BookInfo book);

		void onUnlockedByCode(BookInfo book);

		void onUnlockFailed(BookInfo book);
	}
}
