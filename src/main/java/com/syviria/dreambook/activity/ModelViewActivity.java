/*
 * Hosts a Unity player view that shows one 3D model or template chosen by intent extras, with a
 * header bar, a loading dialog and a multi-view button. onCreate reads the extras, shows the
 * loading dialog, registers the accelerometer and adds the Unity view. The public Msg methods
 * return values held in fields, post view changes through runOnUiThread, or forward commands to
 * the "Game" object with UnitySendMessage. The first MsgRemoveGameLoadingView call sends the model
 * request and later ones dismiss dialogs. mCurrentDialog is the one dialog slot shared by all
 * loading views, and a one-shot 4 s timer hides the header after it appears.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.dialog.LoadingDialog2;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class ModelViewActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent extra keys for the template type and for the caption that is sent to Unity as the
	 * title.
	 */
	public static final String MODELTYPE = "modeltype";
	public static final String CAPTION   = "caption";
	/**
	 * Defaults to 1 when the extra is absent; sent to Unity as text with every model request.
	 */
	private int mModelFileType = 1;
	private String mModelPath;
	private View mHeadView;
	private UnityLayer mUnityPlayer;
	private ViewGroup mContentView;
	private String mBookName;
	private Dialog mCurrentDialog;
	private Timer mNavTimer;
	private Button mMultiView;
	/**
	 * mCurrentViewIndex is the number shown on the button; mMultiViewCount is the scene count plus
	 * one and stays 0, which keeps switching off, until MsgShowMultiViewButton gets a positive
	 * count.
	 */
	private int mCurrentViewIndex = 0;
	private int mMultiViewCount = 0;
	private long mClickTime = 0L;
	/**
	 * Set by the first MsgRemoveGameLoadingView call.
	 */
	private boolean mIsUnityCallSucceed = false;
	/**
	 * Latest z-axis acceleration in m/s², 2 until the first sensor event.
	 */
	private double mZvertical = 2F;
	private SensorManager mSensorManager;
	/**
	 * Negative standard gravity, so a z reading of about +9.8 with the device flat and screen up
	 * gives a ratio near -1.
	 */
	private final double mGravity = -9.80665;
	private String mModelType = "";
	private String mCaption = "";
	private boolean mSuperColorEgg;
	private boolean mIsIntelCPU = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model_view_layout);
		AppUtil.getInstance().verifyAuthority(this, null, true);
		Intent intent = getIntent();
		if (intent != null) {
			mModelPath = intent.getStringExtra("modelPath");
			mModelFileType = intent.getIntExtra("modelFileType", 1);
			mBookName = intent.getStringExtra("bookName");
			// getStringExtra returns null when the extra is absent, so the "" default is kept then.
			// An empty type selects the plain preview in MsgShow4DModelDetailEvent.
			String modelType = intent.getStringExtra(MODELTYPE);
			mModelType = modelType != null ? modelType : "";
			mCaption = intent.getStringExtra(CAPTION);
		}
		mIsIntelCPU = ARUtil.getInstance().isIntelOrAsusDevice();
		// The loading dialog goes up before the Unity view is built and stays until a
		// dialog-removing Msg call or back navigation replaces it.
		showLoadingDialog();
		initView();
		initUserAcceleration();
		initARView();
		// Marked as reading here and cleared again in onDestroy.
		ARUtil.getInstance().saveIsReading(this, true);
	}

	@SuppressLint("InflateParams")
	public void showLoadingDialog() {
		// Reuses the slot: a showing dialog is left alone, a hidden one is shown again, and only
		// an empty slot builds a new ModelDialog.
		if (mCurrentDialog == null) {
			mCurrentDialog = new ModelDialog(this);
			// 设置布局
			View root = LayoutInflater.from(this).inflate(
					R.layout.dialog_book_loading_layout, null);
			View logoImgView = root.findViewById(R.id.iv_loading);
			ARUtil.getInstance().startAnimation(logoImgView);
			mCurrentDialog.setContentView(root);
		}else if (mCurrentDialog.isShowing()) {
			return;
		}
		// Not cancelable by back or outside touch, so only code dismisses it.
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v != null && System.currentTimeMillis() - mClickTime >= 800L) {
			mClickTime = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.iv_back:
				// Tells Unity to destroy the model, then swaps in a fresh loading dialog while the
				// activity finishes; dismissCurrentDialog empties the slot, so showLoadingDialog
				// builds a new one.
				MsgDestroy4DModel();
				dismissCurrentDialog();
				showLoadingDialog();
				finish();
				break;
			case R.id.btn_multi_view:
				MsgMultiViewSwitchEvent();
				break;
			default:
				break;
			}
		}
	}

	private void dismissCurrentDialog() {
		if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = null;
	}

	private void showModelLoadingDialog() {
		// Replaces whatever dialog holds the shared slot, so the previous one is not left showing.
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog2(this);
		mCurrentDialog.show();
	}

	private void initView() {
		mContentView = (ViewGroup) findViewById(R.id.fl_content_view);
		mHeadView = findViewById(R.id.fl_head_view);
		mMultiView = (Button) findViewById(R.id.btn_multi_view);
		mMultiView.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		if (!TextUtils.isEmpty(mBookName)) {
			TextView bookNameView = (TextView) findViewById(R.id.tv_book_name);
			bookNameView.setText(mBookName);
		}

	}

	public void MsgClickBackBtnWhenCustomBooksMode() {
		finish();
	}

	// / <summary>
	// / click screen
	// / </summary>
	public void MsgClickScreenEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setHeadView();
			}
		});
	}

	// / <summary>
	// / judge if active this book
	// / </summary>
	public int MsgIfActiveThisBook() {
		return 0;
	}

	// / <summary>
	// / go to active view
	// / </summary>
	public void MsgGoToActiveView() {
	}

	// / <summary>
	// / show operating view
	// / </summary>
	public void MsgShowOperatinView(boolean isVisible) {
	}

	// / <summary>
	// / set head and footer visibility
	// / </summary>
	public void MsgSetHeadFooterVisibility(boolean isVisible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 只需要隐藏成不可见就好了
				mHeadView.setVisibility(View.GONE);
			}
		});

	}

	// / <summary>
	// / show scan image
	// / </summary>
	public void MsgShowScanView() {
	}

	// / <summary>
	// / remove scan image
	// / </summary>
	public void MsgRemoveScanView() {
	}

	private void initARView() {
		mUnityPlayer = new UnityLayer(this);
		// Both settings come from UnityLayer: the status bar is hidden unless the setting is
		// false, and the GLES mode defaults to 1.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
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

	private void initUserAcceleration() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Only the z-axis value is kept; MsgGetUserAcceleration turns it into a ratio of gravity.
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	final SensorEventListener mAccelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mZvertical = event.values[2];
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * 使用用户的叠加加速度计算当前系统重力加速度比例
	 */
	// / <summary>
	// / Get the coefficient of vertical acceleration
	// / </summary>
	// / <returns>vertical acceleration</returns>
	public double MsgGetUserAcceleration() {
		// Example: lying flat face up, z ≈ 9.81 gives ≈ -1.0; before any event, 2 / -9.80665 ≈
		// -0.204.
		return mZvertical / mGravity;
	}

	private void setHeadView() {
		if (mHeadView != null) {
			// Toggles the header: a visible one is hidden and its auto-hide timer cancelled, while
			// a gone one slides in and restarts the 4 s timer; INVISIBLE matches no case and is
			// left as it is.
			switch (mHeadView.getVisibility()) {
			case View.VISIBLE:
				mHeadView.setVisibility(View.GONE);
				stopTimer();
				break;
			case View.GONE:
				mHeadView.setVisibility(View.VISIBLE);
				mHeadView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_top_in));
				startTimer();
				break;
			}
		}
	}

	// / <summary>
	// / show model loading view
	// / </summary>
	public void MsgShowModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	// / <summary>
	// / remove model loading view
	// / </summary>
	public void MsgRemoveModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgRemoveCWModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	// / <summary>
	// / show model detail
	// / </summary>
	public void MsgShow4DModelDetailEvent() {
		// Nothing is sent without a model path, and a type other than "", "1" or "0" also sends
		// nothing.
		if (!TextUtils.isEmpty(mModelPath)) {
			
			if ("".equals(mModelType)) {
				UnityPlayer.UnitySendMessage("Game",
					"ShowPreviewFourDModelDetailEvent", mModelPath);
				UnityPlayer.UnitySendMessage("Game",
						"ShowPreviewFourDModelDetailEventType",
						String.valueOf(mModelFileType));
				
			} else if ("1".equals(mModelType)) {
				MsgShow4DCourseWareTemplates(mModelPath);
			} else if ("0".equals(mModelType)) {
				MsgShowNewEggsTemplates(mModelPath);
			}
		}
	}

	// custom books view show model detail
	// / <summary>
	// / show model detail
	// / </summary>
	public void MsgShow4DCourseWareTemplates(final String path) {
		// Each template call sends the caption, then the path, then the file type to the same
		// Unity object.
		UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
		UnityPlayer.UnitySendMessage("Game", "Show4DCourseWareTemplates", path);
		UnityPlayer.UnitySendMessage("Game",
				"ShowPreviewFourDModelDetailEventType",
				String.valueOf(mModelFileType));
	}

	public void MsgShowNewEggsTemplates(final String path) {
		UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
		UnityPlayer.UnitySendMessage("Game", "ShowNewEggsTemplates", path);
		UnityPlayer.UnitySendMessage("Game",
				"ShowPreviewFourDModelDetailEventType",
				String.valueOf(mModelFileType));
	}

	// / <summary>
	// / show or hide the ground
	// / </summary>
	public void MsgUnityHideGroudHide() {
	}

	// / <summary>
	// / remove unity loading view
	// / </summary>
	public void MsgRemoveGameLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call sends the model request and starts the header timer, and setting
				// the flag turns every later call into a plain dialog dismissal.
				if (!mIsUnityCallSucceed) {
					MsgShow4DModelDetailEvent();
					mIsUnityCallSucceed = true;
					startTimer();
				} else {
					dismissCurrentDialog();
				}
			}
		});
	}

	// / <summary>
	// / set marker index
	// / </summary>
	// / <param name="curMarkerIndex">Cur marker index.</param>
	public void MsgSetCurMarkerIndex(int curMarkerIndex) {
	}

	// / <summary>
	// / show train marcker loading view
	// / </summary>
	public void MsgShowTrainMarkerLoading() {
	}

	// / <summary>
	// / remove trian marker loading view
	// / </summary>
	public void MsgRemoveTrainMarkerLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	private void startTimer() {
		// Any earlier timer is cancelled first, so only one hide is pending; the task fires once
		// after 4000 ms on the timer thread and hops to the UI thread.
		stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread because the user may already have hidden
						// the header; setHeadView then hides it and clears the timer.
						if (mHeadView != null
								&& mHeadView.getVisibility() == View.VISIBLE)
							setHeadView();
					}
				});
			}
		}, 4000L);
	}

	private void stopTimer() {
		if (mNavTimer != null) {
			mNavTimer.cancel();
			mNavTimer = null;
		}
	}

	// / <summary>
	// / 点按下的值
	// / </summary>
	// / <param name="btnIndex">点击按钮的序列</param>
	public void MsgBtnClick(final int btnIndex, final String btnAction,
			final String gameObjectName, final float touchPosX,
			final float touchPosY) {

	}

	// / <summary>
	// / show multi view text and show button
	// / </summary>
	// / <param name="nSceneCountValue">Nscenecount.</param>
	public void MsgShowMultiViewButton(int nSceneCountValue) {
		if (nSceneCountValue > 0) {
			// One more than the scene count: 2 scenes give 3 views, and the button starts at 1.
			mMultiViewCount = nSceneCountValue + 1;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setMultiViewVisible(true);
					mCurrentViewIndex = 1;
					setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	// / <summary>
	// / multi view switch 4D Model Detail
	// / </summary>
	public void MsgMultiViewSwitchEvent() {
		if (mMultiViewCount > 0) {
			// Wraps the index before sending: with a count of 3 and the button at 1, Unity gets 1,
			// 2, 0, 1… while the button shows 2, 3, 1, 2…, since the shown number is the sent
			// index plus one.
			addMultiViewIndex();
			UnityPlayer.UnitySendMessage("Game", "MultiViewSwitchEvent",
					String.valueOf(mCurrentViewIndex));
			mCurrentViewIndex = mCurrentViewIndex + 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	private void addMultiViewIndex() {
		if (mMultiViewCount > 0)
			mCurrentViewIndex = mCurrentViewIndex % mMultiViewCount;
	}

	private void setMultiViewText(int curCount) {
		if (mMultiView != null) {
			// Formats the multi_view_message resource with the number and makes the button visible
			// if it was gone.
			mMultiView.setText(getString(R.string.multi_view_message, curCount));
			if (mMultiView.getVisibility() == View.GONE)
				mMultiView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setMultiViewVisible(boolean visible){
		if (mMultiView != null) {
			if (visible)
				mMultiView.setVisibility(View.VISIBLE);
			else 
				mMultiView.setVisibility(View.GONE);
		}
	}
	
	public String MsgGetCommonPath() {
		// Template types "1" and "0" whose path lies outside APP_ROOT_PATH use COMMON_PATH, and
		// every other case gets ""; mModelPath must be set for these two types because startsWith
		// is called on it.
		if(("1".equals(mModelType) || "0".equals(mModelType)) && (!mModelPath.startsWith(MXRConstant.APP_ROOT_PATH))) {
			return MXRConstant.COMMON_PATH;
		}
		return "";
	}

	// 退到桌面或者应用切换后台
	@Override
	protected void onPause() {
		// Stops sensor updates and pauses the Unity player while in the background; onResume
		// restarts both.
		mSensorManager.unregisterListener(mAccelerometerListener);
		if (mUnityPlayer != null)
			mUnityPlayer.pause();
		MobclickAgent.onPause(this);
		super.onPause();
	}

	// 应用切换前台或者回到桌面的时候走该函数
	@Override
	protected void onResume() {
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending header hide, drops the dialog and clears the reading flag set in
		// onCreate; the Unity player is shut down last.
		stopTimer();
		dismissCurrentDialog();
		// 状态标志位
		ARUtil.getInstance().saveIsReading(this, false);
		if (mUnityPlayer != null)
			mUnityPlayer.quit();
	}

	// / <summary>
	// / need close anti aliasing.true:close false:not be close
	// / </summary>
	public boolean MsgNeedCloseAntiAliasing() {
		// Reflects the Intel-or-Asus device check made in onCreate.
		return mIsIntelCPU;
	}

	// / <summary>
	// / 是否增加超级彩蛋
	// / </summary>
	public boolean MsgIsSuperColorEggs() {
		return mSuperColorEgg;
	}

	// / <summary>
	// / @brief 多模型动画播放，单机某个部件的事件通知
	// / @param touchGoName 触碰模型名称
	// / @param touchPartName 触碰模型的什么名称
	// / </summary>
	public void MsgModelColliderTouchEvent(String touchGoName,
			String touchPartName) {
		if (!TextUtils.isEmpty(touchGoName) && !TextUtils.isEmpty(touchPartName)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});

		}
	}

	public void MsgDestroy4DModel() {
		// The argument is empty; the command alone tells Unity to drop the model.
		UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
	}
	
	public void MsgEnableTrackWhenGame() {
		 
	 }
	
	public void MsgResetDrawBookWhenClickButton() {
		
	}
	
	// / <summary>
	// / @brief 是否是捕捉模式的截屏
	// / </summary>
	public void MsgIsNewCwScreenShotMode(boolean iscwbook) {
		Log.i("Test", "isCommonModelType:" + iscwbook);
	}

}
