/*
 * Acts as a singleton front end for a screen-recording SDK: static entry points such as setup,
 * onPause, onResume and the key-based get and set methods all route to one lazily created
 * instance. Native code reports back through postEventFromNative, which sends recording and
 * screenshot results to ResultDispatcher and queues every other code on EventHandler2.
 * EventHandler2 runs setup steps and recording control, and forwards UI requests to Invoker as
 * intents tagged with "__function_code__". setup must run first, because it stores the context
 * that path, toolbar and whitelist code depend on. Recording only becomes active after native init
 * reports status 0, and native init runs only on armeabi-v7a.
 */
package net.qualeren.sdk.shareplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import qualeren.sharep.whitelist.WhitelistManager;
import qualeren.sharep.game.GameLifecycleCallbacks;
import qualeren.sharep.update.Updater;

import com.aipai.recnow.RecNow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.qualeren.protocols.SDcardUtils;
import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.listener.ActionListener;
import net.qualeren.sdk.shareplus.util.ImageHelper;

public class SharePlus {
    static final String TAG = SharePlus.class.getName();

    // tag actions
    public static final int ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_SDK      = 520;

    /**
     * Handler message codes for recording control; EventHandler2 maps each one to the matching
     * record method, and that method does nothing until native init has enabled the instance.
     */
    public static final int ACTION_START_RECORD         = 514;
    public static final int ACTION_STOP_RECORD          = 515;
    public static final int ACTION_PAUSE_RECORD         = 132;
    public static final int ACTION_RESUME_RECORD        = 517;

    /**
     * Handler code that attaches a single AddonResultListener to ResultDispatcher; later messages
     * with this code reuse the existing listener.
     */
    public static final int ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_ADDON     = 519;

    // debug functions
    private static final int ACTION_SHOW_TEST_TOOLBAR       = 512;
    /**
     * Debug handler code that removes perf.mp4 from the temp directory.
     */
    private static final int ACTION_DELETE_PERF_TEST_FILE   = 513;


    // jni results
    private static final int RESULT_NATIVE_INIT_COMPLETED   = 341;

    // jni keys
    private static final int KEY_PACKAGE_NAME               = 121;
    /**
     * Keys for the static accessors; an accessor ignores any key it has no case for, so setters do
     * nothing and getters return their default of "", 0 or false.
     */
    private static final int KEY_STRIDE                     = 129;
    private static final int KEY_VIDEO_PATH                 = 130;
    private static final int KEY_VERSION_SDK                = 131;
    private static final int KEY_READ_MODE                  = 132;
    private static final int KEY_RAW_PATH                   = 133;
    private static final int KEY_TEMP_PATH                  = 134;
    private static final int KEY_PICTURE_PATH               = 135;
    private static final int KEY_CURRENT_VIDEO_PATH         = 136;
    private static final int KEY_CURRENT_PICTURE_PATH       = 137;
    private static final int KEY_IS_DEVICE_SUPPORTED        = 128;
    private static final int KEY_UPDATE_ENABLED             = 149;
    private static final int KEY_TOOLBAR_ENABLED            = 150;
    private static final int KEY_VIDEO_STORE_ENABLED        = 151;
    private static final int KEY_VIDEO_QUALITY              = 152;

    /**
     * Null until _setup succeeds; while it is null the path helpers return "" and getDevice
     * returns null.
     */
    private Context mContext;                   // application context
    private ActionListener mListener = null;
    private JMediaPlus mMediaPlus  = null;
    private WhitelistManager mDevice = null;
    /**
     * Set to true only in onNativeInitCompleted with status 0; it gates the record methods,
     * listener registration and the native pause and resume calls.
     */
    private boolean mIsEnabled = false;
    /**
     * These three flags start true and are overwritten by extractParameters or setBoolean; they
     * are read by checkUpdate, showToolbar and showVideoStore.
     */
    private boolean mUpdateEnabled = true;
    private boolean mToolbarEnabled = true;
    private boolean mVideoStoreEnabled = true;
    private RecorderControlPanel mToolbar = null;
    /**
     * Holds the last path handed out for KEY_VIDEO_PATH; checkVideoPath falls back to it when a
     * caller passes a null or empty path.
     */
    private String mVideoPath = "";
    private String mPicturePath = "";
    /**
     * Stored as given with no range check; only setInteger and getInteger touch it.
     */
    private int mVideoQuality = 0;
    private boolean mUpdateSilent = true;
    private int mGameId;
    private Updater mUpdater = null;
    /**
     * Created on the first getInstance call; the static accessors and native callbacks all share
     * it.
     */
    private static SharePlus instance;
    private GameLifecycleCallbacks mActivityLifecycleListener;
    private boolean mDebugEnabled = false;
    /**
     * Limits update checks: each checkUpdate call decrements it, so a value of 3 goes to 2, 1, 0,
     * and the fourth request is dropped.
     */
    private int mUpdateCounts = 3;

    /**
     * Binds the event handler to the calling thread's looper if it has one, else to the main
     * looper; if neither exists the handler stays null and postEventFromNative silently drops
     * handler-bound events.
     */
    private SharePlus() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler2(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler2(looper);
        } else {
            mEventHandler = null;
        }
    }

    // native functions
    static private native void nativeInit();
    static private native void nativeOnInit(int status);
    static private native void nativeOnPause();
    static private native void nativeOnResume();
    static private native void nativeRelease();
    /**
     * These wrappers call into JNI only on armeabi-v7a; on every other ABI they do nothing, which
     * matches _setup refusing to start native init there.
     */
    static private void _nativeInit() {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            nativeInit();
    }
    static private void _nativeOnInit(int status) {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            nativeOnInit(status);
    }
    static private void _nativeOnPause() {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            nativeOnPause();
    }
    /**
     * On unsupported ABIs a resume falls back to showing the toolbar, because no native side
     * exists to react.
     */
    static private void _nativeOnResume() {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            nativeOnResume();
        else
            SharePlus.getInstance().showToolbar();
    }
    static private void _nativeRelease() {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
            nativeRelease();
    }

    /**
     * SharePlus singleton.
     *
     * @return     The singleton of SharePlus
     */
    static public SharePlus getInstance() {
        if (instance == null)
            instance = new SharePlus();
        return instance;
    }

    /**
     * Lazily creates the one JMediaPlus that the record methods, takeScreenshot and
     * MediaPlusActionListener all share.
     */
    public JMediaPlus getMediaPlus() {
        if (mMediaPlus == null) {
            mMediaPlus = new JMediaPlus();
        }
        return mMediaPlus;
    }

    /**
     * Set up. Initialize internal data
     * @param context Application
     * @param parameters Some parameters
     * @param listener Initialize callback
     */
    static public void setup(Application context, Bundle parameters, RecNow.OnInitListener listener) {
        // The instance method returns silently on a null context or bundle, so no init callback
        // fires in that case.
        getInstance()._setup(context, parameters, listener);

    }
    /**
     * Set up. Initialize internal data
     * @param context Application
     * @param parameters Some parameters
     */
    static public void setup(Application context, Bundle parameters) {
        setup(context, parameters, null);
    }

    /**
     * Teardown
     */
    static public void teardown() {
        // Only the native side is released; Java state such as mIsEnabled and the registered
        // lifecycle callbacks is left as it is.
        _nativeRelease();
    }

    /**
     * Native pause is forwarded only after a successful native init.
     */
    static public void onPause() {
        if (getInstance().isEnabled())
            _nativeOnPause();
    }

    /**
     * When not enabled, the toolbar is shown directly; showToolbar still honours the toolbar flag,
     * so a hidden bar stays hidden.
     */
    static public void onResume() {
        if (getInstance().isEnabled())
            _nativeOnResume();
        else
            getInstance().showToolbar();
    }

    /**
     * The toolbar key goes through enableToolbar or disableToolbar so the addon is also notified;
     * the other two keys only store flags that are read later.
     */
    static public void setBoolean(int key, boolean value) {
        switch (key) {
            case KEY_TOOLBAR_ENABLED:
                if (value)
                    getInstance().enableToolbar();
                else
                    getInstance().disableToolbar();
                break;
            case KEY_UPDATE_ENABLED:
                getInstance().mUpdateEnabled = value;
                break;
            case KEY_VIDEO_STORE_ENABLED:
                getInstance().mVideoStoreEnabled = value;
                break;
        }
    }

    /**
     * Only KEY_IS_DEVICE_SUPPORTED is answered; it is the debug flag or the whitelist verdict.
     */
    static public boolean getBoolean(int key) {
        boolean value = false;
        switch (key) {
            case KEY_IS_DEVICE_SUPPORTED:
                value = getInstance().isDeviceSupported();
                break;
        }
        return value;
    }

    /**
     * Only the video quality key is handled, and the value is stored without validation.
     */
    static public void setInteger(int key, int value) {
        switch (key) {
            case KEY_VIDEO_QUALITY:
                SharePlus.instance.setVideoQuality(value);
                break;
        }
    }

    static public int getInteger(int key) {
        int value = 0;
        switch (key) {
            case KEY_VERSION_SDK:
                // Reports the platform API level of the running device.
                value = android.os.Build.VERSION.SDK_INT;
                break;
            case KEY_VIDEO_QUALITY:
                value = SharePlus.instance.getVideoQuality();
                break;
        }
        return value;
    }

    /**
     * KEY_VIDEO_PATH and KEY_PICTURE_PATH build a fresh timestamped path and remember it, so a
     * later CURRENT key returns that same path; raw and temp paths are not remembered. For
     * example, a video request gives .../shareplus/<package>/video/VID_<yyyyMMdd>_<HHmmss>.mp4.
     */
    static public String getString(int key) {
        String value = "";
        switch (key) {
            case KEY_PACKAGE_NAME:
                value = getInstance().getPackageName();
                break;
            case KEY_VIDEO_PATH:
                SharePlus.instance.mVideoPath = getInstance().getFilePath("mp4");
                value = SharePlus.instance.mVideoPath;
                break;
            case KEY_PICTURE_PATH:
                SharePlus.instance.mPicturePath = getInstance().getPicturePath("jpg");
                value = SharePlus.instance.mPicturePath;
                break;
            // Returns "" until a KEY_VIDEO_PATH request has been made.
            case KEY_CURRENT_VIDEO_PATH:
                value = SharePlus.instance.mVideoPath;
                break;
            case KEY_CURRENT_PICTURE_PATH:
                value = SharePlus.instance.mPicturePath;
                break;
            case KEY_RAW_PATH:
                value = getInstance().getFilePath("raw");
                break;
            case KEY_TEMP_PATH:
                value = getInstance().getTempDirectory();
                break;
        }
        return value;
    }

    /**
     * Called both from native code and from Java itself, for example by _setup, to queue work on
     * the handler; sendMessage only enqueues, so the work runs later on the handler's looper.
     */
    static public void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        Log.d(TAG, "notify from native: " + what + ", " + arg1 + ", " + arg2);

        // record and screenshot results go to the result dispatcher, the rest to the event handler
        if (what == 97 ||
                what == 98 ||
                what == 99 ||
                what == 100 ||
                what == 101 ||
                what == 113 ||
                what == 114) {
            // Result codes bypass the handler and go to ResultDispatcher, which fans them out to
            // the listeners registered through codes 519 and 520.
            ResultDispatcher.getInstance().postEvent(what, arg1, arg2, obj);
        } else {
            Handler handler = SharePlus.getInstance().mEventHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(what, arg1, arg2, obj);
                handler.sendMessage(message);
            }
        }
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * The debug flag short-circuits the whitelist check; before setup getDevice returns null, so
     * the answer is false unless debug is on.
     */
    public boolean isDeviceSupported() {
        boolean enabled = mDebugEnabled;
        if (!enabled) {
            WhitelistManager device = SharePlus.getInstance().getDevice();
            if (device != null)
                enabled = device.isEnabled();
        }

        return enabled;
    }

    public void setOnInitListener(RecNow.OnInitListener listener) {
        mOnInitListener = listener;
    }

    // set parameters
    private void _setup(Application context, Bundle parameters, RecNow.OnInitListener listener) {
        Log.d(TAG, "SharePlus::_setup");
        // A null context or bundle returns with no callback and no logging beyond the entry line.
        if (context == null || parameters == null)
            return;

        // check context, must be Application
        if (!(context instanceof Application)) {
            Log.e(TAG, "context is not a instance of Application");
            return;
        }

        mContext = context;
        mOnInitListener = listener;

        // register lifecycle callback listener
        registerActivityLifecycleCallbacks(context, parameters);

        // Must come before the ABI check below, because showToolbar there depends on the "hidebar"
        // value read here.
        extractParameters(parameters);

        // initialize some internal data, like image helper
        ImageHelper.setContext(context);

        Log.d(TAG, "CPU_ABI:" + Build.CPU_ABI);
        // On other ABIs native init never runs, so mIsEnabled stays false and the init listener is
        // never called.
        if (!Build.CPU_ABI.equals("armeabi-v7a")) {
            Log.e(TAG, "only supported CPU_ABI:armeabi-v7a");
            showToolbar();
            return;
        }

        // native init
        postEventFromNative(129, 0, 0, null);

        // check update
        postEventFromNative(70, 0, 0, null);

        // fetch white list
        postEventFromNative(86, 0, 0, null);

        Log.d(TAG, "SharePlus::_setup done");
    }

    /**
     * Missing keys take the defaults shown; a missing "gameid" yields 0 from Bundle.getInt.
     */
    private void extractParameters(Bundle parameters) {
        mToolbarEnabled = !parameters.getBoolean("hidebar", false);
        mUpdateSilent = parameters.getBoolean("update-silent", true);
        mUpdateEnabled = parameters.getBoolean("update-enable", true);
        mDebugEnabled = parameters.getBoolean("debug-enable", false);
        mGameId = parameters.getInt("gameid");
    }

    /**
     * The null check keeps a repeated setup from registering twice; the platform API used here
     * requires API level 14.
     */
    private void registerActivityLifecycleCallbacks(Application application, Bundle bundle) {
        if (mActivityLifecycleListener == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            mActivityLifecycleListener = new GameLifecycleCallbacks(bundle);
            application.registerActivityLifecycleCallbacks(mActivityLifecycleListener);
        }
    }

    /**
     * The field is not cleared here, so a later register call will not register again.
     */
    private void unregisterActivityLifecycleCallbacks(Application application) {
        if (mActivityLifecycleListener != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleListener);
        }
    }

    // callback when native init is completed
    private void onNativeInitCompleted(int status) {
        Log.d(TAG, "onNativeInitCompleted: " + status);
        if (status == 0) {
            Log.d(TAG, "native initialize ok");
            mIsEnabled = true;
        } else {
            Log.e(TAG, "native initialize error: " + status);
        }

        // notify user and native init completed
        if (mOnInitListener != null)
            mOnInitListener.onInit(status);

        _nativeOnInit(status);
    }

    /**
     * Ignored until enabled; the null check means repeated code-520 messages never add a second
     * listener to ResultDispatcher.
     */
    private void registerMediaPlusResultListenerForSDK() {
        Log.d(TAG, "registerMediaPlusResultListenerForSDK");

        if (!mIsEnabled) {
            Log.e(TAG, "device not ready");
            return;
        }

        if (mResultListenerForSDK == null) {
            mResultListenerForSDK = new RecNowResultListener();
            ResultDispatcher.getInstance().addResultListener(mResultListenerForSDK);
        }
    }

    private void registerMediaPlusResultListenerForAddon() {
        Log.d(TAG, "registerMediaPlusResultListenerForAddon");

        if (!mIsEnabled) {
            Log.e(TAG, "device not ready");
            return;
        }

        if (mResultListenerForAddon == null) {
            mResultListenerForAddon = new AddonResultListener();
            ResultDispatcher.getInstance().addResultListener(mResultListenerForAddon);
        }
    }


    /**
     * Hands the addon a MediaPlusActionListener through function code 69 so it can drive
     * recording; the request is dropped until native init succeeds.
     */
    private void registerMediaPlusActionListener() {
        Log.d(TAG, "registerMediaPlusActionListener");

        if (!mIsEnabled) {
            Log.e(TAG, "device not ready");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 69);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, getMediaPlusListener());
    }

    /**
     * Created once and wrapping the same JMediaPlus as the record methods, so addon-driven and
     * direct recording share one recorder.
     */
    private ActionListener getMediaPlusListener() {
        if (mListener == null) {
            mListener = new MediaPlusActionListener(getMediaPlus());
        }
        return mListener;
    }

    /**
     * The handler is set in the constructor; the listeners below are filled by setup and by the
     * register methods.
     */
    private EventHandler2 mEventHandler;
    private RecNow.OnInitListener mOnInitListener;
    private AddonResultListener mResultListenerForAddon;
    private RecNowResultListener mResultListenerForSDK;

    /**
     * Runs on the looper chosen in the constructor. The literal codes mirror the
     * "__function_code__" values sent to Invoker, so a native request with a given code turns into
     * a Java call or an addon intent with the same code.
     */
    private class EventHandler2 extends Handler {

        public EventHandler2(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SHOW_TEST_TOOLBAR:
                    SharePlus.getInstance().showTestToolbar();
                    break;
                case ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_ADDON:
                    registerMediaPlusResultListenerForAddon();
                    break;
                case ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_SDK:
                    registerMediaPlusResultListenerForSDK();
                    break;
                case ACTION_START_RECORD:
                    startRecord();
                    break;
                case ACTION_STOP_RECORD:
                    stopRecord();
                    break;
                case ACTION_RESUME_RECORD:
                    resumeRecord();
                    break;
                case ACTION_PAUSE_RECORD:
                    pauseRecord();
                    break;
                case ACTION_DELETE_PERF_TEST_FILE:
                    deletePerfTestFile();
                    break;
                case 65: // show toolbar
                    SharePlus.getInstance().showToolbar();
                    break;
                case 66: // hide toolbar
                    SharePlus.getInstance().hideToolbar();
                    break;
                case 67: // show video store
                    SharePlus.getInstance().showVideoStore();
                    break;
                case 69: // register media plus
                    registerMediaPlusActionListener();
                    break;
                case 70: // check update
                    checkUpdate();
                    break;
                case 71: // delete video
                    // A null obj reaches deleteVideo, which then targets the last generated video.
                    deleteVideo((String)msg.obj);
                    break;
                case 80: // playback
                    playback((String)msg.obj);
                    break;
                case 81: // fast share
                    fastShare((String)msg.obj);
                    break;
                case 82: // show player club
                    showPlayerClub();
                    break;
                case 83: // message to addon
                    // The whole message is forwarded; obj is cast to String there, so native code
                    // must pass a String or null for this code.
                    postMessageToAddon(msg);
                    break;
                case 84: // show welfare center
                    showWelfareCenter();
                    break;
                case 86: // fetch white list
                    fetchWhiteList();
                    break;
                case 87: // fetch cpu mark
                    fetchCpuMark();
                    break;
                case 88: // fetch logo
                    fetchLogo();
                    break;
                case RESULT_NATIVE_INIT_COMPLETED:
                    onNativeInitCompleted(msg.arg1);
                    break;
                // Resets Invoker and then re-posts code 129, so native init runs again on this
                // handler, after this message.
                case 133: // reinitialize
                    Log.d(TAG, "before shareplus reinitialize");
                    Invoker.getInstance().setUp();
                    postEventFromNative(129, 0, 0, null);
                    Log.d(TAG, "after shareplus reinitialize");
                    break;
                case 129: // native init
                    Log.d(TAG, "before nativeInit");
                    _nativeInit();
                    Log.d(TAG, "after nativeInit");
                    break;
                // Unknown codes fall through to Handler's default, which does nothing.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Each record method is a no-op until native init succeeds; startRecord then returns -1, and
     * otherwise returns whatever JMediaPlus.startRecord returns.
     */
    public void resumeRecord() {
        if(isEnabled())
            getMediaPlus().resumeRecord();
    }

    public int startRecord() {
        int result = -1;
        if(isEnabled())
            result = getMediaPlus().startRecord();

        return result;
    }

    public void pauseRecord() {
        if(isEnabled())
            getMediaPlus().pauseRecord();
    }

    public void stopRecord() {
        if(isEnabled())
            getMediaPlus().stopRecord();
    }

    /**
     * The debug panel is created once with the stored context, so setup must have run first.
     */
    private void showTestToolbar() {
        if(mToolbar == null)
            mToolbar = new RecorderControlPanel(mContext);
        mToolbar.show();
    }

    private void deletePerfTestFile(){
        String path = getTempDirectory() + "/perf.mp4";
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Each allowed call builds a new Updater that replaces the previous one. The host can be
     * overridden through a system property, and silent mode and game id come from the setup
     * bundle.
     */
    private void checkUpdate() {
        if (mUpdateEnabled) {
            if (mUpdateCounts <= 0) {
                Log.d(TAG, "update counts exceed 3 times");
                return;
            }
            --mUpdateCounts;
            mUpdater = new Updater(mContext, System.getProperty("dreambook.host", "http://update.example") + "/", mUpdateSilent, getGameId());
            mUpdater.checkUpdate(new UpdateCallbackAdapter(this));
        }
    }

    private void fetchWhiteList() {
        WhitelistManager.fetchUpdate(mContext);
    }

    private void fetchCpuMark() {
        WhitelistManager.fetchCpuMark(mContext);
    }

    private void fetchLogo() {
        WhitelistManager.fetchLogo(mContext);
    }

    /**
     * Created lazily once a context exists; returns null before setup.
     */
    private WhitelistManager getDevice() {
        if (mContext == null)
            return null;
        if (mDevice == null)
            mDevice = new WhitelistManager(mContext);

        return mDevice;
    }

    public int getGameId(){
        return mGameId;
    }

    /**
     * Path of raw file
     *
     * @param extension Raw file extension. e.g. 'mp4'(video file)/'raw'
     * @return          Path of raw file, empty if SharePlus have not been setup or initialized
     */
    public String getFilePath(String extension) {
        if (SharePlus.instance == null)
            return "";

        if (SharePlus.instance.mContext == null)
            return "";

        String parentPath = getDirectory("shareplus/" + SharePlus.getInstance().getPackageName() + "/video");
        // SimpleDateFormat uses the device's default time zone and locale.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return parentPath + File.separator + "VID_" + timestamp + "." + extension;
    }

    public String getPicturePath(String extension) {
        if (SharePlus.instance == null)
            return "";

        if (SharePlus.instance.mContext == null)
            return "";

        String parentPath = getDirectory("shareplus/" + SharePlus.getInstance().getPackageName() + "/picture");
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return parentPath + File.separator + "PIC_" + timestamp + "." + extension;
    }

    /**
     * Resolves the directory through SDcardUtils under the stored context; dirName is relative,
     * such as "shareplus/<package>/video".
     */
    private String getDirectory(String dirName) {
        if (SharePlus.instance == null)
            return "";

        if (SharePlus.instance.mContext == null)
            return "";

        return SDcardUtils.getRealDirPath(SharePlus.instance.mContext, dirName);
    }

    public void takeScreenshot() {
        getMediaPlus().takeScreenshot();
    }

    /**
     * 调出SharePlus系统的"视频工具栏"
     */
    public void showToolbar() {
        // Sends function code 65 with no listener, and only while the toolbar flag allows it.
        if (mToolbarEnabled) {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", 65);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Invoker.invoke(intent, null);
        }
    }

    /**
     * 隐藏SharePlus系统的"视频工具栏"
     */
    public void hideToolbar() {
        // Hiding is sent whatever the toolbar flag, so a bar can always be taken down.
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 66);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }

    /**
     * 禁用悬浮的"视频工具栏"按钮
     */
    public void disableToolbar() {
        // The flag change is pushed to the addon with code 85 so both sides agree on whether the
        // floating button may appear.
        mToolbarEnabled = false;
        notifyAddonToolbarEanbled();
    }

    /**
     * 启用悬浮的"视频工具栏"按钮
     */
    public void enableToolbar() {
        mToolbarEnabled = true;
        notifyAddonToolbarEanbled();
    }

    /**
     * 调出内嵌的"视频商店"
     */
    public void showVideoStore() {
        // Opened only while the video store flag, set from setBoolean, is true.
        if (mVideoStoreEnabled) {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", 67);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Invoker.invoke(intent, null);
        }
    }

    /**
     * 调出内嵌的"福利中心"
     */
    public void showWelfareCenter() {
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 84);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }

    /**
     * 获取视频时长，以毫秒的形式返回该时长
     */
    public long getVideoTimesMs() {
        // Returns 0 if no JMediaPlus has been created yet.
        long mills = 0;

        if (mMediaPlus != null)
            mills = mMediaPlus.getTotalTimesMs();

        return mills;
    }

    /**
     * 指定视频的路径，删除该视频
     *
     * @param path  要删除的视频的路径，如果为空，则表示删除最后生成的视频
     */
    public void deleteVideo(String path) {
        // checkVideoPath maps an empty path to the last video and a missing file to "", so only
        // existing files are forwarded to the addon.
        path = checkVideoPath(path);
        if (path != "") {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", 71);
            bundle.putString("path", path);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Invoker.invoke(intent, null);
        }
    }

    /**
     * 指定视频的路径，播放该视频
     *
     * @param path  要播放的视频的路径，如果为空，则表示播放最后生成的视频
     */
    public void playback(String path) {
        path = checkVideoPath(path);
        if (path != "") {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", 80);
            bundle.putString("path", path);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Invoker.invoke(intent, null);
        }
    }

    /**
     * 调用分享功能，将视频分享到其他应用
     *
     * @param path  要分享的视频的路径，如果为空，则表示分享最后生成的视频
     */
    public void fastShare(String path) {
        path = checkVideoPath(path);
        if (path != "") {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", 81);
            bundle.putString("path", path);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Invoker.invoke(intent, null);
        }
    }

    /**
     * 出现"玩家会"的界面
     */
    public void showPlayerClub() {
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 82);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }

    /**
     * 传递消息给Addon
     *
     * @param msg  {@link android.os.Message}对象
     */
    public void postMessageToAddon(Message msg) {
        // Packs what, arg1, arg2 and obj into a code-83 bundle, so all four values reach the
        // addon.
        Log.d(TAG, "post messsage to addon what: " + msg.what +
                ", arg1: " + msg.arg1 +
                ", arg2: " + msg.arg2 +
                ", ext: " + msg.obj);
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 83);
        bundle.putInt("what", msg.what);
        bundle.putInt("arg1", msg.arg1);
        bundle.putInt("arg2", msg.arg2);
        bundle.putString("ext", (String) msg.obj);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }

    /**
     * 判断传入的视频路径是否合法。
     *
     * @param path  视频的完整路径
     * @return      合法的视频绝对路径，为空串表示没有找到该视频
     */
    private String checkVideoPath(String path) {
        // For example, a null path with mVideoPath still "" checks new File(""), which does not
        // exist, so "" is returned.
        String validPath = "";
        if (path == null || path.equals(""))
            path = mVideoPath;
        File file = new File(path);
        if (file.exists())
            validPath = path;
        return validPath;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onScreenshotListener 引用类的实现
     */
    public void setOnScreenshotListener(RecNow.OnScreenshotListener onScreenshotListener) {
        this.mOnScreenshotListener = onScreenshotListener;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onStartListener 引用类的实现
     */
    public void setOnStartListener(RecNow.OnStartListener onStartListener) {
        this.mOnStartListener = onStartListener;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onPauseListener 引用类的实现
     */
    public void setOnPauseListener(RecNow.OnPauseListener onPauseListener) {
        this.mOnPauseListener = onPauseListener;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onResumeListener 引用类的实现
     */
    public void setOnResumeListener(RecNow.OnResumeListener onResumeListener) {
        this.mOnResumeListener = onResumeListener;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onStopListener 引用类的实现
     */
    public void setOnStopListener(RecNow.OnStopListener onStopListener) {
        this.mOnStopListener = onStopListener;
    }

    /**
     * 获取通知结果，供引用的类调用
     *
     * @param onErrorListener 引用类的实现
     */
    public void setOnErrorListener(RecNow.OnErrorListener onErrorListener) {
        this.mOnErrorListener = onErrorListener;
    }


    /**
     * Stored here and exposed through the getters below; no method in this class invokes them.
     */
    private RecNow.OnScreenshotListener mOnScreenshotListener;
    private RecNow.OnStartListener mOnStartListener;
    private RecNow.OnPauseListener mOnPauseListener;
    private RecNow.OnResumeListener mOnResumeListener;
    private RecNow.OnStopListener mOnStopListener;
    private RecNow.OnErrorListener mOnErrorListener;

    public RecNow.OnScreenshotListener getOnScreenshotListener() {
        return mOnScreenshotListener;
    }

    public RecNow.OnStartListener getOnStartListener() {
        return mOnStartListener;
    }

    public RecNow.OnPauseListener getOnPauseListener() {
        return mOnPauseListener;
    }

    public RecNow.OnResumeListener getOnResumeListener() {
        return mOnResumeListener;
    }

    public RecNow.OnStopListener getOnStopListener() {
        return mOnStopListener;
    }

    public RecNow.OnErrorListener getOnErrorListener() {
        return mOnErrorListener;
    }

    public RecNow.OnInitListener getOnInitListener() {
        return mOnInitListener;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public String getPicturePath() {
        return mPicturePath;
    }

    public int getVideoQuality() {
        Log.d(TAG, "getVideoQuality:" + mVideoQuality);
        return mVideoQuality;
    }

    public void setVideoQuality(int rank) {
        Log.d(TAG, "setVideoQuality:" + rank);
        mVideoQuality = rank;
    }

    /**
     * Returns null before setup; the path helpers check mContext first, so they never build a path
     * from a null package name.
     */
    private String getPackageName() {
        String packageName = null;
        if (SharePlus.instance != null) {
            if (SharePlus.instance.mContext != null)
                packageName = SharePlus.instance.mContext.getPackageName();
        }

        return packageName;
    }

    /**
     * Tells the addon through code 73 whether the device is supported.
     */
    private void notifyAddonDeviceSupport(boolean isSupported) {
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 73);
        bundle.putBoolean("device-supported", isSupported);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }

    /**
     * Sends the current toolbar flag, so it must be called after the flag changes.
     */
    private void notifyAddonToolbarEanbled() {
        Bundle bundle = new Bundle();
        bundle.putInt("__function_code__", 85);
        bundle.putBoolean("toolbar-enabled", mToolbarEnabled);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        Invoker.invoke(intent, null);
    }


    /**
     * Get screen size
     *
     * @return Size of screen
     */
    public Point getScreenSize() {
        // Needs setup to have stored the context, because the window service is looked up through
        // it.
        Point size = new Point();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        Log.d(TAG, "screen size: " + size.x + "x" + size.y);
        return size;
    }

    /**
     * Temp path of raw file
     *
     * @return          Path of temp file directory
     */
    public String getTempDirectory() {
        // Returns "" before setup, and also when the directory lookup yields null.
        if (SharePlus.instance == null)
            return "";

        if (SharePlus.instance.mContext == null)
            return "";

        String tempPath = getDirectory("shareplus/" + SharePlus.getInstance().getPackageName() + "/temp");
        return tempPath != null ? tempPath : "";
    }

}
