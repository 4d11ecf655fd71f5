package com.syviria.dreambook.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syviria.collection.DataCollectService;
import com.syviria.dreambook.util.StatusToast;

/**
 * The app's background helper for collected data and status banners. Extra "action": 0 sends the
 * reading report now (through the collection module's DataCollectService); 1 shows the status
 * banner of StatusToast with the "toast_content" and "status" extras.
 */
public class DataCollectionService extends Service {

    private StatusToast statusToast;

    public static void start(Context context, int action) {
        Intent intent = new Intent(context, DataCollectionService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? -1 : intent.getIntExtra("action", -1);
        switch (action) {
            case 0:
                DataCollectService.startAction(this, 0);
                break;
            case 1:
                if (statusToast == null) {
                    statusToast = new StatusToast();
                }
                statusToast.show(this, intent.getStringExtra("toast_content"), intent.getIntExtra("status", 0));
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
