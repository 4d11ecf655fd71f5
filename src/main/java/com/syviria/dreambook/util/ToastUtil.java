/*
 * Shows a Toast and hides it after a custom delay in milliseconds using a one-shot Timer.
 */
package com.syviria.dreambook.util;

import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 *  Toast工具类
 */
public class ToastUtil {
	
	public static void showToastFor(final Toast toast, int duration) {
		   final Timer timer = new Timer();
			toast.show();
			timer.schedule(new TimerTask() {
			   @Override
			   public void run() {
			    toast.cancel();
			    // Cancelling the timer ends its background thread once the toast is hidden.
			    timer.cancel();
			   }
		}, duration);
	}
}
