/*
 * Shows a share prompt with a close button and a share button. Share dismisses the dialog and
 * calls goCustomShareSDKActivity on the BaseARActivity given through setActivity, or on the host
 * activity when it is one.
 */
package com.syviria.dreambook.view.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

public class CanBabyShareDialog extends DialogFragment implements View.OnClickListener{

    private BaseARActivity activity;

    public void setActivity(BaseARActivity activity) {
        this.activity = activity;
    }

    /**
     * Clicks within 800 ms of the last accepted click are dropped. For example, clicks at 1000 ms
     * and 1500 ms leave only the first acting.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_share_close:
                dismiss();
                break;
            case R.id.btn_share:
                // The host is used only when no activity was set and the host is a BaseARActivity;
                // otherwise share just dismisses.
                if (activity == null && getActivity() instanceof BaseARActivity) {
                    activity = (BaseARActivity) getActivity();
                }
                this.dismiss();
                if (activity != null) {
                    activity.goCustomShareSDKActivity();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title must be dropped here, before the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_canbaby_share_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.iv_share_close).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
    }
}
