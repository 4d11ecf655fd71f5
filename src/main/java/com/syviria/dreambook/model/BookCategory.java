package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：图书分类（GET_BOOK_CATEGORY 的列表项，由 fastjson 按属性名填充）
 */
public class BookCategory implements Parcelable {
    private int id;
    private String name;
    private String description;
    private String icon;
    private int bookCount;

    public BookCategory() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected BookCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        icon = in.readString();
        bookCount = in.readInt();
    }

    public static final Creator<BookCategory> CREATOR = new Creator<BookCategory>() {
        @Override
        public BookCategory createFromParcel(Parcel in) {
            return new BookCategory(in);
        }

        @Override
        public BookCategory[] newArray(int size) {
            return new BookCategory[size];
        }
    };

    public int getBookCount() {
        return bookCount;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeInt(bookCount);
    }
}
