/*
 * Keeps per-book activation rows, keyed by book GUID, in DatabaseHelper's activation table
 * alongside the in-memory PurchaseCache. recordPurchase adds the book to the cache and saves a row
 * with state 0; saveActivation updates the row for that GUID when hasActivation finds one and
 * inserts otherwise. isBookActivated checks the cache first and falls back to the table, where
 * state 0 counts as activated. One lazily created instance is shared through getInstance.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.BookConverter;

import java.util.ArrayList;

public class BookActivationDao {

    private static BookActivationDao instance = null;

    public static BookActivationDao getInstance() {
        if (instance == null) {
            instance = new BookActivationDao();
        }
        return instance;
    }

    private BookActivationDao() {
    }

    /**
     * Does nothing; the context argument is unused.
     */
    public void init(Context context) {
    }

    public void recordPurchase(Context context, Book book) {
        PurchaseBook purchaseBook = BookConverter.toPurchaseBook(book);
        PurchaseCache.getInstance().addBook(purchaseBook);

        BookActivation activation = new BookActivation();
        activation.setBookGUID(book.getGUID());
        // State 0 is the value isBookActivated treats as activated.
        activation.setActivatState(0);
        saveActivation(context, activation);
    }

    public void saveActivation(Context context, BookActivation activation) {
        // Decides between update and insert by looking up the GUID first.
        if (hasActivation(context, activation.getBookGUID())) {
            ContentValues newValues = new ContentValues();
            newValues.put("userID", activation.getUserID());
            newValues.put("deviceID", activation.getDeviceID());
            // An empty activation code is left out, so an update keeps the stored code and an
            // insert leaves that column unset.
            if (!TextUtils.isEmpty(activation.getActivationCode())) {
                newValues.put("activationCode", activation.getActivationCode());
            }
            newValues.put("activatState", activation.getActivatState());
            // bookGUID is not rewritten on update because the where clause already matches on it.
            DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.activationTable,
                    newValues, "bookGUID=?",
                    new String[]{activation.getBookGUID()});
        } else {
            ContentValues values = new ContentValues();
            values.put("userID", activation.getUserID());
            values.put("deviceID", activation.getDeviceID());
            if (!TextUtils.isEmpty(activation.getActivationCode())) {
                values.put("activationCode", activation.getActivationCode());
            }
            values.put("bookGUID", activation.getBookGUID());
            values.put("activatState", activation.getActivatState());
            DatabaseHelper.getInstance(context).insertRow(DatabaseHelper.TableName.activationTable, values);
        }
    }

    public void saveActivations(Context context, ArrayList<BookActivation> activations) {
        for (BookActivation activation : activations) {
            saveActivation(context, activation);
        }
    }

    public boolean isBookActivated(Context context, String bookGuid) {
        boolean result = false;
        if (!TextUtils.isEmpty(bookGuid)) {
            // A cache hit returns true without querying the database.
            if (PurchaseCache.getInstance().containsGuid(bookGuid)) {
                result = true;
            } else {
                Cursor c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.activationTable, null,
                        "bookGUID=?", new String[]{bookGuid}, null,
                        null, null);
                try {
                    if(c.moveToFirst()){
                        // Only the first matching row is read; a missing row, any non-zero state
                        // or an exception while reading gives false.
                        int cState = c.getInt(c.getColumnIndex("activatState"));
                        if (cState == 0) {
                            result = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when at least one row carries this GUID; saveActivation relies on it to avoid a second
     * insert.
     */
    public boolean hasActivation(Context context, String bookGuid) {
        boolean result = false;
        Cursor c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.activationTable, null,
                "bookGUID=?", new String[]{bookGuid}, null, null, null);
        result = c.getCount() > 0;
        c.close();
        return result;
    }

}
