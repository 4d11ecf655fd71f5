/*
 * Unlocks by asking BookPurchaser to buy the book's GUID, with this object as the callback. On
 * success the purchase is recorded through BookActivationDao and a BusBookUnlocked with code 0 is
 * posted on AppBus; on failure code 1 is posted and nothing is recorded.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaser;
import com.syviria.dreambook.util.db.BookActivationDao;

public class UnlockWithCheckMode extends PurchaseMode implements BookPurchaser.PurchaseCallback {
	private BookInfo bookInfo;
	protected FragmentActivity activity;

	@Override
	public void unlock(BookInfo book, FragmentActivity activity, boolean isEmpowerApply) {
		// The fields are set before purchaseBook because the callbacks read them; a second unlock
		// before a result arrives overwrites them.
		this.activity = activity;
		this.bookInfo = book;
		BookPurchaser.purchaseBook(book.getGUID(), this, false);
	}

	@Override
	public void onResultOk() {
		BookActivationDao.getInstance().recordPurchase(activity, BookConverter.toBook(bookInfo));
		AppBus.getInstance().post(new BusBookUnlocked(bookInfo, 0));
	}

	@Override
	public void onResultFailed() {
		AppBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
	}
}
