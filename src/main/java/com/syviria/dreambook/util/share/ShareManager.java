/*
 * Runs the social sharing flow for books, topics and the app download page through the ShareSDK
 * OnekeyShare panel, then rewards and reports shares that complete. Callers enter through
 * shareContent, shareContentWithCallback, shareContentNoUpload or shareDownloadApp. These store
 * the book and context in the singleton, configure the panel and pass it to shareBook, which picks
 * the share text (book description, caller-set text, topic description or a server fetch) before
 * showing it. ShareActionListener gets the platform result: success records stats and posts a
 * reward request whose reply may toast and report topic statistics, while error or cancel closes
 * the share activity. Every step reads the same instance fields, so a new share call overwrites
 * what callbacks of an earlier share still read.
 */
package com.syviria.dreambook.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DreamMoneyActivity;
import com.syviria.dreambook.activity.LetterFriendsActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.ShareActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; getInstance has no locking, so a single instance holds only when it is
 * called from one thread.
 */
public class ShareManager {
    private static ShareManager instance;
    /**
     * Recomputed from oks.getPlatformSize() by each share entry method and passed to oks.show in
     * showShare.
     */
    private boolean platformAvailable = false;
    /**
     * Set from outside through setShareInProgress, and cleared when the publish button is used or
     * closeShareActivity runs.
     */
    private boolean shareInProgress = false;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }

        return instance;
    }

    /**
     * State of the current share: the entry methods overwrite book and context on every call, even
     * when offline, and imagePath only when a network is present.
     */
    private StoreBook book;
    private String shareText;
    private String imagePath;
    private Context context;

    /**
     * Login user id as a string and its device id, filled by the entry methods after the panel has
     * been handed to shareBook; the click listeners and reward bodies read them later.
     */
    private String sharerId;
    private String deviceId;
    /**
     * Reward amounts from ARUtil with defaults 30 and 100; updateCoinNum copies one of them into
     * coinNum.
     */
    private int friendsCoinNum;
    private int circleCoinNum;
    private int coinNum;

    /**
     * Custom panel button: a logged-out user gets LoginActivity for result with request code 1, a
     * logged-in one gets PublishDynamicActivity and the host activity is finished.
     */
    private View.OnClickListener publishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The context is cast to Activity, so shares that show this button must be started
            // from an Activity.
            if (!AppUtil.getInstance().isLoggedIn(context)) {
                Intent intent = new Intent(context, LoginActivity.class);
                ((Activity) context).startActivityForResult(intent, 1);
                ((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
            } else {
                Intent intent = new Intent(context, PublishDynamicActivity.class);
                intent.putExtra("from_where", "from_share");
                intent.putExtra("StoreBook", book);
                // A null path or one containing "bookIcon" is sent as "", so the publish screen
                // gets no image in those cases.
                intent.putExtra("imagePath", imagePath == null || imagePath.contains("bookIcon") ? "" : imagePath);
                context.startActivity(intent);
                ((Activity) context).finish();
                // The host is finished here rather than through closeShareActivity, so the flag is
                // cleared directly.
                clearShareInProgress();
            }
        }
    };

    /**
     * Custom letter button: a sharerId of "0" leads to LoginActivity with type 1 and request code
     * 1, and any other value opens LetterFriendsActivity for result code 2 with the image path and
     * book.
     */
    private View.OnClickListener letterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ("0".equals(sharerId)) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("type", 1);
                ((Activity) context).startActivityForResult(intent, 1);
                ((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
            } else {
                Intent intent = new Intent(context, LetterFriendsActivity.class);
                intent.putExtra("image_path",imagePath);
                intent.putExtra("StoreBook",book);
                ((Activity) context).startActivityForResult(intent, 2);
            }
        }
    };

    /**
     * Posts a topic share count to the statistics endpoint; only a reply without an error header
     * closes the share activity, with delay 2000 or 0, while network errors are ignored and leave
     * it open.
     */
    private void reportShareStatistics(final int shareWay, final boolean useDelay) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.TOPIC_SHARE_STATISTICS, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    return;
                }

                if (useDelay) {
                    closeShareActivity(context, 2000);
                } else {
                    closeShareActivity(context, 0);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls getBody when it sends the request, so the map reads book, sharerId
                // and deviceId at send time, not when the request was queued.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("topicId", book.getPressID());
                params.put("shareWay", shareWay);
                params.put("sharerId", sharerId);
                params.put("deviceId", deviceId);
                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * The flag is cleared before the type check, so it resets even when the context is not a
     * ShareActivity; a nonzero delay schedules finish on a Timer after 2000 ms.
     */
    private void closeShareActivity(final Context context, int delay) {
        clearShareInProgress();

        if (context instanceof ShareActivity) {
            if (delay == 0) {
                ((ShareActivity) context).finish();
            } else {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((ShareActivity) context).finish();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Way 0 takes the friends amount and way 1 the circle amount; any other way leaves coinNum
     * unchanged.
     */
    private void updateCoinNum(Context context, int wayNo, String platformName) {
        try {
            if (0 == wayNo) {
                coinNum = friendsCoinNum;
            } else if (1 == wayNo) {
                coinNum = circleCoinNum;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds the letter and publish buttons, then chooses the text: a non-empty description goes
     * straight to showShare; otherwise, with a network, push pages use shareText, topic pages use
     * their own description, and other pages ask the server.
     */
    private void shareBook(Context context, StoreBook book, OnekeyShare oks) {

        // The panel's own buttons: a private letter and a publish to the feed.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        oks.setCustomerLogo(logo, context.getString(R.string.sixing), letterClickListener);
        oks.setCustomerLogo(logo, context.getString(R.string.str_publish), publishClickListener);

        String description = book.getBookDesc();

        if (!TextUtils.isEmpty(description)) {

            // For example, a 55-character description keeps only characters 0 to 39.
            if (description.length() > 40) {
                description = description.substring(0, 40);
            }

            showShare(context, description, oks);

        } else {

            // The entry methods already checked the network, so this matters only if it drops in
            // between; when it fails the panel is not shown and no message appears.
            if (null != ServiceHub.getInstance().getActiveNetwork(context)) {
                if (context instanceof MessagePushContentActivity && !TextUtils.isEmpty(shareText)) {
                    showShare(context, shareText, oks);
                } else {
                    if (context instanceof TopicPageActivity) {
                        shareText = ((TopicPageActivity) context).getTopicDescription();
                        showShare(context, shareText, oks);
                    } else {
                        // These local userId and deviceId values are looked up again here because
                        // the fields are set only after shareBook returns.
                        DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(context);
                        String userId = String.valueOf(mDatabaseHelper.findLoginUserId());
                        String deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
                        fetchShareContent(context, book, deviceId, userId, oks);
                    }
                }
            }
        }
    }

    /**
     * Asks the server for share text using the book's tag list, device id, user id and GUID, and
     * shows the panel with the decrypted ShareContent.
     */
    private void fetchShareContent(final Context context, final StoreBook book, final String deviceId,
                                   final String userId, final OnekeyShare oks) {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.GET_SHARE_CONTENT, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (!ResponseHeaderParser.hasError(response)) {
                    String body = CryptoUtil.decrypt(response.optString("Body"));

                    String text = "";
                    JSONObject jsonObject;
                    try {
                        // A decrypted body that is empty or the literal "null" leaves text as "",
                        // and the panel is still shown with empty text.
                        if (!TextUtils.isEmpty(body) && !"null".equals(body)) {
                            jsonObject = new JSONObject(body);
                            text = jsonObject.optString("ShareContent", "");
                        }
                        if (!TextUtils.isEmpty(text)) {
                            StringBuffer localStringBuffer = new StringBuffer(text);
                            // The book name goes right after the first 《, e.g. "Read 《》 now" with
                            // name "Moon" becomes "Read 《Moon》 now"; text without 《 is used
                            // unchanged.
                            int index = localStringBuffer.indexOf("《");

                            if (index != -1) {
                                localStringBuffer.insert(index + 1, book.getBookName());
                                text = localStringBuffer.toString();
                            }
                        }

                        showShare(context, text, oks);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the panel is not shown; the error is handled and logged.
                EncodedJsonRequest.handleNetworkError(context, error);
                Logger.logVolleyError(error, URLS.GET_SHARE_CONTENT);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("TagID", book.getBookTagList());
                params.put("DeviceID", deviceId);
                params.put("UserID", userId);
                params.put("BookGuid", book.getGUID());

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Turns null or empty text into "" and resets shareText, so a text set by setShareText is used
     * for one panel only.
     */
    private void showShare(final Context context, String text, final OnekeyShare oks) {

        String maxText = text;

        if (TextUtils.isEmpty(maxText)) {
            maxText = "";
        }
        oks.setText(maxText);
        shareText = "";
        oks.show(context, platformAvailable);
    }

    /**
     * Reports only when the stored context is a TopicPageActivity, mapping Wechat to 1,
     * WechatMoments to 2, QZone to 3 and SinaWeibo to 4; other platforms send nothing.
     */
    private void reportPlatformShare(final String platformName, boolean useDelay) {
        Context context = this.context;
        if (context instanceof TopicPageActivity) {
            if (Wechat.NAME.equals(platformName)) {
                reportShareStatistics(1, useDelay);
            } else if (WechatMoments.NAME.equals(platformName)) {
                reportShareStatistics(2, useDelay);
            } else if (QZone.NAME.equals(platformName)) {
                reportShareStatistics(3, useDelay);
            } else if (SinaWeibo.NAME.equals(platformName)) {
                reportShareStatistics(4, useDelay);
            }
        }
    }

    private void clearShareInProgress() {
        shareInProgress = false;
    }

    /**
     * Keeps the context given when the share started, while the refresh step in onComplete reads
     * ShareManager.this.context, which a later share may have replaced.
     */
    private class ShareActionListener implements PlatformActionListener {
        public ShareActionListener(Context context) {
            this.context = context;
        }

        private Context context;

        @Override
        public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
            // A null platform gives "", which matches no branch, so only the shared count and
            // refresh run.
            String platformName = "";
            if (null != platform) {
                platformName = platform.getName();
            }

            // 统计分享结果：平台编号，1 成功
            int sdkShareType = book.getSdkShareType();
            // WeChat friends use the friends reward, while moments, QZone and Weibo all use the
            // circle reward. The tracker codes here put SinaWeibo at 3 and QZone at 4, unlike
            // reportPlatformShare.
            if (Wechat.NAME.equals(platformName)) {

                rewardFriendsShare(context, platformName);
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 1, 1);

            } else if (WechatMoments.NAME.equals(platformName)) {
                rewardCircleShare(context, platformName);
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 2, 1);
            } else if (QZone.NAME.equals(platformName)) {
                rewardCircleShare(context, platformName);
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 4, 1);
            } else if (SinaWeibo.NAME.equals(platformName)) {
                rewardCircleShare(context, platformName);
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 3, 1);
            }
            // Counted for every completed share, including platforms that matched no branch above.
            AppUtil.getInstance().incrementSharedCount(context);

            // A DreamMoneyActivity host refreshes its coins directly; any other host gets the
            // ".refresh_task" broadcast instead. onComplete itself does not close the share
            // activity.
            if(ShareManager.this.context instanceof DreamMoneyActivity){
                ((DreamMoneyActivity)ShareManager.this.context).refreshCoinInfo();
            } else {
                Intent intent = new Intent();
                intent.setAction(".refresh_task");
                ShareManager.this.context.sendBroadcast(intent);
            }

        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            String platformName = "";
            if (null != platform) {
                platformName = platform.getName();
            }
            // 统计分享结果：平台编号，0 失败
            int sdkShareType = book.getSdkShareType();

            if (Wechat.NAME.equals(platformName)) {
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 1, 0);
            } else if (WechatMoments.NAME.equals(platformName)) {
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 2, 0);
            } else if (QZone.NAME.equals(platformName)) {
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 4, 0);
            } else if (SinaWeibo.NAME.equals(platformName)) {
                ReadingStatsTracker.getInstance().recordShare(sdkShareType, 3, 0);
            }

            // Errors and cancels finish a ShareActivity host at once, with no delay.
            closeShareActivity(context, 0);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            closeShareActivity(context, 0);
        }
    }

    /**
     * 好友分享的奖励处理
     *
     * @param context
     * @param platformName
     */
    private void rewardFriendsShare(final Context context, final String platformName) {
        // Posts wayNo 9 with the friends amount. A decrypted body of "True" including its quote
        // characters means already rewarded and only updates coinNum; any other non-empty body
        // toasts and reports; an empty body does nothing.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.SHARE_TO_FRIENDS, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!ResponseHeaderParser.hasError(response)) {
                    String body = CryptoUtil.decrypt(response.optString("Body"));
                    if (!TextUtils.isEmpty(body)) {
                        // The comparison includes the quotes, so an unquoted True falls into the
                        // reward branch.
                        if ("\"True\"".equals(body)) {
                            //已经奖励过
                            updateCoinNum(context, 0, platformName);
                        } else {
                            //奖励
                            Toast.makeText(context, R.string.ssdk_oks_share_completed, Toast.LENGTH_LONG).show();
                            reportPlatformShare(platformName, false);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", sharerId);
                params.put("deviceId", deviceId);
                params.put("wayNo", 9);//好友
                params.put("coinNum", friendsCoinNum);

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 朋友圈分享的奖励处理
     *
     * @param context
     * @param platformName
     */
    private void rewardCircleShare(final Context context, final String platformName) {
        // Same flow as rewardFriendsShare, but with wayNo 7 and the circle amount, used for
        // moments, QZone and Weibo.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.SHARE_TO_CIRCLE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!ResponseHeaderParser.hasError(response)) {
                    String body = CryptoUtil.decrypt(response.optString("Body"));
                    if (!TextUtils.isEmpty(body)) {
                        if ("\"True\"".equals(body)) {
                            //已经奖励过
                            updateCoinNum(context, 1, platformName);
                        } else {
                            //奖励
                            Toast.makeText(context, R.string.ssdk_oks_share_completed, Toast.LENGTH_LONG).show();
                            reportPlatformShare(platformName, false);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", sharerId);
                params.put("deviceId", deviceId);
                params.put("wayNo", 7);//朋友圈
                params.put("coinNum", circleCoinNum);

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Appends query parameters, each starting with &, onto SHARE_CONTENT_HTML. A book named
     * "downloadapp" selects pageType=download and any other name pageType=share; e.g. a locked
     * book ends with "&isLock=1&versions=1&series=" plus its serial number.
     */
    public String buildShareUrl(Context context, StoreBook book) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(URLS.SHARE_CONTENT_HTML);
        if ("downloadapp".equals(book.getBookName())) {
            buffer.append("&pageType=download");
        } else {
            buffer.append("&pageType=share");
        }
        //guid
        buffer.append("&guid=");
        buffer.append(book.getGUID());
        //pressId
        buffer.append("&PressID=");
        buffer.append(book.getPressID());
        //产品标识
        buffer.append("&appType=");
        buffer.append("DreamBook(HandDraw).apk");
        //bookType
        buffer.append("&bookType=");
        buffer.append(book.getBookType());
        // The screenshot URL from ARUtil is appended as pictureID without further encoding.
        String url = ARUtil.getInstance().getScreenShotsUrl(context);
        buffer.append("&picture" + "ID=");
        buffer.append(url);
        //是否加锁
        buffer.append("&isLock=");
        if (book.isSerialLock()) {
            buffer.append(1);
        } else {
            buffer.append(0);
        }
        buffer.append("&versions=");
        buffer.append(1);
        //序列
        buffer.append("&series=");
        buffer.append(book.getSerialNum());

        return buffer.toString();
    }

    /**
     * 分享逻辑统一到此处处理
     *
     * @param context
     * @param book
     * @param smallImagePath
     * @param bookUrl
     * @param platform
     */
    public void shareContent(Context context, StoreBook book, String smallImagePath, String bookUrl, String bookName, String platform) {
        // Same as shareContentWithCallback with no customize callback.
        shareContentWithCallback(context, book, smallImagePath, bookUrl, bookName, platform, null);
    }

    /**
     * Configures one OnekeyShare panel, hands it to shareBook, then fills sharerId, deviceId and
     * the reward amounts that clicks and reward requests read later.
     */
    public void shareContentWithCallback(Context context, StoreBook book, String smallImagePath, final String bookUrl, String bookName, String platform, final ShareContentCustomizeCallback shareCallback) {

        this.book = book;
        this.context = context;

        //无网络时提示网络错误
        if (null == ServiceHub.getInstance().getActiveNetwork(context)) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            this.imagePath = smallImagePath;
            final OnekeyShare oks = new OnekeyShare();

            // Inside ShareActivity the panel takes the full screen.
            if (context instanceof ShareActivity) {
                oks.setFullScreen(true);
            }

            //记录当前是否有可分享的平台
            if (oks.getPlatformSize() > 0) {
                platformAvailable = true;
            } else {
                platformAvailable = false;
            }

            //隐藏QQ平台
            oks.addHiddenPlatform(QQ.NAME);

            // title标题，微信、QQ、QQ空间等平台使用
            oks.setTitle(bookName);
            // titleUrl QQ和QQ空间跳转链接
            oks.setTitleUrl(bookUrl);
            // site是分享此内容的网站名称，仅在QQ空间使用
            oks.setSite(MXRConstant.MXR_CORP_NAME);
            // siteUrl是分享此内容的网站地址，仅在QQ空间使用
            oks.setSiteUrl(bookUrl);
            // An empty platform name leaves the choice to the panel; a non-empty one is set as the
            // target platform.
            if (!TextUtils.isEmpty(platform)) {
                oks.setPlatform(platform);
            }
            // setImagePath是本地分享图片的相对或绝对路径，不是网络或者远程图片
            if (smallImagePath != null && !smallImagePath.contains("http")) {
                oks.setImagePath(smallImagePath);
            } else {
                smallImagePath = AppUtil.getInstance().encodeUrl(smallImagePath);
                // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-in支持此字段
                oks.setImageUrl(smallImagePath);
            }

            // url仅在微信（包括好友和朋友圈）中使用
            oks.setUrl(bookUrl);
            // 启动分享的回调
            oks.setCallback(new ShareActionListener(context));

            // 启动分享GUI
            shareBook(context, book, oks);

            // Read after shareBook, so a server-text fetch started there uses its own ids rather
            // than these fields.
            this.sharerId = String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId());
            this.deviceId = UserDeviceDao.getInstance().getDeviceId(context, sharerId);
            this.friendsCoinNum = ARUtil.getInstance().getCoinNum(context, "share_friends", 30);
            this.circleCoinNum = ARUtil.getInstance().getCoinNum(context, "share_circle", 100);

            if (shareCallback != null)
                oks.setShareContentCustomizeCallback(shareCallback);
        }

    }

    /**
     * Same flow as shareContentWithCallback, but it first sets the ".share_no_upload_img"
     * preference and also calls oks.setSites().
     */
    public void shareContentNoUpload(Context context, StoreBook book, String smallImagePath, final String bookUrl, String bookName, String platform, String desc, final ShareContentCustomizeCallback shareCallback, String qrcodePath) {

        // Written before the network check, so it is set even when the share stops offline;
        // nothing here resets it.
        PreferenceUtil.putBoolean(context, ".share_no_upload_img", true);

        this.book = book;
        this.context = context;

        //无网络时提示网络错误
        if (null == ServiceHub.getInstance().getActiveNetwork(context)) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            this.imagePath = smallImagePath;
            final OnekeyShare oks = new OnekeyShare();

            if (context instanceof ShareActivity) {
                oks.setFullScreen(true);
            }

            //记录当前是否有可分享的平台
            if (oks.getPlatformSize() > 0) {
                platformAvailable = true;
            } else {
                platformAvailable = false;
            }

            //隐藏QQ平台
            oks.addHiddenPlatform(QQ.NAME);

            // title标题，微信、QQ、QQ空间等平台使用
            oks.setTitle(bookName);
            // titleUrl QQ和QQ空间跳转链接
            oks.setTitleUrl(bookUrl);
            // site是分享此内容的网站名称，仅在QQ空间使用
            oks.setSite(MXRConstant.MXR_CORP_NAME);
            oks.setSites();
            // siteUrl是分享此内容的网站地址，仅在QQ空间使用
            oks.setSiteUrl(bookUrl);
            if (!TextUtils.isEmpty(platform)) {
                oks.setPlatform(platform);
            }
            // setImagePath是本地分享图片的相对或绝对路径，不是网络或者远程图片
            if (smallImagePath != null && !smallImagePath.contains("http")) {
                oks.setImagePath(smallImagePath);
            } else {
                smallImagePath = AppUtil.getInstance().encodeUrl(smallImagePath);
                oks.setImageUrl(smallImagePath);
            }

            // url仅在微信（包括好友和朋友圈）中使用
            oks.setUrl(bookUrl);
            // 启动分享的回调
            oks.setCallback(new ShareActionListener(context));

            // 启动分享GUI
            shareBook(context, book, oks);

            this.sharerId = String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId());
            this.deviceId = UserDeviceDao.getInstance().getDeviceId(context, sharerId);
            this.friendsCoinNum = ARUtil.getInstance().getCoinNum(context, "share_friends", 30);
            this.circleCoinNum = ARUtil.getInstance().getCoinNum(context, "share_circle", 100);

            if (shareCallback != null)
                oks.setShareContentCustomizeCallback(shareCallback);
        }
    }


    /**
     * Shares the app download page with a StoreBook built in place: the name "downloadapp" makes
     * buildShareUrl choose the download page type, and sdkShareType 3 is what the stats calls
     * read.
     */
    public void shareDownloadApp(Context context, String platform) {

        EventTracker.getInstance(context).trackPressShareFromAbout();

        StoreBook book = new StoreBook();
        book.setCoverImagePath("about");
        book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        book.setBookName("downloadapp");
        book.setBookType("102");
        book.setBookPress("1");
        book.setSdkShareType(3);

        // The icon is written once, as PNG, and reused afterwards.
        if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {

            // PNG is lossless, so the quality value 100 has no effect. A failed write only prints
            // a stack trace, and the share still goes on with the same path.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(MXRConstant.APP_ROOT_PATH + "ic_launcher.png"));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The icon path has no "http", so it is set as a local image path.
        shareContent(context, book, MXRConstant.APP_ROOT_PATH + "ic_launcher.png", buildShareUrl(context, book), MXRConstant.SHARE_TITLE, platform);
    }

    /**
     * Must be called before the entry method, since showShare clears it; shareBook uses it only
     * for MessagePushContentActivity hosts. Every "<br>" is removed, e.g. "Line one<br>Line two"
     * becomes "Line oneLine two".
     */
    public void setShareText(String text) {
        shareText = text;

        if (!TextUtils.isEmpty(shareText)) {
            shareText = shareText.replaceAll("<br>", "");
        }

    }

    /**
     * Lets callers mark a share as started; closeShareActivity and the publish button set it back
     * to false.
     */
    public void setShareInProgress(boolean progress) {
        this.shareInProgress = progress;
    }

    /**
     * 资源商店的分享链接
     *
     * @param bookGuid
     * @return
     */
    public String buildBookstoreUrl(String bookGuid) {
        // Appends bookGUID and a fixed tagID=0 to the bookstore base URL; a null guid is written
        // as the text "null" by StringBuffer.append.
        StringBuffer buffer = new StringBuffer();
        buffer.append(URLS.SHARE_BOOKSTORE_HTML).append("&bookGUID=").append(bookGuid).append("&tagID=0");
        return buffer.toString();
    }

}
