/*
 * Hosts a web unlock page in a WebView and carries the code that page submits to
 * BookActivationManager, then handles the outcome. The page calls the JSNotify bridge with a code.
 * That passes the book GUID and code to activateBook; the manager was built with this activity as
 * its view, and onActivated leads into showBookList. The externalUnlock flag picks the ending.
 * When it is false, the activity records purchases, returns RESULT_OK and closes. When it is true,
 * it checks network and storage, then queues downloads, asking first on non-WiFi networks. The
 * toolbar background fades in as the page scrolls.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookActivationManager;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.SoftKeyboardResizer;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.ObservableWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pagename: UniformDeblockingActivity
 * Description: 统一解锁容器页面
 * 1.内嵌H5解锁页面
 * 2.实现与H5交互的接口
 * 3.处理解锁成功后的下载、网络状态与存储空间判断
 */
@SuppressWarnings("deprecation")
public class UniformDeblockingActivity extends AppCompatActivity implements View.OnClickListener,
        BookActivationManager.ActivationView, BookActivationManager.ScanView {
    private ObservableWebView webView;
    private Toolbar toolbar;
    //滚动的纵向距离
    private int scrollOffset;
    //标题栏背景的透明度
    private int titleAlpha;
    //标题栏的高度
    private int toolbarHeight;
    //状态栏的高度
    private int statusBarHeight;

    //请求的Headers
    private Map<String, String> headers;
    //图书信息
    private BookInfo bookInfo;
    //查询图标
    private ImageView queryButton;

    private int userId;

    private BookActivationManager activationManager;
    /**
     * Holds whichever dialog showBookList showed last, so that dismissLoadingDialog can close it
     * before a new one takes its place.
     */
    private Dialog loadingDialog;

    //是否外部直接解锁
    private boolean externalUnlock;

    /**
     * bookInfo must be present, because initViews reads its GUID, name and cover path without a
     * null check. The flag defaults to true, so any caller that omits the extra gets the
     * download-checking path in showBookList.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        bookInfo = (BookInfo) intent.getSerializableExtra("bookInfo");
        //如果没有定义这个值,默认就是外部直接解锁,
        externalUnlock = intent.getBooleanExtra("is_external_unlock", true);
    }

    /**
     * Sets no is_external_unlock extra, so an activity opened this way takes the network, storage
     * and download path after a successful unlock.
     */
    public static void start2(Context context, BookInfo bookInfo) {
        Intent intent = new Intent(context, UniformDeblockingActivity.class);
        intent.putExtra("bookInfo", bookInfo);
        context.startActivity(intent);
    }

    /**
     * Runs before initViews and initWebView: the headers are sent with the first loadUrl, and the
     * JS bridge calls activationManager.
     */
    private void initData() {
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        headers = RequestHeaderBuilder.buildRequestHeaders();
        activationManager = new BookActivationManager(this);
    }

    private void initViews() {
        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(this);

        queryButton = (ImageView) findViewById(R.id.iv_query);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Posted so it runs after layout, when the toolbar has a measured height; a height of 0
        // falls back to the dimension resource. On Lollipop and later the bar is stretched under
        // the status bar and padded by the same amount. For example, a status bar of 24 and a
        // toolbar of 56 give a height of 80, with the content starting 24 down.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                if (toolbar.getHeight() != 0) {
                    toolbarHeight = toolbar.getHeight();
                } else {
                    //尚未测量出高度时使用默认高度
                    toolbarHeight = (int) getResources().getDimension(R.dimen.login_register_56);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //重置标题栏高度为ActionBar+StatusBar
                    toolbarParams.height = statusBarHeight + toolbarHeight;
                    //放下Padding,把标题内容放下窗体下边一致的位置
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                } else {
                    toolbarParams.height = toolbarHeight;
                }
            }
        });
        //标题栏背景初始为全透明
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (ObservableWebView) findViewById(R.id.webView_activate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks insecure sub-resources inside a secure page; this setting exists only from
            // Lollipop on, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // If UTF-8 encoding throws, url stays empty and the empty string is what gets loaded.
        String url = "";
        try {
            // The name and cover path are URL-encoded, but the GUID is appended as-is. The
            // parameters are joined with '&' directly after ACTIVATE_PAGE.
            url = URLS.ACTIVATE_PAGE + "&bgid=" + bookInfo.getGUID() + "&bname=" + URLEncoder.encode(bookInfo.getBookName(), "utf-8") + "&bcover=" + URLEncoder.encode(bookInfo.getCoverImagePath(), "utf-8") + "&otype=2&aversion=1.0.0";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webView.loadUrl(url, headers);
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        // The page reaches JSNotify as the global object ACTIVATE, for example
        // ACTIVATE.activateAndDownload(code).
        webView.addJavascriptInterface(new JSNotify(), "ACTIVATE");
        webView.setWebViewClient(new ActivatePageClient());
        webView.setWebChromeClient(new ProgressChromeClient());
    }

    private void bindListeners() {
        queryButton.setOnClickListener(this);
        // Steps back through the page history first. Only when there is no history does it finish
        // with RESULT_CANCELED, which the middle activity turns into stopSync.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先尝试先退回上个网页
                if (webView.canGoBack()) {
                    webView.goBack();
                } else { // 如果页面全部退出,就退出这个界面
                    //直接返回的,返回的值是"RESULT_CANCEL"的,
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScrollChanged(int dx, int dy) {
                // scrollOffset adds up every dy and never drops below 0, so overscrolling past the
                // top resets it instead of going negative.
                scrollOffset = scrollOffset + dy;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                //滚动距离达到login_register_100时标题栏完全不透明
                titleAlpha = (scrollOffset * 255) / (int) getResources().getDimension(R.dimen.login_register_100);
                // Alpha grows in proportion to the offset until it reaches the dimension. For
                // example, with a dimension of 100 px, an offset of 40 gives 40*255/100 = 102, and
                // an offset of 150 gives 382, which is clamped to 255.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.content_background_gray));
        setContentView(R.layout.activity_uniform_deblocking_layout);
        SoftKeyboardResizer.assist(this);
        // The order matters: intent data first, since initData and initViews need bookInfo; then
        // data, since the header map and the manager must exist before the page loads and the
        // bridge is used.
        loadIntentData();
        initData();
        initViews();
        bindListeners();
        initWebView();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, even after the page has moved on, unlike the
        // toolbar button, which goes back through the web history first.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void showUnlockBooks(List<Book> books) {
        // Only shows the limit-exceeded toast; the list of books is ignored.
        Toast.makeText(this, getString(R.string.key_exceed_num), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateUsage(int total, int current) {

    }

    /**
     * Records each book in the list and ends the activity on success, but only after the checks of
     * its branch pass. newActivatedBook is never read.
     */
    @Override
    public void showBookList(final Book newActivatedBook, final List<Book> books) {

        //如果是从其它页面解锁的,其它页面会直接开始同步的,并且不做WiFi和分配空间的判断了
        if (!externalUnlock) {
            // In the non-external case there is no network or storage check and nothing is queued;
            // the caller turns RESULT_OK into startSync.
            setResult(Activity.RESULT_OK);
            //统一记录解锁的书籍
            for (Book book : books) {
                BookActivationDao.getInstance().recordPurchase(this, book);
            }
            Toast.makeText(this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //获取当前的网络状态
        NetworkInfo activeNetwork = ServiceHub.getInstance().getActiveNetwork(UniformDeblockingActivity.this);

        // With no active network, only a toast is shown. Nothing is recorded and the activity
        // stays open, so the user can submit again.
        if (activeNetwork == null) { // 无网络
            //Toast提示用户当前的网络错误
            AppUtil.getInstance().showToastResId(UniformDeblockingActivity.this, R.string.network_no_connect);
        } else if (FileUtils.isStorageLow()) { // 空间不足
            // Low storage replaces any open dialog with a notice whose button only dismisses it;
            // no book is recorded.
            dismissLoadingDialog();
            loadingDialog = DialogFactory.createDialogBuilder(UniformDeblockingActivity.this)
                    .content(R.string.out_of_disk_space)
                    .positiveText(R.string.i_see)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            loadingDialog.show();
        } else {
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) { // 数据流量
                //检查到当前网络不是WiFi,一定要给用户提示
                dismissLoadingDialog();
                // A non-cancelable prompt, so the user must pick one of its two buttons. Only
                // "download now" records, queues and finishes; "later" just closes the dialog, and
                // the unlock result is not recorded.
                loadingDialog = DialogFactory.createDialogBuilderNoCancel(UniformDeblockingActivity.this)
                        .content(R.string.network_2g_3g)
                        .positiveText(R.string.download_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                //统一记录购买的书籍并加入下载队列
                                for (Book book : books) {
                                    BookActivationDao.getInstance().recordPurchase(UniformDeblockingActivity.this, book);
                                    DownloadManager2.getInstance(UniformDeblockingActivity.this).enqueueBookWithPosition(book, false, 17);
                                }
                                Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
                                // finish is called before dismiss. The dialog is still closed
                                // explicitly so that it does not outlive the activity window.
                                finish();
                                dialog.dismiss();
                            }
                        })
                        .negativeText(R.string.download_later)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .build();
                loadingDialog.show();
            } else {
                //其它情况就是有网并且是WiFi,这里可以直接放入下载队列,并且记录下载过的图书
                //统一记录并且加入下载队列
                for (Book book : books) {
                    // On WiFi each book is recorded and queued at once, with the same arguments as
                    // the mobile-data branch, and no prompt is shown.
                    BookActivationDao.getInstance().recordPurchase(UniformDeblockingActivity.this, book);
                    DownloadManager2.getInstance(UniformDeblockingActivity.this).enqueueBookWithPosition(book, false, 17);
                }
                Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onScanFinished(boolean newBook, boolean unzipFinished) {

    }

    @Override
    public void onActivated() {
        // The server took the code for this book: it goes on like the books of a scan.
        showBookList(null, Collections.singletonList(BookConverter.toBook(bookInfo)));
    }

    @Override
    public void onActivationError() {

    }

    @Override
    public void onCodeExpired() {
        // Shows a toast only and leaves the page open, so the user can enter another code.
        Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_code_in_correct), Toast.LENGTH_SHORT).show();
    }

    /**
     * Null-safe, and it clears the field, so a second call does nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    //WebChromeClient,只透传加载进度
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    //WebView加载器
    private class ActivatePageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of images, scripts and other sub-resources are ignored; only a failed main
            // page is replaced.
            if (!request.isForMainFrame()) {
                return;
            }
            //加载出错时显示本地的错误页面
            webView.loadUrl("file:///android_asset/404.html");
            // Clearing the history after the error page makes canGoBack false, so the toolbar back
            // button then closes the activity instead of returning to the failed page.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //确保错误页面不会记录在历史记录里,重置历史记录
                    webView.clearHistory();
                }
            }, 1000);
        }

        /**
         * Any certificate error stops the load, and no override is offered.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //证书校验失败时取消加载
            handler.cancel();
        }
    }

    //定义JS回调接口
    public class JSNotify {

        //JS回调函数，方法名要一致
        @JavascriptInterface
        public void activateAndDownload(String barCode) {
            // An empty or null code only triggers a toast. Otherwise the GUID from the intent and
            // the code go to activateBook, and the outcome arrives through this activity's
            // ActivationView callbacks.
            if (TextUtils.isEmpty(barCode)) {
                Toast.makeText(UniformDeblockingActivity.this, getString(R.string.key_not_empty), Toast.LENGTH_SHORT).show();
            } else {
                //调用解锁逻辑
                activationManager.activateBook(bookInfo.getGUID(), barCode);
            }
        }
    }
}
