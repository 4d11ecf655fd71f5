/*
 * Activation-code purchase mode that opens PaySpecialSaleDialog, choosing between discount and
 * normal prices with the specialSale flag.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

/**
 * 特卖书籍激活码支付模式
 */
public class SpecialSaleActivateMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase {

	/**
	 * Defaults to false until setSpecialSale is called, so by default unlock takes the discount
	 * branch.
	 */
	private boolean specialSale;

	public void setSpecialSale(boolean specialSale) {
		this.specialSale = specialSale;
	}

	@Override
	public void unlock(BookInfo book, FragmentActivity activity, boolean isEmpowerApply) {
		// The dialog takes a pair of price types and a pair of prices. When true, the normal type
		// and price fill both slots of each pair; when false, the discount type and price come
		// first and the normal ones second. The remaining-money price, activation type, payment
		// flags and activity type are passed the same way in both branches.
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
