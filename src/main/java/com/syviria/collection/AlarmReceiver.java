/*
 * Starts the data service with action 0 on each alarm broadcast, so every alarm builds and uploads
 * one report.
 */
package com.syviria.collection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        DataCollectService.startAction(context, 0);

    }
}
