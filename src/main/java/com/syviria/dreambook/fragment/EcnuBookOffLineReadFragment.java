/*
 * Extends the normal offline reader for the ECNU book. The last offline page shows a tip image and
 * the look button, hides the overlays and tooltip, and is reported as disabled. onFlipPrepared
 * restores the tooltip and hides the look button again.
 */
package com.syviria.dreambook.fragment;

import android.view.View;

import com.syviria.dreambook.R;

public class EcnuBookOffLineReadFragment extends NormalBookOffLineReadFragment implements View.OnClickListener {

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

        contentView = rootView.findViewById(R.id.iv_look);
        contentView.setOnClickListener(this);
    }

    //最后一页显示提示图和 iv_look 按钮
    @Override
    public boolean isPageDisabled(int index) {
        boolean disabled = false;
        // The last page is getCurrentMaxOfflineLength() - 1: with 10 pages, index 9 shows the tip
        // and returns true.
        if (index == activity.getCurrentMaxOfflineLength() -1) {
            mSwitcherContent.setImageResource(R.drawable.tip_pic);
            rubbishView.setVisibility(View.GONE);
            customLayer.setVisibility(View.GONE);
            defaultLayer.setVisibility(View.GONE);
            closeTooltipParent.setVisibility(View.GONE);
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
            disabled = true;
        } else {
            customLayer.setVisibility(View.VISIBLE);
        }
        return disabled;
    }

    @Override
    public void onFlipPrepared() {
        if (closeTooltipParent.getVisibility() == View.GONE) {
            closeTooltipParent.setVisibility(View.VISIBLE);
        }
        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.GONE);
        }
    }
}
