/*
 * Shows a web page from a given URL inside a sliding dialog, with a progress bar and a close
 * button. The constructor stores the context and URL and sets window flags; onCreate inflates the
 * layout, and initViews configures the WebView and starts loading. Page JavaScript can call reload
 * on the object registered as LOAD to reload the start URL, and load errors swap in a bundled 404
 * page. Back presses walk the web history and dismiss once none is left, and dismissal blanks and
 * destroys the WebView.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syviria.dreambook.R;

public class EarnMoneyExplainDialog extends SlidingDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private Context context;


    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Starts empty and is replaced by the constructor argument before onCreate loads it.
     */
    private String url = "";
    private ImageView closeView;
    /**
     * Time of the last accepted click in milliseconds, used by the 800 ms debounce in onClick.
     */
    private long lastClickTime = 0l;

    private void initViews() {
        closeView = (ImageView) findViewById(R.id.iv_close);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url);

        // Registers the bridge so pages see a global JavaScript object named LOAD.
        addJsInterface();
        webView.setWebChromeClient(new ExplainChromeClient());
        webView.setWebViewClient(new ExplainWebViewClient());

        closeView.setOnClickListener(this);
        setOnDismissListener(this);
    }

    private void addJsInterface() {
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    /**
     * JavascriptInterface methods are called off the UI thread, which is why reload posts its work
     * to the UI thread before touching the WebView.
     */
    public class JSNotify {
        @JavascriptInterface
        public void reload() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                    // One second after the reload starts, the back history is cleared, so pages
                    // visited before the reload are no longer reachable with Back.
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


    @Override
    public void onBackPressed() {
        // Same rule as onKeyDown: step back in the page history while possible, otherwise close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Example: a click at 1000 ms sets lastClickTime. A click at 1500 ms is dropped (500 <
        // 800) without updating it, so a click at 1850 ms is accepted.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v == null) return;
        switch (v.getId()) {
            case R.id.iv_back:
                if (webView.canGoBack()) webView.goBack();
                break;
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_earn_money_explain);
        initViews();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After destroy the WebView cannot load pages again, so this dialog instance cannot show
        // content a second time.
        webView.loadUrl("");
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
                break;
            default:
                break;
        }
        // Returning false leaves the key event unconsumed, even though this method has already
        // navigated back or dismissed.
        return false;
    }

    private class ExplainChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden. Any lower value shows it again, so a new load brings the
            // bar back.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }
    }

    private class ExplainWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler aborts any load whose certificate check fails, instead of
            // proceeding.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);
            // Replaces the failing page with the 404 page from the app's assets, then clears
            // history a second later so Back does not return to the failed URL.
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view.canGoBack()) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public EarnMoneyExplainDialog(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;
        // Window flags and the no-title feature are set here in the constructor because
        // requestWindowFeature must run before onCreate sets the content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it; only the close button, Back or a dismiss
        // call do.
        setCanceledOnTouchOutside(false);
    }
}
