/*
 * Hosts a web page for either using coupons or an exchange channel, chosen by the "type" intent
 * extra, and lets that page call back into the app through JavaScript bridges. onCreate reads the
 * extras, looks up the logged-in user and device id to build the page URL with query parameters,
 * then configures and loads the WebView before attaching the bridges and clients. The exchange
 * bridge decrypts a JSON list of books sent by the page, saves an activation row for each book,
 * starts its download and remembers its GUID; the download bridge later pauses those downloads and
 * returns to the main screen. On the channel page a login dialog may open login, and a successful
 * login rebuilds the URL and reloads it.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeCouponsActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Stays empty when couponType is neither 0 nor 1, since buildPageUrl only sets it for those
     * two values.
     */
    private String pageUrl = "";
    private WebView webView;
    private RelativeLayout loadingLayout;
    /**
     * Built once in loadUserInfo and sent with every load of pageUrl, including the reload after
     * login and reloads requested by the page.
     */
    private Map<String, String> extraHeaders;
    /**
     * GUIDs of the books started by the latest exchangeCoupons call that had network; the list is
     * replaced, not appended, so download() pauses only that batch.
     */
    private ArrayList<String> bookGuids = new ArrayList<String>();

    /**
     * Opens the main management screen with "Message" set to false and closes this activity;
     * reached from download() after the exchanged books are paused.
     */
    private void onNavigationClick() {
        Intent intent = new Intent(this, MainManageActivity.class);
        intent.putExtra("Message",false);
        startActivity(intent);
        finish();
    }

    private String deviceId;
    /**
     * Stays 0 until loadUserInfo runs, and is read again after a successful login.
     */
    private int userId = 0;
    private long lastClickTime = 0;

    /**
     * 0 selects the coupon page and 1 the channel page that needs login; both the toolbar title
     * and the URL branch on it.
     */
    private int couponType = 0;
    /**
     * Coin count passed in by the caller; shown in a dialog when the first page load completes,
     * then zeroed so reloads do not show it again.
     */
    private int coinNum;

    /**
     * Must run before loadUserInfo and initViews, because both branch on couponType.
     */
    private void readIntentExtras() {
        Intent extras = getIntent();
        couponType = extras.getIntExtra("type", 0);
        coinNum = extras.getIntExtra("coinNum", 0);
    }

    /**
     * The same JSEXCHANGE class is exposed under both EXCHANGE and LOAD, so the page reaches
     * exchangeCoupons and reload through either name. Runs after initViews, which both finds the
     * WebView and starts loading the page.
     */
    private void setupWebView() {
        webView.addJavascriptInterface(new JSEXCHANGE(), "EXCHANGE");
        webView.addJavascriptInterface(new JSCOIN(), "COIN");
        webView.addJavascriptInterface(new JSDOWNLOAD(), "DOWNLOAD");
        webView.addJavascriptInterface(new JSSCAN(), "SCAN");
        webView.addJavascriptInterface(new JSEXCHANGE(), "LOAD");
        webView.setWebChromeClient(new ExchangeCouponsChromeClient());
        webView.setWebViewClient(new ExchangeCouponsWebClient());
    }

    /**
     * Order matters: buildPageUrl embeds userId and deviceId, so both must be resolved first. For
     * example, user 42 yields a URL ending in "&user_id=42&device_id=<id>&os_type=android".
     */
    private void loadUserInfo() {
        userId = DatabaseHelper.getInstance(ExchangeCouponsActivity.this).findLoginUserId();
        //获得deviceId
        deviceId = UserDeviceDao.getInstance().getDeviceId(ExchangeCouponsActivity.this, String.valueOf(userId));
        buildPageUrl();
        extraHeaders = RequestHeaderBuilder.buildRequestHeaders();
    }

    /**
     * The loading overlay shows until onProgressChanged reports 100. Must run after loadUserInfo
     * so pageUrl and extraHeaders are already set when loadUrl is called.
     */
    private void initViews() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        setupTitle();
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Chosen before loadUrl so the first load already uses the offline or online cache mode.
        updateCacheMode();
        webView.loadUrl(pageUrl, extraHeaders);
    }

    /**
     * Returns at once when a user is logged in. Otherwise the dialog cannot be dismissed by
     * tapping outside: confirm starts LoginActivity for a result, cancel closes this activity. A
     * cancelled login brings the dialog back through onActivityResult, so the user leaves only by
     * logging in or pressing cancel.
     */
    private void showLoginDialog() {
        if (AppUtil.getInstance().isLoggedIn(this)) {
            return;
        }
        final MaterialDialog dialog = DialogFactory.buildDefaultDialog(this);
        dialog.setCancelable(false);
        dialog.setContent(R.string.must_login_channel);

        dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExchangeCouponsActivity.this, LoginActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
                overridePendingTransition(R.anim.anim_login_up, 0);
                dialog.dismiss();
            }
        });

        dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Any other type leaves the toolbar title unchanged.
     */
    private void setupTitle() {
        if (couponType == 0) {
            toolbar.setTitle(getString(R.string.use_coupons));
        } else if (couponType == 1) {
            toolbar.setTitle(getString(R.string.exchange_channel));
        }

    }

    /**
     * For type 1 the login dialog is shown before the URL is built, and the URL still uses the
     * current userId; onActivityResult rebuilds it once login succeeds.
     */
    private void buildPageUrl() {
        if (couponType == 0) {
            pageUrl = URLS.USER_COUPON_URL + "&user_id=" + userId + "&device_id=" + deviceId + "&os_type=android";
        } else if (couponType == 1) {
            showLoginDialog();
            pageUrl = URLS.USER_CHANNEL_URL + "&user_id=" + userId + "&device_id=" + deviceId + "&os_type=android";
        }
    }

    /**
     * Bridge the page calls when it wants to leave for the downloads. Offline it only shows a
     * toast; with low storage it only shows a dismissible notice; otherwise it pauses every GUID
     * in bookGuids, passing false, and goes to the main screen.
     */
    public class JSDOWNLOAD {

        @JavascriptInterface
        public void download() {
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeCouponsActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeCouponsActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                if (FileUtils.isStorageLow()) {
                    DialogFactory.buildDefaultDialog(ExchangeCouponsActivity.this).getBuilder().content(R.string.out_of_disk_space).positiveText(
                            getResources().getString(R.string.i_see)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    for (String guid : bookGuids) {
                        DownloadManager2.getInstance(ExchangeCouponsActivity.this).pauseBook(guid, false);
                    }
                    onNavigationClick();
                }
            }
        }
    }

    /**
     * Draws the current content view into the intent before opening ScanActivity; no result is
     * requested back.
     */
    public class JSSCAN {
        @JavascriptInterface
        public void goToScan() {
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeCouponsActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeCouponsActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(ExchangeCouponsActivity.this, ScanActivity.class);
                ViewSnapshotCache.getInstance().drawViewToIntent(intent, findViewById(android.R.id.content));
                startActivity(intent);
            }
        }
    }

    /**
     * Online, marks RESULT_OK for the caller and finishes the activity 2000 ms later through a
     * Timer, so the page stays on screen meanwhile; offline it only shows a toast.
     */
    public class JSCOIN {

        @JavascriptInterface
        public void getCoin(String isComplete) {
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeCouponsActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeCouponsActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                setResult(Activity.RESULT_OK);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }
    }

    public class JSEXCHANGE {

        @JavascriptInterface
        public void exchangeCoupons(String shopping_ids) {
            // Decryption runs before the network check, so it happens even offline; the decrypted
            // text must be a JSON array of book objects.
            shopping_ids = CryptoUtil.decrypt(shopping_ids);
            if (ServiceHub.getInstance().getActiveNetwork(ExchangeCouponsActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(ExchangeCouponsActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                // Replaced only on the online path, so an offline call keeps the previous batch
                // for download().
                bookGuids = new ArrayList<String>();
                // A JSONException ends the loop early: books before the bad element keep their
                // activation row and download, later ones are skipped. With three elements and a
                // malformed second, one book downloads and bookGuids holds one GUID.
                try {
                    JSONArray jsonArray = new JSONArray(shopping_ids);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is turned into text and parsed again, so an element that is
                        // not a JSON object throws and stops the loop.
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(i)));
                        Book book = BookConverter.toBook(ARUtil.getInstance().parseBriefStoreBook(jsonObject));
                        //保存激活信息到数据库
                        BookActivation bookActivation = new BookActivation();
                        bookActivation.setDeviceID(deviceId);
                        bookActivation.setBookGUID(book.getGUID());
                        bookActivation.setActivatState(0);
                        bookActivation.setUserID(userId);
                        // The activation is saved before the GUID is recorded and the download
                        // started, so each started book already has its row.
                        BookActivationDao.getInstance().saveActivation(ExchangeCouponsActivity.this, bookActivation);
                        bookGuids.add(book.getGUID());
                        DownloadManager2.getInstance(ExchangeCouponsActivity.this).startDownload(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void reload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(pageUrl, extraHeaders);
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
     * Page progress drives the loading overlay; at 100 it hides the overlay and shows the coin
     * dialog at most once.
     */
    private class ExchangeCouponsChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            if (progress == 100) {
                loadingLayout.setVisibility(View.GONE);
                if (coinNum > 0) {
                    GatherGoldDialog dialog = new GatherGoldDialog(ExchangeCouponsActivity.this, getString(R.string.feedback_acquire_coins, coinNum));
                    dialog.show();
                    coinNum = 0;
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Set to 1 only by the login reload in onActivityResult and never reset, so from then on every
     * finished page clears the WebView history.
     */
    private int clearHistoryOnLoad;
    private class ExchangeCouponsWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (clearHistoryOnLoad == 1) {
                webView.clearHistory();
            }
        }

        /**
         * Any load error swaps in the bundled 404 page and clears history 1000 ms later, so going
         * back does not return to the failing page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        /**
         * tel: links are handed to the system dialer through ACTION_VIEW; every other URL keeps
         * the default WebView behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // 证书无效时拒绝加载
            handler.cancel();
        }
    }

    /**
     * Order: extras, then user and URL, then views and the first load, then bridges and clients.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_coupons_layout);
        readIntentExtras();
        loadUserInfo();
        initViews();
        setupWebView();
    }

    /**
     * Offline, cached copies are used even when stale; online, the default cache rules apply.
     */
    private void updateCacheMode() {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            webView.getSettings().setCacheMode(
                    WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Shared by the toolbar arrow and the back key. Steps back through WebView history first; when
     * none is left, opens the main screen only if "startMainActivity" was true, then finishes.
     */
    private void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (getIntent().getBooleanExtra("startMainActivity", false)) {
                Intent intent = new Intent(ExchangeCouponsActivity.this, MainManageActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    private final int LOGIN_REQUEST_CODE = 2;

    /**
     * A cancelled login shows the login dialog again. A successful login on the channel page reads
     * the user and device again, rebuilds the channel URL, sets clearHistoryOnLoad and reloads;
     * extraHeaders are reused as built in loadUserInfo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case LOGIN_REQUEST_CODE:
                    showLoginDialog();
                    break;
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LOGIN_REQUEST_CODE:
                    if (couponType == 1) {
                        userId = DatabaseHelper.getInstance(ExchangeCouponsActivity.this).findLoginUserId();
                        deviceId = UserDeviceDao.getInstance().getDeviceId(ExchangeCouponsActivity.this, String.valueOf(userId));
                        pageUrl = URLS.USER_CHANNEL_URL + "&user_id=" + userId + "&device_id=" + deviceId + "&os_type=android";
                        clearHistoryOnLoad = 1;
                        webView.loadUrl(pageUrl, extraHeaders);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Records the time only when at least 800 ms have passed since the last recorded click: clicks
     * at 1000 ms and 1500 ms leave lastClickTime at 1000.
     */
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime >= 800) {
            lastClickTime = currentTime;
        }
    }

    /**
     * An empty URL is loaded before the WebView is destroyed, and super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        webView.loadUrl("");
        webView.destroy();
        super.onDestroy();
    }
}
