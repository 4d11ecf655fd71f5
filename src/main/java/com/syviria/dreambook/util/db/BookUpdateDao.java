/*
 * Writes single columns of the book-table row whose guid matches, either the update state or the
 * creation date, through the DatabaseHelper instance for the context; a GUID with no row changes
 * nothing.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;

public class BookUpdateDao {

    private static BookUpdateDao instance = null;

    private BookUpdateDao() {
    }

    public static BookUpdateDao getInstance() {
        if (instance == null) {
            instance = new BookUpdateDao();
        }
        return instance;
    }

    /**
     * Overwrites updateState with the given value; the meaning of each state is defined by
     * callers.
     */
    public void updateState(Context context, String bookGuid, int state) {
        ContentValues cv = new ContentValues();
        cv.put("updateState", state);
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, cv,
                "guid=?", new String[]{bookGuid});
    }

    /**
     * createDate is stored as the string passed in, without parsing or format checks.
     */
    public void updateCreateDate(Context context, String bookGuid, String createDate) {
        ContentValues cv = new ContentValues();
        cv.put("createDate", createDate);
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, cv,
                "guid=?", new String[]{bookGuid});
    }

}
