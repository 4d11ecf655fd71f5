/*
 * A toolbar dialog that shows the user's reading-level web page in a WebView. Arguments give the
 * user id, and the device id comes from UserDeviceDao. If none is stored, a GUID is requested
 * asynchronously and saved first. The page URL is built from the user and device ids plus version
 * parameters. The WebView gets a LOAD JavaScript bridge and page and progress clients. The
 * progress client drives the loading overlay, and the page client swaps in a bundled 404 page on
 * errors. The close button gets its listener only after setup finishes or the GUID request fails,
 * so until then tapping it does nothing.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;

/**
 * 我的等级
 */
public class MyReadingGrade extends ToolbarDialogFragment implements View.OnClickListener {
    private int userId;
    private Drawable navigationIcon;
    /**
     * Set by loadPage; JSNotify.reload reloads exactly this URL, so it stays empty until a device
     * id is known.
     */
    private String levelUrl = "";
    private WebView webView;
    private ImageView closeButton;
    private String deviceId;
    private RelativeLayout loadingLayout;
    /**
     * Time in ms of the last accepted click; onClick drops clicks within 800 ms of it.
     */
    private long lastClickTime = 0;
    private Context context;

    /**
     * Needs an arguments bundle with userID. It must run before initViews, because loadPage builds
     * the URL from userId. The deviceID read here is replaced in loadPage by the stored value.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        userId = bundle.getInt("userID");
        deviceId = bundle.getString("deviceID");
    }


    /**
     * Exposes a JSNotify instance to page JavaScript under the name LOAD, so the page can call
     * LOAD.reload().
     */
    private void addJsInterface() {
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    private void loadPage() {
        context = getActivity();
        deviceId = UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(userId));
        if (TextUtils.isEmpty(deviceId)) {
            // No stored device id: request a GUID with type "2" and the device info. Both outcomes
            // are applied through AppUtils.runOnUiThread because they touch views.
            ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
                @Override
                public void onGuid(String guid) {
                    deviceId = guid;
                    AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            levelUrl = URLS.MY_LEVEL + "&userid=" + userId + "&deviceid=" + deviceId;
                            // Persisting the GUID means the next open finds it and takes the
                            // synchronous else branch.
                            UserDeviceDao.getInstance().updateDeviceId(context, String.valueOf(userId), deviceId);
                            levelUrl = VersionParamUtil.appendVersionParams(getActivity(), levelUrl);
                            webView.loadUrl(levelUrl);
                            addJsInterface();
                            webView.setWebChromeClient(new ProgressClient());
                            webView.setWebViewClient(new PageClient());
                            closeButton.setOnClickListener(MyReadingGrade.this);
                        }
                    });
                }

                @Override
                public void onError2(String errorMsg) {
                    // Without a GUID the page cannot load, so the overlay is hidden and close is
                    // enabled.
                    AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            closeButton.setOnClickListener(MyReadingGrade.this);
                        }
                    });
                }
            }, "2", AppUtil.getInstance().getDeviceInfo());
        } else {
            // Appends the ids to URLS.MY_LEVEL; for example, userId 42 and deviceId abc give
            // MY_LEVEL&userid=42&deviceid=abc, and version parameters are then appended.
            levelUrl = URLS.MY_LEVEL + "&userid=" + userId + "&deviceid=" + deviceId;
            levelUrl = VersionParamUtil.appendVersionParams(getActivity(), levelUrl);
            webView.loadUrl(levelUrl);
            addJsInterface();
            webView.setWebChromeClient(new ProgressClient());
            webView.setWebViewClient(new PageClient());
            closeButton.setOnClickListener(this);
        }
    }


    private void initViews(View view) {
        setupToolbar(view);
        // The toolbar navigation button steps back through the WebView history and does nothing
        // when there is none.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) webView.goBack();
            }
        });
        toolbar.setNavigationIcon(null);
        navigationIcon = toolbar.getNavigationIcon();
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // The overlay stays up until ProgressClient reports 100 or the GUID request fails.
        loadingLayout.setVisibility(View.VISIBLE);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        loadPage();
    }

    @Override
    public void onClick(View view) {
        // 防快速连击
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (view == null) return;
        switch (view.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_volume_get_layout, container, false);
        addContent(view);
        // Arguments must be read before initViews, since initViews ends in loadPage, which uses
        // userId.
        readArguments();
        initViews(view);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is emptied and destroyed here, so delayed clearHistory runnables or JS
        // reloads must not outlive this view.
        webView.loadUrl("");
        webView.destroy();
        super.onDestroyView();
    }

    /**
     * After every finished page, the close button is shown, and the navigation icon depends on
     * whether the WebView has back history.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view.canGoBack()) {
                toolbar.setNavigationIcon(navigationIcon);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                toolbar.setNavigationIcon(null);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with the bundled 404 page. History is cleared one
            // second later, after the 404 load has begun, so back cannot return to the failed URL.
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Pages with certificate errors are never shown; the load is cancelled.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Ties the loading overlay to load progress: it is visible below 100 and hidden at 100.
     */
    private class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (newProgress == 100) {
                loadingLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called from page JavaScript as LOAD.reload(). Bridge methods run off the UI thread, so the
     * reload is posted to the UI thread. History is cleared after one second so back cannot reach
     * earlier pages.
     */
    public class JSNotify {
        @JavascriptInterface
        public void reload() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(levelUrl);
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
}
