/*
 * Purchase mode marked as ActivateCodePurchase and MxbPurchase that opens PaySpecialSaleDialog,
 * using the specialSale flag to choose discounted or normal pricing.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

public class SpecialSaleActivateMxbMode extends PurchaseMode implements
		BookPurchase.ActivateCodePurchase, BookPurchase.MxbPurchase {
	/**
	 * Stays false unless setSpecialSale(true) is called, which selects the discount arguments.
	 */
	private boolean specialSale;

	public void setSpecialSale(boolean specialSale) {
		this.specialSale = specialSale;
	}

	@Override
	public void unlock(BookInfo book, FragmentActivity activity, boolean isEmpowerApply) {
		// When true, the normal price type and price are passed twice, in the first and second
		// slot of each pair; otherwise the discount type and price take the first slot. Every
		// other argument is the same in both branches.
		if (specialSale) {
			PaySpecialSaleDialog.newInstance(book, getNormalPriceType(), getNormalPriceType(), getNormalPrice(), getNormalPrice(),
					getRemainMoneyPrice(), getActivationType(), isPayMoney(), isPayActivationCode(), isEmpowerApply, getActivityType())
					.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
		} else {
			PaySpecialSaleDialog.newInstance(book, getDiscountPriceType(), getNormalPriceType(), getDiscountPrice(), getNormalPrice(),
					getRemainMoneyPrice(), getActivationType(), isPayMoney(), isPayActivationCode(), isEmpowerApply, getActivityType())
					.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
		}
	}
}
