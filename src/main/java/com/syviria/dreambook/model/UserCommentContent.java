package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

/**
 * One reply to a book comment. Replies not yet uploaded are queued in a file as the JSON that
 * toString gives (fastjson, through the getters) and read back with fastjson (through the
 * setters), so every field has both.
 */
public class UserCommentContent implements Parcelable {

    private int commentID;
    private int replayID;
    private int replayUserID;
    private String nickname;
    private String oldNickname;
    private String content;
    private long time;
    private int status;
    private String clientUuid;
    private int operateType;
    private int loginUserId;
    private boolean isCache;
    private String fromWhere;

    public UserCommentContent() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected UserCommentContent(Parcel in) {
        commentID = in.readInt();
        replayID = in.readInt();
        replayUserID = in.readInt();
        nickname = in.readString();
        oldNickname = in.readString();
        content = in.readString();
        time = in.readLong();
        status = in.readInt();
        clientUuid = in.readString();
        operateType = in.readInt();
        loginUserId = in.readInt();
        isCache = in.readByte() != 0;
        fromWhere = in.readString();
    }

    public static final Creator<UserCommentContent> CREATOR = new Creator<UserCommentContent>() {
        @Override
        public UserCommentContent createFromParcel(Parcel in) {
            return new UserCommentContent(in);
        }

        @Override
        public UserCommentContent[] newArray(int size) {
            return new UserCommentContent[size];
        }
    };

    public int getCommentID() {
        return commentID;
    }

    public int getReplayID() {
        return replayID;
    }

    public int getReplayUserID() {
        return replayUserID;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOldNickname() {
        return oldNickname;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public int getOperateType() {
        return operateType;
    }

    public int getLoginUserId() {
        return loginUserId;
    }

    public boolean isCache() {
        return isCache;
    }

    public String getFromWhere() {
        return fromWhere;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public void setReplayID(int replayID) {
        this.replayID = replayID;
    }

    public void setReplayUserID(int replayUserID) {
        this.replayUserID = replayUserID;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOldNickname(String oldNickname) {
        this.oldNickname = oldNickname;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setLoginUserId(int loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public void setFromWhere(String fromWhere) {
        this.fromWhere = fromWhere;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commentID);
        dest.writeInt(replayID);
        dest.writeInt(replayUserID);
        dest.writeString(nickname);
        dest.writeString(oldNickname);
        dest.writeString(content);
        dest.writeLong(time);
        dest.writeInt(status);
        dest.writeString(clientUuid);
        dest.writeInt(operateType);
        dest.writeInt(loginUserId);
        dest.writeByte((byte) (isCache ? 1 : 0));
        dest.writeString(fromWhere);
    }
}
