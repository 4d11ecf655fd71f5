/*
 * Defines a transparent dialog that uses the pic_dialog window animations and the alpha drawable
 * as its background, and stays open when touched outside.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.syviria.dreambook.R;

public class PicDialog extends Dialog{

	public PicDialog(Context context) {
		super(context, R.style.Model_Dialog_Transparent);
		Window window = getWindow();
		window.setWindowAnimations(R.style.pic_dialog);
		window.setBackgroundDrawableResource(R.drawable.alpha);
		this.setCanceledOnTouchOutside(false);
	}
}
