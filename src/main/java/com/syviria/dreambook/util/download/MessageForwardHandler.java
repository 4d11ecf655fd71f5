/*
 * Relays each message arriving on the Looper of the thread that created it to a MessageCallback
 * held through a SoftReference; once that callback has been collected, messages are silently
 * dropped.
 */
package com.syviria.dreambook.util.download;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

public class MessageForwardHandler extends Handler {
    private SoftReference<MessageCallback> sr;

    public MessageForwardHandler(MessageCallback caller) {
        sr = new SoftReference<MessageCallback>(caller);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        MessageCallback caller = sr.get();
        if( caller != null ){
        	caller.handleForwardedMessage(msg);
        }
    }

}
