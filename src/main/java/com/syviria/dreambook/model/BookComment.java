/*
 * Holds one book comment with its like state, counters, replies and the logged-in user's operation
 * data, and moves it between Android components as a Parcelable. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must always change together.
 * Each boolean travels as a single byte and the reply list as a generic list. toString renders the
 * whole object as JSON through fastjson instead of building a string by hand.
 */
package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class BookComment implements Parcelable {

    private String bookGUID;
    private int commentID, userID;
    private String userAvatar, nickname, content;
    private long time;
    private boolean isZan;
    private int zanCount, commentCount, status;
    private String clientUuid;
    private int operateType, loginUserId;
    private String loginUserName;
    private boolean isCache;
    private String fromWhere;
    private int starNum;
    /**
     * Null on an object built with the no-argument constructor, but a non-null, possibly empty
     * list after unparcelling.
     */
    private ArrayList<UserCommentContent> commentReplyList;

    public String getBookGUID() {
        return bookGUID;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getCommentID() {
        return commentID;
    }

    public ArrayList<UserCommentContent> getCommentReplyList() {
        return commentReplyList;
    }

    public String getContent() {
        return content;
    }

    public String getFromWhere() {
        return fromWhere;
    }

    public int getLoginUserId() {
        return loginUserId;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public String getNickname() {
        return nickname;
    }

    public int getOperateType() {
        return operateType;
    }

    public int getStarNum() {
        return starNum;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getUserID() {
        return userID;
    }

    public int getZanCount() {
        return zanCount;
    }

    public boolean isCache() {
        return isCache;
    }

    public boolean isZan() {
        return isZan;
    }

    public void setBookGUID(String bookGUID) {
        this.bookGUID = bookGUID;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public void setCommentReplyList(ArrayList<UserCommentContent> commentReplyList) {
        this.commentReplyList = commentReplyList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFromWhere(String fromWhere) {
        this.fromWhere = fromWhere;
    }

    public void setLoginUserId(int loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setStarNum(int starNum) {
        this.starNum = starNum;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setZan(boolean isZan) {
        this.isZan = isZan;
    }

    public void setZanCount(int zanCount) {
        this.zanCount = zanCount;
    }

    /**
     * Fields keep Java defaults (null, 0, false) until the setters run; unlike the Parcel path,
     * commentReplyList stays null here.
     */
    public BookComment() {
    }

    @Override
    public String toString() {
        // The JSON text is built by fastjson from this object's properties, so it changes whenever
        // a getter is added or removed; it suits logging more than identity checks.
        return JSON.toJSONString(this);
    }

    /**
     * Reads strings, ints, the long time and one byte per boolean in the same sequence
     * writeToParcel uses; inserting or reordering a field on only one side shifts every later read
     * onto the wrong value.
     */
    protected BookComment(Parcel in) {
        bookGUID = in.readString();
        commentID = in.readInt();
        userID = in.readInt();
        userAvatar = in.readString();
        nickname = in.readString();
        content = in.readString();
        time = in.readLong();
        // A byte of 0 means false and any other value means true; writeToParcel only ever writes 1
        // or 0.
        isZan = in.readByte() != 0;
        zanCount = in.readInt();
        commentCount = in.readInt();
        status = in.readInt();
        clientUuid = in.readString();
        operateType = in.readInt();
        loginUserId = in.readInt();
        loginUserName = in.readString();
        // Same byte-to-boolean rule as isZan; the ternary gives the same result as readByte() !=
        // 0.
        isCache = in.readByte() == 0 ? false : true;
        fromWhere = in.readString();
        starNum = in.readInt();
        // The list is created before readList fills it, so the result is never null; if the
        // sender's list was null, readList adds nothing and an empty list remains.
        commentReplyList = new ArrayList<>();
        // UserCommentContent's class loader is passed so reply elements written as that type can
        // be re-created on the reading side.
        in.readList(commentReplyList, UserCommentContent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format and must match the Parcel constructor field by field.
        dest.writeString(bookGUID);
        dest.writeInt(commentID);
        dest.writeInt(userID);
        dest.writeString(userAvatar);
        dest.writeString(nickname);
        dest.writeString(content);
        dest.writeLong(time);
        // Booleans go out as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isZan ? 1 : 0));
        dest.writeInt(zanCount);
        dest.writeInt(commentCount);
        dest.writeInt(status);
        dest.writeString(clientUuid);
        dest.writeInt(operateType);
        dest.writeInt(loginUserId);
        dest.writeString(loginUserName);
        dest.writeByte((byte) (isCache ? 1 : 0));
        dest.writeString(fromWhere);
        dest.writeInt(starNum);
        // writeList writes each element according to its runtime type; a null list is written as a
        // null marker and comes back as an empty list.
        dest.writeList(commentReplyList);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild BookComment objects from a
     * Parcel and to allocate typed arrays of them.
     */
    public static final Creator<BookComment> CREATOR = new Creator<BookComment>() {
        @Override
        public BookComment createFromParcel(Parcel in) {
            return new BookComment(in);
        }

        @Override
        public BookComment[] newArray(int size) {
            return new BookComment[size];
        }
    };
}
