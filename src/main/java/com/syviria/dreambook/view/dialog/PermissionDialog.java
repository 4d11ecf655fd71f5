package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LaunchActivity;
import com.permission.PermissionHelper;

/**
 * Explains at the first start why storage, camera and microphone are needed. Going on asks for
 * LaunchActivity's permissions with request code 1000, whose answer LaunchActivity handles.
 */
public class PermissionDialog extends DialogFragment implements View.OnClickListener {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app cannot start without an answer, so the dialog only closes through its button.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_permission_layout, container, false);
        view.findViewById(R.id.btn_permission_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Activity host = activity != null ? activity : getActivity();
        dismissAllowingStateLoss();
        if (host != null) {
            PermissionHelper.with(host).permissions(LaunchActivity.permissions).requestCode(1000).start();
        }
    }
}
