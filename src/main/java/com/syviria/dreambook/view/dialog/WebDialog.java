package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 全屏网页对话框：标题栏加网页。底部的评论栏默认隐藏，供子类（如TagWebDialog）使用。
 * Back goes back through the page history before closing.
 */
public class WebDialog extends DialogFragment {

    protected View contentView;
    protected WebView webView;
    protected String url;
    protected Activity hostActivity;
    protected View commentFrame;
    protected EditText commentText;
    protected View commentButton;
    private ProgressBar progressBar;
    private String title;

    public static WebDialog newInstance(String title, String url) {
        WebDialog dialog = new WebDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            url = args.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_web_layout, container, false);
        TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        contentView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        progressBar = (ProgressBar) contentView.findViewById(R.id.website_progress);
        commentFrame = contentView.findViewById(R.id.fl_comment);
        commentText = (EditText) contentView.findViewById(R.id.et_comment);
        commentButton = contentView.findViewById(R.id.btn_comment_send);
        commentFrame.setVisibility(View.GONE);

        webView = (WebView) contentView.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // The page names the dialog only when the caller gave no title.
                if (TextUtils.isEmpty(title) && isAdded()) {
                    ((TextView) contentView.findViewById(R.id.tv_title)).setText(pageTitle);
                }
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * After coins were exchanged, the recharge page lists its offers again for the new balance.
     */
    public void loadRechargeList(int userMXB) {
        if (webView != null) {
            webView.loadUrl("javascript:loadRechargeList(" + userMXB + ")");
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
