/*
 * A plain holder for an event payload: a post, ids to delete from the database, a type code, a
 * server error code and several markers, with no logic beyond getters and setters. Every field
 * starts at null, 0 or false, so a receiver cannot tell an errorCode that was never set from one
 * set to 0.
 */
package com.syviria.dreammoments.model;

import java.util.List;

public class OttoEvent {

    /**
     * 返回包含所有数据的最新dynamic
     */
    private Dynamic mDynamic;
    /**
     * 需要从DB删除的动态ID
     */
    private List<Long> mDeleteDynamicIds;
    /**
     * 0:发动态成功通知 1:树洞回复请求更新数据库
     */
    private int type;
    /**
     * 服务器错误码
     */
    private int errorCode;

    private String isDeleteTopicName;

    private String clientUuid;

    private int tempId;

    private long srcId;

    private boolean localUpload;

    private boolean dynamicIsDelete;

    public String getClientUuid() {
        return clientUuid;
    }

    /**
     * Returns the stored list itself, so the receiver shares it with the sender.
     */
    public List<Long> getDeleteDynamicIds() {
        return mDeleteDynamicIds;
    }

    public Dynamic getDynamic() {
        return mDynamic;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getIsDeleteTopicName() {
        return isDeleteTopicName;
    }

    public long getSrcId() {
        return srcId;
    }

    public int getTempId() {
        return tempId;
    }

    public int getType() {
        return type;
    }

    public boolean isDynamicIsDelete() {
        return dynamicIsDelete;
    }

    public boolean isLocalUpload() {
        return localUpload;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through
     * getDeleteDynamicIds.
     */
    public void setDeleteDynamicIds(List<Long> deleteDynamicIds) {
        mDeleteDynamicIds = deleteDynamicIds;
    }

    public void setDynamic(Dynamic dynamic) {
        mDynamic = dynamic;
    }

    public void setDynamicIsDelete(boolean dynamicIsDelete) {
        this.dynamicIsDelete = dynamicIsDelete;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setIsDeleteTopicName(String isDeleteTopicName) {
        this.isDeleteTopicName = isDeleteTopicName;
    }

    public void setLocalUpload(boolean localUpload) {
        this.localUpload = localUpload;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
