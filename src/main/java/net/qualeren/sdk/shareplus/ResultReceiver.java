/*
 * Queues events on a Handler and, on that handler's thread, delivers each one to every registered
 * listener as a Bundle tagged with the result type. onReceiver creates the handler on first use,
 * bound to the calling thread's Looper or, if that thread has none, the main Looper. Later events
 * go to that same thread whoever posts them.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.qualeren.sdk.listener.ResultListener;

public class ResultReceiver {
	private int mResultType = 0;
	private List<ResultListener> mListeners = new ArrayList<ResultListener>();
	private ResultHandler mEventHandler;
	private class ResultHandler extends Handler {
		public ResultHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data.putInt("__function_code__", mResultType);
			data.putInt("what", msg.what);
			data.putInt("arg1", msg.arg1);
			data.putInt("arg2", msg.arg2);
			// obj must be a String or null; any other type throws ClassCastException here on the
			// handler thread.
			data.putString("ext", (String) msg.obj);
			
			for (ResultListener l : mListeners) {
				l.onResult(data);
			}
		}
	}
	
	public ResultReceiver(int resultType) {
		mResultType = resultType;
	}
	
	public void onReceiver(int what, int arg1, int arg2, Object obj) {
		if (mEventHandler == null) {
			Looper looper = Looper.myLooper();
			if (looper != null) {
				mEventHandler = new ResultHandler(looper);
			} else {
				looper = Looper.getMainLooper();
				if (looper != null) {
					mEventHandler = new ResultHandler(looper);
				} else {
					mEventHandler = null;
				}
			}
		}
		if (mEventHandler != null) {
			Message msg = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(msg);
		}
	}
	
	public void registerResultListener(ResultListener l) {
		mListeners.add(l);
	}
	
	public void unregisterResultListener(ResultListener l) {
		mListeners.remove(l);
	}
}
