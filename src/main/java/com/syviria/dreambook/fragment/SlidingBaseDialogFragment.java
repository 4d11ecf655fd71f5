/*
 * A dialog that closes when slid away. A SlidingLayout reports slide progress back through
 * onSliding, which moves a preview view from a third of the screen width off to the left back to
 * zero and dismisses the dialog once the slide completes. Subclasses place their own views with
 * addContent after onCreateView has inflated the frame.
 */
package com.syviria.dreambook.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.SlidingLayout;

/**
 * 可以滑动关闭的dialogfragment
 * 使用SlidingLayout以及SlidingLayout.SlidingListener
 */

public class SlidingBaseDialogFragment extends DialogFragment implements SlidingLayout.SlidingListener {

    protected View contentView;
    /**
     * A negative third of the screen width, set in onCreateView. For example, 1080 px gives -360.
     */
    private float startOffset;
    private View previewView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sliding_style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startOffset = -0.33333334f * getResources().getDisplayMetrics().widthPixels;
        contentView = inflater.inflate(R.layout.slide_layout, container, false);
        previewView = contentView.findViewById(R.id.iv_preview);
        SlidingLayout slidingLayout = (SlidingLayout) contentView.findViewById(R.id.slide_layout);
        slidingLayout.setShadowResource(R.drawable.sliding_back_shadow);
        slidingLayout.setSlidingListener(this);
        // setBackground needs Jelly Bean; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            previewView.setBackground(getResources().getDrawable(R.drawable.translucent_background_model));
        } else {
            previewView.setBackgroundDrawable(getResources().getDrawable(R.drawable.translucent_background_model));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With a translucent status bar the window draws behind it, which is why addContent
            // adds a top margin of the status bar's height.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return contentView;
    }

    protected void addContent(View view) {
        // contentView exists only after onCreateView, so until then this adds nothing.
        if (contentView instanceof ViewGroup) {
            FrameLayout contentFrame = (FrameLayout) contentView.findViewById(R.id.content_view);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
            layoutParams.topMargin = AppUtil.getInstance().getStatusBarHeight(getActivity());
            contentFrame.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            contentFrame.addView(view, layoutParams);
        }
    }

    @Override
    public void onSliding(View v, float percent) {
        // Values of 0 or below are ignored. Between 0 and 1 the preview moves toward 0; for
        // example, at 0.5 with a width of 1080 it sits at -180. At 1 or above it snaps to 0 and
        // the dialog is dismissed.
        if (percent <= 0) {
            return;
        }
        if (percent < 1) {
            previewView.setTranslationX(startOffset * (1f - percent));
        } else {
            previewView.setTranslationX(0f);
            dismiss();
        }
    }

}
