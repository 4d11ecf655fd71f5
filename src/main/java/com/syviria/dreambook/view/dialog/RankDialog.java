/*
 * Shows a web-page dialog built by WebDialog and only turns off the horizontal scroll bar of its
 * web view.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Description: 排行版
 */

public class RankDialog extends WebDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // webView is available only after the super call above has built the view, so this line
        // must stay after it.
        webView.setHorizontalScrollBarEnabled(false);
        return contentView;
    }


}
