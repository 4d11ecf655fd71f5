package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

	protected MXRConstant.READ_TYPE				mReadType						= MXRConstant.READ_TYPE.OFFLINE;

	protected OnLineReadFragment				mOnLineReadFragment				= null;																										// 在线绑定的对象
	protected OffLineReadFragment				mOffLineReadFragment			= null;																										// 离线绑定的对象

	private User								mUser;
	private ArrayList<String>					mCurrentEventIDs				= null;
	protected List<CustomBitmap>				mPhotos							= null;																										// 本地自定义的图片列表
	protected ArrayList<Marker>					mMarkers						= null;
	protected String							mBookPath						= null;
	protected Book								mBook							= null;
	private HashMap<String, String>				mResources						= null;

	private MediaPlayer							mMediaPlayer					= null;																										// 离线音频播放器

	private boolean								mIsPlayingAudio					= false;
	private Dialog								mCurrentDialog					= null;

	private View								mScreenBlack;
	private View								mParentVideoView;
	private View								mVideoLocalView;
	private View								mVideoActualView;
	private View								mVideoCancelView;
	private ImageView							mContinueReadImageView;
	private ImageView							mContinueReadImageView1;
	private ImageView							mReadThroughImageView;

	private View								mParentImageView;
	private Button								mImageLocalView;
	private Button								mImageActualView;
	private Button								mImageCancelView;
	private View								mCurrentFaceRecordView;

	protected View								mRootView;
	private int									mShowUgcHelp;																																// 展示ugc教导

	protected MXRConstant.BOOK_TYPE				mBookType;
	private SensorManager						mSensorManager;																																// 用户的动作监听
	private String								mUserID;
	private float								mStartTime;
	private float								mEndTime;

	private Audio								mCurrentAudio;																																// 当前播放的audio对象
	private GoldAnimView						mGoldShowView;
	protected List<CustomBitmap>				mCardPhotos;
	protected ArrayList<Marker>					mCardMarkers;
	
	private OperaPopup							mOperaPopup;																																// 弹出的控制台
	private ReceiveColorEggListener				mReceiveColorEggListener;
	private ProgressBar							mProgressBarLoading;
	private int									mCurrentProgress;
	private boolean								mHasModel;
	private Handler								mHandler;
	final SensorEventListener					myAccelerometerListener;
	
	
	/**
	 * 监听彩蛋的广播
	 */
	public class ReceiveColorEggListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
			boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
			if (onGetColorEgg) {
				int type = intent.getIntExtra("color_egg_get_type", -1);
				if (type != -1) {
					AppUtil.getInstance().saveCanGoToShelf(BaseARActivity.this, true);
				}
			} else if (onOpenColorEgg) {
				dismissCurrentDialog();
				showToastDialog(getString(R.string.getted_egg_later), 5000);
			}
		}
	}

	/**
	 * 对一个自动对焦的异步任务
	 */
	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

		private boolean	running	= true;

		@Override
		protected Void doInBackground(Void... params) {
			// Cycle of about 8 s: wait 3 s, focus, wait 5 s. stop() takes effect only after the
			// current sleep ends, and interrupts are swallowed so they do not end the loop.
			while (running) {
				// 等待3秒后自动对焦，再等待5秒
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Re-checked so a stop() during the first wait does not trigger one more focus.
				if (running) {
					triggerAutoFocus();
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public void stop() {
			running = false;
		}

		public void triggerAutoFocus() {
			// 离线状态下，不进行自动对焦
			if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
				// The camera focus call is posted to the UI thread; this method runs on the
				// background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mclCamera.getInstance(BaseARActivity.this).autoFocus();
					}
				});
			}
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * 图片过滤器
	 */
	private class PicFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			// Last dot-separated part is taken as the extension. A name without a dot is compared
			// whole.
			String[] splits = filename.split("\\.");
			if (splits != null && splits.length > 0) {
				String extersion = splits[splits.length - 1];
				return isPicSupport(extersion);
			}
			return false;
		}
	}

	/**
	 * 主界面的handler
	 */
	private static class ActivityHandler extends Handler {

		/**
		 * Weak reference so pending messages do not keep the activity alive. Messages arriving
		 * after it is collected are dropped.
		 */
		private final WeakReference<BaseARActivity>	activityRef;

		public ActivityHandler(BaseARActivity activity) {
			this.activityRef = new WeakReference<BaseARActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null || msg == null) {
				return;
			}
			activityRef.get().handleMyMessage(msg);
		}
	}

	private String[]							EXTENSION_SUFFIX;
	private int									mDefaultButtonSize;
	private float								mScaleFactor;
	private String								mUniqueAudioID;

	/**
	 * 获取动态分配的按钮大小
	 * 
	 * @param markerSize
	 * @param buttonMarkerPosition
	 * @return
	 */
	private Size getButtonSizeForNewBook(Size markerSize, Vector3D buttonMarkerPosition) {
		if (markerSize == null || buttonMarkerPosition == null) {
			return null;
		}
		// Button size = marker size × position factor × scale, e.g. 400 × 0.25 × 1.5 = 150.
		// Truncated to int; if either side falls below 1 the default square size is used.
		float tempButtonWidth = markerSize.getWidth() * buttonMarkerPosition.getX() * mScaleFactor;
		float tempButtonHeight = markerSize.getHeight() * buttonMarkerPosition.getZ() * mScaleFactor;
		int buttonWidth = (int) tempButtonWidth;
		int buttonHeight = (int) tempButtonHeight;
		Size buttonSize = new Size();
		if (buttonWidth == 0 || buttonHeight == 0) {
			buttonSize.setWidth(mDefaultButtonSize);
			buttonSize.setHeight(mDefaultButtonSize);
		} else {
			buttonSize.setWidth(buttonWidth);
			buttonSize.setHeight(buttonHeight);
		}

		return buttonSize;
	}

	/**
	 * 根据path获取marker的index
	 * 
	 * @param path
	 * @return
	 */
	private int getMarkerIndexByName(String path) {
		// Returns -1 for a null list, empty path or no match. Null entries still advance the index
		// so it matches list position.
		int index = -1;
		if (mMarkers != null && !TextUtils.isEmpty(path)) {
			if (mMarkers.size() > 0) {
				index = 0;
				for (Marker marker : mMarkers) {
					if (marker != null) {
						if (path.equals(marker.getPath())) {
							return index;
						}
					}
					index++;
				}
				index = -1;
			}
		}
		return index;
	}

	/**
	 * 对于手绘书，需要重新赋值图片路径
	 * 
	 * @param path
	 * @return
	 */
	private int getMarkerIndexByName(String path, String renamePath) {
		// Unlike the one-argument overload, this returns 0, not -1, when nothing matches. A miss
		// therefore maps to the first marker. The marker path is rewritten only on a match with a
		// non-empty renamePath.
		int index = 0;
		if (mMarkers != null && !TextUtils.isEmpty(path)) {
			if (mMarkers.size() > 0) {
				int position = 0;
				for (Marker marker : mMarkers) {
					if (marker != null) {
						if (path.equals(marker.getPath())) {
							if (!TextUtils.isEmpty(renamePath)) {
								marker.setPath(renamePath);
							}
							return position;
						}
					}
					position++;
				}
			}
		}
		return index;
	}

	/**
	 * 正在播放audio音频
	 * 
	 * @param audio
	 */
	private void goPlayAudio(Audio audio, boolean isDelay) throws IOException {
		if (audio.getStartTime() == 0) {
		}
		// Expects an idle player, a non-null resource map and an entry for the audio ID.
		// setDataSource and prepare may throw IOException to the caller.
		mMediaPlayer.setDataSource(this, Uri.parse(mResources.get(audio.getAudioID())));
		// 设置是否需要循环
		if (audio.isLoop()) {
			mMediaPlayer.setLooping(true);
		} else {
			mMediaPlayer.setLooping(false);
		}
		mMediaPlayer.setVolume(0.8f, 0.8f);

		// Synchronous prepare; getDuration is only valid after it.
		mMediaPlayer.prepare();
		mStartTime = audio.getStartTime();
		mEndTime = audio.getEndTime();
		float duration = mMediaPlayer.getDuration();
		// If seeking to the clip start fails, playback is abandoned through stopAudio. The timer
		// runs only for clipped audio, and isDelay defers the view animation.
		if (ARUtil.getInstance().seekMediaPlayer(this, mStartTime, mEndTime, duration, mMediaPlayer, 1)) {
			if (isClipAudio()) {
				startTimer();
			}
			mIsPlayingAudio = true;
			mUniqueAudioID = audio.getUniqueAudioID();
			mCurrentAudio = audio;
			if (!isDelay) {
				playCurrentViewAnim();
			}
		} else {
			stopAudio(true);
		}

	}

	private void handleMyMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case 1:
				mRootView.setVisibility(View.VISIBLE);
				if (this instanceof FlashCardsActivity) {
					dismissCurrentDialog();
					((FlashCardsActivity) this).setCardFragment();
				} else {
					setTabSelection();
				}
				break;
			// Load failure. Non-DIY books show the error for 4000 ms, record the GUID for
			// redownload and finish after 4500 ms, so the toast has ended before the activity
			// closes. DIY books open anyway.
			case 2:
				if (mBookType != MXRConstant.BOOK_TYPE.DIY_BOOK) {
					dismissCurrentDialog();
					mCurrentDialog = AppUtil.getInstance().showToastDialogForMillis(BaseARActivity.this, getString(R.string.download_error), 4000);
					if (mBook != null) {
						AppUtil.getInstance().saveRedownloadGuid(BaseARActivity.this, mBook.getGUID());
					}
					mRootView.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 4500);

				} else {
					mRootView.setVisibility(View.VISIBLE);
					setTabSelection();
				}
				break;
			// Loading progress rises 10 per tick: every 400 ms up to 60, then with a delay of 60 ×
			// progress + 400 ms (70 → 4600 ms, 80 → 5200 ms, 90 → 5800 ms). At 100 or above
			// nothing is rescheduled, so the chain stops.
			case 3:
				mCurrentProgress += 10;
				mProgressBarLoading.setProgress(mCurrentProgress);
				if (mCurrentProgress <= 60) {
					mHandler.sendEmptyMessageDelayed(3, 400);
				} else if (mCurrentProgress > 60 && mCurrentProgress < 100) {
					int stepDX = 60 * mCurrentProgress + 400;
					mHandler.sendEmptyMessageDelayed(3, stepDX);
				}
				break;
			case 4:
				// 音频播放进度的监听回调
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer.getCurrentPosition();
					if (mMediaPlayer != null && mEndTime != -1 && currentPosition >= mEndTime) {
						if (!mCurrentAudio.isCustom() && isNormalBook() && !isContinueReading()) {
							changeReadPercent(mCurrentAudio.getID(), true);
						}
						if (isCardBaiKe()) {
							MsgResetBaikeIndex();
						}
						this.stopAudio(true);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 是否为剪辑过的audio
	 * 
	 * @return
	 */
	private boolean isClipAudio() {
		// Clipped means a non-zero start or an end other than -1.
		return mStartTime != 0 || mEndTime != -1;
	}

	private void hideAddVideoAnim() {
		// Guard makes repeated hides harmless. Also hides the shared dimmed background.
		if (mParentVideoView.getVisibility() != View.GONE) {
			mParentVideoView.clearAnimation();
			mParentVideoView.setVisibility(View.GONE);
			mScreenBlack.setVisibility(View.GONE);
		}

	}

	private void hideAddImageAnim() {
		if (mParentImageView.getVisibility() != View.GONE) {
			mParentImageView.clearAnimation();
			mParentImageView.setVisibility(View.GONE);
			mScreenBlack.setVisibility(View.GONE);
		}
	}

	/**
	 * 当前是否为card的闪卡
	 * 
	 * @return
	 */
	private boolean isCardOfflineExceptBaike() {
		boolean isCardBook = false;
		if (this instanceof FlashCardsActivity) {
			switch (((FlashCardsActivity) this).getCardType()) {
			case COGNITION:
			case LOOK:
			case LISTEN:
				isCardBook = true;
				break;
			default:
				break;
			}
		}
		return isCardBook;
	}

	/**
	 * 是否是火箭在线识图--今日课表
	 * 
	 * @return
	 */
	private boolean isCardRocket() {
		return mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null && (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment || mOnLineReadFragment instanceof CurriculumScheduleReadFragment);
	}

	/**
	 * 扩展名是否为支持的图片格式
	 * 
	 * @param extension
	 * @return
	 */
	private boolean isPicSupport(String extension) {
		if (!TextUtils.isEmpty(extension) && EXTENSION_SUFFIX != null && EXTENSION_SUFFIX.length > 0) {
			for (String suffix : EXTENSION_SUFFIX) {
				// Extension is lowercased with Locale.US so "JPG" matches regardless of device
				// locale. Entries in EXTENSION_SUFFIX must therefore be lowercase.
				if (!TextUtils.isEmpty(suffix) && extension.toLowerCase(Locale.US).equals(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 初始化控制台
	 */
	private void initOperaPopup() {
		// The popup is built once. Later calls only sync the direction-switch item with mHasModel.
		if (mOperaPopup == null) {
			mOperaPopup = new OperaPopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.share_picture), R.drawable.icon_share));
			addSwitchAction();
			mOperaPopup.setListener(this);
		} else {
			if (!mHasModel) {
				mOperaPopup.removeItem(R.drawable.icon_direction_switch);
			} else {
				addSwitchAction();
			}
		}
	}

	/**
	 * 点击控制台弹起的动画
	 * 
	 * @param control
	 */
	private void operaPopupViewAnim(View control) {
		initOperaPopup();
		// Orientation is re-applied on every show so the layout follows rotation.
		mOperaPopup.setHorizontal(isLandscape());
		mOperaPopup.showAt(control);
	}

	/**
	 * 隐藏当前按钮，并在其位置播放自定义录制的内容
	 * 
	 * @param view
	 * @param path
	 */
	private void playFaceRecordVideo(View view, String path) {
		if (!TextUtils.isEmpty(path)) {
			EventTracker.getInstance(this).trackPressOfflineFaceRecord();
			resetState();
			dismissCurrentDialog();
			if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
				mCurrentFaceRecordView = view;
				mCurrentFaceRecordView.setVisibility(View.INVISIBLE);
				// Position comes from the button's parent container, not the button itself.
				mOffLineReadFragment.onMarkerInfo(((ViewGroup) mCurrentFaceRecordView.getParent()).getX(), ((ViewGroup) mCurrentFaceRecordView.getParent()).getY(), path);
			}
		}
	}

	/**
	 * 路径为空或校验不通过时，播放下一段续读音频
	 * 
	 * @param audioPath
	 * @return 是否已转去播放下一段
	 */
	private boolean playNextContinueReadAudio(String audioPath) {
		// Returns false only when the file exists. Otherwise it skips ahead to the next
		// continue-read audio.
		if (!TextUtils.isEmpty(audioPath) && FileUtils.isFileExist(audioPath)) {
			return false;
		}
		playNextContinueReadAudioIfNeeded();
		return true;
	}

	/**
	 * 注册彩蛋广播
	 */
	private void registerColorEggListener() {
		// Each call registers a new receiver, and every registration needs a matching
		// unregisterReceiver.
		mReceiveColorEggListener = new ReceiveColorEggListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("arprocess.coloregg.listener");
		registerReceiver(mReceiveColorEggListener, filter);
	}

	/**
	 * 初始化ugc视图
	 * 
	 * @param view
	 */
	private void initUgcView(View view) {
		mContinueReadImageView = (ImageView) view.findViewById(R.id.iv_ugc_read_continue);
		mContinueReadImageView1 = (ImageView) view.findViewById(R.id.iv_ugc_read_continue1);
		mReadThroughImageView = (ImageView) view.findViewById(R.id.iv_ugc_read_through);
		// 1, 2 and 3 each reveal one hint; any other value leaves the three views unchanged.
		if (mShowUgcHelp == 1) {
			mContinueReadImageView1.setVisibility(View.VISIBLE);
		} else if (mShowUgcHelp == 2) {
			mContinueReadImageView.setVisibility(View.VISIBLE);
		} else if (mShowUgcHelp == 3) {
			mReadThroughImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化传感器
	 */
	private void initUserAcceleration() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// One listener serves both sensors. getDefaultSensor returns null on devices lacking one.
		mSensorManager.registerListener(myAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(myAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void initData() {
		mUser = DatabaseHelper.getInstance(this).findLoginUser();
		// With no logged-in user, mUserID stays null and the account type is left as it was.
		if (mUser != null) {
			mUserID = String.valueOf(mUser.getUserID());
			// Account type 1 maps directly; other accounts are classed by the authorization check.
			if (mUser.getAccountType() == 1) {
				((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
			} else {
				if (DatabaseHelper.getInstance(this).isAuthorized(mUser.getUserID(), 1)) {
					((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
				} else {
					((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
				}
			}
		}
	}

	private void initView() {
		mRootView = findViewById(R.id.fl_rootview);
		// video
		mParentVideoView = findViewById(R.id.rl_parent_video);
		mVideoLocalView = findViewById(R.id.btn_video_local);
		mVideoActualView = findViewById(R.id.btn_video_actual);
		mVideoCancelView = findViewById(R.id.btn_video_cancel);
		mVideoLocalView.setOnClickListener(this);
		mVideoActualView.setOnClickListener(this);
		mVideoCancelView.setOnClickListener(this);

		// camera
		mParentImageView = findViewById(R.id.rl_parent_image);
		mImageLocalView = (Button) findViewById(R.id.btn_image_local);
		mImageActualView = (Button) findViewById(R.id.btn_image_actual);
		mImageCancelView = (Button) findViewById(R.id.btn_image_cancel);
		mImageLocalView.setOnClickListener(this);
		mImageActualView.setOnClickListener(this);
		mImageCancelView.setOnClickListener(this);

		// 背景
		mScreenBlack = findViewById(R.id.iv_screen_bg);
		mScreenBlack.setOnClickListener(this);

		// 金币
		View mGoldView = findViewById(R.id.fl_gold_view);
		mGoldView.setOnClickListener(this);
		mGoldShowView = new GoldAnimView(this, mGoldView);

	}

	@SuppressLint("UseValueOf")
	private void loadPhotos() {
		String markerFolderPath = mBookPath + MXRConstant.MARKERS_NAME;

		if (this instanceof FlashCardsActivity) {
			if (mCardMarkers == null) {
				mCardMarkers = new ArrayList<Marker>();
			}
			// mMarkers must be non-null here; addAll(null) throws. Markers are copied before any
			// photo is loaded.
			mCardMarkers.addAll(mMarkers);
		}

		if (!TextUtils.isEmpty(markerFolderPath)) {
			File markerFolder = new File(markerFolderPath);
			if (markerFolder != null) {
				File[] files = markerFolder.listFiles(new PicFileFilter());
				if (files != null && files.length > 0) {
					if (isHandDrawBook()) {
						File[] handDrawFiles = filterFile(files);
						if (handDrawFiles != null && handDrawFiles.length > 0) {
							for (File file : handDrawFiles) {
								if (file != null) {
									Bitmap bitmap = ARUtil.getInstance().decodeSmallBitmap(file.getAbsolutePath());
									if (bitmap != null) {
										String[] splitChar = file.getName().split("\\.");
										if (splitChar != null && splitChar.length > 0) {
											// 去掉"color_"查找marker，并将其路径改为当前文件的路径
											int markerIndex = getMarkerIndexByName(file.getAbsolutePath().replace("color_", ""), file.getAbsolutePath());
											int markerPageIndex = getMarkerPageIndexByMarkerIndex(markerIndex);
											// A marker with no page index is placed on page 1.
											markerPageIndex = markerPageIndex == -1 ? 1 : markerPageIndex;
											CustomBitmap customBitmap = new CustomBitmap(markerIndex, String.valueOf(markerPageIndex), bitmap);
											// mPhotos must already be created by the caller.
											mPhotos.add(customBitmap);
										}
									}
								}
							}
						} else {
							addPhotos(files);
						}
					} else {
						addPhotos(files);
					}
				} else {
					// No picture files: report failure and skip sorting, page locking and the show
					// message.
					sendMessage(2);
					return;
				}
				if (mPhotos == null || mPhotos.size() == 0) {
					sendMessage(2);
					return;
				}

				// Orders photos by marker index ascending. Collections.sort is stable, so equal
				// indices keep file order. Hand-drawn misses (index 0) sort to the front.
				Collections.sort(mPhotos, new Comparator() {

					@Override
					public int compare(Object object1, Object object2) {
						// Only object1 is type-checked, so the list must hold nothing but
						// CustomBitmap.
						if (object1 != null && object2 != null && object1 instanceof CustomBitmap) {
							int markerIndex1 = ((CustomBitmap) object1).getMarkerIndex();
							int markerIndex2 = ((CustomBitmap) object2).getMarkerIndex();
							return new Integer(markerIndex1).compareTo(new Integer(markerIndex2));
						} else {
							return 0;
						}
					}
				});
				if (this instanceof FlashCardsActivity) {
					if (mCardPhotos == null) {
						mCardPhotos = new ArrayList<CustomBitmap>();
					}
					mCardPhotos.addAll(mPhotos);
				}
			}
		}
		// Page lock is set before message 1 so the views are shown with it already applied.
		setLockPageIndex();
		sendMessage(1);
	}

	private void noResponseEvents() {
		if (mCurrentEventIDs != null && mCurrentEventIDs.size() > 0) {
			// Walks from the end, so if noResponseEvent removes the current ID from the list, no
			// entry is skipped.
			for (int i = mCurrentEventIDs.size() - 1; i >= 0; i--) {
				String id = mCurrentEventIDs.get(i);
				if (!TextUtils.isEmpty(id)) {
					noResponseEvent(id);
				}
			}
		}

	}

}
