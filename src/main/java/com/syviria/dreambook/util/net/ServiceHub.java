/*
 * Single access point that owns one instance of each network helper and forwards calls to it.
 * getInstance builds the hub lazily, and the constructor creates every helper up front, so the
 * null checks before each delegation only rebuild a helper whose field has been cleared. The hub
 * adds no threading: each call runs on the caller's thread. submitPurchase, fetchBalance,
 * reportShare, syncStats and reportBannerClick return at once and finish on other threads or in
 * the Volley queue.
 */
package com.syviria.dreambook.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.CryptoUtil;

import java.util.List;

import org.kobjects.base64.Base64;

public class ServiceHub {

    private static ServiceHub instance = null;
    private AdvertisingApi advertisingService = null;
    private PlaceholderService defaultService = null;
    private AccountApi userService = null;
    private ScreenshotUploader screenshotUploader = null;
    private PurchaseService purchaseService = null;
    private GuidProvider guidProvider = null;
    private BannerParser bannerParser = null;
    private StatsReporter statsReporter = null;

    private ServiceHub() {
        defaultService = new PlaceholderService();
        userService = new AccountApi();
        screenshotUploader = new ScreenshotUploader();
        purchaseService = new PurchaseService();
        advertisingService = new AdvertisingApi();
        guidProvider = new GuidProvider();
        bannerParser = new BannerParser();
        statsReporter = new StatsReporter();
    }

    /**
     * The outer null check skips locking once the hub exists; the inner check stops two threads
     * that both saw null from building two hubs.
     */
    public static ServiceHub getInstance() {
        if (instance == null) {
            synchronized (ServiceHub.class) {
                if (instance == null) {
                    instance = new ServiceHub();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first entry in getAllNetworkInfo order whose state is CONNECTED. It returns null
     * when context is null, the service is missing or nothing is connected.
     */
    public NetworkInfo getActiveNetwork(Context context) {
        NetworkInfo activeNetworkInfo = null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo[] info = manager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return info[i];
                        }
                    }
                }
            }
        }
        return activeNetworkInfo;
    }

    public User loadUser(String[] params) {
        if (userService == null)
            userService = new AccountApi();
        return userService.login(params);
    }

    /**
     * Encrypts the book id, guid, category id and auth code separately, Base64-encodes each and
     * joins them after xmlns with hyphens; for example, xmlns X yields "X-a-b-c-d", where a to d
     * are the four encodings. The Base64 alphabet has no hyphen, so the separators stay
     * unambiguous.
     */
    public String encodeParams(String xmlns, int bookID, String guid,
                               int categoryId, String authCode) {
        String bookIDStr = String.valueOf(bookID);
        String strcateId = String.valueOf(categoryId);
        byte[] bytConType = CryptoUtil.encryptToBytes(bookIDStr, true);
        String bookId_str = Base64.encode(bytConType);
        byte[] bytConContent = CryptoUtil.encryptToBytes(guid, true);
        String guid_str = Base64.encode(bytConContent);
        byte[] bytType = CryptoUtil.encryptToBytes(strcateId, true);
        String categoryId_str = Base64.encode(bytType);
        // bytConType and bookIDStr are reused here for the auth code, so in the return line
        // bookIDStr is the encoded auth code and bookId_str is the encoded book id.
        bytConType = CryptoUtil.encryptToBytes(authCode, true);
        bookIDStr = Base64.encode(bytConType);
        return xmlns + "-" + bookId_str + "-" + guid_str + "-"
                + categoryId_str + "-" + bookIDStr;

    }

    public String requestString(String apiName, String[] params) {
        if (userService == null)
            userService = new AccountApi();
        return userService.invokeActivateService(apiName, params);
    }

    public List<Book> loadBooks(String authCode) {
        if (userService == null)
            userService = new AccountApi();
        return userService.scanBook(authCode);
    }

    /**
     * Queues the share-count POST at once; nothing is stored locally, unlike reading durations.
     */
    public void reportShare(Context context, String bookGuid) {
        if (statsReporter == null)
            statsReporter = new StatsReporter();
        statsReporter.sendShareCount(context, bookGuid);
    }

    /**
     * Adds duration to the stored total for the book instead of sending it; syncStats uploads the
     * totals later.
     */
    public void accumulateDuration(Context context, String bookGuid, int duration) {
        if (statsReporter == null)
            statsReporter = new StatsReporter();
        statsReporter.saveDuration(context, bookGuid, duration);
    }

    public void requestGuid(final GuidProvider.GuidCallback callback, String username,
                            String updateTime) {
        if (guidProvider == null)
            guidProvider = new GuidProvider();
        // The app channel is passed as cmki, and the cast requires MainApplication.getInstance to
        // return a MainApplication.
        String cmki = ((MainApplication) MainApplication.getInstance())
                .getChannel();
        guidProvider.requestGuid(callback, username, updateTime, cmki);
    }

    public void submitPurchase(final PurchaseService.PurchaseCallback callback,
                               final PurchaseHistory history) {
        if (purchaseService == null)
            purchaseService = new PurchaseService();
        purchaseService.submitPurchase(callback, history);
    }

    public void fetchBalance(final PurchaseService.MxbCallback callback, String scmki,
                             String username) {
        if (purchaseService == null)
            purchaseService = new PurchaseService();
        purchaseService.fetchMxbBalance(callback, scmki, username);
    }

    public boolean sendBookToEmail(String bookGuid, String email) {
        if (advertisingService == null)
            advertisingService = new AdvertisingApi();
        return advertisingService.sendBookToEmail(bookGuid, email);
    }

    public boolean submitData(String params, String values, String timeparams, String timevalues) {
        if (userService == null)
            userService = new AccountApi();
        return userService.submitData(params, values, timeparams, timevalues);
    }


    public User forgotPassword(String[] param) {
        if (userService == null)
            userService = new AccountApi();
        return userService.forgotPassword(param);
    }

    /**
     * Goes to AccountApi.invokeOldService, whereas callService uses invokeService and
     * requestString uses invokeActivateService.
     */
    public String callWithKeys(String apiName, String[] value) {
        if (userService == null)
            userService = new AccountApi();
        return userService.invokeOldService(apiName, value);
    }


    public List<Advertising> loadAdvertising() {
        if (advertisingService == null)
            advertisingService = new AdvertisingApi();
        return advertisingService.getAdvertisings();
    }

    /**
     * Only parses: resxml must already be the JSON array text, and an empty string yields null.
     */
    public List<PressBanner> loadBanners(String resxml) {
        if (bannerParser == null)
            bannerParser = new BannerParser();
        return bannerParser.parseBanners(resxml);
    }

    /**
     * Sends every duration saved by accumulateDuration and then clears them, so a second call
     * right after sends nothing.
     */
    public void syncStats(Context context) {
        if (statsReporter == null)
            statsReporter = new StatsReporter();
        statsReporter.sendPendingDurations(context);
    }

    public String uploadScreenshot(String appId) {
        if (screenshotUploader == null)
            screenshotUploader = new ScreenshotUploader();
        return screenshotUploader.uploadScreenshots(appId);
    }


    public String callService(String apiName, String[] params) {
        if (userService == null)
            userService = new AccountApi();
        return userService.invokeService(apiName, params);
    }

    /**
     * ARUtil encodes params on the reporter's own thread, and this method returns immediately.
     */
    public void reportBannerClick(String[] params) {
        if (statsReporter == null)
            statsReporter = new StatsReporter();
        statsReporter.sendBannerClick(params);
    }
}
