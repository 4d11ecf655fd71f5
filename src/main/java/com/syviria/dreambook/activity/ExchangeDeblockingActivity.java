/*
 * Runs a WebView page for redeeming or unlocking a book, and wires the page's JavaScript calls
 * back into the app. onCreate reads the book's intent extras and the logged-in user's id and
 * device id, then builds the page URL from them and loads it, then registers the bridge objects
 * the page calls. Bridge calls start login, recharge and scan screens, save activation records and
 * queue downloads, and onActivityResult reloads the page or closes the screen depending on which
 * request returned. captureNextUrl and lastPageUrl are shared with the WebViewClient, so Back can
 * stop at the first page reached after a reload.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.CoinToMxzDialog;
import com.syviria.dreambook.view.dialog.MultiplexDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeDeblockingActivity extends ToolbarActivity implements View.OnClickListener {
    private WebView webView;
    /**
     * Set from the first navigation seen after a load started with captureUrl true; onBackPressed
     * finishes instead of going back while the current URL equals it, and it stays null until such
     * a load happens.
     */
    private String lastPageUrl;
    private ProgressBar progressBar;
    /**
     * Book metadata from the launching intent, copied into a Book by saveBook after an unlock.
     */
    private String bookIconPath;
    private String bookGuid;
    private String bookName;
    private String bookType;
    private String createDate;
    private String fileListUrl;
    private String bookListId;
    private String bookTagList;
    /**
     * When true, download() returns to the main screen without pausing any downloads.
     */
    private boolean isCollect;
    private ImageView closeButton;
    /**
     * Stays empty when bookType is neither "105" nor "107", so initViews then loads an empty URL.
     */
    private String activateUrl = "";
    /**
     * Shared by the toolbar navigation listener and onClick, so a tap on either within 800 ms of
     * the last accepted tap on the other is also ignored.
     */
    private long lastClickTime = 0;

    /**
     * When logged in, adds CoinToMxzDialog with commitAllowingStateLoss, which avoids an exception
     * if the state was already saved. When not logged in, shows a login prompt whose confirm
     * button starts LoginActivity with loginDialogRequestCode; on success onActivityResult calls
     * this method again, and it then takes the logged-in branch. The page also reaches it through
     * JsMxz.mxzToMxb.
     */
    public void onNavigationClick() {
        if (AppUtil.getInstance().isLoggedIn(this)) {
            CoinToMxzDialog coinToMxzDialog = CoinToMxzDialog
                    .newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(coinToMxzDialog, "coinToMxzDialog");
            ft.commitAllowingStateLoss();
        } else {
            final MultiplexDialog multiplexDialog = MultiplexDialog.newInstance(false, "",
                    getResources().getString(R.string.must_login_channel), getResources()
                                    .getString(R.string.login_message),
                    getResources().getString(R.string.cancel_message));
            multiplexDialog.show(getSupportFragmentManager(), "multiplexDialog");
            multiplexDialog.setListener(new MultiplexDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    switch (id) {
                        case R.id.btn_confirm:
                            Intent intent = new Intent(ExchangeDeblockingActivity.this, LoginActivity.class);
                            startActivityForResult(intent, loginDialogRequestCode);
                            overridePendingTransition(R.anim.anim_login_up, 0);
                            multiplexDialog.dismiss();
                            break;
                        case R.id.btn_cancel:
                            multiplexDialog.dismiss();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Zero until loadDeviceInfo runs; re-read by reloadActivateUrl and sent as user_id in the page
     * URL.
     */
    private int userId = 0;

    private String deviceId;
    private Map<String, String> urlHeaders;

    /**
     * Request codes matched in onActivityResult; goLogin passes the literal 3, the same value as
     * loginRequestCode.
     */
    private final int rechargeRequestCode = 2;
    private final int loginRequestCode = 3;
    private final int scanRequestCode = 1;
    private final int closeRequestCode = 1;
    private final int loginDialogRequestCode = 4;
    private TextView bookTitleView;
    /**
     * When 1, onPageFinished clears the back history after every finished page; with the default 0
     * it does nothing.
     */
    private int clearHistoryMode;
    private boolean justLoggedIn = false;
    /**
     * Holds only the GUIDs saved by the latest exchangeCoupons call, since that call replaces the
     * list; download() reads it to choose which downloads to pause.
     */
    private ArrayList<String> activatedBookGuids = new ArrayList<>();

    /**
     * bookTitleView must be looked up before buildActivateUrl, which sets its text for type "105".
     * The first load passes captureUrl false, so lastPageUrl is not recorded for it.
     */
    private void initViews() {
        bookTitleView = (TextView) findViewById(R.id.tv_book);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        buildActivateUrl();

        loadUrl(activateUrl, urlHeaders, false);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: with an accepted tap at 1000 ms, a tap at 1500 ms is ignored (500 <
                // 800) and one at 1900 ms is accepted (900 ms).
                if (System.currentTimeMillis() - lastClickTime < 800L) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                if (v != null)
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
            }
        });
        toolbar.setNavigationIcon(null);
    }

    /**
     * Type "105" also sets the title and sends user_id, a fixed app_version of 1.0.0 and
     * page_type; type "107" uses the other base URL and sends only device_id and book_guid. Values
     * are concatenated without URL encoding, so a null deviceId or bookGuid appears as the text
     * "null".
     */
    private void buildActivateUrl() {
        if ("105".equals(bookType)) {
            bookTitleView.setText(getString(R.string.fourD_magic_glasses));
            activateUrl = URLS.ACTIVATE_URL +
                    "device_id=" + deviceId + "&" +
                    "book_guid=" + bookGuid + "&" +
                    "user_id=" + userId + "&" +
                    "app_version=" + "1.0.0" + "&" +
                    "page_type=mj_1&device_type=android";
        } else if ("107".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_SATETY_URL +
                    "device_id=" + deviceId + "&book_guid=" + bookGuid + "&device_type=android";
        }
    }

    /**
     * The user id is read first because the device id lookup is keyed by it as a string. The
     * headers are built once here and reused by every later load, including reloads after login.
     */
    private void loadDeviceInfo() {
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        urlHeaders = RequestHeaderBuilder.buildRequestHeaders();
    }

    /**
     * String extras that are absent come back null; isCollect defaults to false.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        bookIconPath = intent.getStringExtra("bookIconPath");
        bookGuid = intent.getStringExtra("bookGUID");
        bookName = intent.getStringExtra("bookName");
        bookType = intent.getStringExtra("bookType");

        createDate = intent.getStringExtra("createDate");
        fileListUrl = intent.getStringExtra("fileListURL");
        bookListId = intent.getStringExtra("book_list_id");
        bookTagList = intent.getStringExtra("book_tag_list");
        isCollect = intent.getBooleanExtra("isCollect", false);
    }

    /**
     * Re-reads the user and device ids after a login so the URL carries the new user. Unlike
     * buildActivateUrl, every type other than "107" gets the ACTIVATE_URL form, and the title is
     * left unchanged. The load passes captureUrl true, so the next navigation becomes lastPageUrl.
     */
    private void reloadActivateUrl() {
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        if ("107".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_SATETY_URL +
                    "device_id=" + deviceId + "&book_guid=" + bookGuid + "&device_type=android";
        } else {
            activateUrl = URLS.ACTIVATE_URL +
                    "device_id=" + deviceId + "&" +
                    "book_guid=" + bookGuid + "&" +
                    "user_id=" + userId + "&" +
                    "app_version=" + "1.0.0" + "&" +
                    "page_type=mj_1&device_type=android";
        }

        loadUrl(activateUrl, urlHeaders, true);
    }

    private boolean captureNextUrl = false;

    /**
     * The flag is set after the load starts, and the first shouldOverrideUrlLoading call consumes
     * it.
     */
    private void loadUrl(String url, Map<String, String> headers, boolean captureUrl) {
        webView.loadUrl(url, headers);
        captureNextUrl = captureUrl;
    }

    /**
     * The page sees each object under the given name. One JSLOGIN class serves CAMERA, SCAN and
     * LOAD as well as LOGIN, so a call such as LOAD.reload() reaches JSLOGIN.reload. A second
     * registration under SCAN replaces the first.
     */
    private void registerJsBridges() {
        webView.addJavascriptInterface(new JSEXCHANGE(), "EXCHANGE");
        webView.addJavascriptInterface(new JSCOIN(), "COIN");
        webView.addJavascriptInterface(new JSDOWNLOAD(), "DOWNLOAD");
        webView.addJavascriptInterface(new JSRECHARGE(), "RECHARGE");
        webView.addJavascriptInterface(new JSLOGIN(), "LOGIN");
        webView.addJavascriptInterface(new JSLOGIN(), "CAMERA");
        webView.addJavascriptInterface(new JSLOGIN(), "SCAN");
        webView.addJavascriptInterface(new JsMxz(), "MXZTOMXB");
        webView.addJavascriptInterface(new JSLOGIN(), "SCAN");
        webView.addJavascriptInterface(new JSLOGIN(), "LOAD");
        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
    }

    public class JsMxz {
        @JavascriptInterface
        public void mxzToMxb() {
            onNavigationClick();
        }

        @JavascriptInterface
        public void unlockBook(final int bookUnlockType, final float bookMxzPrice) {
            final String theUserId = String.valueOf(DatabaseHelper.getInstance(ExchangeDeblockingActivity.this).findLoginUserId());
            final String theDeviceId = UserDeviceDao.getInstance().getDeviceId(ExchangeDeblockingActivity.this, theUserId);
            BookUnlockDialog unlockDialog = BookUnlockDialog.newInstance(bookGuid, bookUnlockType, bookMxzPrice, theUserId, theDeviceId, 4001);
            unlockDialog.setUnlockListener(new BookUnlockDialog.UnlockListener() {
                @Override
                public void onUnlockDismissed() {
                }

                @Override
                public void onUnlockResult(int resultCode) {
                    if (ServiceHub.getInstance().getActiveNetwork(ExchangeDeblockingActivity.this) == null) {
                        AppUtil.getInstance().showToastDialog(ExchangeDeblockingActivity.this,
                                getString(R.string.network_error));
                    } else {
                        saveBook();
                    }
                    switch (resultCode) {
                        case 3001: {
                            returnToMain();
                            break;
                        }
                        default: {
                            finish();
                            break;
                        }
                    }
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(unlockDialog, "BookUnlockDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public class JSRECHARGE {

        @JavascriptInterface
        public void goRecharge(String data) {
            String jsonStr = CryptoUtil.decrypt(data);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int needMXB = jsonObj.optInt("bookPrice");
                int totalMXB = jsonObj.optInt("userCoinNum");

                Intent intent = new Intent(ExchangeDeblockingActivity.this, RechargeActivity.class);
                intent.putExtra("NEED_MXB", needMXB);
                intent.putExtra("TOTAL_MXB", totalMXB);
                intent.putExtra("TYPE", 0);
                startActivityForResult(intent, rechargeRequestCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class JSLOGIN {

        @JavascriptInterface
        public void reload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(activateUrl, urlHeaders);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }

        /**
         * 跳转至登陆界面
         */
        @JavascriptInterface
        public void goLogin() {
            // A RESULT_OK here matches loginRequestCode, so the page is rebuilt with the new
            // user's ids.
            Intent intent = new Intent(ExchangeDeblockingActivity.this, LoginActivity.class);
            startActivityForResult(intent, 3);
            overridePendingTransition(R.anim.anim_login_up, 0);
        }

        @JavascriptInterface
        public void goToScan() {
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeDeblockingActivity.this,
                        getString(R.string.share_network_error_message), 0);
            } else {
                Intent intent = new Intent(ExchangeDeblockingActivity.this, ScanActivity.class);
                intent.putExtra("fromwhere", "fromBook");
                intent.putExtra("BookGUID", bookGuid);
                ViewSnapshotCache.getInstance().drawViewToIntent(intent, findViewById(android.R.id.content));
                startActivityForResult(intent, scanRequestCode);
            }
        }

        @JavascriptInterface
        public void scan() {
            if (((MainApplication) getApplication()).isEnabled()) {
                EventTracker.getInstance(ExchangeDeblockingActivity.this).trackGoToScan();
                Intent intent = new Intent(ExchangeDeblockingActivity.this, ScanActivity.class);
                intent.putExtra("BookGUID", bookGuid);
                intent.putExtra("fromwhere", "fromBook");
                startActivityForResult(intent, scanRequestCode);
            }
        }
    }

    public class JSCOIN {

        /**
         * The body is empty, so page calls to COIN.getCoin have no effect.
         */
        @JavascriptInterface
        public void getCoin(String data) {
        }
    }

    public class JSDOWNLOAD {
        @JavascriptInterface
        public void download() {
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeDeblockingActivity.this, getString(R.string.share_network_error_message), 0);
            } else if (FileUtils.isStorageLow()) {
                //noinspection ConstantConditions
                DialogFactory.buildDefaultDialog(ExchangeDeblockingActivity.this)
                        .getBuilder()
                        .content(R.string.out_of_disk_space)
                        .positiveText(getResources().getString(R.string.i_see))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        }).show();
            } else {
                if (!isCollect) {
                    for (String activatedGuid : activatedBookGuids) {
                        if (!activatedGuid.equals(bookGuid)) {
                            DownloadManager2.getInstance(ExchangeDeblockingActivity.this).pauseBook(activatedGuid, false);
                        }
                    }
                    DownloadManager2.getInstance(ExchangeDeblockingActivity.this).pauseBook(bookGuid, false);
                }
                returnToMain();
            }
        }
    }


    public class JSEXCHANGE {
        @JavascriptInterface
        public void exchangeCoupons(String data) {
            // The decrypted payload must be a JSON array of book objects. Each one is parsed into
            // a Book, saved as an activation with state 0 under the current deviceId and userId
            // fields, added to activatedBookGuids and queued for download. If the JSON fails
            // partway through, books already handled stay saved and downloading, and the rest are
            // skipped. With no network the list is left as it was.
            String robotCode = CryptoUtil.decrypt(data);
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeDeblockingActivity.this, getString(R.string.share_network_error_message), 0);
            } else {
                activatedBookGuids = new ArrayList<>();
                // 兑换完成后将兑换的书籍加入本地书库
                try {
                    JSONArray jsonArray = new JSONArray(robotCode);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(i)));
                        Book book = BookConverter.toBook(ARUtil.getInstance().parseBriefStoreBook(jsonObject));

                        BookActivation bookActivation = new BookActivation();
                        bookActivation.setDeviceID(deviceId);
                        bookActivation.setBookGUID(book.getGUID());
                        bookActivation.setActivatState(0);
                        bookActivation.setUserID(userId);

                        BookActivationDao.getInstance().saveActivation(ExchangeDeblockingActivity.this, bookActivation);

                        activatedBookGuids.add(book.getGUID());

                        //下载兑换书籍
                        DownloadManager2.getInstance(ExchangeDeblockingActivity.this).startDownload(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.iv_close:
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack() && !webView.getUrl().equals(lastPageUrl)) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (captureNextUrl) {
                lastPageUrl = url;
                captureNextUrl = false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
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
            if (clearHistoryMode == 1) {
                webView.clearHistory();
            }
        }

    }

    private class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                bookTitleView.setText(title);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_deblocking_layout);
        readIntentExtras();
        loadDeviceInfo();
        initViews();
        registerJsBridges();
    }

    @Override
    protected void onDestroy() {
        // Loads an empty URL and destroys the WebView before super.onDestroy, which stops the page
        // once the screen is gone.
        webView.loadUrl("");
        webView.destroy();
        super.onDestroy();
    }

    private void returnToMain() {
        // Sends Message as false to the main screen, then finishes this screen so it is not left
        // in the back stack.
        Intent intent1 = new Intent(ExchangeDeblockingActivity.this, MainManageActivity.class);
        intent1.putExtra("Message", false);
        startActivity(intent1);
        finish();
    }

    private void saveBook() {
        // Builds the Book from the intent extras with unlock type 4 and enqueues it at position 0.
        // Only onUnlockResult calls it.
        Book book = new Book();
        book.setGUID(bookGuid);
        book.setBookName(bookName);
        book.setBookType(bookType);
        book.setCoverImagePath(bookIconPath);
        book.setCreateDate(createDate);
        book.setFileListURL(fileListUrl);
        book.setBookListID(bookListId);
        book.setBookTagList(bookTagList);
        book.setUnlockType(4);
        DownloadManager2.getInstance(ExchangeDeblockingActivity.this).enqueueBookWithPosition(book, false, 0);
    }

    /**
     * Reloads the stored activateUrl without rebuilding it, so it still carries the user and
     * device ids from the last build.
     */
    public void loadActivateUrl(boolean captureUrl) {
        webView.loadUrl(activateUrl, urlHeaders);
        captureNextUrl = captureUrl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case scanRequestCode:
                    // 销毁此页面
                    finish();
                    break;
                case loginRequestCode:
                    reloadActivateUrl();
                    break;
                case rechargeRequestCode:
                    webView.reload();
                    break;
                case loginDialogRequestCode:
                    justLoggedIn = true;
                    reloadActivateUrl();
                    onNavigationClick();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
