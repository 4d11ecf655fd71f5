/*
 * Shows a web page, loaded from an invite URL with the logged-in user's id appended and custom
 * request headers attached, under a toolbar whose background fades in as the page scrolls.
 * onCreate runs a fixed sequence: data first, then the toolbar, then web settings (which start the
 * load), then listeners, then clients. The page calls back through the script object named INVITE
 * to open the invite-sharing screen with words, link and coin details. The toolbar's up button
 * walks back through page history before it closes the screen.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.SoftKeyboardResizer;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.view.widget.ObservableWebView;

import java.util.Map;

/**
 * 分享APP文字界面
 */
public class ShareAppWordsActivity extends AppCompatActivity {

    private ObservableWebView webView;
    /**
     * scrollY is a running total of the scroll values reported by the web view, and toolbarAlpha
     * is derived from it; both are fields so the callback keeps them between events.
     */
    private int inviteCode, statusBarHeight, toolbarHeight, scrollY, toolbarAlpha;
    private Toolbar toolbar;
    private Map<String, String> requestHeaders;
    /**
     * Time of the last accepted jump call, used to drop repeat calls that arrive within 800 ms of
     * it.
     */
    private long lastJumpTime;

    private void initData() {
        requestHeaders = RequestHeaderBuilder.buildRequestHeaders();
        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(ShareAppWordsActivity.this);
        // The logged-in user's id serves as the invite code appended to the page URL.
        inviteCode = DatabaseHelper.getInstance(this).findLoginUserId();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ShareAppWordsActivity.class));
    }

    private void initToolbar() {
        webView = (ObservableWebView) findViewById(R.id.webview_share);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar
                .getLayoutParams();
        // Before layout the toolbar reports a height of 0, so a dimension resource supplies the
        // height instead.
        if (toolbar.getHeight() != 0) {
            toolbarHeight = toolbar.getHeight();
        } else {
            toolbarHeight = (int) getResources().getDimension(
                    R.dimen.login_register_56);
        }
        // From Lollipop on, the toolbar grows by the status bar height and is padded by the same
        // amount so its content sits below the status bar; for example, a 168 px toolbar with a 72
        // px status bar gets height 240 and top padding 72.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.height = toolbarHeight + statusBarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            params.height = toolbarHeight;
        }

        // The background starts fully transparent; the scroll callback raises its alpha.
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        // 处理https,http混合模式的问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.LOAD_NORMAL);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置出现缩放工具
        webView.getSettings().setBuiltInZoomControls(true);
        // 开启本地DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // 适应手机分辨率
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The invite code is concatenated directly after the base URL, and the headers built in
        // initData go with this request.
        String url = URLS.INVITE_WORDS + inviteCode;
        webView.loadUrl(url, requestHeaders);
    }

    private void initListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Up navigation steps back through page history first and closes the screen only
                // when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {

            @Override
            public void onScrollChanged(int l, int t) {
                // The code adds t to a running total, treating it as a change rather than a
                // position; a negative total is clamped to zero.
                scrollY += t;
                if (scrollY < 0) {
                    scrollY = 0;
                }
                // Alpha grows linearly over a distance taken from a dimension resource: if that
                // distance is 300 px, a total of 150 gives 255*150/300 = 127, and a total of 600
                // gives 510, which is clamped to 255.
                toolbarAlpha = (255 * scrollY)
                        / (int) getResources().getDimension(R.dimen.login_register_100);
                if (toolbarAlpha > 255) {
                    toolbarAlpha = 255;
                }
                if (toolbarAlpha < 0) {
                    toolbarAlpha = 0;
                }
                toolbar.getBackground().setAlpha(toolbarAlpha);
            }
        });

    }


    private void initWebClients() {
        // Page script reaches the JSNotify methods under the name INVITE.
        webView.addJavascriptInterface(new JSNotify(), "INVITE");
        webView.setWebViewClient(new InviteWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
    }

    private void setFullScreenFlags() {
        // Before KitKat a numeric visibility value is set; from KitKat on, the navigation bar is
        // hidden in sticky immersive mode, so it reappears only briefly after a swipe.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreenFlags();

        getWindow().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.content_background_gray));

        setContentView(R.layout.activity_share_app_words_layout);

        SoftKeyboardResizer.assist(this);

        // Order matters here: initToolbar reads statusBarHeight, and initWebSettings reads
        // inviteCode and requestHeaders, all of which initData sets; the later steps use the views
        // that initToolbar finds.
        initData();

        initToolbar();

        initWebSettings();

        initListeners();

        initWebClients();

    }

    /**
     * Methods marked JavascriptInterface can be called from page script, on a thread the web view
     * owns rather than the UI thread.
     */
    public class JSNotify {
        @JavascriptInterface
        public void jump(String shareWords, String shareUrl, String coinType, String coinNum,
                         String explain) {
            // Calls within 800 ms of the last accepted one are ignored, so a double tap in the
            // page opens the invite screen once; the first call always passes because lastJumpTime
            // starts at 0.
            if (System.currentTimeMillis() - lastJumpTime >= 800) {
                lastJumpTime = System.currentTimeMillis();
                Intent intent = new Intent(
                        ShareAppWordsActivity.this,
                        ShareAppInviteActivity.class);
                // All five arguments are forwarded unchanged as string extras under these keys.
                intent.putExtra("words", shareWords);
                intent.putExtra("shareUrl", shareUrl);
                intent.putExtra("coinType", coinType);
                intent.putExtra("coinNum", coinNum);
                intent.putExtra("explain", explain);
                startActivity(intent);
            }

        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private class InviteWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures replace the page; failed sub-resources such as images leave
            // it as it is.
            if (!request.isForMainFrame()) {
                return;
            }
            webView.loadUrl("file:///android_asset/404.html");
            // History is cleared a second later so that the up button, which checks canGoBack,
            // finds no earlier page and closes the screen instead of returning to the failed URL.
            webView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Any certificate error stops the load of that request.
            handler.cancel();
        }

    }
}
