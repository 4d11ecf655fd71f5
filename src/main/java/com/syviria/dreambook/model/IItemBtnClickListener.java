/*
 * Reports a button click inside an item, with the item's position.
 */
package com.syviria.dreambook.model;

import android.view.View;

public interface IItemBtnClickListener {
	public void onItemBtnClickListener(View view, int position);
}
