/*
 * Purchase mode marked as ActivateCodePurchase and MxbPurchase. unlock passes the normal price
 * type, normal price, remaining-money price and activation type to PayAssembleDialog, the same
 * arguments as AssembleActivateMxzMode.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayAssembleDialog;

public class AssembleMxbMode extends PurchaseMode implements
		BookPurchase.ActivateCodePurchase, BookPurchase.MxbPurchase {
	@Override
	public void unlock(BookInfo book, FragmentActivity activity,
			boolean isEmpowerApply) {
		PayAssembleDialog dialog = PayAssembleDialog.newInstance(book,
				getNormalPriceType(), getNormalPrice(), getRemainMoneyPrice(),
				getActivationType(), isEmpowerApply);
		dialog.show(activity.getSupportFragmentManager(), "PayAssembleDialog");
	}
}
