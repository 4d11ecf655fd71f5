/*
 * MxzPurchase mode with the same unlock as SpecialSaleMxbMode: PaySpecialSaleDialog always gets
 * the discount price type and price first, then the normal ones, plus the remaining-money price,
 * activation type, payment flags and activity type.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

public class SpecialSaleMxzMode extends PurchaseMode implements BookPurchase.MxzPurchase {

	@Override
	public void unlock(BookInfo book, FragmentActivity activity,
			boolean isEmpowerApply) {
		PaySpecialSaleDialog.newInstance(book,
				getDiscountPriceType(), getNormalPriceType(), getDiscountPrice(), getNormalPrice(),
				getRemainMoneyPrice(), getActivationType(), isPayMoney(), isPayActivationCode(), isEmpowerApply, getActivityType())
				.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
	}
}
