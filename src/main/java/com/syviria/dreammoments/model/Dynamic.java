/*
 * Models one feed post as a mutable bean: who posted it, its text and pictures, any bound book or
 * zone, topic lists, counters, repost source fields, flags for the local client and a list of
 * DynamicComment objects. It implements Parcelable so it can be passed between Android components.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order, and
 * the comment list is nested by calling DynamicComment's own parcel code. OttoEvent carries
 * instances of it, and toString renders it as JSON through fastjson.
 */
package com.syviria.dreammoments.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class Dynamic implements Parcelable {

    /**
     * The parcel writes this first, so it is also the first value the Parcel constructor reads.
     */
    private long dynamicId;
    private String clientUuid;
    private int userId;
    private String userName;
    private String userLogo;                // 头像url
    private String contentWord;             //动态 文字
    private String contentBookId;           //绑定的ID 书ID和专区ID区分用  是否必填：N
    private String contentBookName;         //绑定的名称 书名和专区名区分用  是否必填：N
    private String contentBookLogo;         //绑定的封面图 书的封面和专区封面用 是否必填：N
    private int contentBookStarlevel;     //绑定的星级 只针对书 是否必填：N
    /**
     * For example a value of "a.jpg\nb.jpg" holds two pictures; nothing in this class splits it,
     * so callers do.
     */
    private String contentPic;               //动态 图片（多张时，\n分割）
    private long createTime;                //动态 的创建时间时间戳
    private int praiseNum;                //点赞个数
    private int action;                    //动态 操作行为(10001-创建动态 10002-点赞 10003-评论 10004转发)
    private long srcId;
    private int srcUserId;
    private String srcUserName;
    private String retransmissionWord;    //转发 文字 只针对转发动态
    private int commentNum;                //动态评论个数
    private int retransmissionNum;        //转发个数
    private String topicIds;                //话题ID与话题名 为一一对应关系 用 @@@ 隔开
    private String topicNames;                //话题ID与话题名 为一一对应关系 用 @@@ 隔开
    private int publisher;                //动态 发布来源(10000-客户端发布 10001-CMS发布)
    private int operateType;
    private int orderNum;
    private int srcStatus;
    /**
     * hasPraised, notUpLoad and recommend are stored in the parcel as one byte each, 1 for true
     * and 0 for false.
     */
    private boolean hasPraised;

    /**
     * 端侧标记此动态是否上传到服务器
     */
    private boolean notUpLoad;

    /**
     * 动态图片显示类型(1排序 2领奖 3显示图片 4状态)
     */
    private String contentPicType;

    /**
     * 动态绑定内容id
     * 动态绑定内容类型( 10000-书 10001-专区10002-活动 10003-收藏 10004-推荐)
     * 动态绑定内容名称
     * 动态绑定内容的封面图片
     * 是否是推荐的动态
     */
    private boolean recommend;
    private int bookContentType;
    private int contentZoneId;
    private String contentZoneName;
    private String contentZoneCover;
    private int sort;//图片排序
    /**
     * The Parcel constructor overwrites this with whatever was written, so the initial 0 only
     * matters for objects made with the no-argument constructor.
     */
    private int isSort = 0;//是否为排序动态（0，不是 1，是）
    private int qaId;

    /**
     * Null until set; writeTypedList and createTypedArrayList keep a null list distinct from an
     * empty one across a parcel.
     */
    private ArrayList<DynamicComment> dynamicCommentList;

    /**
     * The three login-user fields travel through the parcel between contentPicType and recommend,
     * not in the order they are declared here.
     */
    private int loginUserId; //登录用户的UserId
    private String loginUserLogo; //登录用户的头像的URL
    private String loginUserName; //登录用户的用户昵称。

    /**
     * Leaves every field at its Java default, with isSort at 0 and the comment list null, for
     * setters to fill in.
     */
    public Dynamic() {

    }

    /**
     * Rebuilds a Dynamic from a parcel produced by writeToParcel, reading each value back in the
     * same sequence. Inserting, removing or reordering any read without the matching write shifts
     * every later value onto the wrong field. Code outside the package and subclasses gets
     * instances through CREATOR.
     */
    protected Dynamic(Parcel in) {
        dynamicId = in.readLong();
        // String reads may return null, since writeString accepts null and readString gives it
        // back.
        clientUuid = in.readString();
        userId = in.readInt();
        userName = in.readString();
        userLogo = in.readString();
        contentWord = in.readString();
        contentBookId = in.readString();
        contentBookName = in.readString();
        contentBookLogo = in.readString();
        contentBookStarlevel = in.readInt();
        contentPic = in.readString();
        createTime = in.readLong();
        praiseNum = in.readInt();
        action = in.readInt();
        srcId = in.readLong();
        srcUserId = in.readInt();
        srcUserName = in.readString();
        retransmissionWord = in.readString();
        commentNum = in.readInt();
        retransmissionNum = in.readInt();
        topicIds = in.readString();
        topicNames = in.readString();
        publisher = in.readInt();
        operateType = in.readInt();
        orderNum = in.readInt();
        srcStatus = in.readInt();
        // Any byte other than 0 reads as true, matching the 1 that writeToParcel stores for true.
        hasPraised = in.readByte() != 0;
        notUpLoad = in.readByte() != 0;
        contentPicType = in.readString();
        loginUserId = in.readInt();
        loginUserLogo = in.readString();
        loginUserName = in.readString();
        // recommend is read here, after the three login-user fields, because that is where
        // writeToParcel puts it.
        recommend = in.readByte() != 0;
        bookContentType = in.readInt();
        contentZoneId = in.readInt();
        contentZoneName = in.readString();
        contentZoneCover = in.readString();
        sort = in.readInt();
        isSort = in.readInt();
        qaId = in.readInt();
        // Reads a length-prefixed list of DynamicComment built through its CREATOR; a length of -1
        // gives back null, which is what writeTypedList writes for a null list.
        dynamicCommentList = in.createTypedArrayList(DynamicComment.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dynamicId);
        dest.writeString(clientUuid);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userLogo);
        dest.writeString(contentWord);
        dest.writeString(contentBookId);
        dest.writeString(contentBookName);
        dest.writeString(contentBookLogo);
        dest.writeInt(contentBookStarlevel);
        dest.writeString(contentPic);
        dest.writeLong(createTime);
        dest.writeInt(praiseNum);
        dest.writeInt(action);
        dest.writeLong(srcId);
        dest.writeInt(srcUserId);
        dest.writeString(srcUserName);
        dest.writeString(retransmissionWord);
        dest.writeInt(commentNum);
        dest.writeInt(retransmissionNum);
        dest.writeString(topicIds);
        dest.writeString(topicNames);
        dest.writeInt(publisher);
        dest.writeInt(operateType);
        dest.writeInt(orderNum);
        dest.writeInt(srcStatus);
        // Each boolean becomes a byte: true as 1, false as 0.
        dest.writeByte((byte) (hasPraised ? 1 : 0));
        dest.writeByte((byte) (notUpLoad ? 1 : 0));
        dest.writeString(contentPicType);
        dest.writeInt(loginUserId);
        dest.writeString(loginUserLogo);
        dest.writeString(loginUserName);
        dest.writeByte((byte) (recommend ? 1 : 0));
        dest.writeInt(bookContentType);
        dest.writeInt(contentZoneId);
        dest.writeString(contentZoneName);
        dest.writeString(contentZoneCover);
        dest.writeInt(sort);
        dest.writeInt(isSort);
        dest.writeInt(qaId);
        // Each comment is written through DynamicComment.writeToParcel, so a change to that
        // class's layout also changes the tail of this parcel.
        dest.writeTypedList(dynamicCommentList);
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * lets the framework allocate Dynamic arrays when it unparcels them.
     */
    public static final Creator<Dynamic> CREATOR = new Creator<Dynamic>() {
        @Override
        public Dynamic createFromParcel(Parcel in) {
            return new Dynamic(in);
        }

        @Override
        public Dynamic[] newArray(int size) {
            return new Dynamic[size];
        }
    };

    public int getAction() {
        return action;
    }

    public int getBookContentType() {
        return bookContentType;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public String getContentBookId() {
        return contentBookId;
    }

    public String getContentBookLogo() {
        return contentBookLogo;
    }

    public String getContentBookName() {
        return contentBookName;
    }

    public int getContentBookStarlevel() {
        return contentBookStarlevel;
    }

    public String getContentPic() {
        return contentPic;
    }

    public String getContentPicType() {
        return contentPicType;
    }

    public String getContentWord() {
        return contentWord;
    }

    public String getContentZoneCover() {
        return contentZoneCover;
    }

    public int getContentZoneId() {
        return contentZoneId;
    }

    public String getContentZoneName() {
        return contentZoneName;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show up in this object and
     * in the next parcel written.
     */
    public ArrayList<DynamicComment> getDynamicCommentList() {
        return dynamicCommentList;
    }

    public long getDynamicId() {
        return dynamicId;
    }

    public int getIsSort() {
        return isSort;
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

    public int getOrderNum() {
        return orderNum;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public int getPublisher() {
        return publisher;
    }

    public int getQaId() {
        return qaId;
    }

    public int getRetransmissionNum() {
        return retransmissionNum;
    }

    public String getRetransmissionWord() {
        return retransmissionWord;
    }

    public int getSort() {
        return sort;
    }

    public long getSrcId() {
        return srcId;
    }

    public int getSrcStatus() {
        return srcStatus;
    }

    public int getSrcUserId() {
        return srcUserId;
    }

    public String getSrcUserName() {
        return srcUserName;
    }

    public String getTopicIds() {
        return topicIds;
    }

    public String getTopicNames() {
        return topicNames;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Named isHasPraised because the field is hasPraised, and bean tools derive the property name
     * from this getter.
     */
    public boolean isHasPraised() {
        return hasPraised;
    }

    public boolean isNotUpLoad() {
        return notUpLoad;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setBookContentType(int bookContentType) {
        this.bookContentType = bookContentType;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setContentBookId(String contentBookId) {
        this.contentBookId = contentBookId;
    }

    public void setContentBookLogo(String contentBookLogo) {
        this.contentBookLogo = contentBookLogo;
    }

    public void setContentBookName(String contentBookName) {
        this.contentBookName = contentBookName;
    }

    public void setContentBookStarlevel(int contentBookStarlevel) {
        this.contentBookStarlevel = contentBookStarlevel;
    }

    public void setContentPic(String contentPic) {
        this.contentPic = contentPic;
    }

    public void setContentPicType(String contentPicType) {
        this.contentPicType = contentPicType;
    }

    public void setContentWord(String contentWord) {
        this.contentWord = contentWord;
    }

    public void setContentZoneCover(String contentZoneCover) {
        this.contentZoneCover = contentZoneCover;
    }

    public void setContentZoneId(int contentZoneId) {
        this.contentZoneId = contentZoneId;
    }

    public void setContentZoneName(String contentZoneName) {
        this.contentZoneName = contentZoneName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDynamicCommentList(ArrayList<DynamicComment> dynamicCommentList) {
        this.dynamicCommentList = dynamicCommentList;
    }

    public void setDynamicId(long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public void setHasPraised(boolean hasPraised) {
        this.hasPraised = hasPraised;
    }

    public void setIsSort(int isSort) {
        this.isSort = isSort;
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

    public void setNotUpLoad(boolean notUpLoad) {
        this.notUpLoad = notUpLoad;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public void setPublisher(int publisher) {
        this.publisher = publisher;
    }

    public void setQaId(int qaId) {
        this.qaId = qaId;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public void setRetransmissionNum(int retransmissionNum) {
        this.retransmissionNum = retransmissionNum;
    }

    public void setRetransmissionWord(String retransmissionWord) {
        this.retransmissionWord = retransmissionWord;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public void setSrcStatus(int srcStatus) {
        this.srcStatus = srcStatus;
    }

    public void setSrcUserId(int srcUserId) {
        this.srcUserId = srcUserId;
    }

    public void setSrcUserName(String srcUserName) {
        this.srcUserName = srcUserName;
    }

    public void setTopicIds(String topicIds) {
        this.topicIds = topicIds;
    }

    public void setTopicNames(String topicNames) {
        this.topicNames = topicNames;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
