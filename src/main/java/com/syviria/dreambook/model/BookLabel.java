/*
 * Simple label record pairing an integer id with a display name. The fields are declared after the
 * accessors and hold 0 and null until set.
 */
package com.syviria.dreambook.model;

public class BookLabel {
    public int getBookLabelId() {
        return bookLabelId;
    }

    public String getBookLabelName() {
        return bookLabelName;
    }

    public void setBookLabelId(int bookLabelId) {
        this.bookLabelId = bookLabelId;
    }

    public void setBookLabelName(String bookLabelName) {
        this.bookLabelName = bookLabelName;
    }

    private int bookLabelId;
    private String bookLabelName;
}
