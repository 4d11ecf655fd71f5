/*
 * Shows PayLimitFreeDialog with the normal price type and price plus the activity type. Unlike the
 * assemble modes, it passes no remaining-money price or activation type.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayLimitFreeDialog;

/**
 * 限免
 */
public class LimitFreeMode extends PurchaseMode {

	@Override
	public void unlock(BookInfo book, FragmentActivity activity, boolean isEmpowerApply) {
		PayLimitFreeDialog dialog = PayLimitFreeDialog.newInstance(book, getNormalPriceType(), getNormalPrice(), getActivityType(), isEmpowerApply);
		dialog.show(activity.getSupportFragmentManager(), "PayLimitFreeDialog");
	}
}
