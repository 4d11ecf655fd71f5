package com.syviria.dreambook.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syviria.dreambook.R;

/**
 * 激活成功弹窗：告诉用户激活成功并获得了奖励金币，点确定后交给调用方继续（如把书放上书架）。
 */
public class ActivationSuccessDialog extends DialogFragment implements View.OnClickListener {

    private View.OnClickListener confirmListener;

    /**
     * The listener runs when the user confirms, after the dialog is dismissed.
     */
    public static ActivationSuccessDialog newInstance(View.OnClickListener confirmListener) {
        ActivationSuccessDialog dialog = new ActivationSuccessDialog();
        dialog.confirmListener = confirmListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user has to confirm; back and outside taps do not skip the follow-up.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_activation_success_layout, container, false);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        if (confirmListener != null) {
            confirmListener.onClick(v);
        }
    }
}
