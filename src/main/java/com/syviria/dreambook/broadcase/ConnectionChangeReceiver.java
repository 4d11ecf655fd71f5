/*
 * Checks Wi-Fi connectivity whenever a broadcast arrives and, if Wi-Fi is connected, asks the
 * DownloadManager2 singleton to restart its downloads. The intent's action is not checked, so
 * every broadcast routed here runs the same test.
 */
package com.syviria.dreambook.broadcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syviria.dreambook.util.download.DownloadManager2;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is queried, so a mobile-data connection alone never restarts
		// downloads.
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(wifiInfo.isConnected()){
			//如果Wifi可以连接，则开始下载
			DownloadManager2.getInstance(context).restartDownloads();
		}
	}

}
