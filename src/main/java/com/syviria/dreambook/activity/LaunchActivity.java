/*
 * Shows a splash screen at launch, obtains runtime permissions, then runs background setup and
 * decides when to open MainManageActivity. onCreate checks each entry of permissions; once all are
 * granted, or straight away below API 23, startApp schedules a weekly alarm, starts the request
 * queue, fires several requests, and either loads the book named in a VIEW link or calls
 * checkLoginAndNavigate directly. That method may sync books and request a device GUID. A finished
 * sync calls proceedToNextStep, which posts 1000 or 1001 to activityHandler, while a three-second
 * Timer posts 1002 or 1003 as a fallback. handleAppMessage turns these into
 * startMainWithAnimation; the fields userId, downloadedBookKey, isFirstLaunch, timeUp and timer
 * are shared by the callbacks, worker threads and the timer.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import cn.jpush.android.api.InstrumentedActivity;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.collection.DataCollectService;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.model.ExternalLinkInfo;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.ChannelReader;
import com.syviria.dreambook.util.ColorEggManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.MessageHandledTracker;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.InformationApi;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.PermissionDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Implements three callback interfaces: BookDetailLoader results for a book opened from a link,
 * GuidProvider results for the device GUID request, and IDownloadListener, whose methods are empty
 * here.
 */
public class LaunchActivity extends InstrumentedActivity implements IDownloadListener, GuidProvider.GuidCallback, BookDetailLoader.BookDetailCallback
{
    private View splashView;
    private RelativeLayout rootLayout;
    private BookInfoStore bookFileHelper;
    /**
     * Holds the JSON string from the last download-list fetch. The fetch callbacks write it, and
     * the code saves it with saveBookJson only when it is non-empty at that point, which is why
     * syncBooks resets it to "" before each fetch.
     */
    private String downloadedBookKey = "";
    /**
     * Message code that onGuid posts with the GUID in obj. It is separate from the navigation
     * codes 1000 to 1003 that handleAppMessage also handles.
     */
    private final int OPEN_BOOK = 1004;
    private final int MSG_ALIVE_TIMEOUT = 1;
    private final int MSG_NEXT_STEP = 2;
    private ActivityHandler activityHandler;
    /**
     * Wall-clock time of onCreate; handleAppMessage measures elapsed splash time from it.
     */
    private long startTime;
    /**
     * Logged-in user id as a string, which initUser sets to "0" when nobody is logged in.
     * fetchDiyBookList, checkLoginAndNavigate, onGuid and the OPEN_BOOK case all read it, so it
     * must be set before they run.
     */
    private String userId = "";

    /**
     * Holds the activity through a SoftReference, so queued messages don't keep it strongly
     * reachable; a message that arrives after the referent is cleared is dropped. It is created in
     * startApp and runs on that thread's Looper.
     */
    private static class ActivityHandler extends Handler
    {
        private SoftReference<Activity> activityRef = null;

        public ActivityHandler(Activity activity)
        {
            activityRef = new SoftReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Forwards the message only while the activity is still referenced; otherwise it is
            // ignored.
            if (activityRef != null && activityRef.get() != null)
                ((LaunchActivity) activityRef.get()).handleAppMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recorded before any other work, so the two-second minimum splash in handleAppMessage
        // counts from creation.
        startTime = System.currentTimeMillis();
        splashView = View.inflate(this, R.layout.activity_launch_layout, null);
        setContentView(splashView);
        // Runs before startApp reads the login user id, so a pending reset takes effect on this
        // launch.
        restoreUserState();
        //删除保存的外发文件
        FileObjectStore.deleteFile(this, ".file_external_book");
        initBackground();
        // From API 23 on, runtime permissions gate startApp. Older versions grant them at install,
        // so startApp runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The loop stops at the first denied permission and shows PermissionDialog instead.
            // Only when every entry is already granted does the last pass start PermissionHelper
            // with code 1000, whose callback leads to startApp. Example: with all four granted, i
            // reaches 3 and the request starts; if CAMERA (index 2) is denied, the dialog shows at
            // i = 2.
            for (int i = 0; i < permissions.length; i++)
            {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_DENIED)
                {
                    PermissionDialog permissionDialog = new PermissionDialog();
                    permissionDialog.setActivity(this);
                    permissionDialog.show(getFragmentManager(), "PermissionDialog");
                    // Returning here leaves startApp to whatever PermissionDialog does next.
                    return;
                } else if (i == permissions.length - 1)
                {
                    PermissionHelper.with(this).permissions(permissions).requestCode(1000).start();
                    return;
                }
            }
        } else
        {
            startApp();
        }
    }

    /**
     * 恢复用户状态
     */
    private void restoreUserState()
    {
        // 需要重置时，清除登录用户并重置标记
        boolean needRest = PreferenceUtil.getBoolean(LaunchActivity.this, "need_rest");
        // The stored id must be non-zero for the reset to happen. With a zero id the "need_rest"
        // flag stays set, so the reset waits for a later launch that has a stored user.
        int currentUserID = PreferenceUtil.getInt(LaunchActivity.this, "login_user_id");
        if (needRest && currentUserID != 0)
        {
            DatabaseHelper dao = DatabaseHelper.getInstance(LaunchActivity.this);
            dao.clearLoginUserId(currentUserID);
            PreferenceUtil.putBoolean(LaunchActivity.this, "need_rest", false);
        }
    }

    private final String appTypeA = "6";
    private final String appTypeB = "5";
    private boolean isFirstLaunch = false;

    /**
     * Returns null unless the intent is ACTION_VIEW with data. Otherwise the result carries the
     * "GUID" and "key" query parameters, either of which may be null. As a side effect it also
     * saves the EcunTecherOpen extra through ARUtil.
     */
    private ExternalLinkInfo parseExternalLink(Intent intent)
    {
        ExternalLinkInfo result = null;
        String intentActionStr = intent.getAction();
        if (Intent.ACTION_VIEW.equals(intentActionStr)) // 从外部链接打开
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                result = new ExternalLinkInfo();

                String guid = uri.getQueryParameter("GUID");
                String key = uri.getQueryParameter("key");
                boolean isEcunTecherOpen = intent.getBooleanExtra("EcunTecherOpen", false);
                // Saved even when the link has no GUID parameter.
                ARUtil.getInstance().saveTeacherOpen(this, isEcunTecherOpen, guid);
                result.setGuid(guid);
                result.setKey(key);
                if (guid != null && key != null)
                {
                    Log.i("Test", guid);
                    Log.i("Test", key);
                }
            }
        }
        return result;
    }

    /**
     * Nothing runs on failure, so checkLoginAndNavigate is not reached from here. Navigation then
     * relies on the three-second timer from startApp.
     */
    @Override
    public void onDetailFailed(VolleyError error)
    {
    }

    @Override
    public void onDetailSuccess(final Book book)
    {
        // Without a book or a file list URL it returns without calling checkLoginAndNavigate,
        // leaving navigation to the timer.
        if (book == null || TextUtils.isEmpty(book.getFileListURL()))
        {
            return;
        }
        bookFileHelper = new BookInfoStore();
        // When the book's stored data is already valid, the download-list fetch is skipped and the
        // book is written straight away.
        boolean isFileExists = bookFileHelper.isStoredBookValid(LaunchActivity.this, book.getGUID());
        if (!isFileExists)
        {
            // The fetch and save run on a worker thread. The result goes back to the UI thread
            // through runOnUiThread, where checkLoginAndNavigate must run.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadListLoader.fetchDownloadList(book.getGUID(), new DownloadListLoader.DownloadListCallback()
                    {
                        @Override
                        public void onListSuccess(String jsonStr)
                        {
                            if (jsonStr != null)
                            {
                                downloadedBookKey = jsonStr;
                            }
                        }

                        @Override
                        public void onListFailed(VolleyError error)
                        {
                            error.printStackTrace();
                        }
                    }, true);

                    // Saves the list only if the callback has already set a non-empty
                    // downloadedBookKey by this point.
                    if (!TextUtils.isEmpty(downloadedBookKey))
                    {
                        bookFileHelper.saveBookJson(LaunchActivity.this, book.getGUID(), downloadedBookKey);
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (book == null)
                            {
                                AppUtil.getInstance().showCustomToast(LaunchActivity.this, getString(R.string.request_failed), 1);
                            } else
                            {
                                // Stored under ".file_external_book", the same name onCreate
                                // deletes at the start of each launch.
                                FileObjectStore.writeObjectFile(LaunchActivity.this, book, ".file_external_book");
                            }
                            // After the book is stored, it continues along the same path as a
                            // launch without a link.
                            checkLoginAndNavigate();
                        }
                    });
                }
            }).start();
        } else
        {
            FileObjectStore.writeObjectFile(LaunchActivity.this, book, ".file_external_book");
            checkLoginAndNavigate();
        }
    }

    /**
     * Fetches the book list through InformationApi with the given method and key. On a non-empty
     * success, each book with handle type 1 whose stored data isn't valid has its download list
     * fetched and saved. The list is then handed to MainApplication and "InternalBookKey" becomes
     * "-1", so later checkLoginAndNavigate calls skip the sync. Success and error both end in
     * proceedToNextStep.
     */
    private void syncBooks(final SharedPreferences prefs, int method, String key)
    {
        InformationApi.getInstance().fetchInformation(new InformationApi.InformationCallback()
        {
            @Override
            public void onSuccess(ArrayList<Book> books)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (books != null && books.size() > 0)
                {
                    for (Book book : books)
                    {
                        if (book == null)
                            continue;
                        if (book.getHandleType() == 1)
                        {
                            BookInfoStore bookInfoStore = new BookInfoStore();
                            boolean isExit = bookInfoStore.isStoredBookValid(LaunchActivity.this, book.getGUID());
                            if (!isExit)
                            {
                                downloadedBookKey = "";
                                DownloadListLoader.fetchDownloadList(book.getGUID(), new DownloadListLoader.DownloadListCallback()
                                {
                                    @Override
                                    public void onListSuccess(String jsonStr)
                                    {
                                        if (jsonStr != null)
                                        {
                                            downloadedBookKey = jsonStr;
                                        }
                                    }

                                    @Override
                                    public void onListFailed(VolleyError error)
                                    {
                                        error.printStackTrace();
                                    }
                                }, true);

                                if (!TextUtils.isEmpty(downloadedBookKey))
                                    bookInfoStore.saveBookJson(LaunchActivity.this, book.getGUID(), downloadedBookKey);
                            }
                        }
                        String templateId = book.getTemplateId();
                        if (!TextUtils.isEmpty(templateId))
                        {
                            edit.putString("appType", templateId);
                            // The break ends the loop at the first book with a template id, so
                            // books after it are not checked for downloads.
                            break;
                        }
                    }
                    ((MainApplication) getApplicationContext()).setBooks(books);
                    // "-1" marks the sync as done; checkLoginAndNavigate compares against exactly
                    // this value.
                    edit.putString("InternalBookKey", "-1");
                    edit.commit();
                }

                // Called even for a null or empty list, so navigation never waits on the book
                // content.
                proceedToNextStep();

            }

            @Override
            public void onError(String errMsg)
            {
                // An error takes the same path as an empty result.
                proceedToNextStep();
            }

        }, method, key);
    }

    /**
     * 处理AppMessage 如果跳转主页超过3S，直接进入主页
     *
     * @param msg
     */
    private void handleAppMessage(Message msg)
    {
        // Codes 1000 and 1001 come from proceedToNextStep, and 1002 and 1003 from the timer. The
        // even codes are the non-first-launch cases and keep the splash up for at least two
        // seconds from onCreate. Example: a 1000 that arrives 500 ms after onCreate posts
        // startMainWithAnimation with a delay of 2000 - 500 = 1500 ms; one that arrives after 2 s
        // navigates at once.
        switch (msg.what)
        {
            // Once the timer has fired it has already posted its own 1002 or 1003 and set timeUp,
            // so a late 1000 is ignored. That keeps navigation to a single trigger.
            case 1000:
                //非首次安装走该流程
                if (!timeUp)
                {
                    // Cancelled so the timer doesn't post a second navigation message.
                    cancelTimer();
                    if (splashView != null && System.currentTimeMillis() - startTime < 2000L)
                    {
                        splashView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startMainWithAnimation();
                            }

                        }, 2000L - (System.currentTimeMillis() - startTime));
                    } else
                    {
                        startMainWithAnimation();
                    }
                }
                break;
            // The first-launch path has no minimum splash time.
            case 1001:
                // 首次安装流程
                if (!timeUp)
                {
                    cancelTimer();
                    startMainWithAnimation();
                }
                break;
            // There is no timeUp check here, because this message comes from the timer itself.
            case 1002:
                // 非首次 安装 流程
                if (splashView != null && System.currentTimeMillis() - startTime < 2000L)
                {
                    splashView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startMainWithAnimation();
                        }

                    }, 2000L - (System.currentTimeMillis() - startTime));
                } else
                {
                    startMainWithAnimation();
                }
                break;
            case 1003:
                // 首次安装流程
                startMainWithAnimation();
                break;
            // obj is the GUID that onGuid received; purchases are synced for it with the current
            // userId.
            case OPEN_BOOK:
                String guid = msg.obj.toString();
                PurchaseCache.getInstance().syncFromServer(guid, userId, true, null);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the default launch drawable when the publish id is "0" or there is no local image path
     * for it; otherwise it decodes the image file. It needs setContentView to have run first,
     * because it looks up rl_root.
     */
    private void initBackground()
    {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        String currentBook = ARUtil.getInstance().getPublishId(this);
        if ("0".equals(currentBook))
        {
            rootLayout.setBackgroundResource(R.drawable.launch);
        } else
        {
            String filePath = AppUtil.getInstance().getLocalImagePath(this, currentBook);
            if (TextUtils.isEmpty(filePath))
            {
                rootLayout.setBackgroundResource(R.drawable.launch);
            } else
            {
                // If the file can't be decoded, createFromPath returns null and the layout ends up
                // with no background.
                rootLayout.setBackgroundDrawable(Drawable.createFromPath(filePath));
            }
        }
    }

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in an int, so the int product does not
     * overflow before it widens to long.
     */
    private final long oneWeekTimeOut = 7 * 24 * 60 * 60 * 1000;
    private AlarmManager alarmManager;

    /**
     * Each launch replaces the pending broadcast through FLAG_CANCEL_CURRENT and re-arms the
     * alarm. The first firing is therefore one week after the latest launch, then weekly after
     * that, waking the device because of RTC_WAKEUP.
     */
    private void scheduleWeeklyNotification()
    {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentWeekly = new Intent();
        // The broadcast carries only this action; whichever receiver is registered for it handles
        // the notification.
        intentWeekly.setAction("action_custom_notification");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(LaunchActivity.this, 0, intentWeekly, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + oneWeekTimeOut,
                oneWeekTimeOut, pendingIntent);

    }

    /**
     * Reached from onCreate below API 23, from the permission callback, or from onActivityResult
     * after the overlay settings screen. The order matters: the queue starts before any request is
     * added, and initUser sets userId before fetchDiyBookList uses it. activityHandler also exists
     * before the link check or sync can post to it.
     */
    private void startApp()
    {
        scheduleWeeklyNotification();
        ((MainApplication) getApplicationContext()).registerConnectionReceiver();
        // 1.启动网络队列
        RequestQueueManager.getInstance().initQueue(LaunchActivity.this.getApplicationContext());
        // All requests added below go into this queue.
        RequestQueueManager.getInstance().startQueue();

        //获取用户信息
        if (ARUtil.getInstance().getIpAndPosition(this))
        {
            // Runs only while ARUtil's flag is set; fetchIpPosition clears it once the server
            // answers with "true".
            int currentUserId = DatabaseHelper.getInstance(this).findLoginUserId();
            MessageHandledTracker.handleMessage(this, String.valueOf(currentUserId));
            final String deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(currentUserId));
            // Without a stored device id for the user, no request is sent.
            if (!TextUtils.isEmpty(deviceId))
            {
                fetchIpPosition(deviceId);
            }
        }

        //获取当前用户的当前金币数量
        fetchGiftCoinNum();
        // Must come before fetchDiyBookList, because that method encodes userId into its URL.
        initUser();
        //获取服务器上的DIY绘本列表
        fetchDiyBookList();
        // Created before the link check and checkLoginAndNavigate, because proceedToNextStep,
        // onGuid and the timer send nothing while the handler is null.
        activityHandler = new ActivityHandler(LaunchActivity.this);
        //读取渠道号，GUID请求要用
        ((MainApplication) getApplicationContext()).loadChannel(LaunchActivity.this);
        //判断是否是外链进入
        externalLinkInfo = parseExternalLink(getIntent());
        // A link with a GUID loads the book details first, and onDetailSuccess then calls
        // checkLoginAndNavigate. A link that has only a key still reaches checkLoginAndNavigate
        // here, which uses that key.
        if (externalLinkInfo != null && !TextUtils.isEmpty(externalLinkInfo.getGuid()))
        {
            BookDetailLoader.fetchBookDetail(externalLinkInfo.getGuid(), LaunchActivity.this, false);
        } else
        {
            checkLoginAndNavigate();
        }
        // 上报当前用户信息
        AppUtil.getInstance().reportCurrentUser(LaunchActivity.this);
        // 通知数据后台服务
        DataCollectService.startAction(LaunchActivity.this, 1);
        // 注册定时器
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread three seconds after scheduling, unless
                // cancelTimer ran first. Setting timeUp makes handleAppMessage ignore a later 1000
                // or 1001, and sending through activityHandler moves navigation onto the handler's
                // thread.
                timeUp = true;
                // Recomputed here because checkLoginAndNavigate, which also sets it, may not have
                // run yet.
                isFirstLaunch = AppUtil.getInstance().isFirstIn(LaunchActivity.this);
                if (!isFirstLaunch)
                {
                    if (activityHandler != null)
                    {
                        activityHandler.sendEmptyMessage(1002);
                    }
                } else
                {
                    if (activityHandler != null)
                    {
                        activityHandler.sendEmptyMessage(1003);
                    }
                }
            }
        }, 1000 * 3);

    }

    /**
     * Guid 的错误回调
     *
     * @param log
     */
    @Override
    public void onError2(String log)
    {
        // 错误回调并打印日志
        Logger.logDebug(log);
    }

    // 绑定设备成功后的处理
    private Handler mainHandler = new Handler()
    {
        // Only message 1, sent after a successful bind, is acted on. The 2 that bindDevice sends
        // for a non-zero ErrCode falls through to default.
        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                switch (msg.what)
                {
                    case 1:
                        ARUtil.getInstance().saveCopyGold(LaunchActivity.this, 2);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    // 将用户和设备进行绑定
    public void bindDevice(final String userId, final String deviceId)
    {
        // POSTs the user and device ids; getBody builds the body from the captured finals when
        // Volley sends the request. A reply passes only if hasError is false and its Header's
        // ErrCode parses. A JSONException is only printed, and network errors are only logged.
        EncodedJsonRequest request = new EncodedJsonRequest(com.android.volley.Request.Method.POST,
                URLS.BIND_DEVICE, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (!ResponseHeaderParser.hasError(response))
                {
                    String Header = response.optString("Header");
                    try
                    {
                        // ErrCode sits in a JSON object that is itself stored as a string under
                        // "Header". It is parsed twice: first into an object, then into an int.
                        int ErrCode = Integer.parseInt(new JSONObject(Header).getString("ErrCode"));
                        if (ErrCode == 0)
                        {
                            mainHandler.sendEmptyMessage(1);
                        } else
                        {
                            mainHandler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.logDebug("error");
            }
        })
        {

            @Override
            public byte[] getBody()
            {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * 读取内部书籍配置，必要时同步书籍并上报安装信息
     */
    private void checkLoginAndNavigate()
    {
        // Reads "InternalBookKey" to decide whether a sync is still needed. Once it is "-1", the
        // only work is resetting appType "6" or "5" to "1". Otherwise it syncs books and,
        // depending on whether a device id is stored for userId, either reports the install and
        // requests a GUID or syncs purchases.
        SharedPreferences sharedPreferences = getSharedPreferences("", MODE_PRIVATE);
        isFirstLaunch = AppUtil.getInstance().isFirstIn(this);
        //渠道号
        String authority = ChannelReader.getApkComment(this);
        if (TextUtils.isEmpty(authority))
        {
            authority = "";
        }

        // Until a sync has succeeded, the key defaults to the encrypted channel string, so that is
        // what gets sent to syncBooks.
        String appKey = sharedPreferences.getString("InternalBookKey", CryptoUtil.encryptToString(authority, true));
        // Nothing in this branch posts 1000 or 1001, so the three-second timer handles navigation.
        if (!TextUtils.isEmpty(appKey) && ("-1").equals(appKey))
        {
            String appType = sharedPreferences.getString("appType", "1");
            if (appType.equals(appTypeA) || appType.equals(appTypeB))
            {
                sharedPreferences.edit().putString("appType", "1").commit();
            }
        } else
        {

            int method = 2;
            String key;
            // A key from the launch link takes precedence over the stored or channel-derived key.
            if (externalLinkInfo != null && !TextUtils.isEmpty(externalLinkInfo.getKey()))
            {
                key = externalLinkInfo.getKey();
            } else
            {
                key = appKey;
            }
            syncBooks(sharedPreferences, method, key);
            final String deviceId = UserDeviceDao.getInstance().getDeviceId(this, userId);
            // No stored device id for this user means install statistics are posted and a GUID is
            // requested. onGuid later stores the GUID as the device id.
            if (TextUtils.isEmpty(deviceId))
            {
                postInstallStatistic(authority);

                // Business Analysis
                {
                    String GUID = "2";
                    // The activity passes itself, so the result comes back through GuidCallback to
                    // onGuid or onError2.
                    ServiceHub.getInstance().requestGuid(this, GUID, AppUtil.getInstance().getDeviceInfo());
                }
            } else
            {
                // With a known device id, purchases are synced at once; for a new GUID, onGuid
                // triggers the same call through the OPEN_BOOK message.
                PurchaseCache.getInstance().syncFromServer(deviceId, userId, true, null);
            }
        }
    }

    /**
     * 安装渠道统计
     *
     * @param authority
     */
    private void postInstallStatistic(final String authority)
    {
        // The result is ignored and errors are only logged. The body reports the channel string as
        // sourceID, with sourceType "1".
        EncodedJsonRequest request = new EncodedJsonRequest(com.android.volley.Request.Method.POST,
                URLS.STATISTIC_INSTALL, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.logDebug("error");
            }
        })
        {
            @Override
            public byte[] getBody()
            {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("sourceID", authority);
                params.put("sourceType", "1");
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 根据设备ID请求IP和位置信息
     *
     * @param deviceId
     */
    private void fetchIpPosition(String deviceId)
    {
        // Sends the device id as a query parameter. A reply that contains "true" clears ARUtil's
        // flag, so startApp stops making this request on later launches; any other reply or an
        // error leaves the flag set and the request repeats.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URLS.IP_AND_POSITION + "?" + "deviceId" + "=" + deviceId, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String positionAndIp)
            {
                // A substring test, so "true" anywhere in the reply counts.
                if (!TextUtils.isEmpty(positionAndIp) && positionAndIp.contains("true"))
                    ARUtil.getInstance().saveIpAndPosition(LaunchActivity.this, false);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.logVolleyError(error, URLS.IP_AND_POSITION);
            }
        });
        RequestQueueManager.getInstance().addRequest(stringRequest);
    }


    /**
     * 回到主UI线程 传递消息
     */
    private void proceedToNextStep()
    {
        //如果是非首次安装
        if (!isFirstLaunch)
        {
            //如果广告没有展示，则展示Egg
            if (!adShown)
            {
                // 展示彩蛋
                ColorEggManager.getInstance().showNextEgg(this);
            }
            // Posting through activityHandler moves navigation to the handler's thread. If the
            // activity has already been destroyed, the handler is null and nothing is sent.
            // isFirstLaunch was set by checkLoginAndNavigate before it started the sync.
            if (activityHandler != null)
            {
                //入主页面，handleAppMessage
                activityHandler.sendEmptyMessage(1000);
            }
            //首次安装
        } else
        {
            // The first launch skips the egg and the minimum splash time.
            if (activityHandler != null)
            {
                //入主页面，handleAppMessage
                activityHandler.sendEmptyMessage(1001);
            }
        }
    }

    /**
     * 进入主界面的动画
     */
    private void startMainWithAnimation()
    {
        // Closes the database helper before leaving, then fades the splash from alpha 1.0 to 0.8
        // over 200 ms. MainManageActivity opens only when the fade ends.
        DatabaseHelper.getInstance(this).close();
        //主界面展示之前，做的动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(splashView, "alpha", new float[]{1.0F, 0.8F});
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Reuses the launch intent, retargeted at MainManageActivity, so its action, data
                // and extras, including a VIEW link, carry over.
                Intent intent = getIntent();
                if (intent != null)
                {
                    intent.setClass(LaunchActivity.this, MainManageActivity.class);
                } else
                {
                    intent = new Intent(LaunchActivity.this, MainManageActivity.class);
                }
                startActivity(intent);
                // Passing 0, 0 turns off the window transition, so the fade is the only visible
                // change.
                LaunchActivity.this.overridePendingTransition(0, 0);
                // Finishing removes the splash from the back stack.
                LaunchActivity.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
        animator.start();

    }

    /**
     * 初始化用户
     */
    private void initUser()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        // A login user id of 0 becomes "0", which marks that no user is logged in.
        String user_ID = helper.findLoginUserId() + "";
        userId = user_ID;
        if (user_ID.equals("0"))
        {
            //是否已经登录过
            boolean isloginSuccess = AppUtil.getInstance().isLoggedIn(this);
            // Only when nobody has ever logged in and no local user exists is a placeholder user
            // with id 0 stored. It is marked logged in with isRealLogin set to 0.
            if (!isloginSuccess && !UserDeviceDao.getInstance().hasLocalUser(this))
            {
                // 暂时按登录处理逻辑
                User user = new User();
                user.setLogin(true);
                user.setUserID(0);
                user.setIsRealLogin(0);
                helper.mergeUser(user);
            }
        }
    }

    private void fetchGiftCoinNum()
    {
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_GIFT_COIN_NUM, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (!ResponseHeaderParser.hasError(response))
                {
                    String body = response.optString("Body");
                    // The Body field holds ciphertext; despite its name, encryptedBody holds the
                    // decrypted JSON text.
                    String encryptedBody = CryptoUtil.decrypt(body);
                    try
                    {
                        JSONObject json = new JSONObject(encryptedBody);
                        // In the order saveCoinNum reads them; -1 for an amount the reply leaves out.
                        int[] coinNums = {json.optInt("register", -1), json.optInt("tpos", -1), json.optInt("share_friends", -1),
                                json.optInt("share_circle", -1), json.optInt("qrcode", -1)};
                        // A parse failure only prints the trace and leaves the stored amounts
                        // unchanged.
                        ARUtil.getInstance().saveCoinNum(LaunchActivity.this, coinNums);
                    } catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.logVolleyError(error, URLS.GET_GIFT_COIN_NUM);
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 获取DIY绘本列表
     */
    private void fetchDiyBookList()
    {
        // The URL ends with the Base64 of the encrypted userId. A fastjson parse error is
        // swallowed, so local load states stay as they are.
        EncodedJsonRequest request = new EncodedJsonRequest(com.android.volley.Request.Method.GET, URLS.GET_DIYBOOK_LIST + Base64.encode(CryptoUtil.encryptToBytes(userId, true)), null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (!ResponseHeaderParser.hasError(response))
                {
                    String body = response.optString("Body");
                    String encryptedBody = CryptoUtil.decrypt(body);
                    try
                    {
                        List<DIYBook> diyBooks = JSON.parseArray(encryptedBody, DIYBook.class);
                        updateDiyBooks(diyBooks);
                    } catch (com.alibaba.fastjson.JSONException e1)
                    {
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Handles only request code 1000. On a grant at API 23 or above, if overlay permission is
     * missing and a settings screen resolves, it opens that screen with code 1003, and
     * onActivityResult starts the app. In every other grant case startApp runs directly.
     */
    private PermissionCallback permissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted(int requestCode, List<String> perm)
        {
            if (requestCode == 1000)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.canDrawOverlays(getApplicationContext()))
                    {
                        //启动Activity让用户授权
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            startActivityForResult(intent, 1003);
                        } else
                        {
                            startApp();
                        }
                    } else
                    {
                        startApp();
                    }
                } else
                {
                    startApp();
                }
            }
        }

        @Override
        public void onDenied(int requestCode, List<String> perm)
        {
            if (requestCode == 1000)
            {
                // The two checks test opposite results of shouldShowRationale, so exactly one
                // dialog shows. false leads to a dialog that asks again; true leads to one that
                // opens the app settings.
                if (!PermissionHelper.shouldShowRationale(LaunchActivity.this, perm))//没有禁止弹出权限框在这里做一次整体的判断
                {
                    DialogFactory.buildDefaultDialog(LaunchActivity.this).getBuilder().cancelable(false).canceledOnTouchOutside(false).title(R.string.title_dialog_tips)
                            .titleGravity(GravityEnum.START)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_failed_centent)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    // Requested again with code 1000, so the result returns to
                                    // this same callback.
                                    PermissionHelper.with(LaunchActivity.this).requestCode(1000).permissions(permissions).start();
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }

                if (PermissionHelper.shouldShowRationale(LaunchActivity.this, perm))//禁止弹出权限框在这里做一次没有禁止弹出判断
                {
                    DialogFactory.buildDefaultDialog(LaunchActivity.this).getBuilder().cancelable(false).canceledOnTouchOutside(false).title(R.string.title_dialog)
                            .titleGravity(GravityEnum.START)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_failed)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // The activity finishes right after opening settings, so the
                                    // app only continues on a later launch once the permissions
                                    // are granted.
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                    finish();//没有权限应用不能运行自动退出
                                }
                            })
                            .negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper matches the result to the request and calls permissionCallback's
        // onGranted or onDenied.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    /**
     * Checked in this order by the loop in onCreate, and requested again from the denial dialog.
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };


    private boolean adShown = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Starts the app after the overlay settings screen, whatever the result code and
            // whether or not overlay permission was granted.
            case 1003:
                startApp();
                break;
        }
    }

    @Override
    protected void onPause()
    {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Drops pending messages and clears the handler; proceedToNextStep, the timer task and
        // onGuid check for null and send nothing after this.
        if (activityHandler != null)
        {
            activityHandler.removeCallbacksAndMessages(null);
            activityHandler = null;
        }
        super.onDestroy();
    }

    /**
     * 是否超时的标记 ture 为是
     */
    private boolean timeUp = false;
    /**
     * 定时器
     */
    private Timer timer = new Timer();

    /**
     * 取消定时器
     */
    private void cancelTimer()
    {
        // Timer.cancel discards scheduled tasks but lets a task that is already running finish.
        // Setting the field to null makes repeated calls do nothing.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * For each server DIY book already in the local database whose server status is not 2, the
     * local load state is set to 3. Example: status 1 for a stored book sets state 3; status 2
     * leaves it alone; books not stored locally are skipped. A null or empty list does nothing.
     */
    public void updateDiyBooks(List<DIYBook> diyBooks)
    {
        if (diyBooks == null || diyBooks.size() == 0)
            return;
        //本地已有且服务器状态不为2时，更新本地状态
        for (DIYBook book : diyBooks)
        {
            if (DatabaseHelper.getInstance(this).findBookByGuid(book.getBookGUID()) != null)
            {
                if (book.getBookStatus() != 2)
                {
                    DatabaseHelper.getInstance(this).updateLoadState(book.getBookGUID(), 3);
                }
            }
        }
    }

    /**
     * These listener methods are empty, so download events have no effect in this activity.
     */
    @Override
    public void onDownloadSuccessful(LoadInfor loadInfo)
    {
    }

    @Override
    public void onDownLoading(LoadInfor loadInfo)
    {
    }

    @Override
    public void onUpdateQueueView()
    {
    }

    /**
     * A null GUID is ignored. Otherwise it posts OPEN_BOOK so the purchase sync runs on the
     * handler's thread, and stores the GUID as the device id for userId. It binds the device only
     * for a real user id with a copy-gold count of 1.
     */
    @Override
    public void onGuid(String guid)
    {

        if (guid != null)
        {
            if (activityHandler != null)
            {
                Message message = activityHandler.obtainMessage();
                message.obj = guid;
                message.what = OPEN_BOOK;
                message.sendToTarget();
            }

            // Once stored, later launches take the known-device branch in checkLoginAndNavigate,
            // skipping the install statistics and the GUID request.
            UserDeviceDao.getInstance().updateDeviceId(this, userId, guid);
            // 已登录用户需要时把userId和guid发送给服务器进行绑定
            if (!"0".equals(userId) && ARUtil.getInstance().getCopyGoldCount(this) == 1)
            {
                bindDevice(userId, guid);
            }
        }

    }

    /**
     * Set in startApp from the launch intent and read by checkLoginAndNavigate for the key. It
     * stays null without a VIEW link.
     */
    private ExternalLinkInfo externalLinkInfo;
}
