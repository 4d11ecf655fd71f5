package com.syviria.dreambook.model;

/**
 * Only the index is passed, so the listener looks up the item itself.
 */
public interface IMessageClickListener {
    /**
     * 消息item被点击时传回其点击位置
     * @param pos 点击位置
     */
    public void onMsgItemClick(int pos);
}
