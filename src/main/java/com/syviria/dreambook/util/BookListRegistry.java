/*
 * Holds listeners and hands a list of book ids to each of them through notifyListeners. Each
 * listener is keyed by its toString value, so registering an object with an existing key replaces
 * the earlier one, and unregister must be given that same string. The singleton is created with
 * double-checked locking on a volatile field, and map changes and iteration share one private lock
 * object.
 */
package com.syviria.dreambook.util;

import java.util.HashMap;
import java.util.List;

/**
 * 书架注册类
 */
public class BookListRegistry {
	
	private static volatile BookListRegistry instance = null;
	
	private HashMap<String, Listener> listeners = new HashMap<String, Listener>();
	
	private Object lock = new Object();
	
	public static BookListRegistry getInstance() {
		if (instance == null) {
			synchronized (BookListRegistry.class) {
				if (instance == null) {
					instance = new BookListRegistry();
				}
			}
		}
		return instance;
	}
	
	public void register(Listener listener) {
		if (listeners == null) listeners = new HashMap<String, Listener>();
		synchronized (lock) {
			listeners.put(listener.toString(), listener);
		}
	}
	
	public void unregister(String id) {
		synchronized (lock) {
			if (listeners != null) {
				listeners.remove(id);
			}
		}
	}
	
	public void notifyListeners(List<String> booksNeedToRead) {
		synchronized (lock) {
			if (listeners != null) {
				// Callbacks run under the lock while the map is iterated, so a listener must not
				// register or unregister from inside onChanged.
				for (Listener listener : listeners.values()) {
					listener.onChanged(booksNeedToRead);
				}
			}
		}
	}
	
	public void clear() {
		synchronized (lock) {
			if (listeners != null) {
				listeners.clear();
			}
		}
	}
	
	public interface Listener {
		public void onChanged(List<String> booksNeedToRead);
	}
}
