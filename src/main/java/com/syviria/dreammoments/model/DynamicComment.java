/*
 * Models one comment on a feed post: author, text, time, praise count and flag, a set of src
 * fields, and the logged-in user's id and profile. It implements Parcelable and is nested inside
 * Dynamic's parcel through writeTypedList, so writeToParcel and the Parcel constructor must keep
 * the same field order. toString renders it as JSON through fastjson.
 */
package com.syviria.dreammoments.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

public class DynamicComment implements Parcelable {

    private int commentID;                //评论ID
    /**
     * A long, matching the type of dynamicId in Dynamic.
     */
    private long dynamicID;
    private int userID;
    private String username;
    private long createTime;
    private String content;
    private String userAvatar;
    private int praiseNum;
    private boolean isPraise;
    /**
     * The four src fields are plain values with no link to another object; they stay 0 or null
     * when unset.
     */
    private int srcUserID;
    private String srcUsername;
    private int srcCommentID;
    private String srcContent;
    private int operateType;
    private boolean isCache;

    /**
     * 登录用户的信息
     * 昵称,头像。
     */
    private int loginUserId;
    private String loginUserLogo;
    private String loginUserName;

    public DynamicComment() {

    }

    /**
     * Reads the values in the exact order writeToParcel writes them. Because this parcel sits
     * inside a Dynamic parcel, a mismatch here also breaks the comment list that Dynamic reads
     * back.
     */
    protected DynamicComment(Parcel in) {
        commentID = in.readInt();
        dynamicID = in.readLong();
        userID = in.readInt();
        username = in.readString();
        createTime = in.readLong();
        content = in.readString();
        userAvatar = in.readString();
        praiseNum = in.readInt();
        // A non-zero byte means true; writeToParcel stores 1 for true and 0 for false, and isCache
        // uses the same encoding.
        isPraise = in.readByte() != 0;
        srcUserID = in.readInt();
        srcUsername = in.readString();
        srcCommentID = in.readInt();
        srcContent = in.readString();
        operateType = in.readInt();
        isCache = in.readByte() != 0;
        loginUserId = in.readInt();
        loginUserLogo = in.readString();
        loginUserName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commentID);
        dest.writeLong(dynamicID);
        dest.writeInt(userID);
        dest.writeString(username);
        dest.writeLong(createTime);
        dest.writeString(content);
        dest.writeString(userAvatar);
        dest.writeInt(praiseNum);
        dest.writeByte((byte) (isPraise ? 1 : 0));
        dest.writeInt(srcUserID);
        dest.writeString(srcUsername);
        dest.writeInt(srcCommentID);
        dest.writeString(srcContent);
        dest.writeInt(operateType);
        dest.writeByte((byte) (isCache ? 1 : 0));
        dest.writeInt(loginUserId);
        dest.writeString(loginUserLogo);
        dest.writeString(loginUserName);
    }

    /**
     * Dynamic's createTypedArrayList uses this to rebuild each comment, so it must stay public,
     * static and final under this name.
     */
    public static final Creator<DynamicComment> CREATOR = new Creator<DynamicComment>() {
        @Override
        public DynamicComment createFromParcel(Parcel in) {
            return new DynamicComment(in);
        }

        @Override
        public DynamicComment[] newArray(int size) {
            return new DynamicComment[size];
        }
    };

    public int getCommentID() {
        return commentID;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDynamicID() {
        return dynamicID;
    }

    public int getLoginUserId() {
        return loginUserId;
    }

    public String getLoginUserLogo() {
        return loginUserLogo;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public int getOperateType() {
        return operateType;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public int getSrcCommentID() {
        return srcCommentID;
    }

    public String getSrcContent() {
        return srcContent;
    }

    public int getSrcUserID() {
        return srcUserID;
    }

    public String getSrcUsername() {
        return srcUsername;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    public boolean isCache() {
        return isCache;
    }

    public boolean isPraise() {
        return isPraise;
    }

    /**
     * Writes the isCache field; the parameter drops the prefix.
     */
    public void setCache(boolean cache) {
        isCache = cache;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDynamicID(long dynamicID) {
        this.dynamicID = dynamicID;
    }

    /**
     * setIsPraise and setPraise both write the same isPraise field, so callers and bean tools can
     * use either name.
     */
    public void setIsPraise(boolean isPraise) {
        this.isPraise = isPraise;
    }

    public void setLoginUserId(int loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setLoginUserLogo(String loginUserLogo) {
        this.loginUserLogo = loginUserLogo;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setPraise(boolean praise) {
        isPraise = praise;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public void setSrcCommentID(int srcCommentID) {
        this.srcCommentID = srcCommentID;
    }

    public void setSrcContent(String srcContent) {
        this.srcContent = srcContent;
    }

    public void setSrcUserID(int srcUserID) {
        this.srcUserID = srcUserID;
    }

    public void setSrcUsername(String srcUsername) {
        this.srcUsername = srcUsername;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
