/*
 * Groups three callback interfaces that share one signature, taking the book, its hosting
 * FragmentActivity and an update flag. The outer class has no state or behaviour of its own.
 */
package com.syviria.dreambook.model;

import android.support.v4.app.FragmentActivity;

public class BookPurchase {

    public interface MxzPurchase {
        void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isUpdate);
    }

    public interface MxbPurchase {
        void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isUpdate);
    }

    //激活码解锁
    public interface ActivateCodePurchase {
        void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isUpdate);
    }
}
