/*
 * Repeats the ToolbarActivity setup on a plain AppCompatActivity without the sliding base,
 * installing the toolbar right after the layout is inflated.
 */
package com.syviria.dreambook.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

public class ToolbarNotSlidingActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    private void initToolbar(){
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
