package com.syviria.dreambook.model;

/**
 * 书籍删除回调接口
 *
 */
public interface IBookDeleteListener {
    /**
     * 删除完成时的回调
     *
     * @param bookGUID 书籍的GUID
     */
    void onDeleteCompleted(String bookGUID);
}
