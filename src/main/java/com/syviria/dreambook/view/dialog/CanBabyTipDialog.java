/*
 * Shows a tip layout whose exit button calls the listener given to setExitListener. The dialog
 * does not close itself on that click. The back key can close it, but outside taps cannot.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syviria.dreambook.R;

/**
 * 提示对话框，点击退出按钮时通知监听器
 */
public class CanBabyTipDialog extends Dialog {
    private ExitListener exitListener;

    public CanBabyTipDialog(Context context) {
        super(context, R.style.AR_Operation_theme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void initExitButton() {
        Button btn = (Button) findViewById(R.id.btn_exit);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setExitListener must be called before the button is pressed, since exitListener
                // is used without a null check.
                exitListener.onExit();
            }
        });
    }

    public void setExitListener(ExitListener listener) {
        exitListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_can_baby_tip_layout);
        initExitButton();
    }

    public interface ExitListener {
        void onExit();
    }

}
