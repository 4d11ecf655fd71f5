/*
 * Full-screen dialog that closes with a sideways swipe, with a preview view behind it that moves
 * in parallax as the dialog slides. setContentView wraps any layout in a SlidingLayout container
 * and registers this dialog as its listener. onSliding then shifts the preview and dismisses the
 * dialog once the slide is complete.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.SlidingLayout;

public class SlidingDialog extends Dialog implements SlidingLayout.SlidingListener {

    /**
     * Starting horizontal offset of the preview: a third of the screen width to the left, for
     * example -360 px on a 1080 px wide display.
     */
    private float maxOffsetX;
    private View previewView;

    public SlidingDialog(Context context) {
        super(context, R.style.sliding_style);
    }

    /**
     * Only reached after setContentView(int) has set previewView and registered the listener. With
     * maxOffsetX at -360, percent 0.25 gives -270 and 0.5 gives -180, so the preview reaches 0 as
     * the slide ends. At 1 the dialog is dismissed.
     */
    @Override
    public void onSliding(View view, float percent) {
        if(percent <= 0)
            return;
        if(percent < 1){
            previewView.setTranslationX(maxOffsetX * (1 - percent));
        }else {
            previewView.setTranslationX(0);
            if(isShowing())
                SlidingDialog.this.dismiss();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The given layout is not set as the window content directly; it is inflated into the
        // content_view frame of the shared slide_layout.
        super.setContentView(R.layout.slide_layout);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        maxOffsetX = getContext().getResources().getDisplayMetrics().widthPixels * -0.33333334f;
        previewView = findViewById(R.id.iv_preview);
        FrameLayout layout = (FrameLayout) findViewById(R.id.content_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM);
        // A top padding equal to the status bar height keeps the content below the bar, which is
        // made translucent over the window on API 19 and later.
        layout.setPadding(0, AppUtil.getInstance().getStatusBarHeight(getContext()),
                0, 0);
        layout.setBackgroundColor(getContext().getResources().getColor(R.color
                .colorPrimary));
        layout.addView(inflater.inflate(layoutResID, null), layoutParams);
        SlidingLayout slidingLayout = (SlidingLayout) findViewById(R.id.slide_layout);
        slidingLayout.setShadowResource(R.drawable.sliding_back_shadow);
        slidingLayout.setSlidingListener(this);
        if (Build.VERSION.SDK_INT >= 16) {
            previewView.setBackground(getContext().getResources().getDrawable(R.drawable
                    .translucent_background_model));
        } else {
            previewView.setBackgroundDrawable(getContext().getResources().getDrawable(R
                    .drawable.translucent_background_model));
        }
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
