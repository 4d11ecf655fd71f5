/*
 * Gives each activity built on the sliding base a toolbar as its support action bar. The toolbar
 * shows the activity title, and its up arrow calls onBackPressed.
 */
package com.syviria.dreambook.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * Sets up the toolbar each time the content view is set.
 */
public class ToolbarActivity extends SlidingActivity {
    protected Toolbar toolbar;

    public interface ToolbarCallback{
        void onPhoneUnbound();
        void onPhoneBound(String phone);
    }

    private void initToolbar() {
        // Each layout passed to setContentView(int) must contain R.id.toolbar, because the result
        // is used without a null check.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        initToolbar();
    }

}
