package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.StatusBarUtil;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class WebsiteViewPhysicalBookDialog extends Dialog implements View.OnClickListener {
    private WebView webView = null;//网页视图
    private ProgressBar progressBar = null;//进度条
    private ImageView closeButton;//关闭按钮
    /**
     * Set only by the in-page back button; once set, every later finished page makes the close
     * button visible.
     */
    private boolean backNavigated = false;//后退跳转标志
    private String url = null;//网址
    private Context context = null;//父窗口
    private boolean loadAdOnOpen = false;//是否读取广告,默认不显示

    private LinearLayout adParent = null;//广告
    private TextView adTitle = null;//广告标题
    private TextView adIntro = null;//广告简介
    private ImageView adIcon = null;//广告图标
    private long lastClickTime = 0;

    private final int adMode = 1;
    /**
     * Starts as UN_KNOW, which a banner click treats like WEBSITE until adHandler stores the real
     * type.
     */
    private MXRConstant.AD_TYPE adType = MXRConstant.AD_TYPE.UN_KNOW;
    private List<Advertising> adList = null;
    private FinalBitmap bitmapLoader = null;
    private String adLink = null;//广告链接地址

    public WebsiteViewPhysicalBookDialog(Context context, String url, boolean loadAd) {
        super(context, R.style.Dialog_Transparent);
        this.context = context;
        this.url = url;
        loadAdOnOpen = loadAd;
        Window win = this.getWindow();
        // Hardware acceleration is requested on the window in the constructor, before any content
        // is created.
        win.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * initialize widgets
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
        //添加js遍历
        addJsInterface();
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageClient());
        adParent = (LinearLayout) findViewById(R.id.ll_advertising_parent);
        adTitle = (TextView) findViewById(R.id.tv_advertising_title);
        adIntro = (TextView) findViewById(R.id.tv_advertising_intro);
        adIcon = (ImageView) findViewById(R.id.iv_advertising_icon);
        adParent.setOnClickListener(this);
        adParent.setVisibility(View.GONE);
    }

    /**
     * 添加js遍历
     */
    private void addJsInterface() {
        // Pages can call LOAD.reload() from JavaScript; only methods marked @JavascriptInterface
        // are exposed to the page.
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    /**
     * 加载广告
     */
    private void loadAds() {
        // The fetch is skipped without an active network, so the banner stays hidden.
        if (ServiceHub.getInstance().getActiveNetwork(context) != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // adList is written on the worker thread and read by adHandler after the
                    // message arrives on the handler's thread.
                    adList = ServiceHub.getInstance().loadAdvertising();
                    adHandler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    /**
     * close web view and dismiss dialog.
     */
    private void closeAndDismiss() {
        // The page is replaced with an empty load and the WebView destroyed before dismissing, so
        // this instance cannot show its page again.
        webView.loadUrl("");
        webView.destroy();
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Handle the back key pressed
     */
    @Override
    public void onBackPressed() {
        // The back key walks the web history first and closes only when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeAndDismiss();
        }
    }

    /**
     * Handler some button's onclick methods
     */
    @Override
    public void onClick(View clickView) {
        // Clicks within 800 ms of the last accepted one are ignored, and a null view still
        // restarts that window.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (clickView == null) {
            return;
        }
        switch (clickView.getId()) {
            case R.id.iv_close:
                closeAndDismiss();
                break;
            case R.id.iv_back:
                // Unlike the back key, this path sets backNavigated, which shows the close button
                // once the earlier page finishes loading.
                if (webView.canGoBack()) {//在这里拦截
                    backNavigated = true;
                    webView.goBack();
                } else {
                    closeAndDismiss();
                }
                break;
            case R.id.ll_advertising_parent:
                if (!TextUtils.isEmpty(adLink)) {
                    // WEBSITE and UN_KNOW load the encoded link in this WebView; APP hands the raw
                    // link to an ACTION_VIEW intent; other types do nothing.
                    switch (adType) {
                        case WEBSITE:
                        case UN_KNOW:
                            webView.loadUrl(AppUtil.getInstance().encodeUrl(adLink));
                            break;
                        case APP:
                            // If no activity can open the link, the error is only logged and the
                            // dialog stays open.
                            try {
                                Uri url = Uri.parse(adLink);
                                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException ae) {
                                Log.e("DreamBook", "WebsiteViewPhysicalBookDialog ActivityNotFoundException error.");
                            } catch (Exception e) {
                                Log.e("DreamBook", "WebsiteViewPhysicalBookDialog Exception error.");
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_website_physical_book_layout);
        // The context must be an Activity whose application is a MainApplication, or these casts
        // throw.
        StatusBarUtil.applyStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimary), 0);
        bitmapLoader = ((MainApplication) context.getApplicationContext()).getBitmap();
        initViews();
        if (loadAdOnOpen) {
            loadAds();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handle some web page operations.
     */
    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (backNavigated) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The 404 asset page replaces the failed one. History is cleared 1000 ms later, after
            // it has had time to load, so back then closes the dialog instead of returning to the
            // failing page.
            webView.loadUrl("file:///android_asset/404.html");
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
            // Any SSL error cancels the load, so such pages are never shown.
            handler.cancel();
        }

    }

    /**
     * Handle some web chrome operations.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size frame is the view the WebView shows while a video loads.
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;

        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // At 100 the bar hides; any lower value shows it again and sets it, e.g. 40 sets the
            // bar to 40.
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

    /**
     * 获取更新通知
     */
    public class JSNotify {
        @JavascriptInterface
        public void reload() {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // This reloads the prefixed url from initViews, and the history is cleared
                    // 1000 ms later so back does not return to pages from before the reload.
                    webView.loadUrl(url);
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

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the dialog, so
     * message 1 is handled there.
     */
    private Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 with a non-empty list shows the banner, and only the first ad is
            // used; a null or empty list leaves it hidden.
            if (msg.what == 1 && adList != null && adList.size() > 0) {
                adParent.setVisibility(View.VISIBLE);
                Advertising ad = adList.get(0);
                adTitle.setText(ad.getAdvertisingTitle());
                adIntro.setText(ad.getAdvertisingIntroduction());
                adLink = ad.getAdvertisingLinkData();
                // The background image loads into the banner layout itself and the icon loads into
                // adIcon, both from encoded URLs.
                bitmapLoader.display(adParent, AppUtil.getInstance().encodeUrl(ad.getAdvertisingBackground()));
                bitmapLoader.display(adIcon, AppUtil.getInstance().encodeUrl(ad.getAdvertisingIcon()));
                adType = ad.getAdvertisingType();
            }
        }
    };

}
