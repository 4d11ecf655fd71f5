/*
 * Shows a short status banner at the very top of the screen in a system overlay window sized to
 * the status bar. show inflates the banner, colors it by status (1 uses the success colors, any
 * other value the failure colors), slides it down over 500 ms and schedules a hide message 3000 ms
 * later. The handler then slides the banner back up and removes the view. The showing flag, view
 * and windowManager are shared between show and the handler, and a show while the banner is up
 * only replaces the text and restarts the 3000 ms countdown. showViaService hands the same
 * arguments to DataCollectionService instead of drawing directly.
 */
package com.syviria.dreambook.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.service.DataCollectionService;

public class StatusToast {
    private WindowManager windowManager;
    private TextView textView;
    private View view;

    /**
     * True from the first show until the hide message runs; it keeps a second window from being
     * added while one is up.
     */
    private boolean showing;

    /**
     * hideMessage is the message code that hides the banner; handleMessage matches it as case 0.
     */
    private final int displayDuration = 3000;
    /**
     * Used for both slide-in and slide-out, in milliseconds.
     */
    private final int animationDuration = 500;
    private final int hideMessage = 0;

    /**
     * Looks up the platform's status_bar_height dimension by name so the banner matches the status
     * bar's height.
     */
    private int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * The extras carry action 1, the text and the status code for the service to act on.
     */
    public static void showViaService(Context context, String content, int status) {
        Intent intent = new Intent(context, DataCollectionService.class);
        intent.putExtra("action", 1);
        intent.putExtra("toast_content", content);
        intent.putExtra("status", status);
        context.startService(intent);
    }

    public void show(Context context, String toastContent, int status) {
        String value = toastContent;
        // While showing, the window and colors stay as they are; only the text changes and the
        // pending hide is pushed back to a full 3000 ms from now.
        if (showing) {
            handler.removeMessages(hideMessage);
            textView.setText(value);
            handler.sendEmptyMessageDelayed(hideMessage, displayDuration);
        } else {
            showing = true;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int height = getStatusBarHeight(context);
            // Full width at status-bar height, drawn as a system overlay laid out across the whole
            // screen with a translucent pixel format.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, height, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP;
            view = LayoutInflater.from(context).inflate(R.layout.toast_status, null);
            textView = (TextView) view.findViewById(R.id.toast_content);

            if (status == 1) {
                textView.setBackgroundColor(view.getResources().getColor(R.color.status_download_success_bg));
                textView.setTextColor(view.getResources().getColor(R.color.status_download_success_text));
            } else {
                textView.setBackgroundColor(view.getResources().getColor(R.color.status_download_fail_bg));
                textView.setTextColor(view.getResources().getColor(R.color.status_download_fail_text));
            }

            windowManager.addView(view, layoutParams);

            // Starts one banner height above its resting place, so it slides down into view.
            ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationY", -height, 0);
            animator.setDuration(animationDuration);
            animator.start();

            // Clears any hide queued earlier before scheduling this one.
            handler.removeMessages(hideMessage);
            textView.setText(value);
            handler.sendEmptyMessageDelayed(hideMessage, displayDuration);
        }
    }

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that constructs
     * the StatusToast; the hide animation and view removal happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (showing) {
                        showing = false;
                        // Captured so the removal targets the banner being hidden even if a later
                        // show replaces view before the animation ends.
                        final View animatedView = view;
                        // Slides up by the view's measured height, the reverse of the slide-in.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationY", 0, -view.getHeight());
                        animator.setDuration(animationDuration);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The window is removed only once the slide-out ends or is
                                // cancelled; a failed removal is printed rather than thrown.
                                try {
                                    windowManager.removeView(animatedView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                try {
                                    windowManager.removeView(animatedView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
