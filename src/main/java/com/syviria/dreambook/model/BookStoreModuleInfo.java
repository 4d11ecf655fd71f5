/*
 * Describes one item shown in a book store group: key, name, id, icon, description, type, read
 * count, star rating and unlock settings. It travels inside BookStoreCategory parcels. The Parcel
 * constructor and writeToParcel handle five strings, then three ints, then two strings, in one
 * fixed order. Changing one side without the other misaligns every later value, and because
 * categories embed these items, the category fields read after the items would then be wrong too.
 */
package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookStoreModuleInfo implements Parcelable {
    private String itemKey;
    private String itemName;
    private String itemId;
    private String itemIcon;
    private String itemDesc;
    private int itemType;
    private int itemReadTimes;
    private int itemStar;
    private String itemUnlockType;
    private String itemLockedPage;

    /**
     * Strings start as null and ints as 0 until the setters run.
     */
    public BookStoreModuleInfo() {
    }

    protected BookStoreModuleInfo(Parcel in) {
        itemKey = in.readString();
        itemName = in.readString();
        itemId = in.readString();
        itemIcon = in.readString();
        itemDesc = in.readString();
        itemType = in.readInt();
        itemReadTimes = in.readInt();
        itemStar = in.readInt();
        // Unlock type and locked page arrive as strings and nothing here converts them; a "0"
        // locked page stays "0", whereas BookInfo.setLockedPage would turn it into null.
        itemUnlockType = in.readString();
        itemLockedPage = in.readString();
    }

    /**
     * Used both directly and by BookStoreCategory's createTypedArrayList to rebuild items from a
     * Parcel.
     */
    public static final Creator<BookStoreModuleInfo> CREATOR = new Creator<BookStoreModuleInfo>() {
        @Override
        public BookStoreModuleInfo createFromParcel(Parcel in) {
            return new BookStoreModuleInfo(in);
        }

        @Override
        public BookStoreModuleInfo[] newArray(int size) {
            return new BookStoreModuleInfo[size];
        }
    };

    public String getItemDesc() {
        return itemDesc;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getItemLockedPage() {
        return itemLockedPage;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemReadTimes() {
        return itemReadTimes;
    }

    public int getItemStar() {
        return itemStar;
    }

    public int getItemType() {
        return itemType;
    }

    public String getItemUnlockType() {
        return itemUnlockType;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setItemIcon(String itemIcon) {
        this.itemIcon = itemIcon;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void setItemLockedPage(String itemLockedPage) {
        this.itemLockedPage = itemLockedPage;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemReadTimes(int itemReadTimes) {
        this.itemReadTimes = itemReadTimes;
    }

    public void setItemStar(int itemStar) {
        this.itemStar = itemStar;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setItemUnlockType(String itemUnlockType) {
        this.itemUnlockType = itemUnlockType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the wire format and must match the Parcel constructor above, field for
        // field.
        dest.writeString(itemKey);
        dest.writeString(itemName);
        dest.writeString(itemId);
        dest.writeString(itemIcon);
        dest.writeString(itemDesc);
        dest.writeInt(itemType);
        dest.writeInt(itemReadTimes);
        dest.writeInt(itemStar);
        dest.writeString(itemUnlockType);
        dest.writeString(itemLockedPage);
    }
}
