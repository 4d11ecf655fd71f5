/*
 * Shows a one-line text hint as a popup next to an anchor view, placed the same way as the
 * item-list popup. The TextView is looked up in the constructor, so setText works before or after
 * showAt.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

/**
 * 文字提示框<br>
 */
public class OperaTextPopup extends PopupWindow {

    private Context context;
    private View contentView;
    private TextView textView;

    public OperaTextPopup(Context context, int mWidth, int mHeight) {
        super();
        this.context = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setWidth(mWidth);
        setHeight(mHeight);
        setBackgroundDrawable(new BitmapDrawable());

        contentView = LayoutInflater.from(this.context).inflate(R.layout.opera_popup_text, null);
        setContentView(contentView);
        initViews();
    }

    private void initViews() {
        textView = (TextView) getContentView().findViewById(R.id.tv_item_text);
    }

    public void showAt(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Landscape hosts get the hint 30 px to the right of the anchor. Otherwise the content's
        // natural width, found by measuring with a large AT_MOST bound, places the popup so its
        // right edge is 28 px past the anchor's center and its top is 10 px below the anchor.
        if (context instanceof BaseARActivity && ((BaseARActivity) context).isLandscape()) {
            showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() + 30, location[1]);
        } else {
            int viewWidth = View.MeasureSpec.makeMeasureSpec(1 << 29,
                    View.MeasureSpec.AT_MOST);
            getContentView().measure(viewWidth, viewWidth);
            int mPopWidth = getContentView().getMeasuredWidth();
            int x = location[0] + view.getWidth() / 2 - mPopWidth + 28;
            showAtLocation(view, Gravity.NO_GRAVITY, x, location[1]+view.getHeight()+10);
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
