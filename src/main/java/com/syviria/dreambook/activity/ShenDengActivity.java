/*
 * Runs an AR screen that hosts a Unity view, covers it with a full-screen loading dialog whose
 * progress bar advances on a timer, and can overlay a blurred backdrop with either a book cover or
 * a present panel. At creation it shows the dialog, finds the views, registers sensors, starts
 * Unity and shows the data cached in the "magic_lamp_data" preferences. On later visits it also
 * fetches fresh data, decrypts and parses it, and caches it when its id changed. The Msg methods
 * are the calls exchanged with Unity: they show or dismiss dialogs, report the accelerometer z
 * value, trigger the fetch and show the overlay. Dialogs share one mCurrentDialog slot, and the
 * overlay and the present button act on the mType that showBookInfo reads from the cache.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.LoadingDialog2;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.mcl.Log;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the Unity layer and the overlay views, and also the click listener for its four
 * tappable views; onClick rate-limits those taps.
 */
public class ShenDengActivity extends FragmentActivity implements View.OnClickListener {

    private String mBookGUID;//绑定的绘本在服务器端的GUID
    private String mBookCoverPath;//绑定的绘本在服务器端的封面
    private String mBookName;//绑定的绘本的名称
    /**
     * Read from the "need_activation" preference in showBookInfo, false when the key is absent,
     * and passed on to the book detail page.
     */
    private boolean mNeedActivation;
    private SharedPreferences mPreferences;//神灯服务器端数据
    /**
     * Created lazily by MsgShowNavigationBar, then cancelled and cleared in onDestroy so its
     * scheduled tasks stop with the activity.
     */
    private Timer mNaviTimer;

    //    绘本详情视图
    private FrameLayout mFlShowCover;//绘本封面
    private FrameLayout mFlShowPresent;//礼物
    private RoundedImageView mIvCover;
    private TextView mTvBookName;
    private Button mBtnShowBook;
    private ImageView mPresentBtn;
    private RelativeLayout mViewBg;
    private ImageView mIvClose;
    /**
     * Holds -1 when no record is stored, and MsgShowBookCover then does nothing. A response whose
     * body failed to parse is stored with id 0, which does count as a record.
     */
    private int mId;//判断后台神灯数据是否有变化
    /**
     * A value of 1 shows the book cover panel. Values 2 to 4 show the present panel and pick the
     * target page in openPresent. Any other value, including the default -1, hides the overlay.
     */
    private int mType;//判断是否是活动，礼物，绘本详情
    private int mTopicId;
    private int mZoneId;
    /**
     * Progress bar value, raised by 10 on each LOADING_PROGRESS message until it reaches 100.
     */
    private int mCurrentProgress;
    /**
     * Milliseconds; each progress step waits mDelay times this.
     */
    private final int LOADING_PROGRESS_DELAY = 500;//基数
    /**
     * Step multiplier that the handler raises, so the waits grow: 500 ms, then 1000 ms, 1500 ms
     * and so on.
     */
    private int mDelay = 1;
    private ProgressBar mProgressBarLoading;
    private String mTopicName;
    private String mUrl;

    /**
     * Single slot shared by the loading, back and model-loading dialogs. showLoadingDialog and
     * showBackDialog build a new dialog only while this is null.
     */
    private Dialog mCurrentDialog = null;
    private ViewGroup mContentView = null;
    /**
     * Set by the first MsgRemoveGameLoadingView and never cleared.
     */
    private boolean mIsUnityCallSucceed;


    private UnityLayer mUnityPlayer = null;//Unity渲染类
    private SensorManager mSensorManager = null;
    /**
     * Last accelerometer z value in m/s². MsgGetUserAcceleration uses 2.0 until the first
     * accelerometer event arrives.
     */
    private double mZvertical = 2.0;
    /**
     * Negative, so the ratio returned to Unity has the opposite sign of the raw z reading.
     */
    private final double mGravity = -9.80665;//重力加速度
    private String mModelPath = null;//模型路径
    /**
     * Volatile because it is written from the Timer thread, from runnables posted to the UI
     * thread, and from whichever thread calls MsgShowNavigationBar.
     */
    private volatile boolean canShowNaviBar = true;
    /**
     * Time of the last accepted click, used for the 800 ms debounce. Starting at 0 lets the first
     * click through.
     */
    private long mCurrentTime;
    /**
     * Content view of the most recently built full-screen dialog; onConfigurationChanged resizes
     * it.
     */
    private View mView;
    /**
     * Read once in getBookInfo, before the stored flag is overwritten.
     */
    private Boolean isFirstIn;//判断是否第一次进入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shendeng_layout);
        // The order matters. The dialog comes first so the progress bar exists for the handler.
        // initUI must precede initARView, which adds the Unity view into mContentView. getBookInfo
        // runs last because it assigns mPreferences and fills the views that initUI found.
        showLoadingDialog();
        initUI();
        initUserAcceleration();
        initARView();
        // Sends "EnterDIYType" to the Unity object "Game" once the player exists.
        MsgOnLineAndLoadBookMarker();
        getBookInfo();
    }


    /**
     * 将从服务器获取到的绘本信息保存到本地，并且显示绘本信息
     */
    private void checkMagicLamp() {
        String url = URLS.MAGIC_LAMP_URL;
        // Volley delivers both callbacks on the main thread, so showBookInfo can touch views
        // directly. On success the new values reach the views only through the preferences. On a
        // network error the cached values are shown unchanged.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                saveMagicLampInfo((JSONObject) response);
            }

            private void saveMagicLampInfo(JSONObject response) {

                // When the header reports an error, nothing is cached and nothing is shown.
                if (!ResponseHeaderParser.hasError(response)) {
                    JSONObject jsonData;
                    String respData = response.optString("Body");
                    // The "Body" field must be decrypted before it can be parsed as JSON.
                    respData = CryptoUtil.decrypt(respData);
                    int id = 0;
                    int type = 0;
                    int topicId = 0;
                    int zoneId = 0;
                    String book_guid = "";
                    String book_cover_url = "";
                    int book_unlock_type = 0;
                    String book_name = "";
                    String topicName = null;
                    String shenDengUrl = "";
                    // On a JSONException the fields read so far keep their values and the rest
                    // stay at the defaults above. Those values are still cached below.
                    try {
                        jsonData = new JSONObject(respData);
                        id = jsonData.optInt("id");
                        type = jsonData.optInt("type");
                        book_guid = jsonData.optString("bookGuid");
                        book_cover_url = jsonData.optString("bookCover");
                        book_unlock_type = jsonData.optInt("bookUnlockType");
                        book_name = jsonData.optString("bookName");
                        topicId = jsonData.optInt("topicId");
                        zoneId = jsonData.optInt("zoneId");
                        shenDengUrl = jsonData.optString("url");
                        topicName = jsonData.optString("topicName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Writes only when the id differs from the cached one (-1 when none). For
                    // example, with id 7 stored, a response with id 7 leaves the preferences
                    // alone, while id 8 replaces every field and also sets "isFirstIn" to false.
                    if (id != mPreferences.getInt("id", -1)) {

                        SharedPreferences.Editor editor = mPreferences.edit();
                        //绑定的绘本信息
                        editor.putBoolean("isFirstIn", false);
                        editor.putInt("id", id);
                        editor.putInt("type", type);
                        editor.putInt("topicId", topicId);
                        editor.putInt("zoneId", zoneId);
                        editor.putString("book_guid", book_guid);
                        editor.putString("book_cover_url", book_cover_url);
                        editor.putInt("book_unlock_type", book_unlock_type);
                        editor.putString("book_name", book_name);
                        editor.putString("url", shenDengUrl);
                        editor.putString("topicName", topicName);
                        // commit writes synchronously, so showBookInfo on the next lines reads the
                        // new values.
                        editor.commit();
                    }
                    showBookInfo();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBookInfo();
                Logger.logDebug("error");
                Logger.logVolleyError(error, URLS.MAGIC_LAMP_URL);
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 消除之前的dialog
     */
    private void dismissCurrentDialog() {
        // The field is cleared even when the dialog was not showing, so the next showLoadingDialog
        // or showBackDialog builds a fresh dialog.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        mCurrentDialog = null;
    }

    private void getBookInfo() {
        //初始化
        mPreferences = getApplicationContext().getSharedPreferences("magic_lamp_data", Context.MODE_MULTI_PROCESS);
        isFirstIn = mPreferences.getBoolean("isFirstIn", true);
        // Offline, the cache is shown at once. The branch below still runs, so on a later visit
        // the request is queued anyway and its error path shows the cache again.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            showBookInfo();
        }

        //        第一次进入的时候直接显示，不需要联网
        if (!isFirstIn) {
            checkMagicLamp();
        } else {
            showBookInfo();
        }
        // Written after the check, so only the very first entry skips the fetch.
        mPreferences.edit().putBoolean("isFirstIn", false).commit();

    }

    /**
     * 初始化AR View
     */
    private void initARView() {
        mUnityPlayer = new UnityLayer(this);
        // Both keys come from the Unity layer's own settings. When they are absent, the defaults
        // give full screen and GLES mode 1.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);


        View view = mUnityPlayer.getView();
        // The Unity view becomes a child of the same container that Blurry blurs in
        // MsgShowBookCover.
        mContentView.addView(view);
        view.requestFocus();
        mUnityPlayer.windowFocusChanged(true);
    }

    private void initUI() {
        mContentView = (ViewGroup) findViewById(R.id.content_view);
        mViewBg = (RelativeLayout) findViewById(R.id.view_bg);
        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mFlShowCover = (FrameLayout) findViewById(R.id.fl_show_cover);
        mFlShowPresent = (FrameLayout) findViewById(R.id.fl_show_present);
        mIvCover = (RoundedImageView) findViewById(R.id.iv_cover);
        mBtnShowBook = (Button) findViewById(R.id.btn_show_book);
        mTvBookName = (TextView) findViewById(R.id.tv_bookname);
        mPresentBtn = (ImageView) findViewById(R.id.iv_get_present);

//        模糊背景监听
        mViewBg.setOnClickListener(this);
//        关闭模糊背景监听
        mIvClose.setOnClickListener(this);
//        查看绘本监听
        mBtnShowBook.setOnClickListener(this);
//        查看优惠券
        mPresentBtn.setOnClickListener(this);

    }

    /**
     * 初始化加速计、陀螺仪和重力传感器
     */
    private void initUserAcceleration() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // One listener receives accelerometer, gyroscope and gravity events, but onSensorChanged
        // keeps only accelerometer values. onResume calls this method again after onPause has
        // unregistered the listener.
        mSensorManager.registerListener(mAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                , SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
                , SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 打开礼品
     */
    private void openPresent() {
        // Only types 2 to 4 lead anywhere. For type 1 or any other value nothing happens, and
        // onClick has already made the present button unclickable.
        switch (mType) {
            case 2:
//                    跳转至话题详情
                Intent topicIntent = new Intent(this, TopicPageActivity.class);
                topicIntent.putExtra("topicName", mTopicName);
                topicIntent.putExtra("topicId", mTopicId);
                startActivity(topicIntent);

                // Each branch closes this screen 100 ms after starting the target page, posted
                // through the main-thread handler.
                mHandler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             ShenDengActivity.this.finish();
                                         }
                                     }
                        , 100);
                break;
            case 3:
//                    跳转至分区详情页
                Intent bookIntent = new Intent(this, BooksActivity.class);
                // The zone id travels as "tagId"; the other two extras are fixed values for the
                // target page.
                bookIntent.putExtra("tagId", mZoneId);
                bookIntent.putExtra("message_center_param", "letter");
                bookIntent.putExtra("download_source_type", 4);
                startActivity(bookIntent);

                mHandler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             ShenDengActivity.this.finish();
                                         }
                                     }
                        , 100);

                break;
            case 4:
//                    跳转至外部链接
                Intent webIntent = new Intent(this, WebViewActivity.class);
                webIntent.putExtra("url", mUrl);
                startActivity(webIntent);

                mHandler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             ShenDengActivity.this.finish();
                                         }
                                     }
                        , 100);

                break;
        }
    }

    /**
     * 显示绘本信息
     */
    private void showBookInfo() {
        // Every value comes from the preferences, with defaults when a key is absent: empty
        // strings, false, and -1 for the ints. MsgShowBookCover and openPresent treat -1 as no
        // record or no action.
        String book_guid = mPreferences.getString("book_guid", "");
        String book_cover_url = mPreferences.getString("book_cover_url", "");
//                    显示的封面对应path
        mBookCoverPath = book_cover_url;
//                    Guid
        mBookGUID = book_guid;

//                    是否需要激活
        boolean need_activation = mPreferences.getBoolean("need_activation", false);
        mNeedActivation = need_activation;

//                    绘本名称
        String book_name = mPreferences.getString("book_name", "");
        mBookName = book_name;

        mId = mPreferences.getInt("id", -1);
        mType = mPreferences.getInt("type", -1);
        mTopicId = mPreferences.getInt("topicId", -1);
        mZoneId = mPreferences.getInt("zoneId", -1);

        mUrl = mPreferences.getString("url", "");

        mTopicName = mPreferences.getString("topicName", "");


//                    显示封面，名称
        if (!TextUtils.isEmpty(mBookCoverPath)) {
            Picasso.with(ShenDengActivity.this).load(mBookCoverPath).into(mIvCover);
        } else {
            mIvCover.setBackground(null);
            mIvCover.setBorderColor(null);
            mIvCover.setBorderWidth(0.0F);
            mIvCover.setImageResource(R.drawable.magic_lamp_book_cover);
        }
        mTvBookName.setText(mBookName);
    }


    /**
     * 显示模型加载Dialog
     */
    private void showModelLoadingDialog() {
        // Replaces whatever dialog is current, including the full-screen loading one.
        dismissCurrentDialog();
        mCurrentDialog = new LoadingDialog2(this);
        mCurrentDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 800 ms after the last accepted one are dropped. For example, a click at
        // t=1000 ms after one accepted at t=500 ms is ignored and does not move the timestamp.
        long timeDifference = System.currentTimeMillis() - mCurrentTime;
        if (timeDifference >= 800) {
            mCurrentTime = System.currentTimeMillis();
        } else {
            return;
        }
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_show_book:
                    // Disabled before the launch so a repeated tap cannot open the detail page
                    // twice; the activity finishes 100 ms later.
                    mBtnShowBook.setClickable(false);
                    EventTracker.getInstance(this).trackPressArScanViewDetailButton();
                    Intent intent = new Intent(this, BookDetailActivity.class);
                    intent.putExtra("bookGUID", mBookGUID);
                    intent.putExtra("needActivate", mNeedActivation);
                    intent.putExtra("is_from_magic_lamp", true);
                    intent.putExtra("download_source_type", 12);
                    startActivity(intent);

                    mHandler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 ShenDengActivity.this.finish();
                                             }
                                         }
                            , 100);

                    break;
                case R.id.iv_close:
                    // Removes the blur layer and hides the backdrop and the cover panel. The
                    // present panel and the close button keep their current visibility.
                    Blurry.delete(mContentView);
                    mViewBg.setVisibility(View.GONE);
                    mFlShowCover.setVisibility(View.GONE);
                    break;
                case R.id.iv_get_present:
                    mPresentBtn.setClickable(false);
                    openPresent();
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unity gets the change before the dialog is adjusted.
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }

//        Unity横屏返回重新设置dialog
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // mView belongs to the last dialog built by showLoadingDialog or showBackDialog, even
            // when mCurrentDialog now holds a LoadingDialog2. It is stretched to the display size,
            // and any translation or rotation is reset.
            if (mCurrentDialog != null) {
                int ss_w = getWindow().getWindowManager().getDefaultDisplay().getWidth();
                int ss_h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
                mView.setLayoutParams(new FrameLayout.LayoutParams(ss_w, ss_h));
                mView.setTranslationX(0);
                mView.setTranslationY(0);
                mView.setRotation(0);
                mView.invalidate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and cancelling the timer before quitting Unity leaves no window or
        // pending navigation task behind the activity.
        dismissCurrentDialog();
        if (mNaviTimer != null) {
            mNaviTimer.cancel();
            mNaviTimer = null;
        }
        // Stores a false reading flag through ARUtil.
        ARUtil.getInstance().saveIsReading(this, false);
        mUnityPlayer.quit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back always finishes the activity. Returning false for every key, back included,
                // reports the event as not consumed.
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        if (mSensorManager != null) {
            // Sensors are unregistered and Unity is paused before super.onPause; onResume reverses
            // both.
            mSensorManager.unregisterListener(mAccelerometerListener);
        }
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        MobclickAgent.onResume(this);
        initUserAcceleration();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
        super.onResume();
    }

    /**
     * Message what-code for one progress step.
     */
    private static final int LOADING_PROGRESS = 3;

    /**
     * 消息处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case LOADING_PROGRESS:
                    // Starting at 0 with mDelay 1, the first step fires 500 ms after the dialog is
                    // built. Steps 10 to 50 schedule the next one after 1000 to 3000 ms, and steps
                    // 60 to 90 after 3500 to 5000 ms. Reaching 100 schedules nothing, so the bar
                    // fills in 27.5 s in total.
                    mCurrentProgress = mCurrentProgress + 10;
                    mProgressBarLoading.setProgress(mCurrentProgress);
                    if (mCurrentProgress <= 50) {
                        mDelay += 1;
                        mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, mDelay * LOADING_PROGRESS_DELAY);

                    } else if (mCurrentProgress > 50 && mCurrentProgress < 100) {
                        // The compound assignment casts back to int, so 6 + 1.1 = 7.1 becomes 7;
                        // this branch also adds exactly 1.
                        mDelay += 1.1;
                        mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, mDelay * LOADING_PROGRESS_DELAY);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //region Unity方法

    public void MsgShowTrainMarkerLoading() {

    }
    /**
     * Of these methods, those that change dialogs or views post through runOnUiThread, so they can
     * be called from a thread other than the UI thread. The empty ones do nothing here.
     */
    public void MsgEnableTrackWhenGame(){

    }

    /**
     * 供Unity获取加速度计加速度
     */
    public double MsgGetUserAcceleration() {

        // A device lying flat reads z of about 9.81, which gives about -1.0; the initial 2.0 gives
        // about -0.204.
        return mZvertical / mGravity;
    }

    /**
     * 获取加速度的监听
     */
    final SensorEventListener mAccelerometerListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Gyroscope and gravity events also arrive here and are ignored.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mZvertical = event.values[2];
            }
        }
    };

    public void MsgRemoveTrainMarkerLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    public void MsgDestroy4DModel() {
        // Sends to the Unity object "Game"; no result comes back.
        UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
    }

    public void MsgShowModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showModelLoadingDialog();
            }
        });
    }

    public void MsgChangeScreenOrientation() {
        // Asks the Unity object "Main Camera" to switch to landscape.
        UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
    }

    public int MsgIfActiveThisBook() {
        // Always returns 0.
        return 0;
    }

    public void MsgSetCurMarkerIndex(int index) {

    }

    public void MsgShowScanView() {
    }

    public void MsgRemoveScanView() {
    }

    public void MsgRemoveModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    public void MsgRemoveGameLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both branches dismiss the dialog; the flag only records that this call has
                // happened at least once.
                if (!mIsUnityCallSucceed) {
                    mIsUnityCallSucceed = true;
                    dismissCurrentDialog();
                } else {
                    dismissCurrentDialog();
                }
            }
        });
    }

    public void MsgModelColliderTouchEvent(String fdSpritePath, String preview4DModelPath) {

    }

    public void MsgClickScreenEvent() {
        // Taps on the Unity screen go through the same rate limit as MsgShowNavigationBar.
        MsgShowNavigationBar();
    }

    public void MsgUnityBackStartBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The back dialog cannot be cancelled by back or outside taps, so it stays until a
                // later dismissCurrentDialog. Unity is told to reset its state at the same time.
                showBackDialog();
                UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack", "");
            }
        });
    }

    public void MsgUnityBackOk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUnityPlayer != null) {
                    // Only quits Unity; the activity is not finished here.
                    mUnityPlayer.quit();
                }
            }
        });
    }

    public void MsgDismissNavigationBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, while the Timer task in MsgShowNavigationBar also sets
                // the flag directly.
                canShowNaviBar = true;
            }
        });

    }

    public void MsgGoToActiveView() {
    }

    public void MsgPutMagicLamp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Records the event, then fetches the data. showBookInfo updates the preferences,
                // the views and the fields that MsgShowBookCover reads when the response arrives.
                EventTracker.getInstance(ShenDengActivity.this)
                        .trackPressArScanPutButton();
//                获取神灯定向数据
                checkMagicLamp();

            }
        });

    }

    public void MsgShowNavigationBar() {
        // The flag is cleared at once and set again by a 5 s timer. Taps that arrive
        // while it is cleared are ignored.
        if (canShowNaviBar) {
            // Cleared synchronously, before anything is posted, so any call that reads the flag
            // after this write schedules nothing.
            canShowNaviBar = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    canShowNaviBar = false;
                }
            });
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    MsgDismissNavigationBar();
                    canShowNaviBar = true;
                }
            };
            // Accepted taps share one Timer thread. The task runs off the UI thread, and
            // MsgDismissNavigationBar posts its work back to it.
            if (mNaviTimer == null) {
                mNaviTimer = new Timer();
            }
            // onDestroy both cancels and nulls the timer, so a call after it creates a new Timer.
            // Timer rejects scheduling on a cancelled instance with IllegalStateException.
            mNaviTimer.schedule(task, 5000);
        }
    }

    /**
     * 显示绘本详情页
     */
    public void MsgShowBookCover() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 means showBookInfo found no stored record.
                if (mId == -1) {
                    return;
                }
                mViewBg.setVisibility(View.VISIBLE);
                // The blur is applied after the next layout pass, once the backdrop's new
                // visibility is laid out. The listener removes itself, so it fires once per call.
                mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // sampling 8 blurs a copy scaled down by a factor of 8.
                        Blurry.with(ShenDengActivity.this).radius(25).sampling(8).onto(mContentView);
                    }
                });
                switch (mType) {
                    case 1://绘本
                        mIvClose.setVisibility(View.VISIBLE);
                        mFlShowPresent.setVisibility(View.GONE);
                        mFlShowCover.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(ShenDengActivity.this, R.anim.magic_lamp_book_cover);
                        // clearAnimation lets the entrance animation restart when the panel is
                        // shown again.
                        mFlShowCover.clearAnimation();
                        mFlShowCover.startAnimation(animation);
                        break;
                    case 2://话题
                    case 3://分区
                    case 4:
//                        优惠券
                        mIvClose.setVisibility(View.VISIBLE);
                        mFlShowCover.setVisibility(View.GONE);
                        mFlShowPresent.setVisibility(View.VISIBLE);
                        Animation present = AnimationUtils.loadAnimation(ShenDengActivity.this, R.anim.magic_lamp_book_cover);
                        mFlShowPresent.clearAnimation();
                        mFlShowPresent.startAnimation(present);
                        break;
                    default:
                        // Any other type hides every overlay view.
                        Blurry.delete(mContentView);
                        mIvClose.setVisibility(View.GONE);
                        mFlShowPresent.setVisibility(View.GONE);
                        mFlShowCover.setVisibility(View.GONE);
                        mViewBg.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }


    public void MsgShow4DModelDetailEvent() {
        // Sends only when a model path is set.
        if (!TextUtils.isEmpty(mModelPath)) {
            UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEvent", mModelPath);
        }
    }

    public void MsgFinishActivity() {
        // Finishing leads to onDestroy, which quits Unity.
        finish();
    }

    public void MsgBtnClick(int type, String str, String str2, float x, float y) {
    }

    public String getGUID() {
        String guid = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the empty default survives
            // only when there is no intent.
            guid = intent.getStringExtra("guid");
        }
        return guid;
    }

    public void MsgOnLineAndLoadBookMarker() {
        // Also called once from onCreate, right after Unity is initialized.
        Log.i("Test", "MsgOnLineAndLoadBookMarker");
        UnityPlayer.UnitySendMessage("Game", "EnterDIYType", "");
    }
    //endregion

    /**
     * 返回的Dialog提醒
     */
    public void showBackDialog() {
        // An existing dialog is reused. If it is showing, nothing happens. If it exists but is
        // hidden, that same dialog is shown again, whatever its content. Only an empty slot builds
        // the back layout and starts its animation through ARUtil.
        if (mCurrentDialog == null) {
            mCurrentDialog = new ModelDialog(this);//全屏Dialog
            mView = LayoutInflater.from(this).inflate(R.layout.dialog_book_backloading_layout, null);
            mCurrentDialog.setContentView(mView);
            View iv_loading = mView.findViewById(R.id.iv_backloading);
            ARUtil.getInstance().startAnimation(iv_loading);
        } else if (mCurrentDialog.isShowing()) {
            return;
        }
        mCurrentDialog.setCancelable(false);//不允许点击Back按钮取消，只能用程序取消
        mCurrentDialog.setCanceledOnTouchOutside(false);//不允许点击对话框外取消
        mCurrentDialog.show();
    }

    /**
     * dialog布局彩蛋显示
     */
    public void showLoadingDialog() {
        // Follows the same reuse rule as showBackDialog. The progress sequence starts only when
        // the dialog is built, so a re-shown dialog keeps its current progress.
        if (mCurrentDialog == null) {
            mCurrentDialog = new ModelDialog(this);//全屏Dialog
            mView = LayoutInflater.from(this).inflate(R.layout.dialog_book_loading_layout, null);
            mCurrentDialog.setContentView(mView);
            View iv_loading = mView.findViewById(R.id.iv_loading);
            ARUtil.getInstance().startAnimation(iv_loading);
            mProgressBarLoading = (ProgressBar) mView.findViewById(R.id.iv_loading_plane);
            mProgressBarLoading.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, LOADING_PROGRESS_DELAY);
        } else if (mCurrentDialog.isShowing()) {
            return;
        }
        // Both flags are set on every path that shows a dialog, reused ones included.
        mCurrentDialog.setCancelable(false);//不允许点击Back按钮取消，只能用程序取消
        mCurrentDialog.setCanceledOnTouchOutside(false);//不允许点击对话框外取消
        mCurrentDialog.show();
    }

}
