/*
 * Merges categories from several lists into one growing list, kept in the order they were added.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 存放多个BookCategory集合的对象
 */
public class CategoryGroup {
    private List<BookCategory> bookCategoryList;


    public CategoryGroup() {
        bookCategoryList = new ArrayList<BookCategory>();
    }

    public void addBookCategories(List<BookCategory> bookCategories){
        // Copies the elements, not the list; a null argument makes addAll throw
        // NullPointerException.
        bookCategoryList.addAll(bookCategories);
    }

    public List<BookCategory> getBookCategoryList() {
        return bookCategoryList;
    }
}
