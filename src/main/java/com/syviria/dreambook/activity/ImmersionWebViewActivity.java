/*
 * Shows a web page from the intent's "url" in an ObservableWebView under a toolbar that starts
 * fully transparent and turns opaque as the page scrolls. onCreate runs readIntent, loadConfig,
 * bindViews, setupWebView and setupListeners in that order, because each step uses fields set by
 * an earlier one: title and url, request headers, and the status bar height. The toolbar's back
 * arrow steps back through web history, or finishes when there is none. SSL errors cancel the
 * load, and main-frame load errors swap in a bundled 404 page.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.view.widget.ObservableWebView;

import java.util.Map;

public class ImmersionWebViewActivity extends AppCompatActivity {

    private ObservableWebView webView;
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Running total of the scroll deltas reported by the callback, kept at 0 or above; it drives
     * the toolbar background alpha.
     */
    private int scrollY;
    private int statusBarHeight;
    private int toolbarHeight;
    private int titleAlpha;
    private String title;
    private String url;
    /**
     * Sent only with the initial loadUrl.
     */
    private Map<String, String> headers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.content_background_gray));
        setContentView(R.layout.activity_immersion_webview_layout);
        readIntent();
        loadConfig();
        bindViews();
        setupWebView();
        setupListeners();
    }

    private void readIntent() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("toolbar_title");
    }

    private void loadConfig() {
        headers = RequestHeaderBuilder.buildRequestHeaders();
        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(this);
    }

    private void bindViews() {
        webView = (ObservableWebView) findViewById(R.id.webview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // Before the first layout pass the toolbar usually reports height 0, so the height falls
        // back to a dimension resource.
        if (toolbar.getHeight() != 0) {
            toolbarHeight = toolbar.getHeight();
        } else {
            toolbarHeight = (int) getResources().getDimension(R.dimen.login_register_56);
        }
        // On Lollipop and later the toolbar grows by the status bar height and is padded at the
        // top by the same amount. For example, 63 and 147 give a height of 210 with 63 of top
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.height = statusBarHeight + toolbarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            params.height = toolbarHeight;
        }
        // Alpha 0 makes the toolbar background invisible until scrolling raises it.
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView.setText(title);
    }

    private void setupWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, an HTTPS page never loads HTTP subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url, headers);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
    }

    private void setupListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScrollChanged(int x, int y) {
                // y is treated as a delta and added to the total. With a 300 px dimension, scrollY
                // 150 gives 150*255/300 = 127 by integer division, then clamped to 0..255.
                scrollY += y;
                if (scrollY < 0) {
                    scrollY = 0;
                }
                titleAlpha = scrollY * 255 / (int) getResources().getDimension(R.dimen.login_register_100);
                if (titleAlpha > 255) {
                    titleAlpha = 255;
                }
                if (titleAlpha < 0) {
                    titleAlpha = 0;
                }
                toolbar.getBackground().setAlpha(titleAlpha);
            }
        });
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancels the load, so a page with a certificate error is never shown.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored; only main-frame errors replace the page.
            if (!request.isForMainFrame()) {
                return;
            }
            // A main-frame error replaces the page with the bundled 404 page. History is cleared
            // after 1 s, once that load is in place, so the back arrow finishes instead of
            // returning to the failed page.
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

    }
}
