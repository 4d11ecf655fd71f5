/*
 * Models one group on the book store page: module id and name, type, an item count, its
 * BookStoreModuleInfo items, a has-more flag and several query fields. It implements Parcelable so
 * a whole group, items included, can pass between Android components. writeToParcel and the Parcel
 * constructor must list fields in the same order. itemsNums is stored separately from items and is
 * never compared with the list's size here.
 */
package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 描述：图书商城的分组
 */
public class BookStoreCategory implements Parcelable{
    private int moduleId;
    private String moduleName;
    private int type;
    private int itemsNums;
    private List<BookStoreModuleInfo> items;
    private boolean hasMore;
    private String search;
    private int param;
    private int tempId;
    private int userId;
    private String recommendName;

    public BookStoreCategory() {
    }

    /**
     * Reads values back in writeToParcel's order; the items depend on BookStoreModuleInfo.CREATOR,
     * so that class's own read and write order must also stay in step.
     */
    protected BookStoreCategory(Parcel in) {
        moduleId = in.readInt();
        moduleName = in.readString();
        type = in.readInt();
        itemsNums = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given a null list, so items
        // can be null after unparcelling, not only before any setter runs.
        items = in.createTypedArrayList(BookStoreModuleInfo.CREATOR);
        // hasMore is one byte, where any nonzero value means true.
        hasMore = in.readByte() != 0;
        search = in.readString();
        param = in.readInt();
        tempId = in.readInt();
        userId = in.readInt();
        recommendName = in.readString();
    }

    /**
     * Android uses this public static field to rebuild BookStoreCategory objects, including their
     * nested items, and to allocate typed arrays of them.
     */
    public static final Creator<BookStoreCategory> CREATOR = new Creator<BookStoreCategory>() {
        @Override
        public BookStoreCategory createFromParcel(Parcel in) {
            return new BookStoreCategory(in);
        }

        @Override
        public BookStoreCategory[] newArray(int size) {
            return new BookStoreCategory[size];
        }
    };

    public List<BookStoreModuleInfo> getItems() {
        return items;
    }

    public int getItemsNums() {
        return itemsNums;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getParam() {
        return param;
    }

    public String getRecommendName() {
        return recommendName;
    }

    public String getSearch() {
        return search;
    }

    public int getTempId() {
        return tempId;
    }

    public int getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setItems(List<BookStoreModuleInfo> items) {
        this.items = items;
    }

    public void setItemsNums(int itemsNums) {
        this.itemsNums = itemsNums;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public void setRecommendName(String recommendName) {
        this.recommendName = recommendName;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wire order: moduleId, moduleName, type, itemsNums, items, hasMore, search, param,
        // tempId, userId, recommendName. Keep the constructor above in the same sequence.
        dest.writeInt(moduleId);
        dest.writeString(moduleName);
        dest.writeInt(type);
        dest.writeInt(itemsNums);
        // Writes a length prefix, then each item through its own writeToParcel; a null list is
        // written as a null marker instead.
        dest.writeTypedList(items);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        dest.writeString(search);
        dest.writeInt(param);
        dest.writeInt(tempId);
        dest.writeInt(userId);
        dest.writeString(recommendName);
    }
}
