/*
 * MxzPurchase mode that opens PaySingleDialog with the normal price type, normal price and
 * remaining-money price; it passes the same arguments as SingleMxbMode and no activation type.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySingleDialog;

public class SingleMxzMode extends PurchaseMode implements BookPurchase.MxzPurchase {
	@Override
	public void unlock(BookInfo book, FragmentActivity activity,
			boolean isEmpowerApply) {
		PaySingleDialog dialog = PaySingleDialog.newInstance(book,
				getNormalPriceType(), getNormalPrice(), getRemainMoneyPrice(),
				isEmpowerApply);
		dialog.show(activity.getSupportFragmentManager(), "PaySingleDialog");
	}
}
