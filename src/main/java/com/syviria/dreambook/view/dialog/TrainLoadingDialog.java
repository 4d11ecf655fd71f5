/*
 * Transparent modal dialog that plays an ARUtil loading animation once its layout is created.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;

public class TrainLoadingDialog extends Dialog {
    public TrainLoadingDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        // The back key can cancel it, but a touch outside cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void startLoadingAnimation() {
        ImageView imageView = (ImageView) this.findViewById(R.id.iv_loading_ani);
        ARUtil.getInstance().startAnimation(imageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_train_loading_layout);
        // Must run after setContentView, because the ImageView is looked up in the inflated
        // layout.
        startLoadingAnimation();
    }
}
