package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.BookActivationApi;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public abstract class BaseARActivity extends AppCompatActivity 
	implements View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

    private static final int LOADING_COMPLETED = 1;
    private static final int DOWNLOAD_ERROR = 2;
    private static final int LOADING_PROGRESS = 3;
    private boolean isCommonModelType;
    private AutoFocusTask mAutoFocusCameraTask;
    private String mCaption;
    private View mCurrentUgcView;
    private User mUser;
    private final int LOADING_PROGRESS_DELAY = 400;
    private String mActionID = null;
    private long mClickTime = 0;
    private View mScreenBlack = null;
    private View mParentVideoView = null;
    private View mVideoLocalView = null;
    private View mVideoActualView = null;
    private View mVideoCancelView = null;
    private ImageView mContinueReadImageView = null;
    private ImageView mContinueReadImageView1 = null;
    private ImageView mReadThroughImageView = null;
    private View mParentImageView = null;
    private Button mImageLocalView = null;
    private Button mImageActualView = null;
    private Button mImageCancelView = null;
    protected View mRootView = null;
    private View mView = null;
    private OperaPopup mOperaPopup = null;
    private final int LOCAL_MIDEA = 0;
    private final int LOCAL_PICTURE = 1;
    private final int SET_ACTIVE = 2;
    private OperaTextPopup mSharePopup = null;
    private ImageView mCurrentAudioView = null;
    private int mImagePadding = 0;
    private int mShowUgcHelp = 0;
    private String[] EXTENSION_SUFFIX = new String[] { "jpg", "png", "jpeg", "gif",
            "bmp" };
    private MXRConstant.AUDIO_TYPE mAudioType = MXRConstant.AUDIO_TYPE.UN_KNOW;
    private int mDefaultButtonSize = 0;
    private float mScaleFactor = 0;
    private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.UN_KNOW;
    private final float WIDTH_HEIGHT_RATIO = 1.3f;
    protected boolean mIsOrientation = false;
    private String mUniqueAudioID = null;
    private MediaRecorder mMediaRecord = null;
    private boolean mIsStop = false;
    protected MXRConstant.BOOK_TYPE mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
    protected boolean mIsUnityCall = false;
    protected MXRConstant.MODEL_TYPE mModelType = MXRConstant.MODEL_TYPE.UN_KNOW;
    private String mModelPath = null;
    private String mCommonModelPath = null;
    private boolean mIsFirstAudio = true;
    private BookActivation mBookActivation = null;
    private String mResourceParentPath = null;
    protected int mMultiViewCount = 0;
    private int mCurrentViewIndex = 0;
    private BookInfoStore mMxrFileListManager = null;
    private boolean mIsNeedInactive = true;
    private SensorManager mSensorManager = null;
    private double mZvertical = 2;
    private ProgressBar mProgressBarLoading;
    /**
     * Standard gravity in m/s^2, negated.
     */
    private final double mGravity = -9.80665;
    private String mUserID = null;
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    public MXRConstant.READ_TYPE mOriginalReadType = MXRConstant.READ_TYPE.OFFLINE;
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;
    protected FragmentManager mFragmentManager = null;
    private boolean mSuperColorEgg;
    private MXRConstant.RETURN_TYPE mReturnType = MXRConstant.RETURN_TYPE.UN_KNOW;
    private boolean mIsLoadMarkerFromTrain = false;
    private boolean mHasMarkerWithLogo = false;
    private final int ASSIGN_SEEKBAR = 4;
    private final int INTERVAL_TIME = 100;
    private Timer mTimer = null;
    private float mStartTime = 0;
    private float mEndTime = -1;
    private Audio mCurrentAudio = null;
    private boolean mIsARMv7CPU = true;
    private boolean mIsIntelCPU = false;
    private GoldAnimView mGoldShowView = null;
    private View mCurrentFaceRecordView = null;

    protected ArrayList<CardCourse> mCardCourses = null;
    private ArrayList<String> mCurrentEventIDs = null;
    protected List<CustomBitmap> mPhotos = null;
    private ArrayList<Integer> mPageIndexs = null;
    protected List<CustomBitmap> mCardPhotos = null;
    protected ArrayList<Marker> mMarkers = null;
    protected ArrayList<Marker> mCardMarkers = null;
    protected String mBookPath = null;
    protected Book mBook = null;
    protected HashMap<String, BaseEvent> mEvents = null;
    private HashMap<String, String> mResources = null;
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer mResourceMediaPlayer = null;
    protected int mCurrentMarkerIndex = 0;
    private Size mMarkerSize = null;
    protected int mLockedPageIndex = -1;
    private boolean mIsPlayingAudio = false;
    private boolean mIsLocked = false;
    private Dialog mCurrentDialog = null;
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType = MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE;
    private int mLastX = 0;
    private int mLastY = 0;
    private int mMoveOffset = 0;
    private int mCurrentProgress = 0;
    private boolean mIsDiyBook = false;
    private boolean mHasModel = false;
    private String modelType = "";
    private int statisticsType = 0;
    private ReceiveColorEggListener mReceiveColorEggListener = null;
    protected long mStartReadingTime = 0;
    public boolean canGo360Scene = false;
    public boolean has360SceneAction = false;
    private String panoramaPath;
    public BookUnlockDialog mUnlockBookDialog = null;
    private String mCameraBackground = "0";
    private List<PageMarker> mPageMarkers = new ArrayList<PageMarker>();
    private boolean mClickedOperaItem = true;
    private boolean mIsBackCamera = true;
    private boolean canShakeActionInvoke = false;
    public String mDeleteMarkerIds = "";
    private Handler mHandler = new ActivityHandler(this);

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
     * Once it has been collected, incoming messages are dropped instead of delivered.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity mainActivity) {
            this.activityRef = new WeakReference<BaseARActivity>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef.get() != null && msg != null){
                activityRef.get().handleMyMessage(msg);
            }
        }
    }
    /**
     * Stores the raw z-axis acceleration in m/s^2. Until the first reading arrives, mZvertical
     * keeps its initial value of 2.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mZvertical = sensorEvent.values[2];
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private boolean hasClickHot = false;
    private boolean isSpcBook = false;
    public boolean hasShowShareText = false;
    public int mCustomBookScanList = 0;
    private String mLinkedResources = "";
    private String mShowStyle = "";

	/**
	 * Triggers autofocus every 8 seconds: it waits 3 s, focuses, then waits 5 s. After stop() the
	 * loop can take up to 8 s to exit. If stop() is called during the first wait, no focus is
	 * triggered. An interrupt is only logged and the loop continues.
	 */
	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

			private boolean running = true;

			@Override
			protected Void doInBackground(Void... params) {
				while (running) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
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
				// Autofocus is only triggered when not reading offline.
				if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
						// The camera call is posted to the UI thread, because this method runs on
						// the background thread of the task.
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
	 * Recycles every bitmap and then drops the lists, so the next addPhotos starts with a new
	 * list. An empty list is left as it is and not set to null.
	 */
	private void clearPhotos() {
		if (mPhotos != null && mPhotos.size() > 0) {
			for (CustomBitmap customBitmap : mPhotos) {
				if (customBitmap != null) {
					Bitmap bitmap = customBitmap.getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			mPhotos.clear();
			mPhotos = null;
		}
		if (mCardPhotos != null && mCardPhotos.size() > 0) {
			for (CustomBitmap customBitmap : mCardPhotos) {
				if (customBitmap != null) {
					Bitmap bitmap = customBitmap.getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			mCardPhotos.clear();
			mCardPhotos = null;
		}
		// Only a hint to the collector after the large bitmaps are released.
		System.gc();
	}

	/**
	 * For a DIY book the files argument is ignored and photos come from the page-marker config,
	 * which is appended to mPageMarkers. A DIY book that is not owned is downgraded to NORMAL_BOOK
	 * and gets a fresh mMarkers list. In that list each marker id is the string form of its
	 * position, so ids run 0..n-1, and each page index is the marker's num.
	 */
	private void addPhotos(File[] files) {
		if (mPhotos == null) {
			mPhotos = new ArrayList<CustomBitmap>();
		}
		if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
			mIsDiyBook = true;
			mPageMarkers.addAll(BookJsonStore.getInstance().loadPageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
			if (!BookPackager.isOwnedBook(this, mBook)) {
				mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
				mMarkers = new ArrayList<>();
				for (int i = 0; i < mPageMarkers.size(); i++) {
					mPhotos.add(new CustomBitmap(i, String.valueOf(mPageMarkers.get(i).getNum()),
													ARUtil.getInstance().decodeSmallBitmap(
													mPageMarkers.get(i).getURL(getGUID()))));
					Marker marker = new Marker();
					marker.setMarkerId(String.valueOf(i));
					marker.setPath(mPageMarkers.get(i).getURL(getGUID()));
					Page page = new Page();
					page.setMarkerID(String.valueOf(i));
					page.setPageIndex(mPageMarkers.get(i).getNum());
					marker.setPage(page);
					mMarkers.add(marker);
				}
			} else {
				// An owned DIY book only gets photos here; mMarkers is left as it was.
				for (int i = 0; i < mPageMarkers.size(); i++) {
					mPhotos.add(new CustomBitmap(i, String.valueOf(mPageMarkers.get(i).getNum()),
													ARUtil.getInstance().decodeSmallBitmap(
													mPageMarkers.get(i).getURL(getGUID()))));
				}
			}
		} else {
			for (File file : files) {
				if (file == null) {
					continue;
				}
				Bitmap bitmap = ARUtil.getInstance().decodeSmallBitmap(file.getAbsolutePath());
				if (bitmap == null) {
					continue;
				}
				// The dot is escaped because split takes a regex. A name without a dot yields the
				// whole name as names[0].
				String[] names = file.getName().split("\\.");
				if (names != null && names.length > 0) {
					// temporary marker images are skipped
					if (names[0].startsWith("markerTemp")) {
						// Each bitmap that is skipped is recycled first, so only bitmaps added to
						// mPhotos stay alive.
						bitmap.recycle();
						continue;
					} else {

						int index = getMarkerIndexByName(file.getAbsolutePath());
						if (index == -1) {
							bitmap.recycle();
							continue;
						}

						// The two-argument overload gives the index stored in the photo; the
						// single-argument call above only decides whether the file is kept.
						int markerIndex = getMarkerIndexByName(file.getAbsolutePath(), null);
						int pageNum = getMarkerPageIndexByMarkerIndex(markerIndex);
						// fall back to page 1 when the marker has no page
						if (pageNum == -1) {
							pageNum = 1;
						}
						CustomBitmap customBitmap = new CustomBitmap(markerIndex,
								String.valueOf(pageNum), bitmap);
						mPhotos.add(customBitmap);
					}
				}
			}
		}
	}

    /**
     * Creates the list lazily and keeps event ids unique.
     */
    private void addCurrentEvent(String eventID) {
        if (mCurrentEventIDs == null) {
            mCurrentEventIDs = new ArrayList<String>();
        }
        if (!mCurrentEventIDs.contains(eventID)) {
            mCurrentEventIDs.add(eventID);
        }
    }

	/**
	 * Empties the collections but keeps them allocated. It also resets the shared BookParser
	 * singleton.
	 */
	private void clearArrays() {
		if (mResources != null) {
			mResources.clear();
		}
		if (mEvents != null) {
			mEvents.clear();
		}
		if (mPageIndexs != null) {
			mPageIndexs.clear();
		}
		BookParser.getInstance().clear();
	}

	/**
	 * Wraps the index into the view count, for example 5 with 3 views gives 2. A count of 0 is
	 * skipped to avoid division by zero. A negative index stays negative under Java's %.
	 */
	private void addMultiViewIndex() {
		if (mMultiViewCount > 0) {
			mCurrentViewIndex = mCurrentViewIndex % mMultiViewCount;

		}
	}

    /**
     * The switch item is added only once, and only for online reading with a model. The book
     * counts as full 3D for the two fragment types or when the press id is "1".
     */
    private void addSwitchAction() {
        if(mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null && mHasModel){
            boolean isFull3D = mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                    || mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment
                    || "1".equals(mBook.getPressID());
            if (isFull3D) {
                if(mOperaPopup != null) {
                    if (!mOperaPopup.containsItem(R.drawable.icon_direction_switch)) {
                        mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.direction_switch),
                                R.drawable.icon_direction_switch));
                        mOperaPopup.refresh();
                    }
                }
            }
        }
    }

    /**
     * Type codes map as 0 video, 1 audio, 3 website, 4 image. Any other code is reported as
     * "UN_KNOW".
     */
    private void clickDefaultButton3DOnline(String buttonID, int type) {
        ReadingStatsTracker.getInstance().recordAction(mActionID, mBook.getGUID(), 1);
        statisticsType = 1;
        String typeName = "UN_KNOW";
        switch (type) {
            case 0:
                typeName = "video";
                break;
            case 1:
                typeName = "audio";
                break;
            case 3:
                typeName = "website";
                break;
            case 4:
                typeName = "image";
                break;
            default:
                break;
        }
        statisticsHotPointClick(typeName);
        if (!TextUtils.isEmpty(buttonID)) {
            // The key has the form "<touch-button event type>+<buttonID>". Events still pending
            // under that key are popped and cancelled one by one before the key is responded to.
            String eventKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonID;
            ArrayList<String> events = popEvents(eventKey);
            if (events != null && events.size() > 0) {
                for (String event : events) {
                    noResponseEvent(event);
                }
            }
            responseEvent(eventKey, mEvents);
        }
    }

    /**
     * Requires both arguments non-null.
     */
    private void clickImageView(Button3D button3D, View view) {
        // ignore clicks that follow the previous one within 800 ms
        if (button3D != null && view != null && System.currentTimeMillis() - mClickTime >= 800) {
            mClickTime = System.currentTimeMillis();
            if (this instanceof FlashCardsActivity) {
                ((FlashCardsActivity) this).stopCardBookTimer();
            }
            // A click on the view whose audio is current is consumed when stopContinueReadIfNeeded
            // returns true. In that case no button action runs.
            if (mCurrentAudioView != view || !stopContinueReadIfNeeded()) {
                ARUtil.getInstance().onClickImage(this, mReadType);
                if (button3D.isCustom()) {
                    clickCustomButton3D(button3D, view);
                } else if (isContinueReading()) {
                    setIsContinueReading(false);
                } else {
                    clickDefaultButton3D(button3D, view);
                }
            }
        }
    }

    private void clickModel3DOnline(String markerID, String modelID) {
        statisticsHotPointClick("model");
        if (!TextUtils.isEmpty(markerID) && !TextUtils.isEmpty(modelID)) {
            // The key joins the touch-model event type, markerID and modelID with "+". Both ids
            // must be non-empty or nothing is fired.
            String eventKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_MODEL + "+" + markerID + "+" + modelID;
            ArrayList<String> events = popEvents(eventKey);
            if (events != null && events.size() > 0) {
                for (String event : events) {
                    noResponseEvent(event);
                }
            }
            responseEvent(eventKey, mEvents);
        }
    }

	/**
	 * Keeps only files whose name starts with "color_". Returns null, not an empty array, when the
	 * input is null or empty or nothing matches, so callers must check for null.
	 */
	private File[] filterFile(File[] files) {
		if (files != null && files.length > 0) {
			List list = new ArrayList<File>();
			for (File file : files) {
				if (file.getName().startsWith("color_"))
					list.add(file);
			}
			if (list.size() > 0) {
				File[] files_new = new File[list.size()];
				for (int i = 0; i < list.size(); i++) {
					files_new[i] = (File) list.get(i);
				}
				return files_new;
			}
		}
		return null;
	}

    private void dismisOperaPopup() {
        if(mOperaPopup != null) {
            if (mOperaPopup.isShowing()) {
                mOperaPopup.dismiss();
            }
        }
    }

    public class ReceiveColorEggListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "get" broadcast takes precedence when both flags are set. A get without a type
            // code (-1) is ignored.
            boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            if(onGetColorEgg) {
                int code = intent.getIntExtra("color_egg_get_type", -1);
                if(code != -1) {
                    AppUtil.getInstance().saveCanGoToShelf(BaseARActivity.this, true);
                }
            }else if(onOpenColorEgg){
                dismissCurrentDialog();
                // The delay is in milliseconds, so the toast is shown for 5 seconds.
                showToastDialog(getString(R.string.getted_egg_later), 5000L);
            }
        }
    }

    /**
     * Sends both the telephony device id and the id stored for this user. getDeviceId needs the
     * READ_PHONE_STATE permission. getUserID must parse as an int, otherwise parseInt throws
     * NumberFormatException.
     */
    private void checkBookActivatedState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        String deviceID = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(getUserID()));
        BookActivationApi.getInstance().checkBookActivated(Integer.parseInt(getUserID()), deviceId, deviceID, mBook.getGUID(), new BookActivationApi.ActivationCallback() {
            @Override
            public void onSuccess(BookActivation bookActivation) {
                mBookActivation = bookActivation;
                if (mBookActivation != null) {
                    // Only state 0 changes the book type; any other state leaves mBookType as it
                    // was. The result is saved even when it is null.
                    if (mBookActivation.getActivatState() == 0) {
                        mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
                    }
                }
                BookActivationDao.getInstance().saveActivation(BaseARActivity.this, bookActivation);
            }

            @Override
            public void onError(String error) {
                // Any error marks the book as an inactive hand-draw book.
                mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
            }
        });
    }

    public boolean mIsSetCurMarkerFromUnity = false;

}
