/*
 * Registry with a singleton accessor whose register, unregister, setTimeout and setEnabled have
 * empty bodies and whose isSupported returns false. As a result the listener map is never filled
 * and clear has nothing to remove. StubListener declares no methods.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import java.util.HashMap;

public class StubListRegistry  {

	private static StubListRegistry instance = null;
	
	private HashMap<String, StubListener> listeners = new HashMap<String, StubListener>();
	
	private Object lock = new Object();
	
	public static StubListRegistry getInstance() {
		if (instance == null) {
			synchronized (StubListRegistry.class) {
				instance = new StubListRegistry();
			}
		}
		return instance;
	}
	
	public void register(StubListener listener) {
	}
	
	public void unregister(String id) {

	}

	public void setTimeout(Context context,int timeout) {
	}
	
	public void setEnabled(Context context,boolean enabled) {
	}
	
	public boolean isSupported(Context context) {
		return false;
	}
	
	public void clear() {
		synchronized (lock) {
			if (listeners != null) {
				listeners.clear();
			}
		}
	}
	
	public interface StubListener {
	}
}
