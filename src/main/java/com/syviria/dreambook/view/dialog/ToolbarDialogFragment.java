/*
 * A dialog fragment that installs a Toolbar from its content view as the host activity's support
 * action bar, with an up arrow that dismisses the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.SlidingBaseDialogFragment;

/**
 * 可使用Toolbar 的对话框
 */
public class ToolbarDialogFragment extends SlidingBaseDialogFragment {

    /**
     * Set by setupToolbar and null until then.
     */
    protected Toolbar toolbar = null;

    private AppCompatActivity activity = null;
    private Context context = null;
    /**
     * Must run after onAttach, which stores the activity, and on a view that contains
     * R.id.toolbar.
     */
    protected void setupToolbar(View contentView) {

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        // setSupportActionBar has just run, so this action bar is the toolbar's.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The super call's return value is dropped; the view shown is the inherited contentView
        // field.
        super.onCreateView(inflater, container, savedInstanceState);
        return this.contentView;
    }


}
