/*
 * Unlocks a book by showing PayActivateDialog with the book, this mode's activation type and the
 * empowerment flag, added to the activity's support fragment manager under the tag
 * PayActivateDialog.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayActivateDialog;

public class ActivateCodeMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase {
	@Override
	public void unlock(BookInfo book, FragmentActivity activity, boolean isEmpowerApply) {
		PayActivateDialog dialog = PayActivateDialog.newInstance(book, getActivationType(), isEmpowerApply);
		dialog.show(activity.getSupportFragmentManager(), "PayActivateDialog");
	}
}
