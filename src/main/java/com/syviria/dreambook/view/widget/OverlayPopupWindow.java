/*
 * Wraps a given content view in a full-screen popup that takes focus, resizes for the soft
 * keyboard and closes on outside touches.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class OverlayPopupWindow extends PopupWindow {
    private Context context;
    private int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public OverlayPopupWindow(Context ctx, View contentView) {
        this.context = ctx;

        setContentView(contentView);

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setWidth(popupWidth);
        setHeight(popupHeight);

        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        // Translucent black (alpha 0x66) dims what lies beneath. Setting any background is also
        // what lets outside touches dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0x66000000));
    }
}
