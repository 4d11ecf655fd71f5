package com.syviria.dreambook.util.download;

import android.os.Message;

/**
 * Implementers receive forwarded android.os.Message objects through handleForwardedMessage.
 */
public interface MessageCallback {

    public void handleForwardedMessage(Message msg);

}
