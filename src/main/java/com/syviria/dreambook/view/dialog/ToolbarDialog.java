/*
 * Adds a toolbar to SlidingDialog by making the inflated layout's toolbar the host activity's
 * support action bar, with a back arrow that dismisses the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

public class ToolbarDialog extends SlidingDialog {
    protected Toolbar toolbar ;
    private Context context ;
    protected AppCompatActivity activity ;
    public ToolbarDialog(Context context) {
        super(context);
        this.context = context;
        // The host context must be an AppCompatActivity; any other context fails this cast.
        this.activity = (AppCompatActivity)this.context;
    }
    private void initToolbar () {
        toolbar = (Toolbar) this.findViewById(R.id.toolbar) ;
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolbarDialog.this.dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // The parent call must come first, because the toolbar only exists once the layout is
        // inflated. The layout must contain R.id.toolbar.
        super.setContentView(layoutResID);
        initToolbar() ;
    }
}
