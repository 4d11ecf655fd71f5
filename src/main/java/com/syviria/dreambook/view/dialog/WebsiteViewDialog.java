package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

/**
 * 网页对话框：标题栏加网页，返回键先在网页历史里后退。标题由调用方给出，否则取网页标题。
 * Opened from a book's hot spot it carries the reader's statistics type: 0 a UGC spot, 1 and 2
 * hot spots; closing records the end of that read and hands the reader back to Unity.
 */
public class WebsiteViewDialog extends Dialog implements View.OnClickListener {

    protected WebView webView;
    protected Context context;
    private String url;
    private String title;
    private int statisticsType = -1;
    private ProgressBar progressBar;
    private TextView titleView;

    public WebsiteViewDialog(Context context, String url) {
        super(context, android.R.style.Theme_Light_NoTitleBar);
        this.context = context;
        this.url = url;
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onClosed();
            }
        });
    }

    public WebsiteViewDialog(Context context, String url, String title) {
        this(context, url);
        this.title = title;
    }

    public WebsiteViewDialog(Context context, String url, int statisticsType) {
        this(context, url);
        this.statisticsType = statisticsType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_website_layout);
        initToolbar();
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http") && !url.startsWith("file:")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    /**
     * Sets up the title bar and the web view. Subclasses add their JavaScript bridges after this
     * and before the page loads.
     */
    protected void initToolbar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The bundled error page replaces the failed one; back must not return to it.
                webView.loadUrl("file:///android_asset/404.html");
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.clearHistory();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title)) {
                    titleView.setText(pageTitle);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            dismiss();
        }
    }

    private void onClosed() {
        if (statisticsType == 0) {
            ReadingStatsTracker.getInstance().recordUgcHotReadEnd(5);
        } else if (statisticsType == 1) {
            ReadingStatsTracker.getInstance().recordHotReadEnd(1);
        } else if (statisticsType == 2) {
            ReadingStatsTracker.getInstance().recordHotReadEnd(0);
        }
        if (context instanceof BaseARActivity) {
            ((BaseARActivity) context).resetState();
            ((BaseARActivity) context).resumeUnity();
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
