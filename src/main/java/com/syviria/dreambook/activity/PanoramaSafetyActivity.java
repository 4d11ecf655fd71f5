/*
 * Hosts a Unity player for a downloaded book and bridges it to native UI. The public Msg* methods
 * are entry points for the Unity side; most switch to the UI thread with runOnUiThread. Commands
 * go back to the Unity scene through UnityPlayer.UnitySendMessage to "Game" and "Main Camera".
 * onCreate takes the book guid from the intent, opens a loading dialog with a handler-driven
 * progress bar and checks the book's files, then creates the Unity layer and starts a thread that
 * parses the book and sends its page data to Unity. One mCurrentDialog slot holds whichever
 * loading or back dialog is up, and a server-supplied rest interval later pauses Unity through
 * mHandler.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.LoadingDialog2;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.PauseUnityDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Serves as the click listener for the back, phone and eye buttons wired in initUI.
 */
public class PanoramaSafetyActivity extends FragmentActivity implements
		View.OnClickListener {

	private UnityLayer mUnityPlayer;
	protected ArrayList<Marker> mMarkers;
	protected HashMap<String, BaseEvent> mEvents;
	private ArrayList<Integer> mPageIndexs;
	private Size mMarkerSize;
	private HashMap<String, String> mResources;
	private ViewGroup mContentView;
	private ImageView mBtnBack, mBtnPhone, mBtnEye, mBtnSwitch;
	/**
	 * Last accelerometer z reading in m/s²; starts at 2 until the first sensor event arrives.
	 */
	private double mZvertical = 2f;
	/**
	 * Standard gravity with a negative sign, so MsgGetUserAcceleration returns about -1 for a
	 * device lying face up at rest.
	 */
	private final double mGravity = -9.80665;
	private SensorManager mSensorManager;
	private boolean mIsUnityCallSucceed = false;
	private boolean canShowNaviBar = true; // 控制能否显示标题条

	private Timer mNaviTimer = null; // 标题条显示的时间

	private String mBookPath;
	private String mBookGuid;
	private String mModelPath;

	private Dialog mCurrentDialog;
	protected long mStartReadingTime = 0;

	private final int LOADING_PROGRESS_DELAY = 500;

	private final int PAUSE_UNITY = 4;

	private final int QUIT_UNITY = 5;

	/**
	 * Seconds of viewing before the rest pause; 300 until getBookTimes replaces it with the
	 * server's bookStopTime, and 0 turns the pause off.
	 */
	private long mPauseDelayTime = 300;
	/**
	 * Multiplier on LOADING_PROGRESS_DELAY that grows by one with each progress step, so the bar
	 * slows down as it fills.
	 */
	private int mDelay = 1;
	/**
	 * Set once the first pause has been scheduled, so later MsgRemoveGameLoadingView calls do not
	 * schedule another.
	 */
	private boolean mHasPause = false;
	/**
	 * Set when a pause falls due while a loading animation is showing; MsgRemoveGameLoadingView
	 * shows the pause dialog then.
	 */
	private boolean mReshowPauseDialog = false;

	private ProgressBar mProgressBarLoading;
	/**
	 * Root view of the most recently inflated dialog layout, reused by onConfigurationChanged to
	 * resize it.
	 */
	private View mView;
	private int mCurrentProgress = 0;

	private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.UN_KNOW;

	/**
	 * Serves both as the SharedPreferences file name for unlocked buttons and as the JSON key sent
	 * to Unity.
	 */
	private static final String UNLOCKBTN = "unlcokBtn";
	private static final int LOADING_PROGRESS = 3;

	/**
	 * Runs on the main thread and handles three message kinds: progress steps for the loading bar,
	 * the timed rest pause, and the delayed Unity quit.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case LOADING_PROGRESS:
					// Trace: the first step comes 500 ms after showLoadingDialog and sets 10 with
					// mDelay 2, so the next comes after 1000 ms. At 50 the delay reaches 3000 ms,
					// and at 90 it reaches 5000 ms. At 100 neither branch matches, so the chain
					// stops.
					mCurrentProgress = mCurrentProgress + 10;
					mProgressBarLoading.setProgress(mCurrentProgress);
					if (mCurrentProgress <= 50) {
						mDelay = mDelay + 1;
						mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
								mDelay * LOADING_PROGRESS_DELAY);
					} else if (mCurrentProgress > 50 && mCurrentProgress < 100) {
						// The int cast drops the fraction, so this step also adds exactly one to
						// mDelay.
						mDelay = (int) (mDelay + 1.1);
						mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
								mDelay * LOADING_PROGRESS_DELAY);
					}
					break;
				case PAUSE_UNITY:
					// A pause that falls due during a loading animation is deferred, not dropped.
					if (!isAnimationLoading()) {
						showPauseView();
					} else {
						mReshowPauseDialog = true;
					}
					break;
				case QUIT_UNITY:
					mUnityPlayer.quit();
					break;
				default:
					break;
				}
			}
		}
	};

	private PauseUnityDialog pauseUnityDialog;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Rest length in seconds shown in the pause dialog; 30 until the server's bookStopDuration
	 * replaces it.
	 */
	private int mRemainTime = 30;
	private Handler mTimeHandler = new Handler();

	/**
	 * Parses the book's config.xml and requires a directory named after each marker ID under the
	 * book path. The first missing one triggers downloadError. onCreate keeps going after this
	 * returns; the activity closes only when the delayed finish in downloadError runs.
	 */
	private void checkFile() {
		String configPath = mBookPath + "/others/config.xml";
		File config = new File(configPath);
		if (config.exists()) {
			BookParser.getInstance().setContext(this);
			BookParser.getInstance().loadBook(mBookGuid, mBookPath, configPath);
			ArrayList<Marker> markers = BookParser.getInstance().getMarkers();
			for (Marker marker : markers) {
				File dir = new File(mBookPath + "/" + marker.getMarkerID());
				if (!dir.exists() || !dir.isDirectory()) {
					downloadError();
					return;
				}
			}
		} else {
			downloadError();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.phone:
			mBtnPhone.setImageResource(R.drawable.magicglasses_phone);
			mBtnEye.setImageResource(R.drawable.magicglasses_eye_press);
			mBtnSwitch.setImageResource(R.drawable.magicglasses_dibu_you);
			UnityPlayer.UnitySendMessage("Main Camera",
					"MsgChangeToNormalMode", "");
			// stopTimer cancels the auto-hide and clears canShowNaviBar, so the bar stays visible
			// and MsgShowNavigationBar ignores taps until MsgDismissNavigationBar resets the flag.
			stopTimer();
			break;
		case R.id.eye:
			mBtnPhone.setImageResource(R.drawable.magicglasses_phone_press);
			mBtnEye.setImageResource(R.drawable.magicglasses_eye);
			mBtnSwitch.setImageResource(R.drawable.magicglasses_dibu_zuo);
			UnityPlayer.UnitySendMessage("Main Camera",
					"MsgChangeToGlassMode", "");
			stopTimer();
			break;
		default:
			dismissCurrentDialog();
			break;
		}

	}

	private void dismissCurrentDialog() {
		if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
			mCurrentDialog.dismiss();
		}
		// Clearing the slot makes the show methods build a fresh dialog next time, not reuse this
		// one.
		mCurrentDialog = null;
	}

	/**
	 * Shows a 3-second error toast and records the guid so the book can be downloaded again, then
	 * finishes the activity after the same 3 seconds. It posts through mContentView, so initUI
	 * must have run first.
	 */
	private void downloadError() {
		AppUtil.getInstance().showToastDialogForMillis(this,
				getString(R.string.download_error), 3000);

		if (null != mBookGuid) {
			AppUtil.getInstance().saveRedownloadGuid(this, mBookGuid);
		}

		mContentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				PanoramaSafetyActivity.this.finish();
			}
		}, 3000);
	}

	/**
	 * Asks the server for this book's rest timing. The body arrives encrypted and is decrypted
	 * before parsing. The request is asynchronous, so the defaults of 300 and 30 stay in force
	 * until a successful response arrives.
	 */
	private void getBookTimes() {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BOOK_TIMES + getGUID(), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					String body = response.optString("Body");
					body = CryptoUtil.decrypt(body);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(body);
						// A missing key yields 0, which turns the rest pause off.
						mPauseDelayTime = jsonObject.optInt("bookStopTime", 0);
						mRemainTime = jsonObject.optInt("bookStopDuration", 0);
					} catch (JSONException e) {
						Logger.logDebug("error");
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug("error");
			}
		});
		// The shared queue is set up and started here because this activity may be the first to
		// use it.
		RequestQueueManager.getInstance().initQueue(this);
		RequestQueueManager.getInstance().startQueue();
		RequestQueueManager.getInstance().addRequest(request);
	}

	private void getData() {
		final Intent intent = getIntent();
		if (intent != null) {
			mModelPath = intent.getStringExtra("modelPath");
			mBookGuid = intent.getStringExtra("guid");
			// The book's directory is derived from the guid extra; checkFile and BookLoadThread
			// both read files under it.
			mBookPath = ARUtil.getInstance().getAppDir(mBookGuid);
		}
	}

	/**
	 * 获取设备尺寸
	 */
	private double getScreenSizeOfDevice() {
		// Returns the diagonal in inches from pixel size and dpi. Example: 1080×1920 at 440 dpi on
		// both axes gives about 2.45 and 4.36 inches, and sqrt(6.02+19.04) is about 5.0. Below
		// HONEYCOMB_MR2 the point stays 0,0 and the result is 0.
		Point point = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindowManager().getDefaultDisplay().getRealSize(point);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindowManager().getDefaultDisplay().getSize(point);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double x = Math.pow(point.x / dm.xdpi, 2);
		double y = Math.pow(point.y / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		return screenInches;
	}

	/**
	 * Returns the comma-joined unlocked button names stored under the guid, or an empty string if
	 * none have been saved.
	 */
	private String getUnlcokBtns(Context context, String guid) {
		SharedPreferences preferences = context.getSharedPreferences(UNLOCKBTN,
				Context.MODE_PRIVATE);
		String btns = preferences.getString(guid, "");
		return btns;
	}

	/**
	 * 初始化底部导航条
	 */
	private void initUI() {
		// Only back, phone and eye get click listeners; the switch image is just shown and hidden
		// with the others.
		mContentView = (ViewGroup) findViewById(R.id.content_view);
		mBtnBack = (ImageView) findViewById(R.id.back);
		mBtnPhone = (ImageView) findViewById(R.id.phone);
		mBtnEye = (ImageView) findViewById(R.id.eye);
		mBtnSwitch = (ImageView) findViewById(R.id.switch_status);
		mBtnBack.setOnClickListener(this);
		mBtnPhone.setOnClickListener(this);
		mBtnEye.setOnClickListener(this);
	}

	/**
	 * 在后台线程中加载书籍并通知unity
	 */
	private void initUnity() {
		// Daemon status keeps this loader from holding the process alive.
		Thread thread = new BookLoadThread();
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 重力加速度
	 */
	private void initUserAcceleration() {
		// Both sensors feed the same listener, but only accelerometer events change state.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager
				.registerListener(mAccelerometerListener, mSensorManager
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * True only while the slot holds a showing LoadingDialog2 or PanoLoadingDialog; the back
	 * dialog, a ModelDialog, does not count.
	 */
	private boolean isAnimationLoading() {
		if (mCurrentDialog != null && mCurrentDialog.isShowing()
				&& (mCurrentDialog instanceof LoadingDialog2
				|| mCurrentDialog instanceof PanoLoadingDialog)) {
			return true;
		}
		return false;
	}

	private boolean isPauseUnityDialogVisible() {
		if (pauseUnityDialog != null && pauseUnityDialog.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * Appends one name to the comma-joined list under the guid. Example: "a" followed by saving
	 * "b" stores "a,b". Repeated names are appended again.
	 */
	private void saveUnlcokBtns(Context context, String guid, String name) {
		SharedPreferences preferences = context.getSharedPreferences(UNLOCKBTN,
				Context.MODE_PRIVATE);
		String btns = preferences.getString(guid, "");
		if (!TextUtils.isEmpty(btns)) {
			btns += "," + name;
		} else {
			btns = name;
		}
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(guid, btns);
		// commit writes synchronously, so a following getUnlcokBtns sees the new value.
		edit.commit();
	}

	private void showAnimationDrawableLoading(String loadingType) {
		// Each of these three loaders replaces whatever dialog is in the slot, so
		// isAnimationLoading and the Msg*Remove* calls act on it.
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog2(this, loadingType);
		mCurrentDialog.show();
	}

	private void showModelLoadingDialog() {
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog2(this);
		mCurrentDialog.show();
	}

	private void showTwoAnimationDrawableLoading(String loadingType) {
		dismissCurrentDialog();
		mCurrentDialog = new PanoLoadingDialog(this, loadingType);
		mCurrentDialog.show();
	}

	public void MsgBtnClick(int msgStatus, String btnName, String iconName,
			float positionX, float positionZ) {

	}

	public void MsgChangePage(String msgParm) {

	}

	public void MsgChangeScreenOrientation() {
		// Asks the Unity camera to switch to landscape; BookLoadThread sends this before the book
		// data.
		UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
	}

	public void MsgClickScreenEvent() {
		MsgShowNavigationBar();
	}

	public void MsgDestroy4DModel() {
		UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly; it shows the back dialog and tells Unity to
		// reset, and the player is quit only when MsgUnityBackOk runs.
		MsgUnityBackStartBack();
	}

	public void MsgDismissNavigationBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissNavigationBar();
				// Re-enables MsgShowNavigationBar once the bar is hidden.
				canShowNaviBar = true;
			}
		});
	}

	public void MsgEnableTrackWhenGame() {

	}

	/**
	 * Builds {"unlcokBtn":[...]} from the stored list. Example: "a,b" gives ["a","b"]. With
	 * nothing stored, splitting the empty default yields one empty entry.
	 */
	public String MsgGetSecurityBookLockedBtn() {
		JSONStringer json = new JSONStringer();
		try {
			json.object();
			json.key(UNLOCKBTN);
			json.array();
			String[] btns = getUnlcokBtns(this, getGUID()).split(",");
			for (int i = 0; i < btns.length; i++) {
				json.value(btns[i]);
			}
			json.endArray();
			json.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public double MsgGetUserAcceleration() {
		// Returns the z reading as a fraction of gravity. Example: 9.81 gives about -1.0, and the
		// initial 2 gives about -0.204.
		return mZvertical / mGravity;
	}

	public void MsgGoToActiveView() {

	}

	public int MsgIfActiveThisBook() {
		return 0;
	}

	public void MsgModelColliderTouchEvent(String msgStatus, String msgMsg) {

	}

	/**
	 * Sends the unlocked buttons to Unity before the book's page data, both to the "Game" object.
	 */
	public void MsgOnLineAndLoadBookMarker() {
		UnityPlayer.UnitySendMessage("Game", "MsgGetSecurityBookLockedBtn",
				MsgGetSecurityBookLockedBtn());
		UnityPlayer.UnitySendMessage("Game", "LoadMagicGlass", genPageJsonObject().toString());
	}

	public void MsgRemoveGameLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both branches dismiss the dialog; the flag only records that Unity has made this
				// call at least once.
				if (!mIsUnityCallSucceed) {
					mIsUnityCallSucceed = true;
					dismissCurrentDialog();
				} else {
					dismissCurrentDialog();
				}
				if (mReshowPauseDialog) {
					mReshowPauseDialog = false;
					showPauseView();
				}
				// Schedules the first rest pause mPauseDelayTime seconds after Unity's loading
				// view goes away. Example: 300 gives 300,000 ms.
				if (mPauseDelayTime > 0 && !mHasPause) {
					mHasPause = true;
					mHandler.sendEmptyMessageDelayed(PAUSE_UNITY,
							mPauseDelayTime * 1000);
				}
			}
		});
	}

	public void MsgRemoveModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgRemoveScanView() {

	}

	public void MsgRemoveTrainMarkerLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgSetCurMarkerIndex(int msg) {

	}

	/**
	 * Sends the screen diagonal in inches, as a decimal string, to the Unity camera.
	 */
	public void MsgSetVRModel() {
		// 设置VR模式
		UnityPlayer.UnitySendMessage("Main Camera", "GetMobileSize", String.valueOf(getScreenSizeOfDevice()));
	}

	public void MsgShow4DModelDetailEvent() {
		// 展示4D模型
		if (!TextUtils.isEmpty(mModelPath)) {
			UnityPlayer.UnitySendMessage("Game",
					"ShowPreviewFourDModelDetailEvent", mModelPath);
		}
	}

	public void MsgShowModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	/**
	 * 显示顶部导航条
	 */
	public void MsgShowNavigationBar() {
		// The flag stops overlapping timers: the bar is shown once, and a Timer thread hides it
		// after 5 seconds and re-enables showing.
		if (canShowNaviBar) {
			canShowNaviBar = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNavigationBar();
				}
			});
			TimerTask naviTask = new TimerTask() {
				@Override
				public void run() {
					MsgDismissNavigationBar();
					// This runs on the Timer thread, while MsgDismissNavigationBar also sets the
					// flag on the UI thread.
					canShowNaviBar = true;
				}
			};
			mNaviTimer = new Timer();
			mNaviTimer.schedule(naviTask, 5000);
		}
	}

	public void MsgShowPanoSecurityTypeBookLoadingView(final String loadingType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTwoAnimationDrawableLoading(loadingType);
			}
		});
	}

	public void MsgShowScanView() {

	}

	public void MsgShowSecurityTypeBookLoadingView(final String loadingType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAnimationDrawableLoading(loadingType);
			}
		});
	}

	public void MsgShowTrainMarkerLoading() {

	}

	public void MsgUnityBackOk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUnityPlayer != null) {
					mUnityPlayer.quit();
				}
			}
		});
	}

	public void MsgUnityBackStartBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showBackDialog();
				UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack",
						"");
			}
		});
	}

	public void MsgWirteSecurityBookLockBtnName(String msg) {
		// Adds the name Unity reports to this book's stored unlocked list.
		saveUnlcokBtns(this, getGUID(), msg);
	}

	public void dismissNavigationBar() {
		mBtnSwitch.setVisibility(View.GONE);
		mBtnBack.setVisibility(View.GONE);
		mBtnPhone.setVisibility(View.GONE);
		mBtnEye.setVisibility(View.GONE);
	}

	/**
	 * Builds {"page":{"<pageIndex>":"<markerID>",...},"book_id":guid}, plus template_id,
	 * track_mode and book_mode when an environment was parsed. Pages come from mMarkers, which
	 * BookLoadThread fills before it calls MsgOnLineAndLoadBookMarker.
	 */
	public JSONStringer genPageJsonObject() {
		Environment environment = BookParser.getInstance().getEnvironment();
		final JSONStringer json = new JSONStringer();
		try {
			json.object();
			json.key("page");
			json.object();
			if (mMarkers != null && mMarkers.size() > 0) {
				for (Marker marker : mMarkers) {
					Page page = marker.getPage();
					if (page != null) {
						json.key(String.valueOf(page.getPageIndex()));
						json.value(page.getMarkerID());
					}
				}
			}
			json.endObject();
			json.key("book_id");
			json.value(getGUID());
			if (environment != null) {
				json.key("template_id");
				json.value(environment.getTemplateID());
				json.key("track_mode");
				json.value(environment.getTrackMode());
				json.key("book_mode");
				// NEW_BOOK maps to "1"; every other mode, including unknown, maps to "0".
				switch (environment.getBookModeType()) {
				case NEW_BOOK:
					json.value("1");
					break;
				default:
					json.value("0");
					break;
				}
			}
			json.endObject();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Reads the same guid extra as mBookGuid, but from the intent on each call; it returns an
	 * empty string only when there is no intent.
	 */
	public String getGUID() {
		Intent intent = getIntent();
		if (intent != null) {
			return intent.getStringExtra("guid");
		}
		return "";
	}

	public UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
		// In landscape the last dialog view is reset to full window size with no rotation, undoing
		// the 90° turn applied in showLoadingDialog.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mCurrentDialog != null) {
				int width = getWindow().getWindowManager().getDefaultDisplay()
						.getWidth();
				int height = getWindow().getWindowManager().getDefaultDisplay()
						.getHeight();
				mView.setLayoutParams(new FrameLayout.LayoutParams(width,
						height));
				mView.setTranslationX(0);
				mView.setTranslationY(0);
				mView.setRotation(0);
				mView.invalidate();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magicglasses);
		// 记录开始阅读时间
		mStartReadingTime = System.currentTimeMillis();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here; showPauseView acquires it, and it is released after
		// 15 s or in onDestroy.
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
		//get timesBook
		getBookTimes();
		// 获取数据
		getData();
		// 显示加载中页面
		showLoadingDialog();
		// 初始化底部导航条
		initUI();
		// The book's files must be complete before Unity loads them.
		checkFile();
		// 重力加速度
		initUserAcceleration();
		// 记录正在读书信息
		ARUtil.getInstance().saveIsReading(this, true);
		// 初始化unity
		initARView();
		// Sends the screen size to the Unity camera after initARView has created the player and
		// before the book loads.
		MsgSetVRModel();
		// Starts the loader thread only once the Unity view exists, because the thread ends by
		// messaging the Unity scene.
		initUnity();
		// 友盟数据统计
		EventTracker.getInstance(this).saveDataCollection(getGUID());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending progress, pause and quit messages so none fire after destroy.
		mHandler.removeCallbacksAndMessages(null);
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mAccelerometerListener);
		}
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		// 记录阅读时间
		long time = System.currentTimeMillis() - mStartReadingTime;
		// Reports whole seconds read. Example: 90,400 ms becomes 90.4 and rounds to 90.
		ServiceHub.getInstance().accumulateDuration(this, mBookGuid, Math.round(time / 1000f));
		dismissCurrentDialog();
		ARUtil.getInstance().saveIsReading(this, false);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		// Unity stays paused on resume while the rest countdown fragment is visible.
		if (mUnityPlayer != null && !isPauseUnityDialogVisible()) {
			mUnityPlayer.resume();
		}
		super.onResume();
	}

	/**
	 * Creates a back-loading dialog only when the slot is empty. A showing dialog is left alone,
	 * and a hidden one in the slot is shown again as is.
	 */
	public void showBackDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new ModelDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_backloading_layout, null);
			mCurrentDialog.setContentView(mView);
			View iv_backloading = (View) mView
					.findViewById(R.id.iv_backloading);
			ARUtil.getInstance().startAnimation(iv_backloading);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		// Not cancelable, so the user cannot dismiss it while Unity shuts down.
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	public void showLoadingDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new ModelDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_loading_layout, null);
			mCurrentDialog.setContentView(mView);
			// Turns the view 90° to fill a portrait window as landscape. Example: a 1080×1920
			// window gives a 1920×1080 view shifted by -420 on x and +420 on y, so its center
			// stays in place after rotation.
			mView.post(new Runnable() {
				@Override
				public void run() {
					int width = getWindow().getWindowManager()
							.getDefaultDisplay().getWidth();
					int height = getWindow().getWindowManager()
							.getDefaultDisplay().getHeight();
					mView.setLayoutParams(new FrameLayout.LayoutParams(height,
							width));
					mView.setTranslationX(-(height - width) / 2);
					mView.setTranslationY((height - width) / 2);
					mView.setRotation(90f);
					mView.invalidate();
					mView.setVisibility(View.VISIBLE);
				}
			});
			View iv_loading = (View) mView.findViewById(R.id.iv_loading);
			ARUtil.getInstance().startAnimation(iv_loading);
			mProgressBarLoading = (ProgressBar) mView
					.findViewById(R.id.iv_loading_plane);
			mProgressBarLoading.setVisibility(View.VISIBLE);
			// Starts the progress chain handled by mHandler; it runs until the bar reaches 100 or
			// onDestroy clears the messages.
			mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
					LOADING_PROGRESS_DELAY);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	/**
	 * 显示底部导航条
	 */
	public void showNavigationBar() {
		mBtnSwitch.setVisibility(View.VISIBLE);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnPhone.setVisibility(View.VISIBLE);
		mBtnEye.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the same layout and reuse rules as showBackDialog.
	 */
	public void showSceneOrModelLoadingDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new ModelDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_backloading_layout, null);
			mCurrentDialog.setContentView(mView);
			View iv_backloading = (View) mView
					.findViewById(R.id.iv_backloading);
			ARUtil.getInstance().startAnimation(iv_backloading);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	public void stopTimer() {
		canShowNaviBar = false;
		if (mNaviTimer != null) {
			mNaviTimer.cancel();
			mNaviTimer = null;
		}
	}

	/**
	 * 控制视角变化
	 */
	final SensorEventListener mAccelerometerListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// values[2] is the z axis; the gyroscope readings are ignored.
				mZvertical = event.values[2];
			}
		}
	};

	private void initARView() {
		// Hides the status bar unless the player's settings disable it, and starts the player with
		// gles_mode defaulting to 1 and without 32-bit color. It then adds the player view to the
		// content view and gives it focus.
		mUnityPlayer = new UnityLayer(this);
		SharedPreferences settings = mUnityPlayer.getSettings();
		if (settings.getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		View playerView = mUnityPlayer.getView();
		mContentView.addView(playerView);
		playerView.requestFocus();
		mUnityPlayer.windowFocusChanged(true);
	}

	private void showPauseView() {
		// Keeps the screen on and pauses Unity, then asks the user to rest for mRemainTime seconds
		// or exit.
		wakeLock.acquire();
		mUnityPlayer.pause();
		DialogFactory.buildDefaultDialog(this)
				.getBuilder()
				.cancelable(false)
				.content(getResources().getString(R.string.rest, mRemainTime))
				.positiveText(getResources().getString(R.string.ok))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						pauseUnityDialog = PauseUnityDialog
								.newInstance(mRemainTime);
						pauseUnityDialog.show(getSupportFragmentManager(),
								"pauseUnity");
						// Confirming starts the countdown fragment and schedules the next pause
						// after the same interval, so pauses repeat while viewing continues.
						mHandler.sendEmptyMessageDelayed(PAUSE_UNITY,
								mPauseDelayTime * 1000);
					}
				})
				.negativeText(getResources().getString(R.string.exit))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						showBackDialog();
						// Exiting shows the back dialog and quits the player 1.5 s later through
						// QUIT_UNITY.
						mHandler.sendEmptyMessageDelayed(QUIT_UNITY, 1500);
						dialog.dismiss();
					}
				}).show();
		// Lets the screen turn off again 15 s after the pause dialog appears, if the lock is still
		// held.
		mTimeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}, 15000);
	}

	/**
	 * Parses the book off the main thread, then fills the marker, event, page and resource fields
	 * that genPageJsonObject reads before the data goes to Unity.
	 */
	private class BookLoadThread extends Thread {

		@Override
		public void run() {
			// 记录正在读书信息
			ARUtil.getInstance().saveIsReading(PanoramaSafetyActivity.this,
					true);
			BookParser.getInstance().setContext(PanoramaSafetyActivity.this);
			BookParser.getInstance().loadBook(mBookGuid, mBookPath,
					mBookPath + "/others/config.xml");
			mEvents = BookParser.getInstance().getEventMap();
			mPageIndexs = BookParser.getInstance().getPageIndexes();
			mMarkers = BookParser.getInstance().getMarkers();
			mMarkerSize = BookParser.getInstance().getBookSize();
			Environment environment = BookParser.getInstance().getEnvironment();
			if (environment != null) {
				mBookModeType = environment.getBookModeType();
			}
			mResources = BookParser.getInstance().getResourcePaths();
			// Unity gets the orientation change first, then the locked buttons and page JSON.
			MsgChangeScreenOrientation();
			MsgOnLineAndLoadBookMarker();
		}
	}

}
