/*
 * Handler that forwards each message to a listener held only weakly, so pending messages do not
 * keep the listener alive; messages arriving after it is collected are dropped.
 */
package com.syviria.dreambook.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    private final WeakReference<MessageListener> listenerRef;

    public WeakHandler(MessageListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if(listener != null) {
            listener.onMessage(msg);
        }
        super.handleMessage(msg);
    }

    public interface MessageListener {
        void onMessage(Message message);
    }
}
