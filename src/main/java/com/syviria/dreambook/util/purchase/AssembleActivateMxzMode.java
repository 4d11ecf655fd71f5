/*
 * Purchase mode marked as both ActivateCodePurchase and MxzPurchase. unlock shows
 * PayAssembleDialog with the normal price type and price, the remaining-money price and the
 * activation type; it passes the same arguments as AssembleMxbMode, and only the marker interfaces
 * differ.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayAssembleDialog;

public class AssembleActivateMxzMode extends PurchaseMode implements
		BookPurchase.ActivateCodePurchase, BookPurchase.MxzPurchase {

	@Override
	public void unlock(BookInfo book, FragmentActivity activity,
			boolean isEmpowerApply) {
		PayAssembleDialog dialog = PayAssembleDialog.newInstance(book,
				getNormalPriceType(), getNormalPrice(), getRemainMoneyPrice(),
				getActivationType(), isEmpowerApply);
		dialog.show(activity.getSupportFragmentManager(), "PayAssembleDialog");
	}
}
