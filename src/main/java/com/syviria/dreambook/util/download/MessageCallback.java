package com.syviria.dreambook.util.download;

import android.os.Message;

/**
 * Implementers receive forwarded android.os.Message objects through handleMessage3.
 */
public interface MessageCallback {

    public void handleMessage3(Message msg);

}
