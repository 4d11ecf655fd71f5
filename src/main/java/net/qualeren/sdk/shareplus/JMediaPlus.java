/*
 * Java facade over a native recorder in which each public method forwards to its matching native
 * method. The constructor passes native code a WeakReference to this object, which does not keep
 * it reachable, and finalize calls nativeFinalize when the object is collected.
 */
package net.qualeren.sdk.shareplus;

import java.lang.ref.WeakReference;

public class JMediaPlus {
	
	private final static String TAG = JMediaPlus.class.getName();
	private native void nativeFinalize(); 
	private native long nativeGetTotalTimesMs();
	private native void nativeGuessVideoQuality();
	private native void nativePauseRecord();
	private native void nativeResumeRecord();
	private native void nativeSetup(Object mediaplus_this);
	private native int nativeStartRecord();
	private native void nativeStopRecord();
	private native void nativeTakeScreenshot();
	
	public JMediaPlus() {
		nativeSetup(new WeakReference<JMediaPlus>(this));
	}
	
	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	public long getTotalTimesMs() {
		return nativeGetTotalTimesMs();
	}
	
	public void guessVideoQuality() {
		nativeGuessVideoQuality();
	}
	
	public void pauseRecord() {
		nativePauseRecord();
	}
	
	public void resumeRecord() {
		nativeResumeRecord();
	}
	
	public int startRecord() {
		return nativeStartRecord();
	}
	
	public void stopRecord() {
		nativeStopRecord();
	}
	
	public void takeScreenshot() {
		nativeTakeScreenshot();
	}
}
