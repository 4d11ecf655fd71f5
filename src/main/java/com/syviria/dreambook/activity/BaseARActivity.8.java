package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.MXRConstant.HELP_TYPE;
import com.syviria.dreambook.constant.MXRConstant.READ_TYPE;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DiyUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 所有扫描页面的基类
 * 
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface,OperaPopup.OperaItemClickListener{

	private OperaPopup mOperaPopup;
	private OperaTextPopup mSharePopup;

	protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;

	protected OnLineReadFragment mOnLineReadFragment = null;
	protected OffLineReadFragment mOffLineReadFragment = null;

	private ArrayList<String> mCurrentEventIDs = null;

	protected Book mBook = null;
	private HashMap<String, String> mResources = null;

	private MediaPlayer mMediaPlayer = null;

	private MediaPlayer mResourceMediaPlayer = null;

	private boolean mIsPlayingAudio = false;

	private Dialog mCurrentDialog = null;

	private long mClickTime;

	protected View mRootView;
	private View mView;
	private ImageView mCurrentAudioView;
	private int mShowUgcHelp;
	protected boolean mIsOrientation;
	private String mUniqueAudioID;
	private MediaRecorder mMediaRecord;
	private boolean mIsStop;
	private SensorManager mSensorManager;
	private int mMoveOffset;
	private int statisticsType;
	protected long mStartReadingTime;
	private boolean mClickedOperaItem;
	private Handler mHandler;
	final SensorEventListener myAccelerometerListener;
	private boolean hasClickHot;
	public boolean hasShowShareText;

	// 在线阅读时定时触发相机自动对焦
	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
		private boolean mIsRunning = true;

		@Override
		protected Void doInBackground(Void... params) {
			// Each pass waits 3 s, requests focus, then waits 5 s. The first request comes after
			// about 3 s and later ones roughly every 8 s. Interruptions are only logged, so only
			// stopFocus ends the loop.
			while (mIsRunning) {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked again after the first wait so that a stop during it skips the focus
				// request.
				if (mIsRunning) {
					requestAutoFocus();
				}
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public void stopFocus() {
			mIsRunning = false;
		}

		public void requestAutoFocus() {
			if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mclCamera.getInstance(BaseARActivity.this).autoFocus();
					}
				});
			}
		}

		public boolean isRunning() {
			return mIsRunning;
		}
	}

	private class PicFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// The extension is the text after the last dot, so "a.JPG" gives "JPG". A name with no
			// dot passes the whole name. A name made only of dots splits to an empty array and is
			// rejected.
			String[] dot_split = filename.split("\\.");
			if (dot_split != null && dot_split.length > 0) {
				String ext = dot_split[dot_split.length - 1];
				return isPicSupport(ext);
			}
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		long mCurrentClickTime = System.currentTimeMillis();
		// Taps within 800 ms of the last accepted click are dropped. Only accepted clicks update
		// mClickTime, so a burst of taps is timed from the first one that got through.
		if (mCurrentClickTime - mClickTime < 800L) {
			return;
		}
		mClickTime=mCurrentClickTime;
		switch (view.getId()) {
		case R.id.iv_screen_bg:
			hideAddVideoAnim();
			hideAddImageAnim();
			break;
		case R.id.iv_share:
			stopRecordVideo();
			if (mReadType == READ_TYPE.OFFLINE && mOffLineReadFragment!=null) {
				mOffLineReadFragment.onShareClicked();
				stopContinueReadIfNeeded();
			}
			resetState();
			// Offline modes go straight to the share screen. Online modes toggle the share popup.
			if( mReadType != READ_TYPE.ONLINE &&  mReadType != READ_TYPE.ONLINE_PAINT){
				goCustomShareSDKActivity(0,null);
			}else {
				if (mSharePopup == null || !mSharePopup.isShowing()) {
					operaPopupViewAnim(view);
				}else {
					mSharePopup.dismiss();
				}
			}
			break;
		case R.id.iv_email:
			stopRecordVideo();
			goMailSendActivity();
			break;
		case R.id.iv_camera:
			MsgSwitchCamera();
			break;
		case R.id.btn_image_actual:
			goTakePicture(false, "");
			break;
		case R.id.btn_image_local:
			try {
				Intent aMultiPick = new Intent();
				aMultiPick.setType("image/*");
				aMultiPick.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 marks an image pick and 0 a video pick. A missing picker is only
				// logged, and the panel is still hidden.
				startActivityForResult(aMultiPick, 1);
			} catch (ActivityNotFoundException e) {
				Log.e("DreamBook","Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
			}
			hideAddImageAnim();
			break;
		case R.id.btn_image_cancel:
			hideAddImageAnim();
			break;
		case R.id.btn_video_actual:
			goTakeVedio(false, "");
			break;
		case R.id.btn_video_local:
			try {
				Intent aMultiPick = new Intent();
				aMultiPick.setType("video/*");
				aMultiPick.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(aMultiPick, 0);
			} catch (ActivityNotFoundException e) {
				Log.e("DreamBook","Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
			}
			hideAddVideoAnim();
			break;
		case R.id.btn_video_cancel:
			hideAddVideoAnim();
			break;
		case R.id.fl_ugc_help1:
			dismissCurrentDialog();
			if (mOffLineReadFragment!=null){
				mOffLineReadFragment.showNextUgcHelp(this);
			}
			break;
		case R.id.fl_ugc_help2:
			dismissCurrentDialog();
			// When mShowUgcHelp is 4, help 07 is neither shown nor marked.
			if (mShowUgcHelp != 4) {
				showHelpDialog(HELP_TYPE.HELP_07);
				ARUtil.getInstance().markHelpShown(this, HELP_TYPE.HELP_07);
			}
			break;
		case R.id.fl_ugc_help3:
			dismissCurrentDialog();
			break;
		case R.id.fl_ugc_help5:
			// Dismissed only for a NormalBookOnLineReadFragment when isClickModel4D is false.
			if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment ) {
				if (!isClickModel4D()) {
					dismissCurrentDialog();
				}
			}
			break;
		case R.id.fl_ugc_help7:
			dismissCurrentDialog();
			break;
		case R.id.fl_ugc_help8:
			dismissCurrentDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Only landscape is handled. mView is stretched to the full screen and its translation and
		// rotation are cleared.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mCurrentDialog != null) {
				int scrWidth = AppUtil.getInstance().getScreenWidth(this);
				int scrHeight = AppUtil.getInstance().getScreenHeight(this);
				int width = scrWidth;
				int height = scrHeight;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				mView.setLayoutParams(params);
				mView.setTranslationX(0);
				mView.setTranslationY(0);
				mView.setRotation(0);
				mView.invalidate();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(0x1000000, 0x1000000);
		RequestQueueManager.getInstance().initQueue(this);
		ReadingStatsTracker.getInstance().init(this);
		AppUtil.getInstance().reportCurrentUser(this);
		mMoveOffset = (int) getResources().getDimension(R.dimen.card_move_offset);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.meun_speed, menu);
		// Group 0 becomes single-choice.
		menu.setGroupCheckable(0, true, true);

	}

	
	@Override
	protected void onDestroy() {
		// The broadcast is sent only after a hot point was clicked.
		if (hasClickHot) {
			Intent intent=new Intent();
			intent.setAction(".change_percent");
			sendBroadcast(intent);
		}
		ReadingStatsTracker.getInstance().recordReadTimeEnd(getGUID());
		// The elapsed milliseconds are rounded to whole seconds, so 2499 ms gives 2 s and 2500 ms
		// gives 3 s.
		long time = System.currentTimeMillis() - mStartReadingTime;
		DataCollectionService.start(this, 0);
		ServiceHub.getInstance().accumulateDuration(this, mBook.getGUID(),
					Math.round(time / 1000.0f));
		ARUtil.getInstance().saveScreenShotsUrl(this, "");
		ARUtil.getInstance().deleteSharedPicture();
		ARUtil.getInstance().saveIsReading(this, false);
		unRegisterColorEggListener();
		enableCameraAutoFocus(false);
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mOnLineReadFragment != null) {
			mOnLineReadFragment.stopTimer();
		}
		dismissCurrentDialog();
		releaseUGCRecord();
		resetState();
		clearPhotos();
		mIsPlayingAudio = false;
		// Offline resources are released before the Unity player quits, and only when that player
		// exists.
		if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer()!=null) {
			if (mOffLineReadFragment!=null){
				mOffLineReadFragment.releaseResources();
			}
			mOnLineReadFragment.getUnityPlayer().quit();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mclCamera.getInstance(this).autoFocus();
		}
		return super.onKeyUp(keyCode, event);
	}

	/** 重写onPause方法 */
	@Override
	protected void onPause() {
		super.onPause();
		// mIsPlayingAudio is left set while paused so that onResume restarts the same audio.
		MsgSwitchCamera1();
		// 统计的暂停
		MobclickAgent.onPause(this);
		// 暂停音频
		if (mIsPlayingAudio) {
			pauseAudio();
		}

		// 注销加速度传感器监听
		mSensorManager.unregisterListener(myAccelerometerListener);
	}

	/** 重写onResume方法 */
	@Override
	public void onResume() {
		super.onResume();

		// 统计的启动
		MobclickAgent.onResume(this);
		// 重启音频
		if (mIsPlayingAudio) {
			restartAudio();
		}

		// 注册加速度传感器监听
		mSensorManager.registerListener(myAccelerometerListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStart() {
		// The camera is restarted only after onStop released it, and only if the application is
		// ready.
		if (mIsStop) {
			MainApplication app = (MainApplication) getApplication();
			if (app.isReady()) {
				mclCamera.getInstance(getApplicationContext()).Start();
			}
		}
		mIsStop = false;
		if (mReadType == MXRConstant.READ_TYPE.OFFLINE && isOrientation()) {
			// Delayed 100 ms. The orientation is requested only when the current one differs from
			// mIsOrientation, where true means landscape.
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isLandscape() != mIsOrientation) {
						if (mIsOrientation) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				}
			}, 100L);

		}
		// super.onStart runs after the camera and orientation work above.
		super.onStart();
	}

	@Override
	protected void onStop() {
		mIsStop = true;
		MainApplication app = (MainApplication) getApplication();
		// If the application is not ready, online reading exits instead of releasing the camera.
		if (app.isReady()) {
			mclCamera.getInstance(getApplicationContext()).Release();
		} else {
			if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
				exitByCameraFialed();
			}
		}
		// Flash cards also stop their timer and pause the resource sound.
		if (this instanceof FlashCardsActivity) {
			((FlashCardsActivity) this).stopCardBookTimer();
			if (mResourceMediaPlayer!=null){
				mResourceMediaPlayer.pause();
			}
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
				mOffLineReadFragment.getGestureDetector().onTouchEvent(event);
		}
		
		return super.onTouchEvent(event);
	}

	public void operaCustomShareAnim(View window) {
		initCustomSharePopup();
		mSharePopup.showAt(window);

		hasShowShareText=true;
	}

	@Override
	public void onItemClick(OperaItem item, int position) {
		switch (item.mDrawableId) {
		case R.drawable.icon_direction_switch:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				MsgChangeToLandScape();
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				MsgChangeToPortrait();
			}
			break;
		case R.drawable.icon_close_ground:
			closeGrounds();
			// Each click closes grounds and flips the title between open and close, with the flag
			// tracking which one is showing.
			if (mClickedOperaItem) {
				item.setmTitle(getResources().getString(R.string.open_ground));
				mOperaPopup.refresh();
				mClickedOperaItem = false;
			}else {
				item.setmTitle(getResources().getString(R.string.close_ground));
				mOperaPopup.refresh();
				mClickedOperaItem = true; 
			}
			break;
		case R.drawable.icon_share:
			goCustomShareSDKActivity(0,null);
			break;
		default:
			break;
		}
	}

	@Override
	public void playAudio(Audio audio) {
		if (audio != null) {
			// A different unique audio ID stops the current audio first. The same ID falls through
			// to the pause or resume toggle.
			if (!TextUtils.isEmpty(mUniqueAudioID)
					&& !mUniqueAudioID.equals(audio.getUniqueAudioID())) {
				stopAudio(false);
			}
			stopFaceRecrodVideoIfNeeded(false);
			// True only for track-event audio in FlashCardsActivity. It suppresses the hot-point
			// animation on resume.
			boolean soundType = false;
			if (!audio.isFromTrackEvent()) {
				statisticsHotPointClick("audio");
				ARUtil.getInstance().updateReadState(this, mReadType, false);
			}else if (this instanceof FlashCardsActivity) {
				((FlashCardsActivity) this).setTrackEventAudio(audio);
				soundType=true;
			}

			// The player is created only once. After that, a call toggles pause and resume of
			// whatever source is loaded rather than loading the given audio.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// 播放完成后，同时要清空播放状态等等
								if (!TextUtils.isEmpty(audio.getID())) {

								}
								// 尝试播放TrackEvent音频，如果当前未播放，
								// 则判断是否满足条件
								if (!playTrackEventAudio(audio)) {
									// Read time is added only for normal books, outside continue
									// reading, and not for flash cards.
									if (!isContinueReading()
											&& isNormalBook()
											&& !isFlashCard()) {
										addReadTime();
										if (isOnlineRead()) {
											MsgEnableWordRecognitionEvent();
										}
									}
									if (isCardBaiKe()) {
										MsgResetBaikeIndex();
									} 
									// Read percent changes only for non-custom, non-track-event
									// audio outside continue reading.
									if (!audio.isCustom()
											&& isNormalBook()
											&& !isContinueReading()
											&& !audio.isFromTrackEvent()) {
										changeReadPercent(audio.getID(),
												mReadType == READ_TYPE.OFFLINE);
									}
									// Audio is stopped before continue reading flips, so the next
									// page starts from a stopped player.
									stopAudio(true);
									playContinueReadAudioIfNeeded();
								}
							}
						});
				try {
					// The continue-reading player may take over the mapped resource. Otherwise the
					// audio plays here. Any exception stops the audio and advances continue
					// reading.
					if (!playNextContinueReadAudio(mResources.get(audio
							.getAudioID()))) {
						goPlayAudio(audio, soundType);
					}
				} catch (Exception e) {
					stopAudio(true);
					playNextContinueReadAudioIfNeeded();
				}
			} else {
				if (mMediaPlayer.isPlaying()) {
					pauseAudio();
					mIsPlayingAudio = false;
					stopAllAudioAnimation();
				} else {
					mMediaPlayer.start();
					if (!soundType) {
						playCurrentViewAnim();
					}
					mIsPlayingAudio = true;
				}
			}
		}
	}

	/**
	 * Returning false makes the completion handler always run the normal read bookkeeping. An
	 * override returning true skips all of it, including stopAudio.
	 */
	protected boolean playTrackEventAudio(Audio audio) {
		return false;
	}

	public void playAudio(String url, final String UniqueAudio) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(UniqueAudio)) {
			return;
		}
		if (!TextUtils.isEmpty(mUniqueAudioID)
				&& !mUniqueAudioID.equals(UniqueAudio)) {
			stopAudio(false);
		}
		stopFaceRecrodVideoIfNeeded(false);
		ARUtil.getInstance().updateReadState(this, mReadType, true);
		
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 播放完成后，同时要清空播放状态等等
					if (statisticsType==0) {
						ReadingStatsTracker.getInstance().recordUgcHotReadEnd(2);
					}else if (statisticsType==1) {
						ReadingStatsTracker.getInstance().recordHotReadEnd(1);
					}else if (statisticsType==2) {
						ReadingStatsTracker.getInstance().recordHotReadEnd(0);
					}
					stopAudio(true);
					playContinueReadAudioIfNeeded();
				}
			});
			try {
				if (!playNextContinueReadAudio(url)) {
					mMediaPlayer.setDataSource(url);
					mMediaPlayer.setLooping(false);
					// Both channels play at 0.8 volume. prepare blocks until the source is ready.
					mMediaPlayer.setVolume((float) 0.8, (float) 0.8);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					mIsPlayingAudio = true;
					// The ID is recorded only after start succeeds. A failed load leaves no
					// current ID.
					mUniqueAudioID = UniqueAudio;
					playCurrentViewAnim();
				}
			} catch (Exception e) {
				stopAudio(true);
				playNextContinueReadAudioIfNeeded();
			}
		} else {
			if (mMediaPlayer.isPlaying()) {
				if (statisticsType==0) {
					ReadingStatsTracker.getInstance().recordUgcHotReadEnd(2);
				}else if (statisticsType==1) {
					ReadingStatsTracker.getInstance().recordHotReadEnd(1);
				}else if (statisticsType==2) {
					ReadingStatsTracker.getInstance().recordHotReadEnd(0);
				}
				mMediaPlayer.pause();
				mIsPlayingAudio = false;
				stopAllAudioAnimation();
			} else {
				mMediaPlayer.start();
				playCurrentViewAnim();
				mIsPlayingAudio = true;
			}
		}
	}

	public void playContinueReadAudioIfNeeded(){
		if (isContinueReading()) {
			// Relies on mOffLineReadFragment being set whenever continue reading is active.
			mOffLineReadFragment.resetFlip();
		}
	}

	// 为当前热点音频按钮播放帧动画
	public void playCurrentViewAnim() {
		if (mCurrentAudioView == null || mCurrentAudioView.getTag() == null) {
			return;
		}
		Object tag = mCurrentAudioView.getTag();
		// Only Button3D tags animate, and Button3DZone tags are excluded.
		if (tag instanceof Button3DZone || !(tag instanceof Button3D)) {
			return;
		}
		Button3D button = (Button3D) tag;
		// Custom animation is used when the button is custom and either not a DIY default or DIY
		// is enabled for this book. Otherwise the default animation plays only if isPlayCardAnim
		// allows it.
		if (button.isCustom() && (!button.isDiyDefault() || DiyUtil.isDiyEnabled(this, mBook))) {
			mCurrentAudioView.setBackgroundResource(R.drawable.animation_custom_audio);
		} else {
			if (!isPlayCardAnim(button)) {
				return;
			}
			mCurrentAudioView.setBackgroundResource(R.drawable.animation_default_audio);
		}
		ARUtil.getInstance().startFrameAnimation(mCurrentAudioView);
	}

	public void playNextPageContinueRead(){
		if (isContinueReading()) {
			mOffLineReadFragment.onVisible();
		}
	}

	public void playNextContinueReadAudioIfNeeded(){
		if (isContinueReading()) {
			mOffLineReadFragment.onUgcChanged();
		}
	}
	protected void playAnswerAudio(Button3D b,View view){

	}
	public void playAudio(final int resId) {
		// A new sound is loaded only when mResourceMediaPlayer is null after this call.
		stopResourceAudio();
		if (mResourceMediaPlayer == null) {
			if (this instanceof FlashCardsActivity) {
				if (resId==R.raw.wrong||resId==R.raw.correct) {
					((FlashCardsActivity) this).showAnswerBG();
				}
			}
			// MediaPlayer.create returns a prepared player, so start can follow without prepare.
			mResourceMediaPlayer = MediaPlayer.create(this, resId);
			mResourceMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// 播放完成后，同时要清空播放状态等等
							stopResourceAudio();
							// The player is cleared before the answer response runs.
							responseAnswerAudio(resId);
						}
					});
			try {
				mResourceMediaPlayer.setLooping(false);
				mResourceMediaPlayer.setVolume((float) 0.8, (float) 0.8);
				mResourceMediaPlayer.start();
			} catch (Exception e) {
				stopResourceAudio();
			}
		}
	}

	@Override
	public void pauseAudio() {
		// Pauses only a playing player and leaves mIsPlayingAudio unchanged.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			resetCurrentAudioView();
		}
	}

	public void pauseUnity() {
		if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
			if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer()!=null){
				mOnLineReadFragment.getUnityPlayer().pause();
			}
		}
	}

	public ArrayList<String> popEvents(String response) {
		ArrayList<String> events = null;
		// Returns null when the response is empty or no events are held. Otherwise it returns a
		// new list without tracked events and without the exact response. For example, [A, B,
		// X_DE_EVENT_TRACKED] with response "A" gives [B]. mCurrentEventIDs itself is not changed.
		if (!TextUtils.isEmpty(response) && mCurrentEventIDs != null) {
			events = new ArrayList<String>();
			for (String event : mCurrentEventIDs) {
				if (event.contains("DE_EVENT_TRACKED")) {
					continue;
				}
				if (response.equals(event)) {
					continue;
				}
				events.add(event);
			}
		}
		return events;
	}
	
	public void releaseUGCRecord() {
		if (mMediaRecord != null) {
			try {
				mMediaRecord.stop();
				mMediaRecord.release();
			} catch (RuntimeException localRuntimeException) {
			} finally {
				// Cleared in finally so that later calls do nothing even if stop throws.
				mMediaRecord = null;
			}
		}
	}

}
