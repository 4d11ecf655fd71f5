/*
 * Shows a web page from URLS.DECLARE_WEBSITE in a WebView and, on create, fetches an advertising
 * list on a background thread. That thread stores the list in advertisingList and sends
 * declareFlag to a handler that holds the activity weakly, and the handler passes the message to
 * onAdsLoaded on the main thread. Page script can call reload through the LOAD bridge. onDestroy
 * blanks and destroys the WebView, drops pending handler messages and closes any open dialog, and
 * pause and resume are reported to the Umeng analytics agent.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.net.ServiceHub;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 版权申明界面
 */
public class DeclareActivity extends ToolbarActivity implements View.OnClickListener {

    private WebView webView;
    private Dialog loadingDialog;
    private long lastClickTime = 0;
    /**
     * Message code that loadAdvertising sends and onAdsLoaded checks, so other messages are
     * ignored.
     */
    private final int declareFlag = 1;

    private List<Advertising> advertisingList;

    /**
     * Created with the default Handler constructor while the activity is built on the main thread,
     * so messages are handled on the main thread.
     */
    private Handler messageHandler = new DeclareMessageHandler(this);

    /**
     * Holds the activity weakly so a message still queued does not keep a finished activity in
     * memory, and drops the message once the activity has been collected.
     */
    private static class DeclareMessageHandler extends Handler {

        private final WeakReference<DeclareActivity> activityRef;

        public DeclareMessageHandler(DeclareActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {

            if (activityRef.get() == null || msg == null) {
                return;
            }
            activityRef.get().onAdsLoaded(msg);
        }
    }

    /**
     * Only records the time of an accepted click; clicks within 800 ms of the previous accepted
     * one return early.
     */
    @Override
    public void onClick(final View v) {
        // 防双击
        long currentClickTime = System.currentTimeMillis();
        long val = currentClickTime - lastClickTime;
        if (val < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
    }

    private class DeclareWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces a failed load with the bundled 404 asset, whose reload calls LOAD.reload;
            // history is cleared 1000 ms later so back skips the failed page.
            DeclareActivity.this.webView.loadUrl("file:///android_asset/404.html");
            DeclareActivity.this.webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeclareActivity.this.webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every link is loaded in this same WebView, and returning true tells WebView the load
            // was handled here.
            view.loadUrl(url);

            return true;
        }
    }

    private class DeclareChromeClient extends WebChromeClient {
        @Override
        public View getVideoLoadingProgressView() {
            // Returns an empty full-size layout, so no loading indicator is drawn while a video
            // buffers.
            FrameLayout frameLayout = new FrameLayout(DeclareActivity.this);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private void registerJsBridge() {

        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    public class JSNotify {

        @JavascriptInterface
        public void reload() {
            // Bridge calls arrive off the UI thread, so the reload is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(URLS.DECLARE_WEBSITE);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }
    }

    private void onAdsLoaded(final Message msg) {

        if (msg != null && msg.what == declareFlag && advertisingList != null && advertisingList.size() > 0) {
            Advertising ad = advertisingList.get(0);
        }
    }

    private void showMessageDialog(final String msg) {

        // Empty messages are ignored; any previous dialog is closed first, so only one is kept and
        // dismissDialog can close it.
        if (!TextUtils.isEmpty(msg)) {
            dismissDialog();
            loadingDialog = AppUtil.getInstance().showToastDialog(this, msg);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanks the page before finishing so it stops loading.
                if (webView != null) {
                    webView.loadUrl("");
                }
                finish();
            }
        });
        // Starts as an empty list so onAdsLoaded never sees null, even before the fetch replaces
        // it.
        advertisingList = new ArrayList<>();
        webView = (WebView) findViewById(R.id.webview_declare);
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置存储数据库
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(URLS.DECLARE_WEBSITE);
        registerJsBridge();
        webView.setWebChromeClient(new DeclareChromeClient());
        webView.setWebViewClient(new DeclareWebViewClient());
    }

    /**
     * 加载广告
     */
    private void loadAdvertising() {
        // 开启线程
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    advertisingList = ServiceHub.getInstance().loadAdvertising();
                    messageHandler.sendEmptyMessage(declareFlag);
                }
            }).start();

        } else {
            showMessageDialog(getString(R.string.network_error));
        }
    }


    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_declare_layout);
        // Turns on hardware acceleration for this window, which the WebView's video content uses.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        initWebView();
        loadAdvertising();
    }

    @Override
    protected void onDestroy() {

        if (webView != null) {
            webView.loadUrl("");
            webView.destroy();
        }

        if (messageHandler != null) {
            // Passing null removes every pending message, so a late declareFlag from the fetch
            // thread never reaches a destroyed activity.
            messageHandler.removeCallbacksAndMessages(null);
        }
        dismissDialog();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        MobclickAgent.onPause(DeclareActivity.this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(DeclareActivity.this);
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
