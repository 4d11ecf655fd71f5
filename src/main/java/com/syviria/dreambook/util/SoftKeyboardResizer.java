/*
 * Resizes the activity's root content view so that it fits above the on-screen keyboard. A global
 * layout listener on the first child of the content FrameLayout measures the visible window height
 * on every layout pass. When the window loses more than a quarter of the root view's height, the
 * child's height is set to the visible height. Otherwise it is set back to the full root height.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * <p/>
 * 监听软键盘弹起事件，调整屏幕界面。防止输入框被遮挡。
 * <p/>
 */
public class SoftKeyboardResizer {
    private View contentView;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    public static void assist(Activity activity) {
        // No reference is kept here; the registered listener is what keeps the instance in use.
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The content view must already have a child with FrameLayout.LayoutParams, so this is
        // called after the activity's layout is set.
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                onLayoutChanged();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void onLayoutChanged() {
        int currentVisibleHeight = computeVisibleHeight();
        // Skipping unchanged heights avoids calling requestLayout on every layout pass.
        if (currentVisibleHeight != lastVisibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int differ = screenHeight - currentVisibleHeight;
            // E.g. root 1920 and visible 1100: differ 820 is more than 480, so the height becomes
            // 1100. With visible 1800, differ 120 restores 1920.
            if (differ > screenHeight / 4) {
                contentLayoutParams.height = screenHeight - differ;
            } else {
                contentLayoutParams.height = screenHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = currentVisibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // Height of the visible frame, which is the window area not covered by system decorations
        // or the keyboard.
        return r.bottom - r.top;
    }
}
