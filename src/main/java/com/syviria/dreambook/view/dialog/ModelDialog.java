/*
 * Builds a transparent, full-screen dialog that neither the back key nor outside taps can close,
 * so only code calling dismiss removes it; it sets no content view of its own.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.syviria.dreambook.R;

/**
 * 模态对话框,不可关闭
 */
public class ModelDialog extends Dialog {
    public ModelDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        Window win = this.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
