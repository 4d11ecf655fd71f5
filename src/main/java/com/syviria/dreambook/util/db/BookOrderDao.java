/*
 * Reads and writes the book table's three sort keys (orderIndex, readIndex, downloadIndex), lists
 * books by one of them or by download progress, and removes a book from every subsystem that holds
 * it. updateOrderIndexes and updateDownloadIndexes renumber a list to its positions and write each
 * row by GUID, while updateReadIndexes writes existing readIndex values. deleteBook clears caches,
 * uploads, shelf and collection state and database data, then notifies delete listeners. All
 * database access goes through the DatabaseHelper instance for the given context.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IBookDeleteListener;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookOrderDao {

    private static BookOrderDao instance = null;

    private BookOrderDao() {
    }

    public static BookOrderDao getInstance() {
        if (instance == null) {
            instance = new BookOrderDao();
        }
        return instance;
    }

    /**
     * An aggregate query without GROUP BY returns one row, so moveToFirst normally succeeds; 100
     * is used only when no row comes back or the query throws.
     */
    public int getMaxOrderIndex(Context context) {
        int result = 100;
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.bookTable,
                    new String[]{"MAX(orderIndex)"}, null, null, null, null, null);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 100;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public ArrayList<Book> getBooksSortedBy(Context context, int orderTag) {
        String orderBy = "";
        ArrayList<Book> books = new ArrayList<Book>();
        // orderTag 0 sorts by readIndex, 1 by downloadIndex, and any other value by orderIndex,
        // all ascending.
        if (orderTag == 0) {
            orderBy = "readIndex asc";
        } else if (orderTag == 1) {
            orderBy = "downloadIndex asc";
        } else {
            orderBy = "orderIndex asc";
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        List<Book> bookList = dbHelper.getBooksSortedBy(orderBy);
        // Returns a new ArrayList holding the helper's results.
        books.addAll(bookList);
        return books;
    }

    public void updateOrderIndex(Context context, Book book) {
        ContentValues cv = new ContentValues();
        cv.put("orderIndex", book.getOrderIndex());
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, cv,
                "guid=?", new String[]{book.getGUID()});
    }

    /**
     * Only removes the book's rows from the book-folder relevance table; the book's own row is
     * left in place.
     */
    public void deleteBookEntries(Context context, String bookGuid) {
        DatabaseHelper.getInstance(context).deleteRows(DatabaseHelper.TableName.bookFolderRelevanceTable,
                "bookGuid=?", new String[]{bookGuid});
    }

    /**
     * E.g. books [A, B, C] get orderIndex 0, 1, 2 both on the objects and in the table, one update
     * per book.
     */
    public void updateOrderIndexes(Context context, List<Book> books) {
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            book.setOrderIndex(i);
            updateOrderIndex(context, book);
        }
    }

    /**
     * -1 is returned only if the aggregate query yields no row.
     */
    public int getMaxReadIndex(Context context) {
        int result = -1;
        Cursor c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.bookTable,
                new String[]{"MAX(readIndex)"}, null, null, null,
                null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    public void updateReadIndex(Context context, Book book) {
        ContentValues cv = new ContentValues();
        cv.put("readIndex", book.getReadIndex());
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, cv,
                "guid=?", new String[]{book.getGUID()});
    }

    /**
     * Clears download caches for the GUID and for the part GUID derived by
     * CacheManager.toPartGuid, cancels any upload, clears the shelf flag, drops the book from the
     * shelf update queue and collections, then deletes database data; listeners are notified only
     * after all of that.
     */
    public void deleteBook(Context context, String bookGuid) {
        DownloadManager2.getInstance(context).deleteBookCache(bookGuid, false);
        DownloadManager2.getInstance(context).deleteBookCache(CacheManager.toPartGuid(bookGuid), false);
        UploadService.getInstance().cancelUpload(bookGuid);
        ARUtil.getInstance().saveAddShelf(context, false, bookGuid);
        ShelfUpdateQueue.getInstance().remove(bookGuid);
        BookCollectionManager.getInstance().takeCollection(context, bookGuid);
        DatabaseHelper.getInstance(context).deleteBookData(bookGuid);
        HashMap<String, IBookDeleteListener> delListeners =
                DownloadManager2.getInstance(context).getDeleteListeners();
        // A null listener map means no notifications are sent.
        if (delListeners != null) {
            for (IBookDeleteListener listener : delListeners.values()) {
                listener.onDeleteCompleted(bookGuid);
            }
        }
    }

    /**
     * Unlike the other bulk updates this does not renumber; each book's current readIndex is
     * written as is.
     */
    public void updateReadIndexes(Context context, List<Book> books) {
        for (int i = 0; i < books.size(); i++) {
            updateReadIndex(context, books.get(i));
        }
    }

    /**
     * -1 is returned only if the aggregate query yields no row.
     */
    public int getMinDownloadIndex(Context context) {
        int result = -1;
        Cursor c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.bookTable,
                new String[]{"MIN(downloadIndex)"}, null, null, null,
                null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    /**
     * Persists only downloadIndex for the row whose guid matches the book.
     */
    public void updateDownloadIndex(Context context, Book book) {
        ContentValues cv = new ContentValues();
        cv.put("downloadIndex", book.getDownloadIndex());
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, cv,
                "guid=?", new String[]{book.getGUID()});
    }

    public void updateDownloadIndexes(Context context, List<Book> books) {
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            book.setDownloadIndex(i);
            updateDownloadIndex(context, book);
        }
    }

    /**
     * Lowest orderIndex on the shelf; -1 only if no row comes back.
     */
    public int getMinOrderIndex(Context context) {
        int result = -1;
        Cursor c = DatabaseHelper.getInstance(context).queryRows(DatabaseHelper.TableName.bookTable,
                new String[]{"MIN(orderIndex)"}, null, null, null,
                null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    public List<Book> getFinishedBooks(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // A downloadPercent of 100 or more counts as finished; results come most recently read
        // first.
        String selection = "(downloadPercent>=100)";//下载完成书
        String orderBy = "readTime desc";
        return dbHelper.queryBooks(selection, null, orderBy);
    }

    public List<Book> getUnreadFinishedBooks(Context context) {
        List<Book> result = new ArrayList<Book>();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // Adds extInt2=0 and a positive readTime to the finished-download filter; the empty list
        // created above is replaced by the query result.
        String selection = "(downloadPercent>=100) and extInt2=0 and readTime > 0";
        String orderBy = "readTime desc";
        result = dbHelper.queryBooks(selection, null, orderBy);
        return result;
    }

}
