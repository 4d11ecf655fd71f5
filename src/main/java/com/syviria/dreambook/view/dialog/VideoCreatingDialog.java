/*
 * Transparent modal progress dialog that starts an ARUtil animation when it is created and cannot
 * be cancelled by the user.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;

public class VideoCreatingDialog extends Dialog {
    public VideoCreatingDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        // Neither the back key nor an outside touch closes it, so only code can dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void startCreatingAnimation() {
        ImageView imageView = (ImageView) this.findViewById(R.id.iv_loading);
        ARUtil.getInstance().startAnimation(imageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_creating_layout);
        // Runs after setContentView so that iv_loading can be found in the inflated layout.
        startCreatingAnimation();
    }
}
