/*
 * Hosts a book activation web page in a WebView and reacts to what the page reports through a
 * JavaScript bridge. onCreate reads the book extras, finds the logged-in user and that user's
 * device id (asking for a new one when none is stored), and loads book details. It then calls
 * initViews, which builds the activation URL from the book type and loads it with request headers,
 * and registerWebHandlers, which attaches the bridge and the clients. When the page calls
 * activateAndDownload, the decrypted JSON passes through handleActivateResult, parseActivations
 * and handleActivations. These store the activations, and saveBookToShelf then opens or queues the
 * book before the screen closes. Fields such as activationCode, result, deviceId and bookDetail
 * are shared between the bridge callbacks and these helpers.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.SoundPool;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookDetail;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.SoundPlayer;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.RequestHeaderBuilder;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.ActivationSuccessDialog;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍激活页面
 */
public class DeblockingActivity extends ToolbarActivity implements View.OnClickListener {

    private ProgressBar progressBar;

    private WebView webView;

    private Map<String, String> headers;

    private ImageView closeButton;

    /**
     * Time of the last click that onClick accepted, used to drop clicks that come less than 800 ms
     * later.
     */
    private long lastClickTime = 0;

    private TextView titleText;

    private int pageState;

    /**
     * Overwritten by every activateAndDownload message and copied into each BookActivation that
     * parseActivations builds.
     */
    private String activationCode = "";

    /**
     * Read from UserDeviceDao in onCreate and replaced later by onNavigationClick's callback when
     * empty; used in the activation URL and in every activation record.
     */
    private String deviceId;

    private String bookGuid;

    private String coverImagePath;

    private String createDate;

    private String fileListUrl;

    private BookDetail bookDetail;

    /**
     * Stays empty when bookType is not "0", "1" or "103", because buildActivateUrl sets it only
     * for those three.
     */
    private String activateUrl = "";
    private String bookType;

    // 激活结果条数 状态码
    private int result = -1;

    /**
     * Logged-in user id from DatabaseHelper, set in onCreate and stamped on every activation
     * record.
     */
    private int userId = 0;

    /**
     * Chooses in saveBookToShelf between starting the download at once and putting the book in the
     * queue.
     */
    private boolean isCollect;

    /**
     * Views of the in-page toast overlay that showToast shows and hides.
     */
    private RelativeLayout mainLayout;
    private FrameLayout toastLayout;
    private TextView toastText;
    private SoundPlayer soundPlayer;

    /**
     * Debounced by time: with clicks at 1000 ms and 1500 ms the second gives 500 < 800 and is
     * ignored, while a click at 1900 ms is accepted; only the close button is handled.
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

        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
        }
    }

    /**
     * Keeps the toolbar navigation icon hidden and the close button shown after every page load,
     * and clears WebView history when pageState is 1.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (DeblockingActivity.this.pageState == 1) {
                DeblockingActivity.this.webView.clearHistory();
            }
            if (view.canGoBack()) {
                toolbar.setNavigationIcon(null);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                toolbar.setNavigationIcon(null);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Swaps the failed page for the bundled 404 asset; that page can call LOAD.reload to
            // try activateUrl again.
            DeblockingActivity.this.webView.loadUrl("file:///android_asset/404.html");
            // Delayed by 1000 ms so history is cleared after the 404 page has started loading,
            // which drops the failed entry from the back stack.
            DeblockingActivity.this.webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeblockingActivity.this.webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Shows the progress bar while a page loads and hides it when progress reaches 100.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (newProgress == 100) {
                DeblockingActivity.this.progressBar.setVisibility(View.GONE);
            } else {
                if (DeblockingActivity.this.progressBar.getVisibility() == View.GONE) {
                    DeblockingActivity.this.progressBar.setVisibility(View.VISIBLE);
                }
                DeblockingActivity.this.progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // Types "0" and "103" show the page's own title, type "1" shows a fixed string, and
            // other types leave the title unchanged.
            if ("0".equals(bookType) || "103".equals(bookType)) {
                titleText.setText(title);
            } else if ("1".equals(bookType)) {
                titleText.setText(getString(R.string.fourD_picture_book));
            }
        }
    }

    /**
     * Asks ServiceHub for a new device GUID with type "2" and the device info. On success it
     * stores the GUID in deviceId and saves it for the current user; errors are ignored.
     */
    private void onNavigationClick() {
        ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {

            @Override
            public void onError2(String pMsg) {

            }

            @Override
            public void onGuid(String pGuid) {
                deviceId = pGuid;
                UserDeviceDao.getInstance().updateDeviceId(DeblockingActivity.this, String.valueOf(userId), deviceId);
            }
        }, "2", AppUtil.getInstance().getDeviceInfo());
    }

    public class JSNotify {
        @JavascriptInterface
        public void activateAndDownload(final String encryptedMessage) {

            // A JSONException while parsing is only printed, so the page gets no toast for a
            // malformed message.
            String cognate = CryptoUtil.decrypt(encryptedMessage);
            try {
                JSONObject json = new JSONObject(cognate);

                activationCode = json.optString("ActivationCode");
                // 获取激活页面响应值
                result = json.optInt("Result", -1);

                // 激活结果
                if ("null".equals(activationCode) && (404 != result)) {
                    // 激活码不能为空
                    showToast(getString(R.string.key_not_empty));
                } else {
                    // Reached when the code is anything but the literal string "null", or when
                    // Result is 404. With ActivationCode "null" and Result 0 the user sees
                    // key_not_empty; with ActivationCode "null" and Result 404 this shows the
                    // network error toast.
                    handleActivateResult(result, json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void reload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the activation URL with the same headers, then clears history after
                    // 1000 ms so back does not return to the page that called reload.
                    DeblockingActivity.this.webView.loadUrl(DeblockingActivity.this.activateUrl, DeblockingActivity.this.headers);
                    DeblockingActivity.this.webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeblockingActivity.this.webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }

        @JavascriptInterface
        public void goToScan() {

            // Needs an active network; the scan screen gets "fromBook", the book GUID and a
            // snapshot of the current content view, and request code 1 is matched in
            // onActivityResult.
            if (ServiceHub.getInstance().getActiveNetwork(DeblockingActivity.this) == null) {
                AppUtil.getInstance().showCustomToast(DeblockingActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(DeblockingActivity.this, ScanActivity.class);
                intent.putExtra("fromwhere", "fromBook");
                intent.putExtra("BookGUID", bookGuid);
                ViewSnapshotCache.getInstance().drawViewToIntent(intent, findViewById(android.R.id.content));
                startActivityForResult(intent, 1);
            }
        }

        @JavascriptInterface
        public void unlockBook(int unlockType, float coinNum) {
            // Reads the user and device id fresh from storage rather than from the fields, so a
            // GUID saved by onNavigationClick after onCreate is picked up here.
            String userId = String.valueOf(DatabaseHelper.getInstance(DeblockingActivity.this).findLoginUserId());
            String deviceId = UserDeviceDao.getInstance().getDeviceId(DeblockingActivity.this, userId);
            BookUnlockDialog dialog = BookUnlockDialog.newInstance(bookGuid, unlockType, coinNum, userId
                    , deviceId, 4001);
            dialog.setUnlockListener(new BookUnlockDialog.UnlockListener() {
                @Override
                public void onUnlockDismissed() {

                }

                @Override
                public void onUnlockResult(int result) {
                    // Saves the book to the shelf only when a network is available, but closes the
                    // screen either way: result 3001 opens the main screen, and any other result
                    // just finishes.
                    if (ServiceHub.getInstance().getActiveNetwork(DeblockingActivity.this) == null) {
                        AppUtil.getInstance().showToastDialog(DeblockingActivity.this, getString(R.string.network_error));
                    } else {
                        saveBookToShelf();
                    }
                    switch (result) {
                        case 3001:
                            openMainManage();
                            break;
                        default:
                            finish();
                            break;
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "BookUnlockDialog");
        }
    }

    /**
     * Maps the page's Result code to an action. For 0 it records the download press and parses the
     * activation unless storage is low, in which case it only shows the disk-space dialog. 404,
     * 201001 and 201002 get their own toasts, and any other code gets activate_fail.
     */
    private void handleActivateResult(int result, JSONObject json) {
        switch (result) {
            case 0:
                EventTracker.getInstance(this).trackPressDownload();
                if (FileUtils.isStorageLow()) {
                    DialogFactory.buildDefaultDialog(this).getBuilder().content(R.string.out_of_disk_space).positiveText(getResources().getString(R.string.i_see)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                    break;
                }
                parseActivations(json);
                break;
            case 404:
                // 下载网络错误
                showToast(getString(R.string.network_error));
                break;
            case 201001:
                showToast(getString(R.string.key_invalid));
                break;
            case 201002:
                showToast(getString(R.string.key_exceed_num));
                break;
            default:
                showToast(getString(R.string.activate_fail));
                break;
        }
    }

    /**
     * Posted to the UI thread because callers include bridge methods; each call shows the overlay
     * and schedules its own hide 1500 ms later.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastText.setText(message);
                mainLayout.setVisibility(View.VISIBLE);
                toastLayout.setVisibility(View.VISIBLE);
                mainLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainLayout.setVisibility(View.GONE);
                        toastLayout.setVisibility(View.GONE);
                    }
                }, 1500);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {

        toastLayout = (FrameLayout) findViewById(R.id.fl_screen_bg);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        toastText = (TextView) findViewById(R.id.txt_toastcontent);
        titleText = (TextView) findViewById(R.id.tv_book);

        webView = (WebView) findViewById(R.id.webView);

        // JavaScript must be on for the page to reach the JSNotify bridge; DOM storage, wide
        // viewport and overview mode let the page lay itself out.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Must run before loadUrl, since activateUrl is empty until it is built.
        buildActivateUrl();

        webView.loadUrl(activateUrl, headers);

        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);

        closeButton.setOnClickListener(this);

        toolbar.setNavigationIcon(null);

        // The toolbar back action steps back through the page history first and closes the screen
        // only when there is none.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                if (DeblockingActivity.this.webView.canGoBack()) {
                    DeblockingActivity.this.webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds the same query for each supported type, changing only page_type: "103" gives rzk, "1"
     * gives hb and "0" gives nb. The device id and book GUID are added to the string as they are,
     * without URL encoding.
     */
    private void buildActivateUrl() {
        if ("103".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&app_version=1.0.0&page_type=rzk&device_type=android";
        } else if ("1".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&app_version=1.0.0&page_type=hb&device_type=android";
        } else if ("0".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&app_version=1.0.0&page_type=nb&device_type=android";
        }
    }

    /**
     * Registers a separate JSNotify instance under each of four names, so page script can call any
     * bridge method through any of them; all instances share the activity's fields.
     */
    private void registerWebHandlers() {
        webView.addJavascriptInterface(new JSNotify(), "ACTIVATE");

        webView.addJavascriptInterface(new JSNotify(), "SCAN");

        webView.addJavascriptInterface(new JSNotify(), "LOAD");

        webView.addJavascriptInterface(new JSNotify(), "MXZTOMXB");

        webView.setWebChromeClient(new ProgressChromeClient());

        webView.setWebViewClient(new PageWebViewClient());
    }

    /**
     * Does nothing for a null or empty list. Otherwise it saves all activations, saves the reward
     * coins when nonzero and saves an unlock name chosen by book type. It then acts only on the
     * state of the first entry, which parseActivations takes from the top-level Result.
     */
    private void handleActivations(ArrayList<BookActivation> bookActivations, int rewardCoin) {
        if (bookActivations != null && bookActivations.size() > 0) {

            // 保存激活码
            BookActivationDao.getInstance().saveActivations(DeblockingActivity.this, bookActivations);
            if (rewardCoin != 0) {
                AppUtil.getInstance().saveRewardCoinCount(DeblockingActivity.this, rewardCoin);
            }
            if ("1".equals(bookType)) {
                AppUtil.getInstance().saveUnlockName(DeblockingActivity.this, getString(R.string.hand_draw_message));
            }
            if ("103".equals(bookType)) {
                AppUtil.getInstance().saveUnlockName(DeblockingActivity.this, getString(R.string.four4RZK_DABAIKE));
            }
            if ("0".equals(bookType)) {
                // bookDetail is created in onCreate, so it is non-null here even when no cached
                // book info was found.
                AppUtil.getInstance().saveUnlockName(DeblockingActivity.this, bookDetail.getBookDetailName());
            }
            BookActivation activation = bookActivations.get(0);
            if (activation != null) {
                int state = activation.getActivatState();
                switch (state) {
                    case 0:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Plays the unlock sound only once SoundPool reports the sample
                                // loaded, because play before load completes has nothing to play.
                                DeblockingActivity.this.soundPlayer = SoundPlayer.getInstance();
                                DeblockingActivity.this.soundPlayer.loadSound(DeblockingActivity.this.getApplicationContext(), R.raw.unlock);
                                DeblockingActivity.this.soundPlayer.getSoundPool().setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                                                               int status) {
                                        DeblockingActivity.this.soundPlayer.playSound();
                                    }
                                });

                                // 激活成功,激励金币弹窗
                                if ("103".equals(bookType) && rewardCoin != 0) {
                                    // Type "103" with a reward shows the success dialog and waits
                                    // for its click to save and close; other supported types close
                                    // on a timer instead.
                                    ActivationSuccessDialog.newInstance(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            saveBookToShelf();
                                            finish();
                                        }
                                    }).show(getSupportFragmentManager(), "ActivationSuccessDialog");
                                } else if ("1".equals(bookType) || "103".equals(bookType) || "0".equals(bookType)) {
                                    showToast(getString(R.string.activate_suc));
                                    // The 1500 ms delay matches showToast's display time, so
                                    // saving and closing happen as the toast hides; the task runs
                                    // on the Timer's own thread.
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            saveBookToShelf();
                                            finish();
                                        }
                                    }, 1500);
                                }
                            }
                        });

                        break;
                    case 201001:
                        showToast(getString(R.string.key_invalid));
                        break;
                    case 201002:
                        showToast(getString(R.string.key_exceed_num));
                        break;
                }
            }
        }
    }

    /**
     * Builds one record per book to unlock. The first comes from top-level BookGuid and Result,
     * with Result read as text, "201000" used when it is absent and a non-numeric value throwing
     * NumberFormatException. Each non-empty UnlockBooksList entry adds a record with state 0.
     * Example: BookGuid "A", Result 0, list ["B", "", "C"] and RewardCoinNum 5.7 give records A, B
     * and C and a reward of 5.
     */
    private void parseActivations(JSONObject json) {
        ArrayList<BookActivation> bookActivations = new ArrayList<>();
        BookActivation activation;
        activation = new BookActivation();
        activation.setActivationCode(activationCode);
        activation.setUserID(userId);
        activation.setDeviceID(deviceId);
        String bookGUID = json.optString("BookGuid");
        activation.setBookGUID(bookGUID);
        String res = json.optString("Result", String.valueOf(201000));
        int state = Integer.parseInt(res);
        activation.setActivatState(state);
        bookActivations.add(activation);

        // 获取书籍GUID列表
        JSONArray array = json.optJSONArray("UnlockBooksList");
        if (array != null) {

            for (int i = 0; i < array.length(); i++) {
                String m = array.optString(i);
                if (!TextUtils.isEmpty(m)) {
                    activation = new BookActivation();
                    activation.setActivationCode(activationCode);
                    activation.setUserID(userId);
                    activation.setDeviceID(deviceId);
                    activation.setBookGUID(m);
                    activation.setActivatState(0);
                    bookActivations.add(activation);
                }
            }
        }
        // optDouble returns NaN when the key is missing, and (int) NaN is 0, so handleActivations
        // then saves no coins.
        double couponNum = json.optDouble("RewardCoinNum");
        handleActivations(bookActivations, (int) couponNum);
    }

    private void openMainManage() {
        Intent intent = new Intent(DeblockingActivity.this, MainManageActivity.class);
        // Opens the main screen with "Message" false and closes this one so it is not left behind
        // it.
        intent.putExtra("Message", false);
        startActivity(intent);
        finish();
    }

    /**
     * 获取bundle数据
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        coverImagePath = intent.getStringExtra("bookIconPath");
        bookGuid = intent.getStringExtra("bookGUID");
        bookType = intent.getStringExtra("bookType");
        createDate = intent.getStringExtra("createDate");
        fileListUrl = intent.getStringExtra("fileListURL");
        // Defaults to false when the caller did not pass isCollect, which sends the book to the
        // download queue.
        isCollect = intent.getBooleanExtra("isCollect", false);
    }

    /**
     * If a stored copy of the book has finished downloading (percent at least 100), ARUtil opens
     * it. Otherwise a new Book with unlock type 2 is built from the extras and bookDetail and
     * handed to DownloadManager2, even when a partial record already exists.
     */
    private void saveBookToShelf() {
        if (bookDetail == null) {
            return;
        }
        Book book = DatabaseHelper.getInstance(this).findBookByGuid(bookGuid);
        if (book != null && book.getDownloadPercent() >= 100) {
            ARUtil.getInstance().onBookClick(book, this);
        } else {
            book = new Book();
            book.setGUID(bookGuid);
            book.setBookName(bookDetail.getBookDetailName());
            book.setBookSize(bookDetail.getBookDetailSize());
            book.setBookType(bookType);
            book.setCoverImagePath(coverImagePath);
            book.setCreateDate(createDate);
            book.setFileListURL(fileListUrl);
            book.setUnlockType(2);
            if (isCollect) {
                DownloadManager2.getInstance(this).startDownload(book);
            } else {
                DownloadManager2.getInstance(this).enqueueBookWithPosition(book, false, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the scan started by goToScan (request 1) also closes this
        // screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The order matters: extras supply bookGuid for the info lookup, bookDetail must exist
        // before handlers use it, headers must be set before initViews loads the URL, and
        // initViews assigns webView before registerWebHandlers uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_deblocking);
        readIntentExtras();

        bookDetail = new BookDetail();

        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        if (TextUtils.isEmpty(deviceId)) {
            // Requests a device id only when none is stored; the request is asynchronous, so the
            // URL built in initViews still uses the value read here.
            onNavigationClick();
        }

        headers = RequestHeaderBuilder.buildRequestHeaders();

        BookInfoStore bookInfoStore = new BookInfoStore();
        final ResBookInfo bookInfo = bookInfoStore.loadBookInfo(this, bookGuid, false);
        if (bookInfo != null) {
            bookDetail.setBookDetailName(bookInfo.getBookName());
            bookDetail.setBookDetailSize(bookInfo.getTotalSize());
            bookDetail.setBookDesc(bookInfo.getBookDesc());
            bookDetail.setBookMailURL(bookInfo.getBookMailUrl());
        }
        initViews();
        registerWebHandlers();
    }

    @Override
    protected void onDestroy() {
        // Loads an empty URL before destroy so the current page stops before the WebView is
        // released.
        webView.loadUrl("");
        webView.destroy();
        super.onDestroy();
    }
}
