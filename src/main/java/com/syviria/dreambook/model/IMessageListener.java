/*
 * Receives messages, with or without two extra strings, and info notices with or without text.
 */
package com.syviria.dreambook.model;

public interface IMessageListener {
    /**
     * 接收到消息
     */
    public void onReceiveMsg(String msgId, String type, String msg, String ext1, String ext2);
    public void onReceiveMsg(String msgId, String type, String msg);

    public void onReceiveInfo(String msg);

    public void onReceiveInfo();
}
