/*
 * Runs a picture-book reading screen that switches between an offline page view and an online
 * camera view driven by a Unity player, and leaves the concrete fragments to subclasses through
 * setTabSelection and the show/hide fragment hooks. init finds the book named by the intent, picks
 * the book and read types, shows a loading dialog and starts BookLoadThread. That thread parses
 * the book, collects marker images into mPhotos and reports back through the weak-reference
 * handler. Taps on hot-point buttons and Unity callbacks named Msg* become event keys, which are
 * fired through ARUtil and kept in mCurrentEventIDs so earlier ones can be cancelled. Audio,
 * video, image and website actions share one MediaPlayer and one mCurrentDialog slot, so each new
 * action first stops or dismisses the previous one, and many Msg* methods wrap their view work in
 * runOnUiThread.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventRouter.BookUnlockListener;
import com.syviria.dreambook.constant.MXRConstant.ACTION_TYPE;
import com.syviria.dreambook.constant.MXRConstant.BOOK_TYPE;
import com.syviria.dreambook.constant.MXRConstant.HELP_TYPE;
import com.syviria.dreambook.constant.MXRConstant.IMAGE_ANIM_TYPE;
import com.syviria.dreambook.constant.MXRConstant.READ_TYPE;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.CurriculumManager;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.DiyUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.VideoHtmlUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.BookActivationApi;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.dialog.ActivateSucceedDialog;
import com.syviria.dreambook.view.dialog.AudioCaptureDialog;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.FaceRecordDialog;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.LoadingDialog2;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.ProgressLoadingDialog;
import com.syviria.dreambook.view.dialog.TrainLoadingDialog;
import com.syviria.dreambook.view.dialog.VideoCreatingDialog;
import com.syviria.dreambook.view.dialog.VideoViewDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import org.json.JSONException;
import org.json.JSONStringer;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the four abstract fragment hooks. setTabSelection is what swaps between the
 * offline and online fragments whenever mReadType changes. Several branches check for
 * FlashCardsActivity to add card-specific behaviour. The class is also the ARInterface target for
 * event actions fired through ARUtil, and the listener for the online OperaPopup menu.
 */
public abstract class BaseARActivity extends AppCompatActivity 
	implements View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

    /**
     * Message codes for handleMyMessage. The instance constant ASSIGN_SEEKBAR (4) goes through the
     * same handler, so a new code must not reuse 1 to 4.
     */
    private static final int LOADING_COMPLETED = 1;
    private static final int DOWNLOAD_ERROR = 2;
    private static final int LOADING_PROGRESS = 3;

    public static final String UNITY_GAME_OBJECT = "Game"; // 统一的Unity脚本GameObject名称
    private boolean isCommonModelType;
    private AutoFocusTask mAutoFocusCameraTask;
    private String mCaption;
    private View mCurrentUgcView;
    private User mUser;
    /**
     * First tick interval, in milliseconds, of the simulated loading progress driven by
     * LOADING_PROGRESS messages.
     */
    private final int LOADING_PROGRESS_DELAY = 400;
    private String mActionID = null;
    /**
     * Time of the last accepted click, shared by onClick and clickImageView. A click on either
     * path that comes within 800 ms of the last accepted click on either path is dropped.
     */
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
    /**
     * Request codes for startActivityForResult. SET_ACTIVE has the same value as the literal case
     * 2 that onActivityResult treats as the activation screen returning.
     */
    private final int LOCAL_MIDEA = 0;
    private final int LOCAL_PICTURE = 1;
    private final int SET_ACTIVE = 2;
    private OperaTextPopup mSharePopup = null;
    private ImageView mCurrentAudioView = null;
    private int mImagePadding = 0;
    /**
     * Help variant set by intentTagToActivity. Values 1 to 3 select which hint image initUgcView
     * shows, and 4 makes the second help screen skip HELP_07.
     */
    private int mShowUgcHelp = 0;
    private String[] EXTENSION_SUFFIX = new String[] { "jpg", "png", "jpeg", "gif",
            "bmp" };
    private MXRConstant.AUDIO_TYPE mAudioType = MXRConstant.AUDIO_TYPE.UN_KNOW;
    private int mDefaultButtonSize = 0;
    /**
     * Stays 0 until setScaleFactor is called. While it is 0, every new-book button size truncates
     * to 0 and getButtonSizeForNewBook falls back to mDefaultButtonSize.
     */
    private float mScaleFactor = 0;
    private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.UN_KNOW;
    /**
     * Width-to-height threshold for landscape books. BookLoadThread compares against the same
     * value written as a literal.
     */
    private final float WIDTH_HEIGHT_RATIO = 1.3f;
    protected boolean mIsOrientation = false;
    /**
     * Id of the clip loaded in mMediaPlayer. A play request with a different id stops the current
     * clip first; a request with the same id toggles pause and resume.
     */
    private String mUniqueAudioID = null;
    private MediaRecorder mMediaRecord = null;
    private boolean mIsStop = false;
    protected MXRConstant.BOOK_TYPE mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
    protected boolean mIsUnityCall = false;
    protected MXRConstant.MODEL_TYPE mModelType = MXRConstant.MODEL_TYPE.UN_KNOW;
    private String mModelPath = null;
    private String mCommonModelPath = null;
    /**
     * Lets the first MsgSetCurMarkerIndex call take effect even when its index equals the default
     * mCurrentMarkerIndex of 0.
     */
    private boolean mIsFirstAudio = true;
    private BookActivation mBookActivation = null;
    private String mResourceParentPath = null;
    /**
     * Number of views cycled by MsgMultiViewSwitchEvent. MsgShowMultiViewButton sets it to Unity's
     * count plus one.
     */
    protected int mMultiViewCount = 0;
    private int mCurrentViewIndex = 0;
    private BookInfoStore mMxrFileListManager = null;
    private boolean mIsNeedInactive = true;
    private SensorManager mSensorManager = null;
    /**
     * Latest accelerometer z reading in m/s². MsgGetUserAcceleration reports from the initial 2
     * until the first sensor event arrives.
     */
    private double mZvertical = 2;
    private ProgressBar mProgressBarLoading;
    private final double mGravity = -9.80665;
    private String mUserID = null;
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    /**
     * Read type chosen by setBookType. It is kept unchanged while mReadType switches between
     * offline and online during reading.
     */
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
    /**
     * Clip bounds in milliseconds, taken from the playing Audio and compared with MediaPlayer
     * positions. A start of 0 with an end of -1 means the whole file, which isClipAudio treats as
     * unclipped.
     */
    private float mStartTime = 0;
    private float mEndTime = -1;
    private Audio mCurrentAudio = null;
    private boolean mIsARMv7CPU = true;
    private boolean mIsIntelCPU = false;
    private GoldAnimView mGoldShowView = null;
    private View mCurrentFaceRecordView = null;

    protected ArrayList<CardCourse> mCardCourses = null;
    /**
     * Event keys fired by responseEvent and not yet cancelled. addCurrentEvent stores each key
     * once, and noResponseEvent removes it.
     */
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
    /**
     * Page index from which reading is locked, or -1 for no lock. setLockPageIndex sets it and a
     * purchase unlock in showUnlockDialog clears it.
     */
    protected int mLockedPageIndex = -1;
    private boolean mIsPlayingAudio = false;
    private boolean mIsLocked = false;
    /**
     * Dialog the activity currently owns. dismissCurrentDialog closes and clears it, and the show
     * methods usually call it before storing their own dialog here.
     */
    private Dialog mCurrentDialog = null;
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType = MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE;
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * Swipe threshold in pixels, read from a dimension in onCreate. On card buttons, a touch that
     * moves no more than this on both axes counts as a tap.
     */
    private int mMoveOffset = 0;
    private int mCurrentProgress = 0;
    private boolean mIsDiyBook = false;
    private boolean mHasModel = false;
    private String modelType = "";
    /**
     * Source of the current hot-point action: 0 for custom buttons and Unity media buttons, 1 for
     * online default buttons, 2 for offline default buttons. Audio completion uses it to pick the
     * matching ReadingStatsTracker end call, and it is passed to the media dialogs.
     */
    private int statisticsType = 0;
    private ReceiveColorEggListener mReceiveColorEggListener = null;
    protected long mStartReadingTime = 0;
    public boolean canGo360Scene = false;
    public boolean has360SceneAction = false;
    private String panoramaPath;
    public BookUnlockDialog mUnlockBookDialog = null;
    private String mCameraBackground = "0";
    /**
     * DIY pages loaded from the marker-config JSON. For DIY books, a position in this list is the
     * page position that getMarkerByIndex and getMarkerPageIndexByMarkerIndex use.
     */
    private List<PageMarker> mPageMarkers = new ArrayList<PageMarker>();
    /**
     * True while the ground item in the popup reads close ground. onItemClick flips it each time
     * that item is used, and adding the item resets it to true.
     */
    private boolean mClickedOperaItem = true;
    private boolean mIsBackCamera = true;
    /**
     * Set by an offline model click or by MsgActiveResetButton. closeMultimedia asks Unity to
     * reset only when it is true.
     */
    private boolean canShakeActionInvoke = false;
    public String mDeleteMarkerIds = "";
    /**
     * Created with the activity on the main thread, so messages sent from BookLoadThread or from
     * the clip Timer are handled on the UI thread.
     */
    private Handler mHandler = new ActivityHandler(this);

    /**
     * Holds the activity weakly so queued delayed messages do not keep a finished activity in
     * memory. Messages that arrive after the activity has been collected are dropped.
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
     * Keeps only the accelerometer's z value. initUserAcceleration also registers this listener
     * for the gyroscope, and the type check discards those events.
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
    /**
     * Counts tracking results while one of the two special books is read. The count appears in
     * their share text.
     */
    public int mCustomBookScanList = 0;
    private String mLinkedResources = "";
    private String mShowStyle = "";

    /**
     * Background loop that asks the camera to autofocus roughly every eight seconds while reading
     * is not offline.
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {

            // Each round sleeps 3 s, focuses, then sleeps 5 s. stop only clears the flag, so the
            // task can keep sleeping for up to one round before it ends, and the check before
            // triggering skips a focus requested after stop.
            while (running) {
                // 等待3秒后对焦
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (running == true) {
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

            // Focus is requested only when the read type is not OFFLINE, and the camera call is
            // posted to the UI thread.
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

            return running;
        }
    }

	/**
	 * Recycles every bitmap in both photo lists, then drops the lists so the next load builds new
	 * ones. System.gc only requests a collection.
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
		System.gc();
	}

	/**
	 * For a DIY book the files argument is ignored and photos come from the page-marker config,
	 * which replaces the contents of mPageMarkers. A DIY book that is not owned is downgraded to
	 * NORMAL_BOOK and gets a fresh mMarkers list. In that list each marker id is the string form
	 * of its position, so ids run 0..n-1, and each page index is the marker's num.
	 */
	private void addPhotos(File[] files) {
		// clearPhotos may have set the list to null, so it is created again here when needed.
		if (mPhotos == null) {
			mPhotos = new ArrayList<CustomBitmap>();
		}
		if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
			mIsDiyBook = true;
			mPageMarkers.clear();
			mPageMarkers.addAll(BookJsonStore.getInstance().getPageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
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
				for (int i = 0; i < mPageMarkers.size(); i++) {
					mPhotos.add(new CustomBitmap(i, String.valueOf(mPageMarkers.get(i).getNum()),
													ARUtil.getInstance().decodeSmallBitmap(
													mPageMarkers.get(i).getURL(getGUID()))));
				}
			}
		} else {
			// Only files whose absolute path equals a parsed marker's path become photos. A
			// decoded bitmap is recycled as soon as its file is rejected so it does not stay in
			// memory.
			for (File file : files) {
				if (file == null) {
					continue;
				}
				Bitmap bitmap = ARUtil.getInstance().decodeSmallBitmap(file.getAbsolutePath());
				if (bitmap == null) {
					continue;
				}
				String[] names = file.getName().split("\\.");
				if (names != null && names.length > 0) {
					// temporary marker images are skipped
					if (names[0].startsWith("markerTemp")) {
						bitmap.recycle();
						continue;
					} else {

						// The one-argument lookup returns -1 for an unknown path, and that is the
						// filter here.
						int index = getMarkerIndexByName(file.getAbsolutePath());
						if (index == -1) {
							bitmap.recycle();
							continue;
						}

						// The two-argument form finds the same position for a path that matched
						// above. With a null rename path it changes nothing.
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
     * Stores each event key once, so noResponseEvents cancels each active event a single time.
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
	 * Empties the maps and the shared BookParser before a DIY book loads, so no state from a
	 * previously read book is reused.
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
	 * Wraps the view index into 0..mMultiViewCount-1. With mMultiViewCount 3, an index of 3
	 * becomes 0 and 1 stays 1.
	 */
	private void addMultiViewIndex() {
		if (mMultiViewCount > 0) {
			mCurrentViewIndex = mCurrentViewIndex % mMultiViewCount;

		}
	}

    /**
     * Adds the direction-switch item at most once. It is added only when reading is online, a
     * model is loaded, and the fragment is a full-3D type or the press ID is 1; refresh redraws
     * the popup after the item is added.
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
     * Handles a Unity default button that has no media. It records the hot read, logs the click by
     * type name, cancels other running non-tracked events and fires the button's touch event. Type
     * 0 maps to video, 1 to audio, 3 to website, 4 to image, and any other value to UN_KNOW.
     */
    private void clickDefaultButton3DOnline(String buttonID, int type) {
        ReadingStatsTracker.getInstance().startHotRead(mActionID, mBook.getGUID(), 1);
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
            String eventKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonID;
            // popEvents returns a new list, so noResponseEvent can remove entries from
            // mCurrentEventIDs while this loop runs.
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
     * Entry point for offline hot-point buttons. During continuous reading, a second tap on the
     * audio button in use only stops the continuous reading. Otherwise custom buttons run their
     * own action, a tap during continuous reading just turns it off, and default buttons go to
     * clickDefaultButton3D.
     */
    private void clickImageView(Button3D button3D, View view) {
        // ignore clicks that follow the previous one within 800 ms
        if (button3D != null && view != null && System.currentTimeMillis() - mClickTime >= 800) {
            mClickTime = System.currentTimeMillis();
            if (this instanceof FlashCardsActivity) {
                ((FlashCardsActivity) this).stopCardBookTimer();
            }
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

    /**
     * Fired when Unity reports a touch on a model collider. The key combines the marker and model
     * IDs, so each collider maps to its own event.
     */
    private void clickModel3DOnline(String markerID, String modelID) {
        statisticsHotPointClick("model");
        if (!TextUtils.isEmpty(markerID) && !TextUtils.isEmpty(modelID)) {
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
	 * Keeps the coloured variants, whose names start with color_. It returns null instead of an
	 * empty array when there are none, and loadPhotos then falls back to the original files.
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

    /**
     * Does nothing when the popup was never created or is already hidden.
     */
    private void dismisOperaPopup() {
        if(mOperaPopup != null) {
            if (mOperaPopup.isShowing()) {
                mOperaPopup.dismiss();
            }
        }
    }

    /**
     * Receives arprocess.coloregg.listener broadcasts. Getting an egg with a type code other than
     * -1 stores a flag through AppUtil. Opening an egg replaces the current dialog with a
     * five-second toast.
     */
    public class ReceiveColorEggListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            if(onGetColorEgg) {
                int code = intent.getIntExtra("color_egg_get_type", -1);
                if(code != -1) {
                    AppUtil.getInstance().saveCanGoToShelf(BaseARActivity.this, true);
                }
            }else if(onOpenColorEgg){
                dismissCurrentDialog();
                showToastDialog(getString(R.string.getted_egg_later), 5000L);
            }
        }
    }

    /**
     * Asks the server whether the current hand-drawn book is activated for this user and device.
     * The callback runs after setBookType has already chosen HAND_DRAW_INACTIVE_BOOK. A result
     * with activation state 0 later upgrades mBookType to active, and an error sets the inactive
     * type again.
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
                    if (mBookActivation.getActivatState() == 0) {
                        mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
                    }
                }
                BookActivationDao.getInstance().saveActivation(BaseARActivity.this, bookActivation);
            }

            @Override
            public void onError(String error) {
                mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
            }
        });
    }

    /**
     * Set to true by MsgSetCurMarkerIndex when Unity changes the current marker.
     */
    public boolean mIsSetCurMarkerFromUnity = false;


	/**
	 * 图片过滤器
	 */
	private class PicFileFilter implements FilenameFilter {

		/**
		 * Tests the text after the last dot, so photo.backup.JPG passes as JPG, while a name with
		 * no dot is compared whole.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			String[] splits = filename.split("\\.");
			if (splits != null && splits.length > 0) {
				String extersion = splits[splits.length - 1];
				return isPicSupport(extersion);
			}
			return false;
		}
	}

	/**
	 * 获取动态分配的按钮大小
	 * 
	 * @param markerSize
	 * @param buttonMarkerPosition
	 * @return
	 */
	private Size getButtonSizeForNewBook(Size markerSize, Vector3D buttonMarkerPosition) {
		// Multiplies the bitmap size by the button's X and Z scale and by mScaleFactor, truncating
		// to whole pixels. For a 200 by 100 bitmap with scale X 0.5, scale Z 0.4 and factor 1.5
		// the result is 150 by 60. If either side truncates to 0, both sides use
		// mDefaultButtonSize.
		if (markerSize == null || buttonMarkerPosition == null) {
			return null;
		}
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
		// Returns the position of the first marker whose path equals the given one. It returns -1
		// when nothing matches, when the list is null or empty, or when the path is empty; null
		// entries still count as positions.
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
		// Same search, but on a match it can point the marker at renamePath. When nothing matches
		// it returns 0.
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
		// Expects a fresh, idle mMediaPlayer and an audio ID present in mResources. prepare runs
		// synchronously, and its exceptions reach the catch in playAudio. When seekMediaPlayer
		// accepts the clip bounds, the state is marked as playing and a clipped clip starts the
		// 100 ms timer; otherwise the player is stopped and released. isDelay suppresses the
		// button animation for flash-card track audio.
		if (audio.getStartTime() == 0) {
		}
		mMediaPlayer.setDataSource(this, Uri.parse(mResources.get(audio.getAudioID())));
		// 设置是否需要循环
		if (audio.isLoop()) {
			mMediaPlayer.setLooping(true);
		} else {
			mMediaPlayer.setLooping(false);
		}
		mMediaPlayer.setVolume(0.8f, 0.8f);

		mMediaPlayer.prepare();
		mStartTime = audio.getStartTime();
		mEndTime = audio.getEndTime();
		float duration = mMediaPlayer.getDuration();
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

	/**
	 * Runs on the UI thread for messages from BookLoadThread, from the progress loop and from the
	 * clip timer.
	 */
	private void handleMyMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case LOADING_COMPLETED:
				// The root view stays hidden until the book has loaded. Flash cards set their own
				// fragment; other readers let the subclass choose the tab.
				mRootView.setVisibility(View.VISIBLE);
				if (this instanceof FlashCardsActivity) {
					dismissCurrentDialog();
					((FlashCardsActivity) this).setCardFragment();
				} else {
					setTabSelection();
				}
				break;
			case DOWNLOAD_ERROR:
				// DIY books still open with no pages, since their pages come from the user. Other
				// books show an error for 4 s, store the GUID for a redownload and finish 500 ms
				// after the toast ends.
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
			case LOADING_PROGRESS:
				// Simulated progress adds 10 per tick, with ticks every 400 ms until 60. After
				// that each tick waits 60*progress+400 ms: 4600 ms at 70, 5200 at 80, 5800 at 90.
				// Ticks stop at 100.
				mCurrentProgress += 10;
				mProgressBarLoading.setProgress(mCurrentProgress);
				if (mCurrentProgress <= 60) {
					mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, LOADING_PROGRESS_DELAY);
				} else if (mCurrentProgress > 60 && mCurrentProgress < 100) {
					int stepDX = 60 * mCurrentProgress + 400;
					mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, stepDX);
				}
				break;
			case ASSIGN_SEEKBAR:
				// 音频播放进度的监听回调
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer.getCurrentPosition();
					// Polled every 100 ms while a clipped clip plays, so the first poll at or past
					// the end time stops it and playback can run up to one interval late. Default
					// clips on normal books outside continuous reading are marked read at that
					// point.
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
		// Start 0 with end -1 is the full file. An Audio with start 2000, or with any end other
		// than -1, is a clip and needs the timer.
		return mStartTime != 0 || mEndTime != -1;
	}

	/**
	 * Also hides the dimmed background. Does nothing when the sheet is already gone.
	 */
	private void hideAddVideoAnim() {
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
		// True only in FlashCardsActivity for the COGNITION, LOOK and LISTEN card types. These
		// card types get swipe-aware buttons in addView.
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
		// True when reading online in the rocket or curriculum fragments.
		// clickDefaultButton3D(int) treats these as encyclopedia books.
		return mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null && (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment || mOnLineReadFragment instanceof CurriculumScheduleReadFragment);
	}

	/**
	 * 扩展名是否为支持的图片格式
	 * 
	 * @param extension
	 * @return
	 */
	private boolean isPicSupport(String extension) {
		// Lower-cases with Locale.US so the comparison does not depend on the device locale.
		if (!TextUtils.isEmpty(extension) && EXTENSION_SUFFIX != null && EXTENSION_SUFFIX.length > 0) {
			for (String suffix : EXTENSION_SUFFIX) {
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
		// Creates the popup once, with the share item. Later calls only keep the direction-switch
		// item in step with mHasModel.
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
		// Lays the popup out horizontally in landscape.
		initOperaPopup();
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
		// Ignores empty paths. Only when reading offline does it hide the button and ask the
		// fragment to play the recording at the X and Y of the button's parent, so the video
		// appears where the button was. stopFaceRecordVideoIfNeeded makes the button visible
		// again.
		if (!TextUtils.isEmpty(path)) {
			EventTracker.getInstance(this).trackPressOfflineFaceRecord();
			resetState();
			dismissCurrentDialog();
			if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
				mCurrentFaceRecordView = view;
				mCurrentFaceRecordView.setVisibility(View.INVISIBLE);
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
		// Returns false when the file exists, so the caller plays it. For an empty or missing
		// path, continuous reading skips ahead and true tells the caller not to play.
		if (!TextUtils.isEmpty(audioPath) && FileUtils.fileExists(audioPath)) {
			return false;
		}
		playNextContinueReadAudioIfNeeded();
		return true;
	}

	/**
	 * 注册彩蛋广播
	 */
	private void registerColorEggListener() {
		// A new receiver is registered on every init. When init reloads with a new intent, it
		// unregisters the previous receiver first.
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
		// Makes visible only the hint image that matches mShowUgcHelp; values 0 and 4 show none.
		mContinueReadImageView = (ImageView) view.findViewById(R.id.iv_ugc_read_continue);
		mContinueReadImageView1 = (ImageView) view.findViewById(R.id.iv_ugc_read_continue1);
		mReadThroughImageView = (ImageView) view.findViewById(R.id.iv_ugc_read_through);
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
		// Both sensors feed myAccelerometerListener, which keeps only accelerometer data. onPause
		// removes every registration, and onResume adds back the accelerometer alone.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(myAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(myAccelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Loads the logged-in user and records an account type in the application. Account type 1, or
	 * an authorization for type 1, selects one of two ACCOUNT2_TYPE values; otherwise the type is
	 * UN_KNOW. With no user, mUserID stays null and getUserID fills it later.
	 */
	private void initData() {
		mUser = DatabaseHelper.getInstance(this).findLoginUser();
		if (mUser != null) {
			mUserID = String.valueOf(mUser.getUserID());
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

	/**
	 * Binds the add-video and add-image sheets, the dimmed background and the gold view. onClick
	 * handles clicks on all of them.
	 */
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

	/**
	 * Runs on BookLoadThread after the markers are parsed, and always ends by posting
	 * LOADING_COMPLETED or DOWNLOAD_ERROR. The hand-drawn branch adds to mPhotos directly, so it
	 * relies on init having created the list.
	 */
	@SuppressLint("UseValueOf")
	private void loadPhotos() {
		String markerFolderPath = mBookPath + MXRConstant.MARKERS_NAME;

		// Flash cards keep their own copy of the marker list.
		if (this instanceof FlashCardsActivity) {
			if (mCardMarkers == null) {
				mCardMarkers = new ArrayList<Marker>();
			}
			mCardMarkers.clear();
			mCardMarkers.addAll(mMarkers);
		}

		if (!TextUtils.isEmpty(markerFolderPath)) {
			File markerFolder = new File(markerFolderPath);
			if (markerFolder != null) {
				File[] files = markerFolder.listFiles(new PicFileFilter());
				if (files != null && files.length > 0) {
					// For a hand-drawn book, the coloured image color_X stands in for X. The plain
					// path finds the marker, whose path is then changed to the coloured file; for
					// example, markers/color_p1.png finds the marker for markers/p1.png.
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
											markerPageIndex = markerPageIndex == -1 ? 1 : markerPageIndex;
											CustomBitmap customBitmap = new CustomBitmap(markerIndex, String.valueOf(markerPageIndex), bitmap);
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
					// No image files in the markers folder is reported as a download error.
					sendMessage(DOWNLOAD_ERROR);
					return;
				}
				if (mPhotos == null || mPhotos.size() == 0) {
					sendMessage(DOWNLOAD_ERROR);
					return;
				}

				// Orders photos by marker index so page order follows the marker list.
				// Collections.sort is stable, so photos with equal indexes keep their file order.
				Collections.sort(mPhotos, new Comparator() {

					@Override
					public int compare(Object object1, Object object2) {
						if (object1 != null && object2 != null && object1 instanceof CustomBitmap) {
							int markerIndex1 = ((CustomBitmap) object1).getMarkerIndex();
							int markerIndex2 = ((CustomBitmap) object2).getMarkerIndex();
							return new Integer(markerIndex1).compareTo(new Integer(markerIndex2));
						} else {
							return 0;
						}
					}
				});
				// Copy kept for flash cards, like mCardMarkers.
				if (this instanceof FlashCardsActivity) {
					if (mCardPhotos == null) {
						mCardPhotos = new ArrayList<CustomBitmap>();
					}
					mCardPhotos.clear();
					mCardPhotos.addAll(mPhotos);
				}
			}
		}
		// Needs mMarkers, so it runs after parsing and before the UI is told that loading
		// finished.
		setLockPageIndex();
		sendMessage(LOADING_COMPLETED);
	}

	private void noResponseEvents() {
		if (mCurrentEventIDs != null && mCurrentEventIDs.size() > 0) {
			// Walks backwards because noResponseEvent removes each ID from this same list, and
			// lower indexes stay valid after each removal.
			for (int i = mCurrentEventIDs.size() - 1; i >= 0; i--) {
				String id = mCurrentEventIDs.get(i);
				if (!TextUtils.isEmpty(id)) {
					noResponseEvent(id);
				}
			}
		}

	}

	/**
	 * 处理选取的本地图片：更换封面或添加DIY页。
	 */
	private void responseFromLocalPicture(Uri uriData) {
		// Copies the chosen picture under a new name made from the current milliseconds plus an
		// extension, then uses the copy according to mImageAnimType. A path that cannot be
		// resolved, or a file that is not an image, gives a toast.
		if (uriData != null) {

			String filePath = ARUtil.getInstance().getRealPathFromUri(this,
					uriData);
			if (TextUtils.isEmpty(filePath)) {

				showToastDialog(getString(R.string.resource_path_not_found));
				return;
			}
			if (filePath.endsWith("jpg") || filePath.endsWith("png")
					|| filePath.endsWith("jpeg")) {
				// Only a path ending in jpg keeps .jpg; png and jpeg sources are both stored with
				// .png.
				String type = filePath.endsWith("jpg") ? ".jpg" : ".png";
				type = System.currentTimeMillis() + type;
				String dstPath = null;
				// ADD_DIY stores into the markers folder, ADD_IMAGE into mResourceParentPath set
				// by onActivityResult, and any other type into the custom marker directory.
				if (mImageAnimType == IMAGE_ANIM_TYPE.ADD_DIY) {
					dstPath = getBookPath() + MXRConstant.MARKERS_NAME
							+ File.separator + type;
				} else if (mImageAnimType == IMAGE_ANIM_TYPE.ADD_IMAGE) {
					dstPath = mResourceParentPath + type;
				} else {
					dstPath = ARUtil.getInstance().getCustomMarkerDir(
							mBookPath)
							+ type;
				}
				try {
					FileUtils.copyFile(filePath, dstPath);
					switch (mImageAnimType) {
					// A new cover is cropped with the system cropper when one is available;
					// otherwise clipImage squares it in place to 256 by 256.
					case CHANGE_MARKER:
						if (mOffLineReadFragment != null) {
							mOffLineReadFragment.setBlurImagePath(dstPath);
						}
						boolean supported = ARUtil.getInstance()
								.cropImageIfSupported(this, Uri.fromFile(new File(dstPath)));
						if (!supported) {
							clipImage(dstPath);
						}
						break;
					case ADD_IMAGE:
						// ADD_IMAGE needs only the copy.
						break;
					case ADD_DIY:
						String classifyPath = getBookPath() + MXRConstant.MARKER_CONFIG_PATH;
						if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment) {
							boolean addingImage = ((DIYBookOffLineReadFragment) mOffLineReadFragment)
									.isAddingImage();
							// When isAddingImage returns true, a new page is inserted after the
							// current one; otherwise the current page image is replaced. The JSON
							// is updated before getTotalAddedNum so the count includes this page.
							// The image is clipped before the thumbnail is decoded so the
							// thumbnail matches the stored file.
							if (addingImage) {
								// 更新JSON page
								BookJsonStore.getInstance().addPageMarker(classifyPath, dstPath,
										mOffLineReadFragment.getCurrentIndex() + 1);
								int totalNum = BookJsonStore.getInstance().getTotalAddedNum(
										classifyPath);
								//更新首页布局
								clipImageBySize(dstPath);
								Bitmap smallBitmap = ARUtil.getInstance().decodeSmallBitmap(dstPath);
								CustomBitmap customBitmap = new CustomBitmap(
										mOffLineReadFragment.getCurrentIndex() + 1, String.valueOf(totalNum), smallBitmap);
								mPhotos.add(customBitmap);
								setPageMarkers();
								// 更新 阅读Adapter
								((DIYBookOffLineReadFragment) mOffLineReadFragment).addPage(customBitmap);
							} else {
								// 返回更新
								clipImageBySize(dstPath);
								((DIYBookOffLineReadFragment) mOffLineReadFragment).updatePageImage(
										classifyPath, dstPath, false);
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("DreamBook", "onActivityResult Exception3 error.");
				}
			} else {
				showToastDialog(getResources().getString(R.string.choose_picture));
			}

		}
	}

	/**
	 * 重置 notTip 提示标记
	 */
	private void saveSharedPreferences() {
		// commit writes synchronously.
		SharedPreferences settings = this.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedata = settings.edit();
		if (sharedata != null) {
			sharedata.putBoolean("notTip", false);
			sharedata.commit();
		}
	}


	/**
	 * 根据绘本类型设置 mBookType 与 mReadType
	 * 
	 */

	private void setBookType() {
		// Maps the book's type code to mBookType and a starting read type: 1 hand-drawn and
		// online, 4 colour egg online, 5 normal offline, 103 card encyclopedia online, 106
		// curriculum online, 200 DIY offline. Any other code is a normal book, whose read type
		// comes from the stored book info.
		mMxrFileListManager = new BookInfoStore();
		if (("1").equals(mBook.getBookType())) {// 1手绘
			// A hand-drawn book with no cached activation starts as inactive and is checked
			// asynchronously.
			if (mBookActivation != null) {
				int activatState = mBookActivation.getActivatState();
				if (activatState == 0) {
					mBookType = BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
				} else {
					mBookType = BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
				}
			} else {
				mBookType = BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
				checkBookActivatedState();
			}
			mReadType = READ_TYPE.ONLINE;
		} else if (("4").equals(mBook.getBookType())) {// 4彩蛋
			mBookType = BOOK_TYPE.COLOR_EGG_BOOK;
			mReadType = READ_TYPE.ONLINE;
		} else if (("5").equals(mBook.getBookType())) {
			mBookType = BOOK_TYPE.NORMAL_BOOK;
			mReadType = READ_TYPE.OFFLINE;
		} else if (("103").equals(mBook.getBookType())) {// 103是卡牌百科版
			mBookType = BOOK_TYPE.CARD_DABAIKE;
			mReadType = READ_TYPE.ONLINE;
		}else if (("106").equals(mBook.getBookType())) {// 106是课程表
			mBookType = BOOK_TYPE.CURRICULUM_SCHEDULE;
			mReadType = READ_TYPE.ONLINE;
		} else if (("200").equals(mBook.getBookType())) {
			mBookType = BOOK_TYPE.DIY_BOOK;
			mReadType = READ_TYPE.OFFLINE;
		} else {// 普通绘本
			mBookType = BOOK_TYPE.NORMAL_BOOK;

			switch (mMxrFileListManager.getBookReadType(mBook)) {
			case OFFLINE:
				mReadType = READ_TYPE.OFFLINE;
				break;
			case ONLINE:
				mReadType = READ_TYPE.ONLINE;
				break;
			// When the stored read type is unknown, press ID 1 reads online and anything else
			// reads offline.
			case UN_KOWN:
				if (!("1").equals(mBook.getPressID())) {
					mReadType = READ_TYPE.OFFLINE;
				} else {
					mReadType = READ_TYPE.ONLINE;
				}
				break;
			default:
				break;
			}

		}
		mOriginalReadType = mReadType;
	}

	/**
	 * 自定义交互类型设置按钮图片
	 * @param type
	 * @param imgButton
	 */
	private void setCustomImage(ACTION_TYPE type, ImageView imgButton) {
		// Custom buttons use background drawables. The 3D and unknown actions share the audio
		// drawable.
		switch (type) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_link);
			break;
		case DE_ACTION_FACE_RECORD:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_face_record);
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_comment);
			break;
		case DE_ACTION_3D_MODEL:
		case DE_ACTION_3D_BUTTON:
		case UN_KNOW:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_audio);
			break;
		default:
			break;
		}
	}
	
	/**
	 * DIY 默认图片
	 */
	private void setDIYDefaultImage(ACTION_TYPE type, ImageView imgButton) {
		// Same mapping for DIY default buttons, except that audio sets the image resource rather
		// than the background. The 3D and unknown actions fall back to btn_default_audio.
		switch (type) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setImageResource(R.drawable.select_btn_default_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_link);
			break;
		case DE_ACTION_FACE_RECORD:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_face_record);
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_comment);
			break;
		case DE_ACTION_3D_MODEL:
		case DE_ACTION_3D_BUTTON:
		case UN_KNOW:
			imgButton.setBackgroundResource(R.drawable.btn_default_audio);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the normal offline fragment has continuous reading; other modes ignore the call.
	 */
	private void setIsContinueReading(boolean isDeletable) {
		if (mReadType == READ_TYPE.OFFLINE) {
			if (mOffLineReadFragment != null) {
				if (mOffLineReadFragment instanceof NormalBookOffLineReadFragment) {
					NormalBookOffLineReadFragment fragment = (NormalBookOffLineReadFragment) mOffLineReadFragment;
					fragment.setContinueReading(isDeletable);
				}
			}
		}

	}

	/**
	 * 锁定页获取
	 */
	private void setLockPageIndex() {
		// DIY books and activated books have no locked page. Otherwise the locked marker ID stored
		// for the book is matched against mMarkers and that marker's page index is kept. If the
		// book is activated or no marker matches, the previous value stays, which is -1 by
		// default.
		if (mBookType == BOOK_TYPE.DIY_BOOK
				|| (mBookActivation != null && mBookActivation.getActivatState() == 0)
				|| mBookType == BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK) {
			mLockedPageIndex = -1;
			return;
		}
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
		String lockedMarkerId = databaseHelper.findLockedPage(getGUID());
		if(!TextUtils.isEmpty(lockedMarkerId)){
			if(!BookActivationDao.getInstance().isBookActivated(this,getGUID())){
				if (mMarkers!= null && mMarkers.size() > 0) {
					for(int i = 0; i < mMarkers.size(); i++) {
						Marker marker = mMarkers.get(i);
						if (marker != null){
							if(lockedMarkerId.equals(marker.getMarkerID())){
								mLockedPageIndex = marker.getPageIndex();
								break;
							}
						}
					}
				}
			}
		}

	}
	
	
	
	/**
	 * Fallback images for default buttons whose bitmap is missing. The comment action sets a
	 * background, and face-record and unknown actions show nothing.
	 */
	private void setUnknowImage(ImageView imgButton, Button3D button3d) {
		if (imgButton == null || button3d == null) {
			return;
		}
		switch (button3d.getActionType()) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setImageResource(R.drawable.select_btn_default_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setImageResource(R.drawable.select_btn_default_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setImageResource(R.drawable.select_btn_default_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setImageResource(R.drawable.select_btn_default_link);
			break;
		case DE_ACTION_FACE_RECORD:
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_comment);
			break;
		case DE_ACTION_3D_MODEL:
			imgButton.setImageResource(R.drawable.select_btn_default_model);
			break;
		case UN_KNOW:
			break;
		default:
			break;
		}

	}

	/**
	 * 设置为已被追踪状态
	 * 
	 * @param isSuccess
	 */
	private void setView4TrackedRelation(boolean isSuccess) {
		// Only the online fragments show tracking state; offline ignores the call.
		switch (mReadType) {
		case OFFLINE:
			break;
		case ONLINE:
		case ONLINE_PAINT:
			if (mOnLineReadFragment != null) {
				mOnLineReadFragment.setTrackState(isSuccess);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 本次使用的绘本内存不足提示
	 */
	private void showBookNotEnoughMemDialog() {
		// The AtomicBoolean is shared between the dialog and the callback. After the base callback
		// handles the positive button, reading switches online anyway.
		dismissCurrentDialog();
		final AtomicBoolean cancelBtnClicked = new AtomicBoolean();
		MaterialDialog notEnoughMemoryDialog = DialogFactory
				.buildNotEnoughBookDialog(this, cancelBtnClicked);
		MemoryNotEnoughCallback.SubMemoryNotEnoughCallback callback = new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(
				this, cancelBtnClicked) {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				super.onClick(dialog, which);
				goOnlineFragment();
			}
		};
		notEnoughMemoryDialog.getBuilder().onPositive(callback);
		notEnoughMemoryDialog.show();
	}
	
	//根据资源路径，显示图片
	private void showImage(String filePath) {
		// Records the read, pauses Unity, and stops audio and events before showing the image at
		// the given file path.
		if (!FileUtils.fileExists(filePath)
				|| TextUtils.isEmpty(filePath))
			return;
		ARUtil.getInstance().recordReadState(this,mReadType, true);
		dismissCurrentDialog();
		pauseUnity();
		resetState();
		mCurrentDialog = new ImageShowDialog2(this, filePath, statisticsType);
		mCurrentDialog.show();
	}
	
	/**
	 * 显示加载中对话框
	 */
	private void showTrainLoadingDialog() {
		// Replaces the current dialog with the marker-training loading dialog.
		dismissCurrentDialog();
		mCurrentDialog = new TrainLoadingDialog(this);
		mCurrentDialog.show();
	}
	
	/**
	 * Polls the clip end every 100 ms, with the first tick after 100 ms. The Timer runs on its own
	 * thread, so it only posts ASSIGN_SEEKBAR and the player is read on the UI thread. Any earlier
	 * timer is cancelled first, so at most one runs.
	 */
	private void startTimer(){
		stopTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(ASSIGN_SEEKBAR);
			}
		}, INTERVAL_TIME, INTERVAL_TIME);
	}
	
	/**
	 * 在线界面停止所有的声音动画
	 */
	private void stopAllAudioAnimation() {
		// Only when reading online with a fragment; the Unity call is posted 300 ms later through
		// the root view.
		if (mReadType == READ_TYPE.ONLINE && mOnLineReadFragment != null)
		mRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				MsgStopAllAudioAnimation();
			}
		}, 300);
	}
	
	private void stopTimer(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * 
	 * @param typeId 0 video, 1 audio, 3 website, 4 image，其余为 UN_KNOW
	 */
	private String switchTypeByTypeId(int typeId) {
		// Same mapping as clickDefaultButton3DOnline: 0 video, 1 audio, 3 website, 4 image, any
		// other value UN_KNOW.
		String type = "UN_KNOW";
		switch (typeId) {
		case 0:
			type = "video";
			break;
		case 1:
			type = "audio";
			break;
		case 3:
			type = "website";
			break;
		case 4:
			type = "image";
			break;
		default:
			break;
		}
		return type;
	}
	

	/**
	 * Unregisters the receiver from the most recent registerColorEggListener call. The field keeps
	 * its value afterwards.
	 */
	private void unRegisterColorEggListener(){
		if (mReceiveColorEggListener != null) {
			unregisterReceiver(mReceiveColorEggListener);
		}
	}
	
	/**
	 * Unity allows a shake reset, so closeMultimedia will then reset the model.
	 */
	public void MsgActiveResetButton() {
		canShakeActionInvoke = true;
	}

	/**
	 * Tells Unity the page index from which reading is locked. MsgActiveSucceed sends -1 to lift
	 * the lock.
	 */
	public void MsgActiveStartPage() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"SetBookLockIndex", String.valueOf(mLockedPageIndex));
	}

	public void MsgActiveSucceed() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"SetBookLockIndex", String.valueOf(-1));
	}


	/**
	 * Re-enables tracking in the card encyclopedia, only while reading online.
	 */
	public void MsgBaiKeBookEnableTrack() {
		if (mOnLineReadFragment == null || mReadType != READ_TYPE.ONLINE) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookEnableTrack", "");
	}

	public void MsgBaiKeBookModelMarkerChanged(int nType) {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookModelMarkerChanged", String.valueOf(nType));
	}

	public void MsgBaiKeBookOtherMarkerChanged(int nType) {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookOtherMarkerChanged", String.valueOf(nType));
	}

	/**
	 * Click on a Unity button. Media paths are relative to the book folder, except websites, which
	 * are passed on as URLs; a missing file is ignored. With no media path, the name is treated as
	 * a button ID and handled through its touch event, and statisticsType 0 marks a Unity media
	 * action.
	 */
	public void MsgBtnClick(final int boolTypeId, final String name,
			final String mediaPath, final float hTouch, final float kTouch) {
		if (!TextUtils.isEmpty(mediaPath)) {
			runOnUiThread(new Runnable() {// 优化耗时
				@Override
				public void run() {
					// 统计
					statisticsType = 0;
					String filePath;
					switch (boolTypeId) {
					case 0:
						filePath = mBookPath + mediaPath;
						if (FileUtils.fileExists(filePath)) {
							showVideo(filePath);
						}
						break;
					case 1:
						filePath = mBookPath + mediaPath;

						if (FileUtils.fileExists(filePath)) {
							playAudio(filePath, name);
						}

						break;
					case 3:
						showWebsite(mediaPath);
						break;
					case 4:
						filePath = mBookPath + mediaPath;
						if (FileUtils.fileExists(filePath)) {
							showImage(filePath);
						}
						break;
					default:
						break;
					}
				}
			});
		} else if (!TextUtils.isEmpty(name)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clickDefaultButton3DOnline(name, boolTypeId);
				}
			});
		}
	}

	/**
	 * Sends the pick-image request, processes the shared picture, then sends 1 to the courseware
	 * object's ShowOrCloseUI. MsgTakeScreenshot sends 0 to the same method for common models.
	 */
	public void MsgCanDoScreenShot() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"PickerImage", MXRConstant.SHARED_PICTURE);
		mOnLineReadFragment.getUnityPlayer().processPhoto(MXRConstant.SHARED_PICTURE);
		MsgShowOrCloseUI("1");
	}

	public void MsgChangeNavBarClickIndex(int nIndex) {

	}

	/**
	 * Unity marks a hot point read; passing false means the clip was not played to the end.
	 */
	public void MsgChangeReadPercent(String percent) {
		if (!TextUtils.isEmpty(percent)) {
			changeReadPercent(percent, false);
		}
	}

	public void MsgChangeToLandScape() {
		UnityPlayer.UnitySendMessage("Game",
				"MsgChangeToLandScape", "");
	}

	public void MsgChangeToPortrait() {
		UnityPlayer.UnitySendMessage("Game",
				"MsgChangeToPortrait", "");
	}

	/**
	 * Returns 1 when the marker's resource folder exists under the book folder, else 0.
	 */
	public int MsgCheckFolderIsDownloadedAtIndex(int ipageIndex) {
		Marker marker = getMarkerByIndex(ipageIndex);
		final String filePath = getBookPath() + File.separator
				+ marker.getFolderName();
		new BookInfoStore();
		boolean isFolderExist = FileUtils.fileExists(filePath);
		int isFolderDownload = 0;
		if (isFolderExist) {
			isFolderDownload = 1;
		} else {
			isFolderDownload = 0;
		}
		return isFolderDownload;
	}

	/**
	 * A normal online fragment returns to offline reading on the UI thread; any other fragment
	 * closes the activity.
	 */
	public void MsgClickBackBtnWhenCustomBooksMode() {
		if (mOnLineReadFragment == null) {
			return;
		}
		if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((NormalBookOnLineReadFragment) mOnLineReadFragment).goOffline();

				}
			});
		} else {
			finish();
		}
	}

	/**
	 * Outside 360 and common-model modes, a screen tap toggles the AR head view. The tap also
	 * hides the navigation bar when the system UI is fully visible.
	 */
	public void MsgClickScreenEvent() {
		if (mReadType != READ_TYPE.OFFLINE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mOnLineReadFragment != null) {// 可能异步导致为空
						if (!has360SceneAction && !isCommonModelType) {// 360全景模式下不调用--点击不隐藏悬浮按钮
							mOnLineReadFragment.setARHeadView();
						}
						if (mRootView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {// hide底部导航条
							mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				}
			});
		}
	}

	/**
	 * Asks Unity to drop the 4D model; requires the online fragment.
	 */
	public void MsgDestroy4DModel() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"DestroyFourDModel", "");
	}

	public void MsgDisActiveResetButton() {
		canShakeActionInvoke = false;
	}

	/**
	 * Re-enables tracking after the activation screen returns; online only.
	 */
	public void MsgEnableTrackWhenGame() {
		if (mOnLineReadFragment == null || mReadType != READ_TYPE.ONLINE) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"EnableTrackWhenGame", "");
	}
    
    /**
     * 接受4D扫描结果
     */
    public void MsgSetCurMarkerIndex(final int index) {
        // Unity reports the tracked marker: 0 or above is a hit, and a negative value means
        // tracking was lost. After the first call, a repeat of the same marker is ignored. Every
        // hit on the special books adds to mCustomBookScanList, repeats included.
        if (index >= 0) {
            if (isSpcBook) {
                ++mCustomBookScanList;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 有扫描结果后，隐藏扫描中效果
                    setViewInTracked();
                    if (mCurrentMarkerIndex != index || mIsFirstAudio) {
                    	mIsFirstAudio = false;
                        // A new marker has no model loaded yet, so the model-only menu is closed.
                        mHasModel = false;
                        mIsSetCurMarkerFromUnity = true;
                        dismisOperaPopup();
                        setPageNavByMarkerIndex(index);
                    }
                }
            });
        } else {
            // 没有扫描结果，或者扫描结果已经消失，显示扫描中效果
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewInUnTracked();
                }
            });
        }
    }
    
    /**
     * 通知原生，准备加载模型
     */
    public void MsgShowModelLoadingView() {
        // Unity is about to load a model; the loading dialog replaces any current dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showModelLoadingDialog();
            }
        });
    }

    public void MsgShowGuideUITip() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowGuideUITip", "");
        }
    }

    /**
     * 通知原生加载完毕
     */
    public void MsgRemoveModelLoadingView() {
        // The model finished loading. Fragments that support model menus are marked as having a
        // model, the operation view is shown except for games, and mModelType is cleared so the
        // next model starts from UN_KNOW.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setShareViewsVisible(true);
                }
                if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment || mOnLineReadFragment instanceof ColorEggBookOnLineReadFragment) {
                	mHasModel = true;
                }
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    // 不显示分享界面
                    MsgHideHeadViews();
                } else {
                	mOnLineReadFragment.showOperatinView();
                }
                mOnLineReadFragment.setShareViewEnabled(true);

                // 重置模型参数
                resetModelType();
                // 移除加载页面
                dismissCurrentDialog();
                
                dismisOperaPopup();
            }
        });
    }

    /**
     * Marker training finished. Handled like a model load for the hand-drawn, rocket and
     * curriculum fragments.
     */
    public void MsgRemoveTrainMarkerLoading() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setShareViewsVisible(true);
                }
                if (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                        || mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    mHasModel = true;
                }
                mOnLineReadFragment.showOperatinView();
                mOnLineReadFragment.setShareViewEnabled(true);
                dismissCurrentDialog();
            }
        });
    }

    /**
     * Unity's first load sets the application ready flag, which onStart and onStop check before
     * using the camera. If the fragment has not finished initializing Unity, this call completes
     * it. Later calls close the loading dialog and may show the AR hint and guide.
     */
    public void MsgRemoveGameLoadingView() {
        if (getApplication() instanceof MainApplication && !((MainApplication) getApplication()).isReady()) {
            ((MainApplication) getApplication()).markReady();
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    if (mCurrentDialog != null && mCurrentDialog instanceof ProgressLoadingDialog) {
                        ((ProgressLoadingDialog) mCurrentDialog).complete();
                    }
                    if (!mOnLineReadFragment.isUnityCallSucceed()) {
                        // When reading was opened from an offline model click, Unity starts at the
                        // offline page index; otherwise it starts at 0.
                        int index = isClickModel4D() && mOffLineReadFragment != null
                                ? mOffLineReadFragment.getCurrentIndex() : 0;
                        mOnLineReadFragment.initUnitySucceed(isClickModel4D(), index);
                    } else {
                        dismissCurrentDialog();
                        if (mIsLoadMarkerFromTrain) {
                            showARHintView(true, true);
                            MsgShowGuideUITip();
                            mIsLoadMarkerFromTrain = false;
                        } else if (isHandDrawBook() && mReadType == MXRConstant.READ_TYPE.ONLINE
                                && !mHasMarkerWithLogo) {
                            showARHintView(true, false);
                            MsgShowGuideUITip();
                        }
                    }
                }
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

    public void MsgRemoveWordRecognitionTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    /**
     * 显示或隐藏在线活动按钮
     */
    public void MsgShowAndHideOnLineButtons(int msg) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowAndHideOnLineButtons", String.valueOf(msg));
    }

    /**
     * 显示或隐藏自定义按钮
     */
    public void MsgShowAndHideCustomButtons(int msg) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowAndHideCustomButtons", String.valueOf(msg));
    }

    public void MsgEnableWordRecognitionEvent() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "EnableWordRecognitionEvent", "");
        }
    }

    /**
     * Width over height of the book marker; for example 1300 by 1000 gives 1.3. BookLoadThread
     * sets mMarkerSize.
     */
    public float MsgGetMarkerSizeRatio() {
        return mMarkerSize.getWidth() * 1.0f / (mMarkerSize.getHeight() * 1.0f);
    }

    /**
     * 在线游戏加载mark
     */
    public void MsgOnLineAndLoadBookMarker() {
        /*
         * 传递Json字符串
         */
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "LoadBookMarker", genPageJsonObject().toString());

        // The page JSON from genPageJsonObject is sent first, then the orientation is reported as
        // Portrait regardless of device rotation.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetOfflineOritation", "Portrait");
    }

    /**
     * 设置百科音频播放
     */
    public void MsgPlayBaiKeAudio(int msg) {
        // Negative values are ignored. The cast expects the online fragment to be the rocket
        // fragment.
        if (msg >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Card4DRocketOnlineReadFragment) mOnLineReadFragment).playMarkerAudio(false);
                }
            });
        }
    }

    /**
     * 显示4D课件详情
     */
    public void MsgShow4DModelDetailEvent(BaseAction action) {
        // Marks the action read, then opens the prepared model in Unity according to the modelType
        // set by the click handler: empty for a 4D model or game, 1 for courseware, 0 for egg
        // templates. The 4D path sends the game settings, book JSON, type flags, model path and
        // orientation. It opens the camera background when mCameraBackground is 0.
        if (action != null && !TextUtils.isEmpty(action.getID())) {
            MsgChangeReadPercent(action.getID());
        }
        if (mOnLineReadFragment != null) {
        	if ("".equals(modelType)) {
        		ARUtil.getInstance().updateReadCount(BaseARActivity.this, mReadType);
        		if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "IsGameTypeModel", "");
        			if (StringUtil.isNotEmpty(mLinkedResources)) {
        				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "SetGameLinkModelID", mLinkedResources);
        			}
        			if (StringUtil.isNotEmpty(mShowStyle)) {
        				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "SetGameShowType", mShowStyle);
        			}
        		}
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetBookGUID", genPageJsonObject().toString());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgIsNewBook", BookParser.getInstance().getEnvironment().getCard4DType());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgReturnShowTipType", BookParser.getInstance().getEnvironment().getExistModel());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowFourDModelDetailEvent", mModelPath);
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetOfflineOritation", "Portrait");
        		if (mCameraBackground.equals("0")) {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgOpenCamBg", "");
        		} else {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgCloseCamBg", "");
        		}
        	} else if ("1".equals(modelType)) {
        		MsgShow4DCourseWareTemplates(mModelPath);
        	} else if ("0".equals(modelType)) {
        		MsgShowNewEggsTemplates(mModelPath);
        	}
        }
    }

    /**
     * Sends the caption before the template.
     */
    public void MsgShow4DCourseWareTemplates(String msg) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "GetCWTitleName", mCaption);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "Show4DCourseWareTemplates", msg);
        }
    }

    public void MsgHideGuideTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.hideARHintView();
                }
            }
        });
    }

    /**
     * Online only; shows the activation prompt.
     */
    public void MsgGoToActiveView() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBookActivationDialog(getString(R.string.need_activate_message));
                }
            });
        }
    }

    public void MsgIsNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtil.getInstance().showCustomToast(BaseARActivity.this, getString(R.string.no_marker), 50);
            }
        });
    }

    public void MsgHideHeadViews() {
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).hideArViews();
                    }
                });
            }
        }
    }

    public void MsgShowHeadViews() {
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).showArViews();
                    }
                });
            }
        }
    }

    /**
     * Unity asks for a page's resources; only the normal online fragment loads them.
     */
    public void MsgSetDownloadMarkerIndex(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).loadMarkerResource(index);
                }
            }
        });
    }

    public void MsgSetHeadFooterVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    Log.i("Test", "MsgSetHeadFooterVisibility" + visible);
                    mOnLineReadFragment.setOnlineHeadVisibility(isCommonModelType, visible);
                }
            }
        });
    }

    public void MsgShowAnserView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    ((CurriculumScheduleReadFragment) mOnLineReadFragment).showAnswerButton();
                }
            }
        });
    }

    /**
     * Unity has a landscape model ready, so the direction switch becomes available.
     */
    public void MsgSetLandscapeScanUIVisible() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mHasModel = true;
                addSwitchAction();
            }
        });
    }

    /**
     * Turns the main camera to landscape before starting the panorama. The path is the book GUID
     * and the scene GUID joined by a comma, as stored by setPanoramaPath.
     */
    public void MsgShow360Secne() {
        UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowPanoramaEvent", getPanoramaPath());
    }

    public void MsgHideWaterMark() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HideWaterMark", "");
    }

    /**
     * 获取UserAcceleration
     */
    public double MsgGetUserAcceleration() {
        // Returns the z reading divided by gravity with the sign flipped. A phone lying face up
        // reads about 9.81 and returns about -1.0; the initial 2 gives about -0.2.
        return mZvertical / (-9.80665);
    }

    public void MsgLeaveOnLineGame() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "LeaveOnLineGame", "");
    }

    public void MsgResetDrawBookWhenClickButton() {
        if (mOnLineReadFragment != null) {
            showLoadingDialog();
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetDrawBookWhenClickButton", "");
        }
    }

    public void MsgResetYaoyiyao() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "resetYaoyiyao", "");
    }

    public void MsgRestartScan() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "unlockCollBack", "");
        }
    }
    
    public boolean MsgIsSuperColorEggs() {
    	return mSuperColorEgg;
    }
    
    /**
     * Returns 1 (active) for single-marker books and for books not in the inactive hand-drawn
     * state; returns 0 only when isBookInactive holds.
     */
    public int MsgIfActiveThisBook() {
    	if(mMarkers != null && mMarkers.size() == 1) {
    		return 1;
    	}
    	if(isBookInactive()) {
    		return 0;
    	} else {
    		return 1;
    	}
    }

    /**
     * True when the marker's ID appears in the book's comma-separated list of deleted page
     * numbers.
     */
    public boolean MsgIsMarkerNotExist(int index) {
        return isContainPressID(DatabaseHelper.getInstance(this).findBookByGuid(getBookGuid()).getDeletedPageNos(),
                getMarkerIDByIndex(index));
    }

    public void MsgIsNewCwScreenShotMode(boolean isCommonModelType) {
        this.isCommonModelType = isCommonModelType;
        Log.i("Test", "isCommonModelType:" + isCommonModelType);
    }
    
    /**
     * Picks the model index from the environment's modelSwitching. Value 1 gives a random index
     * below the marker count, 2 gives the curriculum scan index, and anything else gives the daily
     * random number minus one.
     */
    public int MsgGetRandomModelPathIndex() {
    	Environment environment = BookParser.getInstance().getEnvironment();
    	ArrayList<Marker> markers = BookParser.getInstance().getMarkers();
    	if(environment.getModelSwitching().equals("1")) {
    		return AppUtil.getInstance().randomInt(mBook.getGUID(), markers.size());
    	} else if(environment.getModelSwitching().equals("2")) {
    	    return CurriculumManager.getInstance().getScanIndex(this, getGUID());
    	}else {
    		return AppUtil.getInstance().getDailyRandomNumber(mBook.getGUID()) - 1;
    		
    	}
    	
    }

    public String MsgGetResStoreRootPath() {
        return MXRConstant.APP_ROOT_PATH + "DreamCommon";
    }

    /**
     * Returns a path only for common models with a known label path; otherwise returns an empty
     * string.
     */
    public String MsgGetCommonPath() {
        if (isCommonModelType && !TextUtils.isEmpty(mCommonModelPath)) {
			return MXRConstant.COMMON_PATH + mCommonModelPath;
		}
        return "";
    }
    
    /**
     * 重置扫码提醒UI的显示和隐藏
     */
    public void MsgResetLandScapeScanUI() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "resetLandScapeScanUI", "");
    }
    
    public void MsgModelColliderTouchEvent(final String modelItemId, final String inputId) {
        if (!TextUtils.isEmpty(modelItemId) && !TextUtils.isEmpty(inputId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clickModel3DOnline(modelItemId, inputId);
                }
            });
        }
    }
    
    public void MsgResetBaikeIndex() {
        UnityPlayer.UnitySendMessage("Game", "ResetBaikeIndex", "");
    }
	
	/**
	 * Sends the current index, then advances it. With a Unity count of 2 the cycle size is 3 and
	 * the index starts at 1. Unity then receives 1, 2, 0, 1 and so on, while the label shows 2, 3,
	 * 1.
	 */
	public void MsgMultiViewSwitchEvent(){
		if (mOnLineReadFragment != null && mReadType != MXRConstant.READ_TYPE.OFFLINE && mMultiViewCount > 0) {
			
			addMultiViewIndex();
			
			//change model
			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MultiViewSwitchEvent", String.valueOf(mCurrentViewIndex));
			
			mCurrentViewIndex++;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

    /**
     * Shows the unlock dialog once scanning reaches the page before the locked one. With lock
     * index 5, a scan index of 4 or more shows it and returns true.
     */
    public boolean MsgNeedUnLockBook() {
        int scanIndex = CurriculumManager.getInstance().getScanIndex(this, getGUID());
        if (mLockedPageIndex != -1 && scanIndex >= mLockedPageIndex - 1) {
            showUnlockDialog();
            return true;
        }
        return false;
    }
     
    /**
     * Common models reset through the courseware object instead of the model reset.
     */
    public void MsgResetModelPosAndScale() {
        if (mOnLineReadFragment != null) {
            if(!isCommonModelType){
                UnityLayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetModelPosAndScale", "");
            } else {
                UnityPlayer.UnitySendMessage("NewCourseWareBook", "KnowledgePointReset", "");
            }
        }
    }
    public void MsgOnFinishCapture() {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
            if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer() != null) {
                mOnLineReadFragment.getUnityPlayer().notifyCapture();
            }
        }
    }

    /**
     * 是否要关闭4D模型的抗锯齿，英特尔显卡
     */
    public boolean MsgNeedCloseAntiAliasing() {
        // Returns the CPU check made in init.
        return mIsIntelCPU;
    }

    public void MsgIsScanMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.setOnlineHeadVisibility(false, true);
                }
            }
        });
    }

    /**
     * On return from a model, Unity resets, the shake reset is disabled and the model menu is
     * closed.
     */
    public void MsgResetParameterWhenBack() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetParameterWhenBack", "");
        canShakeActionInvoke = false;
        mHasModel = false;
        dismisOperaPopup();
    }

	/**
	 * Unity reports extra views. The cycle size is that count plus one, and the label starts at
	 * view 1.
	 */
	public void MsgShowMultiViewButton(final int count) {
		if (count > 0 && mOnLineReadFragment != null) {
			mMultiViewCount = count + 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnLineReadFragment.setMultiViewVisible(true);
					mCurrentViewIndex = 1;
					mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	public void MsgShowNewEggsTemplates(final String name) {
		if (mOnLineReadFragment != null) {
			UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
			UnityPlayer.UnitySendMessage("Game", "ShowNewEggsTemplates", name);
		}
	}

	public void MsgShowOperatinView(final boolean isShow) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOnLineReadFragment != null) {
					if (isShow) {
						mOnLineReadFragment.showOperatinView();
					} else {
						mOnLineReadFragment.hideOperatinView();
					}
				}
			}
		});
	}

	public void MsgShowOrCloseUI(final String name) {
		UnityPlayer.UnitySendMessage("NewCourseWareBook", "ShowOrCloseUI", name);
	}

	public void MsgShowPanoLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPanoLoadingDialog();
			}
		});
	}

	/**
	 * Sets the return type so isShowTrainMarker holds. The card encyclopedia and curriculum use
	 * the model loader instead of the training loader.
	 */
	public void MsgShowTrainMarkerLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mReturnType = MXRConstant.RETURN_TYPE.SHOW_TRAIN_MARKER;
				if (mBookType != MXRConstant.BOOK_TYPE.CARD_DABAIKE
						&& mBookType != MXRConstant.BOOK_TYPE.CURRICULUM_SCHEDULE) {
					showTrainLoadingDialog();
				} else {
					showModelLoadingDialog();
				}

			}
		});
	}

	public void MsgShowVideo(final String videoPath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(videoPath)) {
					ARUtil.getInstance().updateOnlineState(
							BaseARActivity.this, mReadType, true);
					pauseUnity();
					resetState();
					dismissCurrentDialog();
					mCurrentDialog = new VideoViewDialog(BaseARActivity.this,
							videoPath, false);
					mCurrentDialog.show();
				}

			}
		});
	}

	public void MsgShowWaterMark() {
		UnityPlayer.UnitySendMessage("Game", "ShowWaterMark", "");
	}

	public void MsgShowWordRecognitionTip() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	public void MsgStopAllAudio() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetState();
			}
		});
	}

	public void MsgStopAllAudioAnimation() {
		UnityPlayer.UnitySendMessage("Game", "StopAllAudioAnimation", "");
	}

	/**
	 * Flips the local facing flag together with Unity's switch.
	 */
	public void MsgSwitchCamera() {//切换前后摄像头
		if (mOnLineReadFragment != null) {
			UnityPlayer.UnitySendMessage("Game", "MsgFrontCameraSwitch", "");
			mIsBackCamera = !mIsBackCamera;
		}
	}

	/**
	 * Sent from onPause.
	 */
	public void MsgSwitchCamera1() {
		if (mOnLineReadFragment != null) {
			UnityPlayer.UnitySendMessage("Game", "MsgWake_Book", "");
		}
	}

	/**
	 * Common models only hide the courseware UI; other models capture through Unity and the
	 * player.
	 */
	public void MsgTakeScreenshot(final String name) {
		if (mOnLineReadFragment != null) {
			if(isCommonModelType){
				MsgShowOrCloseUI("0");
			}else{
				UnityPlayer.UnitySendMessage("Game", "PickerImage", name);
				mOnLineReadFragment.getUnityPlayer().processPhoto(name);
			}
		}
	}

	/**
	 * For hand-drawn books, records whether the tracked marker carries the logo.
	 * MsgRemoveGameLoadingView shows the hint only when it does not.
	 */
	public void MsgTellDrawBooksModeMarker(int ret) {
		if (isHandDrawBook()) {
			if (ret == 0) {
				mHasMarkerWithLogo = false;
			} else
				mHasMarkerWithLogo = true;
		}
	}

	/**
	 * Sets mIsLoadMarkerFromTrain so that MsgRemoveGameLoadingView shows the published hint and
	 * the guide after loading.
	 */
	public void MsgTrainAndLoadBookMarker() {
		mIsLoadMarkerFromTrain = true;
		UnityPlayer.UnitySendMessage("Game", "LoadBookMarker", genPageJsonObject().toString());
	}

	public void MsgUnityHideGroudHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOperaPopup != null
						&& mOperaPopup
								.containsItem(R.drawable.icon_close_ground)) {
					mOperaPopup.removeItem(R.drawable.icon_close_ground);
					mOperaPopup.refresh();
				}
			}
		});
	}

	/**
	 * Adds the ground item once. When the popup has to be created here, the item is added without
	 * a refresh.
	 */
	public void MsgUnityHideGroudShow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mOperaPopup != null
								&& !mOperaPopup
										.containsItem(R.drawable.icon_close_ground)) {
							mOperaPopup.addItem(new OperaItem(
									getResources().getString(
											R.string.close_ground),
									R.drawable.icon_close_ground));
							mOperaPopup.refresh();
							mClickedOperaItem = true;
						} else if (mOperaPopup == null) {
							initOperaPopup();
							mOperaPopup.addItem(new OperaItem(getResources()
									.getString(R.string.close_ground),
									R.drawable.icon_close_ground));
						}
					}
				});
			}
		});
	}

	public void MsgWhenSwitchOfflineToOnLine() {
		UnityPlayer.UnitySendMessage("Game", "WhenSwitchOfflineToOnLine", "");
	}

	public void MsgWhenSwitchOnLineToOffline() {
		UnityPlayer.UnitySendMessage("Game", "WhenSwitchOnLineToOffline", "");
	}

	/**
	 * Unity recognised a word page, so reading switches offline at that marker.
	 */
	public void MsgWordRecognitionToOffline(final int markerIndex) {
		if (markerIndex >= 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCurrentMarkerIndex = markerIndex;
					mReadType = MXRConstant.READ_TYPE.OFFLINE;
					setTabSelection();
				}
			});
		}
	}

	public void addCustomButton(String pageID, int index) {
		if (mOffLineReadFragment != null) {
			mOffLineReadFragment.addCustomButton(pageID, index);
		}
	}


	public void addReadTime() {
		if (mCurrentUgcView != null) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void addView(final Button3D button) {
		// Builds the view for one hot-point button and hands it to the offline fragment. The
		// button is stored as the image view's tag, which playCurrentViewAnim and
		// resetCurrentAudioView read back. Default buttons take their bitmap from mResources and,
		// in new-book mode, a size scaled from that bitmap; custom buttons use the drawable for
		// their action.
		if (button != null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.ugc_layout, null);
			ImageView ugcImageView = (ImageView) view
					.findViewById(R.id.ugc_image);
			// The parent layout is kept under a separate tag key, so it survives the later
			// setTag(button).
			ugcImageView.setTag(R.id.tag_parent, view);// 记录按钮的父节点View
			Size size = new Size(mDefaultButtonSize, mDefaultButtonSize);
			if (!button.isCustom() && mResources != null) {
				String bitmapPath = mResources.get(button.getImageID());
				if (!TextUtils.isEmpty(bitmapPath)) {
					Bitmap bitmap = ARUtil.getInstance().loadBitmap(
							bitmapPath);
					if (bitmap != null) {
						ugcImageView.setImageBitmap(bitmap);
						if (mBookModeType == MXRConstant.BOOK_MODE_TYPE.NEW_BOOK) {
							size = getButtonSizeForNewBook(new Size(bitmap
									.getWidth(), bitmap.getHeight()), button
									.getScale());
						}
					} else {
						setUnknowImage(ugcImageView, button);
					}
				} else {
					setUnknowImage(ugcImageView, button);
				}
				// Buttons without animation get padding, matching what resetCurrentAudioView
				// restores.
				if (button.getAnimationTypes() == 0) {
					ugcImageView.setPadding(mImagePadding, mImagePadding,
							mImagePadding, mImagePadding);
				}
				ugcImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (button.isCustom()) {
				if (button.isDiyDefault() && !BookPackager.isOwnedBook(this, mBook)) { //是DIY默认按钮且不是购买的书才添加此图
					setDIYDefaultImage(button.getActionType(), ugcImageView);
				} else {
					setCustomImage(button.getActionType(), ugcImageView);
				}
			} else {
				ugcImageView.setBackgroundResource(R.drawable.select_btn_default_audio);
			}

			ugcImageView.setTag(button);
			if (isCardOfflineExceptBaike()) {
				if (button.isCustom()) {
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickImageView(button, v);
						}
					});
				} else {
					// Card buttons tell taps from swipes. With an offset of 20, a down at (100,
					// 100) and an up at (110, 300) is a downward swipe to the right and flips
					// back. A mostly horizontal move to the right also flips back, and any other
					// move flips forward. Returning true consumes every event.
					ugcImageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mLastX = (int) event.getRawX();
								mLastY = (int) event.getRawY();
								break;
							case MotionEvent.ACTION_UP:
								int nextX = (int) event.getRawX();
								int nextY = (int) event.getRawY();
								int dx = nextX - mLastX;
								int dy = nextY - mLastY;
								if (Math.abs(dx) <= mMoveOffset
										&& Math.abs(dy) <= mMoveOffset) {
									// 单击
									clickImageView(button, v);
								} else if (dy > mMoveOffset) {
									// 下滑
									if (dx > 0) {
										// 上一页
										if (mOffLineReadFragment != null) {
											mOffLineReadFragment.flipPrevious();
										}
									} else {
										// 下一页
										if (mOffLineReadFragment != null) {
											mOffLineReadFragment.flipNext();
										}
									}
								} else if (dx > mMoveOffset) {
									// 右滑
									if (mOffLineReadFragment != null) {
										mOffLineReadFragment.flipPrevious();
									}
								} else {
									// 左滑
									if (mOffLineReadFragment != null) {
										mOffLineReadFragment.flipNext();
									}
								}
								break;
							}
							return true;
						}
					});
				}
			} else {
				// For book type 0, while the marker folder is missing, the button is greyed out
				// and only shows a toast. Comment and website buttons are exempt.
				Marker marker = getMarkerByIndex(mCurrentMarkerIndex);
				String resourceFolderPath = mBookPath + "/"
						+ marker.getFolderName();
				BookInfoStore bookInfoStore = new BookInfoStore();
				if (mBook.getBookType().equals("0")
						&& button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT
						&& button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE
						&& !FileUtils.fileExists(resourceFolderPath)) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					// 设置灰色
					ugcImageView.setColorFilter(new ColorMatrixColorFilter(
							colorMatrix));
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(BaseARActivity.this,
									R.string.loading_resource,
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickImageView(button, v);
						}
					});
				}
			}
			// Only offline reading places button views.
			if (mReadType == MXRConstant.READ_TYPE.OFFLINE
					&& mOffLineReadFragment != null) {
				mOffLineReadFragment.addButtonView(button, ugcImageView, size);
			}

		}
	}

	

	/**
	 * True when the page's course has a read-through audio whose file exists.
	 */
	public boolean canCallReadThrough(Marker marker) {
		if (marker != null && marker.getPage() != null) {
			String courseID = marker.getPage().getCourseID();
			if (!TextUtils.isEmpty(courseID)) {
				ReadThroughAudio readThroughAudio = BookParser
						.getInstance()
						.getReadThroughAudios()
						.get(courseID);
				if (readThroughAudio != null && !TextUtils.isEmpty(readThroughAudio.getAudioID())) {
					String audioPath = BookParser.getInstance()
							.getResourcePaths().get(
									readThroughAudio.getAudioID());
					return FileUtils.fileExists(audioPath);
				}
			}
		}
		return false;
	}

	/**
	 * Hook for subclasses, called after a cover image is cropped; does nothing here.
	 */
	protected void changeContentView(String marker){
		
	}
	
	/**
	 * Marks a hot point read and sets hasClickHot so that onDestroy broadcasts the change. It
	 * refreshes the stars on the UI thread when the stored state changed.
	 */
	protected void changeReadPercent(String uniqueID, final boolean isPlayFinished){
		if(!TextUtils.isEmpty(uniqueID)){
			hasClickHot = true;
			ARUtil.getInstance().markHotPointRead(this, mBook.getGUID(), uniqueID);
			boolean changeStatusSuccessful = ARUtil.getInstance().updateHotPoint(this, mBook.getGUID(), uniqueID, isPlayFinished);
			if(changeStatusSuccessful){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setStarState();
					}
				});
			}

		}
	}


	/**
	 * Runs a custom button's action by type. Each action starts a UGC hot read with its own
	 * number: 2 audio, 4 image, 5 website, 3 video, 6 face record. Custom audio uses the DIY
	 * default audio type when the book is not owned.
	 */
	public void clickCustomButton3D(Button3D button, View ugcView3D) {
		if (button != null && ugcView3D != null) {
			statisticsType = 0;
			switch (button.getActionType()) {
			case DE_ACTION_AUDIO:
				setCurrentAudioView((ImageView) ugcView3D);
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 2);
				if(button.isDiyDefault() && !BookPackager.isOwnedBook(this, mBook)){
					setAudioType(MXRConstant.AUDIO_TYPE.DIY_DEFAULT);
				}else{
					setAudioType(MXRConstant.AUDIO_TYPE.CUSTOM);
				}
				playAudio(button.getUrl(), button.getID());
				break;
			case DE_ACTION_2D_IMAGE:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 4);
				showImage(button.getUrl());
				break;
			case DE_ACTION_WEBSITE:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 5);
				showWebsite(button.getUrl());
				break;
			case DE_ACTION_2D_VIDEO:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 3);
				showVideo(button.getUrl());
				break;
			case DE_ACTION_FACE_RECORD:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 6);
				playFaceRecordVideo(ugcView3D, button.getUrl());
				break;
			case DE_ACTION_COMMENT:
				mOffLineReadFragment.showComment(ugcView3D, button.getUrl());
				break;
			default:
				break;
			}
		}
	}

    public Book getBook() {

        return mBook;
    }

    public boolean getHasModel() {

        return mHasModel;
    }

    public String getBookGuid() {

        return mBook != null ? mBook.getGUID() : null;
    }

    public String getBookPath() {

        return mBookPath;
    }

    public String getGUID() {

        return mBook != null ? mBook.getGUID() : null;
    }

    public String getBookName() {

        return mBook != null ? mBook.getBookName() : null;
    }

    public MXRConstant.BOOK_TYPE getBookType() {

        return mBookType;
    }

    public HashMap<String, BaseEvent> getEvents() {

        return mEvents;
    }

    public int getLockedPageIndex() {

        return mLockedPageIndex;
    }

    public View getCurrentAudioView() {

        return mCurrentAudioView;
    }

    public String getMarkerIDByIndex(int index) {

        Marker marker = getMarkerByIndex(index);
        return marker != null ? marker.getMarkerID() : null;
    }

    /**
     * For DIY books, builds a new Marker on each call from mPageMarkers, with the page number as
     * its ID. Other books return the parsed marker. Out-of-range indexes give null.
     */
    public Marker getMarkerByIndex(int index) {

        Marker marker = null;
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            Marker diyMarker = new Marker();
            if (index < mPageMarkers.size() && index >= 0) {
                diyMarker.setPath(mPageMarkers.get(index).getURL(getGUID()));
                diyMarker.setMarkerId(String.valueOf(mPageMarkers.get(index).getNum()));
                marker = diyMarker;
            }
        } else {
            if ((mMarkers != null) && (index >= 0) && (index < mMarkers.size())) {
                marker = mMarkers.get(index);
            }
        }

        return marker;
    }

    /**
     * Reloads the page list from the JSON first, so a newly added page is seen. Returns null when
     * there are no pages.
     */
    protected String getDiyBookCoverPath() {

        setPageMarkers();

        String path = null;
        if (mPageMarkers != null && mPageMarkers.size() > 0) {
            path = mPageMarkers.get(0).getURL(getGUID());
        }
        return path;
    }

    /**
     * Full screen width, and the screen height minus a fixed dimension.
     */
    public Size getDiyBookCoverSize() {

        Size defaultSize = new Size(0, 0);
        defaultSize.setWidth(AppUtil.getInstance().getScreenWidth(this));
        defaultSize.setHeight(AppUtil.getInstance().getScreenHeight(this) - getResources().
                getDimensionPixelSize(R.dimen.login_register_180));
        return defaultSize;
    }

    /**
     * Returns the position of the first marker on the locked page, or -1 when nothing is locked or
     * no marker matches.
     */
    public int getMarkerIndexByLockPageIndex() {

        int index = -1;
        if (mLockedPageIndex == -1) {
            return mLockedPageIndex;
        } else {
            if (mMarkers != null && mMarkers.size() >= 0) {
                int i = 0;
                for (Marker marker : mMarkers) {
                    if (marker != null) {
                        if (marker.getPageIndex() == mLockedPageIndex) {
                            return i;
                        }
                    }
                    i++;
                }
            }
        }
        return index;
    }

    /**
     * DIY books use the page number from the JSON list. Other books read the marker's page index,
     * or -1 when the marker or its page is absent.
     */
    public int getMarkerPageIndexByMarkerIndex(int markerIndex) {

        int index = -1;
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            if (markerIndex < mPageMarkers.size() && markerIndex >= 0) {
                index = mPageMarkers.get(markerIndex).getNum();
            }
        } else {
            Marker marker = getMarkerByIndex(markerIndex);
            if (marker != null) {
                if (marker.getPage() != null) {
                    index = marker.getPage().getPageIndex();
                }
            }
        }
        return index;
    }

    public MXRConstant.IMAGE_ANIM_TYPE getImageAnimType() {

        return mImageAnimType;
    }

    /**
     * Caches a true result from the activation DAO; once the value is true it is not checked
     * again.
     */
    public boolean getIsLocked() {

        if (!mIsLocked) {
            mIsLocked = (BookActivationDao.getInstance().isBookActivated(this, getGUID()));
        }
        return mIsLocked;
    }

    public void closeGrounds() {

        UnityPlayer.UnitySendMessage("Game", "CloseGrounds", "");
    }

    public void closePopup() {

        if (mOperaPopup != null) {
            mOperaPopup.dismiss();
        }
    }

    /**
     * Ends reading, then ends the whole process with System.exit after finish.
     */
    public void exitByCameraFialed() {

        resetState();
        MsgDestroy4DModel();
        finish();
        System.exit(0);
    }

    /**
     * Online path for a tracked marker. It finds the tracked-event button and its model action,
     * derives the model path, then tells Unity. Encyclopedia books switch views by marker index,
     * and other books open the 4D detail. A marker without an action only switches the
     * encyclopedia page.
     */
    public void clickDefaultButton3D(int index) {

        Marker marker = getMarkerByIndex(index);

        boolean bIsBaikeBook = isCardRocket();

        if (marker == null) {
            return;
        }

        // 根据有模型的回调区域来取移动
        Button3D button = com.syviria.dreambook.util.ARUtil.getInstance().getButton3D(mEvents, "DE_EVENT_TRACKED+" + marker.getMarkerID
                ());

        if (button == null) {
            return;
        }

        // 需要执行相关的action
        BaseAction action = com.syviria.dreambook.util.ARUtil.getInstance().getModelAction(mEvents, button);
        if (action == null) {
            // 如果是百科书走默认下个界面的流程的话
            if (bIsBaikeBook) {
                // 告诉百科书显示某个界面
                MsgBaiKeBookOtherMarkerChanged(index);
            }
            return;
        }

        // 启动模型
        String modelID = "";
        // Games set the game model type and keep the linked resources and show style for
        // MsgShow4DModelDetailEvent.
        if (action instanceof Game) {
            modelID = ((Game) action).getGameID();
            mModelType = MXRConstant.MODEL_TYPE.GAME;
            mLinkedResources = ((Game) action).getLinkedResources();
            mShowStyle = ((Game) action).getShowStyle();
        } else {
            modelID = ((BaseModel) action).getModelID();
            mModelType = MXRConstant.MODEL_TYPE.MODEL;
        }

        if (!TextUtils.isEmpty(modelID)) {
            if (mResources != null) {
                mActionID = action.getID();
                String modelPath = mResources.get(modelID);
                if (action instanceof Model3D || action instanceof Game) {
                    modelType = "";
                    mCaption = "";
                    isCommonModelType = false;
                    if (action instanceof Model3D) {
                        mCameraBackground = ((Model3D) action).getCameraBackground();
                    }
                    if (!TextUtils.isEmpty(modelPath)) {
                        // Keeps the resource path from the book GUID onwards, so
                        // files/GUID/models/m1 becomes GUID/models/m1. Shared-store models (store
                        // type 2) use COMMON_PATH plus the store path and a suffix that depends on
                        // the model class.
                        int index_all = modelPath.indexOf(mBook.getGUID());
                        if (index_all >= 0) {
                            mModelPath = modelPath.substring(index_all);
                        }
                        if (action instanceof Model3D) {
                            mCameraBackground = ((Model3D) action).getCameraBackground();
                            if (((Model3D) action).getResStoreType() == 2) {
                                mModelPath = MXRConstant.COMMON_PATH + ((Model3D) action).getResStorePath() + "_0";
                            }
                        }
                    }
                } else if (action instanceof CommonModel3D) {
                    isCommonModelType = true;
                    mCommonModelPath = mResources.get("common_label_" + modelID);
                    mCaption = ((CommonModel3D) action).getCaption();
                    if ("1".equals(((CommonModel3D) action).getExhibitionStyle())) {
                        modelType = "1";
                    } else {
                        modelType = "0";
                    }
                    if (!TextUtils.isEmpty(modelPath)) {
                        // A common model path is cut just after its model ID:
                        // /x/common/abc/model.bin with ID abc becomes /x/common/abc.
                        int idIndex = modelPath.indexOf(modelID);
                        if (idIndex >= 0) {
                            mModelPath = modelPath.substring(0, idIndex) + modelID;
                        }
                        if (((CommonModel3D) action).getResStoreType() == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((CommonModel3D) action).getResStorePath() + "_2";
                        }
                    }
                } else if (action instanceof CustomModel3D) {
                    isCommonModelType = false;
                    modelType = "";
                    mCaption = "";
                    if (!TextUtils.isEmpty(modelPath)) {
                        int index_all = modelPath.indexOf(mBook.getGUID());
                        if (index_all >= 0) {
                            mModelPath = modelPath.substring(index_all);
                        }
                        if (((CustomModel3D) action).getResStoreType() == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((CustomModel3D) action).getResStorePath() + "_4";
                            File dir = new File(modelPath);
                            if (dir.exists()) {
                            }
                        }
                    }
                }
            }
        }

        if (bIsBaikeBook) {
            MsgBaiKeBookModelMarkerChanged(index);
        } else {
            MsgShow4DModelDetailEvent(action);
        }

    }

    /**
     * 裁剪图片并更新显示
     *
     * @param path
     */
    public void clipImage(String path) {

        // Crops the file in place to 256 by 256, using the rotation ARUtil reads from it, and
        // saves at quality 100. The subclass hook runs even when the bitmap could not be loaded.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean exist = FileUtils.fileExists(path);
        if (!exist) {
            return;
        }
        Bitmap bitmap = com.syviria.dreambook.util.ARUtil.getInstance().loadBitmapRgb(path);
        if (bitmap != null) {
            int degree = com.syviria.dreambook.util.ARUtil.getInstance().getImageRotation(path);
            Bitmap newBitmap = com.syviria.dreambook.util.ARUtil.getInstance().cropBitmap(256, 256, bitmap, degree);
            com.syviria.dreambook.util.ARUtil.getInstance().savePictureWithQuality(path, newBitmap, 100);
            if (newBitmap != null) {
                newBitmap.recycle();
            }
        }
        changeContentView(path);

    }

    /**
     * Handles a touch on a default button. It cancels other running events. When reading offline,
     * a model action prepares the model, switches online through responseExploreClick and returns,
     * and a button with no actions plays the answer audio. Otherwise the audio type is set and the
     * touch event is fired.
     */
    public void clickDefaultButton3D(Button3D button, View view) {
        if (button == null) {
            return;
        }

        if (view == null) {
            return;
        }

        statisticsType = 2;
        ReadingStatsTracker.getInstance().startHotRead(mActionID,mBook.getGUID(),0);

        // xmkh deploy 统计
        if (button.getButtonType() == Button3D.BUTTON_TYPE_XIAO_MENG) {
            statisticsHotPointClick("xmkh30f-" + switchTypeByTypeId(button.getType()));
        }

        // 无论如何先关闭所有的媒体消息
        String tempID = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + button.getID();

        // 回调区域
        if (button instanceof Button3DZone) {
            // Zone buttons use their own event type in the key.
            tempID = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON + "+" + button
                    .getID();
        }

        ArrayList<String> events = popEvents(tempID);
        if (events != null && events.size() > 0) {
            for (String event : events) {
                noResponseEvent(event);
            }
        }

        mCurrentUgcView = view;

        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            canShakeActionInvoke = true;
            BaseAction action = com.syviria.dreambook.util.ARUtil.getInstance().getModelAction(mEvents, button);
            if (action != null) {
                statisticsHotPointClick("model");
                String modelID = "";
                if (action instanceof Game) {
                    modelID = ((Game) action).getGameID();
                    mModelType = MXRConstant.MODEL_TYPE.GAME;
                    mLinkedResources = ((Game) action).getLinkedResources();
                    mShowStyle = ((Game) action).getShowStyle();
                } else {
                    modelID = ((BaseModel) action).getModelID();
                    mModelType = MXRConstant.MODEL_TYPE.MODEL;
                }
                if (!TextUtils.isEmpty(modelID)) {
                    if (mResources != null) {
                        mActionID = action.getID();
                        String modelPath = mResources.get(modelID);
                        if (!TextUtils.isEmpty(modelPath)) {
                            // Lets isOffLine4DClick report that the model came from an offline
                            // click.
                            mReturnType = MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK;
                            if (action instanceof Model3D || action instanceof Game) {
                                isCommonModelType = false;
                                modelType = "";
                                mCaption = "";
                                if (action instanceof Model3D) {
                                    mCameraBackground = ((Model3D) action).getCameraBackground();
                                }
                                int index_all = modelPath.indexOf(mBook.getGUID());
                                if (index_all >= 0) {
                                    mModelPath = modelPath.substring(index_all);
                                }
                                if (action instanceof Model3D) {
                                    mCameraBackground = ((Model3D) action).getCameraBackground();
                                    if (((Model3D) action).getResStoreType() == 2) {
                                        mModelPath = MXRConstant.COMMON_PATH + ((Model3D) action).getResStorePath() + "_0";
                                    }
                                }
                            } else if (action instanceof CommonModel3D) {
                                isCommonModelType = true;
                                mCommonModelPath = mResources.get("common_label_" + modelID);
                                int index = modelPath.indexOf(modelID);
                                if (index >= 0) {
                                    mModelPath = modelPath.substring(0, index) + modelID;
                                }
                                mCaption = ((CommonModel3D) action).getCaption();
                                if ("1".equals(((CommonModel3D) action).getExhibitionStyle())) {
                                    modelType = "1";
                                } else {
                                    modelType = "0";
                                }
                                if (((CommonModel3D) action).getResStoreType() == 2) {
                                    mModelPath = MXRConstant.COMMON_PATH + ((CommonModel3D) action).getResStorePath()
                                            + "_2";
                                }
                            } else if (action instanceof CustomModel3D) {
                                isCommonModelType = false;
                                modelType = "";
                                mCaption = "";
                                int index = modelPath.indexOf(mBook.getGUID());
                                if (index >= 0) {
                                    mModelPath = modelPath.substring(index);
                                }
                                if (((CustomModel3D) action).getResStoreType() == 2) {
                                    mModelPath = MXRConstant.COMMON_PATH + ((CustomModel3D) action).getResStorePath
                                            () + "_4";
                                    File dir = new File(modelPath);
                                    if (dir.exists()) {
                                    }
                                }
                            }
                        }
                    }
                }
                MsgShow4DModelDetailEvent(action);
                // 关闭当前对话框
                dismissCurrentDialog();
                if (mOnLineReadFragment != null) {
                    setStarState();
                }
                responseExploreClick();

                // 加时请求延时2秒发送
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        addReadTime();
                    }
                }, 2000);

                return;
            }
            // 按钮没有响应动作时播放音频
            boolean has = com.syviria.dreambook.util.ARUtil.getInstance().hasEventActions(mEvents, button.getID());
            if (!has) {// 播放音频
                playAnswerAudio(button, view);
            }
        }

        // 处理正在播放音频的问题
        if (com.syviria.dreambook.util.ARUtil.getInstance().getAudioAction(mEvents, button) != null) {
            setCurrentAudioView((ImageView) view);
            setAudioType(MXRConstant.AUDIO_TYPE.DEFAULT);
        } else {
            setAudioType(MXRConstant.AUDIO_TYPE.UN_KNOW);
        }

        responseEvent(tempID, mEvents);

    }

    public String getCurrentModelID() {

        return mActionID == null ? "" : mActionID;
    }

    /**
     * 生成页面识别信息的JSON
     */
    public JSONStringer genPageJsonObject() {

        // 生成环境变量
        Environment environment = BookParser.getInstance().getEnvironment();
        // Builds the payload for Unity. The page object maps each page index to its marker ID over
        // the book markers and the parser's paged markers. is_full is 1 when any of those markers
        // has a region starting at x 0, and book_mode is 1 only for new books. A JSON error is
        // printed and the partial stringer is returned.
        List<Marker> markers = new ArrayList<Marker>();
        ArrayList<Marker> scanedMarks = BookParser.getInstance().getPagedMarkers();
        if (mMarkers != null) {
            markers.addAll(mMarkers);
        }
        if (scanedMarks != null) {
            markers.addAll(scanedMarks);
        }
        JSONStringer json = new JSONStringer();
        boolean isFull = false;
        try {
            json.object();

            json.key("page");
            json.object();
            for (Marker marker : markers) {
                Page page = marker.getPage();
                if (page != null) {
                    json.key(String.valueOf(page.getPageIndex()));
                    json.value(page.getMarkerID());
                    if (!isFull) {
                        if (marker.getRegion() != null && marker.getRegion().getX() == 0) {
                            isFull = true;
                        }
                    }
                }
            }

            json.endObject();
            json.key("is_full");
            json.value(isFull ? 1 : 0);
            // 加入书的ID标识
            json.key("book_id");
            json.value(mBook.getGUID());
            // 加入运行模板典型
            json.key("template_id");
            json.value(environment.getTemplateID());
            // 加入追踪方式
            json.key("track_mode");
            json.value(environment.getTrackMode());
            // 加入提示方式
            json.key("prompt_type");
            json.value(environment.getPromptType());
            // 加入识别方式
            json.key("recognition_type");
            json.value(environment.getRecognitionType());
            // 加入是否是新书
            json.key("new_book");
            json.value(environment.getCard4DType());
            // 是否存在模型
            json.key("exist_model");
            json.value(environment.getExistModel());
            // 是否连续识别
            json.key("continuous_scan");
            json.value(environment.getContinuousScan());
            // 加入绘本模式
            json.key("book_mode");
            switch (environment.getBookModeType()) {
                case NEW_BOOK:
                    json.value("1");
                    break;
                default:
                    json.value("0");
                    break;
            }

            json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        markers.clear();
        return json;
    }

    /**
     * Crops the file in place to the marker size; for DIY books that size is read again from the
     * first page's image. Nothing is cropped when no marker size is known.
     */
    public void clipImageBySize(String path) {

        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean exist = FileUtils.fileExists(path);
        if (!exist) {
            return;
        }
        Bitmap bitmap = com.syviria.dreambook.util.ARUtil.getInstance().loadBitmapRgb(path);
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK && mPageMarkers != null && mPageMarkers.size() > 0) {
            String url = mPageMarkers.get(0).getURL(getGUID());
            if (!TextUtils.isEmpty(url)) {
                mMarkerSize = com.syviria.dreambook.util.ARUtil.getInstance().getImageSize(url);
            }
        }
        if (bitmap != null && mMarkerSize != null) {
            int degree = com.syviria.dreambook.util.ARUtil.getInstance().getImageRotation(path);
            Bitmap newBitmap = com.syviria.dreambook.util.ARUtil.getInstance().cropBitmap(
                    mMarkerSize.getWidth(), mMarkerSize.getHeight(), bitmap, degree);
            com.syviria.dreambook.util.ARUtil.getInstance().savePictureWithQuality(path, newBitmap, 100);
            if (newBitmap != null) {
                newBitmap.recycle();
            }
        }

    }

    /**
     * Always clears the slot, even when the dialog was already hidden.
     */
    public void dismissCurrentDialog() {

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        mCurrentDialog = null;
    }

    /**
     * Shake handler: pauses audio, closes the dialog and, when allowed, asks Unity to reset the
     * model.
     */
    public void closeMultimedia() {

        EventTracker.getInstance(this).trackBookStoreReturnScanShake();

        // 处理音频消息
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        if (mOnLineReadFragment != null && canShakeActionInvoke) {
            // 告诉模型重置，等所有模型完成重置之后再捕获
            MsgResetParameterWhenBack();
        }

    }

    public int getCurrentMaxOfflineLength() {

        return -1;
    }

    /**
     * Each enable starts a new task; disable stops only the most recent one.
     */
    public void enableCameraAutoFocus(boolean enable) {

        if (enable) {
            mAutoFocusCameraTask = new AutoFocusTask();
            mAutoFocusCameraTask.execute();
        } else {
            if (mAutoFocusCameraTask != null && mAutoFocusCameraTask.isRunning()) {
                mAutoFocusCameraTask.stop();
            }
        }
    }

    /**
     * Flags the two customised books by GUID, so that MsgSetCurMarkerIndex counts scans for them.
     */
    public void isSpecialBook(Book book) {
        if ("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID())
                || "FA25155654FA4EEA9C10659270D20E1F".equals(mBook.getGUID())) {
            isSpcBook = true;
        }
    }//定制绘本扫描列表

    /**
     * Before any result is handled, ADD_IMAGE points mResourceParentPath at the current page's
     * marker folder, and that folder is created if missing. Request code 2 is the activation
     * screen returning, and 3 is a camera thumbnail for flash cards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if ((mOffLineReadFragment != null) && (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)) {
                mResourceParentPath = getMarkerPathByIndex(mOffLineReadFragment.getCurrentIndex());
            }

            if (!TextUtils.isEmpty(mResourceParentPath)) {
                File file = new File(mResourceParentPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }

            switch (requestCode) {
                case LOCAL_PICTURE://从图库获取图片
                    Uri uri = data.getData();
                    responseFromLocalPicture(uri);
                    break;
                case 2://激活页激活后
                    // Hand-drawn books just become active; other books show the reward dialog and
                    // unlock Unity.
                    if (BookActivationDao.getInstance().isBookActivated(BaseARActivity.this, mBook.getGUID())) {
                        if (isHandDrawBook()) {
                            mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
                        } else {
                            int rewardCount = AppUtil.getInstance().getRewardCoinCount(BaseARActivity.this);
                            String name = AppUtil.getInstance().getUnlockName(BaseARActivity.this);
                            showActivationSucceedDialog(name, rewardCount);
                            MsgActiveSucceed();
                        }
                        if (mOffLineReadFragment != null)
                            mOffLineReadFragment.onBookActivated();
                        if (mOnLineReadFragment != null)
                            mOnLineReadFragment.setImageIndex4Active();
                    } else {
                        if (mOffLineReadFragment != null)
                            mOffLineReadFragment.onBookInactive();
                        if (mOnLineReadFragment != null)
                            mOnLineReadFragment.setImageIndex4Inactive();
                    }
                    MsgEnableTrackWhenGame();
                    break;
                case 3:
                    if (data != null) {
                        Bitmap thumbnail = data.getParcelableExtra("data");
                        if (thumbnail != null && this instanceof FlashCardsActivity) {
                            ((FlashCardsActivity) this).changeContentView(thumbnail);
                        }
                    }
                    break;
            }
        } else {
            // Activation was not completed, so the book stays inactive and tracking resumes.
            switch (requestCode) {
                case 2://用户未在激活页完成激活
                    if (mOffLineReadFragment != null)
                        mOffLineReadFragment.onBookInactive();
                    if (mOnLineReadFragment != null)
                        mOnLineReadFragment.setImageIndex4Inactive();
                    MsgEnableTrackWhenGame();
                    if (mBookType == MXRConstant.BOOK_TYPE.CARD_DABAIKE) {
                        MsgBaiKeBookEnableTrack();
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //根据page的markerID获取相应图片的markerPath
    public String getMarkerPathByIndex() {
        return getMarkerPathByIndex(mOffLineReadFragment.getCurrentIndex());
    }

    //根据page的markerID获取相应图片的markerPath
    public String getMarkerPathByIndex(int index) {
        // Returns bookPath/markerID/ with a trailing separator, or null for an unknown index.
        String path = null;
        Marker marker = getMarkerByIndex(index);
        if (marker != null) {
            path = mBookPath + File.separator + marker.getMarkerID() + File.separator;
        }
        return path;
    }

    //获得markerList（page）
    public ArrayList<Marker> getMarkers() {
        return mMarkers;
    }

    //获得find、active的ScanIndex
    public IntegerPair getMinMaxValue() {
        // Takes the first and last markers' page indexes as the min and max; returns null for an
        // empty or missing list.
        IntegerPair pair = null;
        if (mMarkers != null) {
            if (mMarkers.size() > 0) {
                pair = new IntegerPair();
                pair.setMinValue(mMarkers.get(0).getPageIndex());
                pair.setMaxValue(mMarkers.get(mMarkers.size() - 1).getPageIndex());
            }
        }
        return pair;
    }

    @Override
    public Model3D getModel3D() {
        return null;
    }

    /**
     * 根据当前的页数返回对应的PageNum
     */
    public int getPageIndexByCurrentImageIndex(int position) {
        // DIY page number at a list position.
        return mPageMarkers.get(position).getNum();
    }

    public String getPanoramaPath() {
        return panoramaPath;
    }

    public List<CustomBitmap> getPhotos() {
        return mPhotos;
    }

    public int getQaId() {
        return mBook != null ? mBook.getQaId() : 0;
    }

    public MXRConstant.READ_TYPE getReadType() {
        return mReadType;
    }

    //获得根布局（unity屏幕取证用的View）
    public View getRootView() {
        return mRootView;
    }

    /**
     * Loads the logged-in user ID as a string the first time it is needed.
     */
    public String getUserID() {
        if (TextUtils.isEmpty(mUserID)) {
            mUserID = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
        }
        return mUserID;
    }

    //跳转到分享的总体入口
    public void goCustomShareSDKActivity() {
        // oriention is 0 for landscape and 1 for portrait.
        if (mBook != null) {
            Intent intent = new Intent();
            intent.setClass(BaseARActivity.this, ShareActivity.class);
            intent.putExtra("oriention", isLandscape() ? 0 : 1);
            intent.putExtra("guid", mBook.getGUID());
            intent.putExtra("bookName", mBook.getBookName());
            intent.putExtra("path", "");
            intent.putExtra("bookType", mBook.getBookType());
            intent.putExtra("pressID", mBook.getPressID());
            intent.putExtra("createDate", mBook.getCreateDate());
            intent.putExtra("shareType", 0);
            intent.putExtra("bookDesc", getString(R.string.canbaby_share));
            intent.putExtra("book_real_path", mBook.getCoverImagePath());
            startActivity(intent);
        }
    }

    //跳转到分享的总体入口,存在截屏分享
    public void goCustomShareSDKActivity(int shreType, String path) {
        // A null path falls back to the cover. The special books, once scanned at least once, use
        // a share text built from the scan count.
        if (mBook != null) {
            Intent intent = new Intent();
            intent.setClass(BaseARActivity.this, ShareActivity.class);
            intent.putExtra("oriention", isLandscape() ? 0 : 1);
            intent.putExtra("guid", mBook.getGUID());
            intent.putExtra("bookName", mBook.getBookName());
            intent.putExtra("path", path == null ? mBook.getCoverImagePath() : path);
            intent.putExtra("bookType", mBook.getBookType());
            intent.putExtra("pressID", mBook.getPressID());
            intent.putExtra("createDate", mBook.getCreateDate());
            intent.putExtra("shareType", shreType);
            //定制绘本有扫描数量时使用定制分享文案
            if (("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID()) || "FA25155654FA4EEA9C10659270D20E1F"
                    .equals(mBook.getGUID())) && mCustomBookScanList > 0) {
                intent.putExtra("bookDesc", getResources().getString(R.string.custom_share_text,
                        mCustomBookScanList));
                intent.putExtra("shareTitles", mBook.getBookName());
            } else {
                intent.putExtra("bookDesc", mBook.getDescription());
            }
            intent.putExtra("book_real_path", mBook.getCoverImagePath());
            startActivity(intent);
        }
    }


    //跳转到邮件发送
    public void goMailSendActivity() {
        Intent intent = new Intent();
        intent.putExtra("guid", getGUID());
        intent.setClass(BaseARActivity.this, MailSendActivity.class);
        BaseARActivity.this.startActivity(intent);
    }

    /**
     * Switches to online reading and lets the subclass swap fragments.
     */
    public void goOnlineFragment() {
        dismissCurrentDialog();
        mReadType = MXRConstant.READ_TYPE.ONLINE;
        // 清除状态
        if (mOffLineReadFragment != null) {
            mOffLineReadFragment.clearState();
        }
        setTabSelection();
    }

    //跳转到拍照录音
    public void goTakePicture(boolean isRetake, String photoPath) {
        // Releases the camera for the capture activity, and the result goes to the offline
        // fragment with request code 1. The target folder follows mImageAnimType in the same way
        // as responseFromLocalPicture.
        if (mOffLineReadFragment != null) {
            if (mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Release();
            }

            String imagePath;
            if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY) {
                imagePath = mBookPath + MXRConstant.MARKERS_NAME + File.separator;
            } else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE) {
                imagePath = getMarkerPathByIndex(mOffLineReadFragment.getCurrentIndex());
            } else {
                imagePath = ARUtil.getInstance().getCustomMarkerDir(mBookPath);
            }

            if (!TextUtils.isEmpty(imagePath)) {
                FileUtils.createDirectory(imagePath);
                Intent photoIntent = new Intent();
                photoIntent.setClass(this, ImageCaptureActivity.class);
                photoIntent.putExtra("path", imagePath);
                if (isRetake) {
                    photoIntent.putExtra("imageRetakePath", photoPath);
                }
                this.mOffLineReadFragment.startActivityForResult(photoIntent, 1);
            }
        }
        hideAddImageAnim();
    }

    //跳转到拍摄视屏
    public void goTakeVedio(boolean isRetake, String videoPath) {
        // Video capture for the current page; the result goes to the offline fragment with request
        // code 2.
        if (mOffLineReadFragment != null) {
            if (mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Release();
            }

            String path;
            int page = mOffLineReadFragment.getCurrentIndex();
            path = getMarkerPathByIndex(page);

            if (!TextUtils.isEmpty(path)) {
                FileUtils.createDirectory(path);
                Intent intent = new Intent();
                intent.setClass(this, VideoCaptureActivity.class);
                intent.putExtra("path", path);
                if (isRetake) {
                    intent.putExtra("vedioRetakePath", videoPath);
                }
                this.mOffLineReadFragment.startActivityForResult(intent, 2);
            }
        }
        hideAddVideoAnim();
    }

    public abstract void hideFragments(FragmentTransaction transaction);

    @Override
    public void hideImage(Image2D currentImage) {

    }

    @Override
    public void hideModel(BaseModel model) {/*do nothing*/}

    @Override
    public void hideVideo(Video2D currentVideo) {

    }

    @Override
    public void hideWebsite(Website currentWebsite) {

    }

    /**
     * Starts reading the book named by the intent's guid. A null argument means first launch,
     * using getIntent. A new intent first ends the previous session: media stops, read time is
     * reported and the offline fragment is dropped. Then the loading dialog is shown and
     * BookLoadThread starts; with no matching book the activity finishes.
     */
    protected void init(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        } else {
            // 以新的Intent重新初始化前，结束上一本书的阅读并释放资源
            resetState();
            mIsStop = true;
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
            ReadingStatsTracker.getInstance().recordReadTimeEnd(getGUID());
            long readTime = System.currentTimeMillis() - mStartReadingTime;
            DataCollectionService.start(BaseARActivity.this, 0);
            // Read time is rounded to whole seconds; 95400 ms is reported as 95.
            ServiceHub.getInstance().accumulateDuration(BaseARActivity.this, mBook.getGUID(), Math.round(readTime / 1000F));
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
            releaseUGCRecord();
            mIsPlayingAudio = false;
            if (mOffLineReadFragment != null) {
                mOffLineReadFragment.release();
                mOffLineReadFragment = null;
            }
            mBookPath = null;
        }
        mStartReadingTime = System.currentTimeMillis();

        ((MainApplication) getApplicationContext()).loadChannel(this);
        registerColorEggListener();

        mIsFirstAudio = true;
        mIsPlayingAudio = false;

        if (intent != null) {
            // Without a guid extra, mBook keeps its previous value.
            String bookGuid = intent.getStringExtra("guid");
            if (!TextUtils.isEmpty(bookGuid)) {
                mBook = DatabaseHelper.getInstance(this).findBookByGuid(bookGuid);
            }
        }

        if (mBook == null) {
            finish();
        } else {
            setBookType();
            isSpecialBook(mBook);
            initData();

            mIsARMv7CPU = ARUtil.getInstance().isArmV7Device();
            mIsIntelCPU = ARUtil.getInstance().isIntelOrAsusDevice();

            // Every resource path used later is built on this folder for the book's GUID.
            mBookPath = ARUtil.getInstance().getAppDir(mBook.getGUID());
            showLoadingDialog();

            mFragmentManager = getSupportFragmentManager();
            mPhotos = new ArrayList<>();
            initView();

            // 初始化定值
            mImagePadding = (int) getResources().getDimension(R.dimen.image_padding);
            mDefaultButtonSize = (int) getResources().getDimension(R.dimen.model_3d_normal);

            BookLoadThread loadingThread = new BookLoadThread();
            // BookLoadThread posts its result back through mHandler.
            loadingThread.setDaemon(true);
            loadingThread.start();

            initUserAcceleration();
            EventTracker.getInstance(this).saveDataCollection(getGUID());
            AppUtil.getInstance().verifyAuthority(this, null, true);
        }
    }

    /**
     * 定制分享UI
     */
    public void initCustomSharePopup() {
        // Created once, with the scan count at that moment; the text is not updated later.
        if (mSharePopup == null) {
            mSharePopup = new OperaTextPopup(BaseARActivity.this,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSharePopup.setText(getResources().getString(R.string.custom_book_share_text, mCustomBookScanList));
        }
    }

    //判断是否可以调起拍照录音
    public void intentTagToActivity(int tag) {
        // Values outside 1 to 4 leave the previous setting.
        switch (tag) {
            case 1:
                mShowUgcHelp = 1;
                break;
            case 2:
                mShowUgcHelp = 2;
                break;
            case 3:
                mShowUgcHelp = 3;
                break;
            case 4:
                mShowUgcHelp = 4;
                break;
        }
    }

    public boolean isARMv7CPU() {
        return mIsARMv7CPU;
    }

    public boolean isBackCamera() {
        return mIsBackCamera;
    }

    /**
     * 当前页面的激活状态
     */
    public boolean isBookInactive() {
        // Only inactive hand-drawn books can be inactive, and then only when stored book info says
        // activation is needed.
        if (mBookType == MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK) {
            return isBookNeedInactive();
        } else {
            return false;
        }
    }

    /**
     * Queries the stored book info on each call; mIsNeedInactive just keeps the last answer.
     */
    public boolean isBookNeedInactive() {
        if (mMxrFileListManager == null) {
            mMxrFileListManager = new BookInfoStore();
            mIsNeedInactive = mMxrFileListManager.isNeedActivate(this, getGUID());
        }
        mIsNeedInactive = mMxrFileListManager.isNeedActivate(this, getGUID());
        return mIsNeedInactive;
    }

    public boolean isCardBaiKe() {
        return MXRConstant.BOOK_TYPE.CARD_DABAIKE == mBookType;
    }

    /**
     * True for models and games, the two types a model click sets.
     */
    public boolean isClickModel4D() {
        boolean isClickModel4D = false;
        switch (mModelType) {
            case MODEL:
            case GAME:
                isClickModel4D = true;
                break;
        }
        return isClickModel4D;
    }

    /**
     * Exact match against each comma-separated item, so the list 3,7,12 contains 7 but not 1.
     */
    public boolean isContainPressID(String pressId, String originPressId) {
        boolean isContainPressID = false;
        if (!TextUtils.isEmpty(pressId)) {
            String pressIds[] = pressId.split(",");
            for (String str : pressIds) {
                if (originPressId.equals(str)) {
                    isContainPressID = true;
                    break;
                }
            }
        }
        return isContainPressID;
    }

    /**
     * True only when reading offline in a fragment that reports continuous reading.
     */
    public boolean isContinueReading() {
        return (mReadType == MXRConstant.READ_TYPE.OFFLINE && mOffLineReadFragment != null)
                && mOffLineReadFragment.isContinueReading();
    }

    public boolean isDiyBook() {
        return mIsDiyBook;
    }

    public boolean isFlashCard() {
        return mBook != null && "5".equals(mBook.getBookType());
    }

    public boolean isHandDrawBook() {
        return mBook != null && "1".equals(mBook.getBookType());
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == 2;
    }

    public boolean isNormalBook() {
        return mBookType == MXRConstant.BOOK_TYPE.NORMAL_BOOK;
    }

    public boolean isOffLine4DClick() {
        return mReturnType == MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK;
    }

    public boolean isOnlineRead() {
        return mReadType != MXRConstant.READ_TYPE.OFFLINE;
    }

    public boolean isOrientation() {
        return mIsOrientation;
    }

    protected boolean isPlayCardAnim(Button3D button) {
        return true;
    }

    public boolean isPlayingAudio() {
        return mIsPlayingAudio;
    }

    @Override
    public boolean isShowModel() {
        return false;
    }

    public boolean isShowTrainMarker() {
        return mReturnType == MXRConstant.RETURN_TYPE.SHOW_TRAIN_MARKER;
    }

    public boolean isSingleAudioAction(Button3D button) {
        return button != null && !TextUtils.isEmpty(button.getID()) && ARUtil.getInstance().isAudioOnlyAction
                (mEvents, button.getID());
    }

    public void loadResSuc(String str) {
        UnityPlayer.UnitySendMessage("Game", "LoadResSuc", str);
    }

    // 根据模型id停止模型对应的事件
    public void noResponseEvent(String id) {
        // Cancels the event's actions and forgets its key.
        if (!TextUtils.isEmpty(id)) {
            ARUtil.getInstance().cancelEventActions(id, mEvents);
            if (mCurrentEventIDs != null) {
                mCurrentEventIDs.remove(id);
            }
        }
    }

    /**
     * Pressing back during online reading returns to the offline pages when they exist, instead of
     * closing.
     */
    @Override
    public void onBackPressed() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOffLineReadFragment != null) {
            responseOfflineClick();
            MsgResetLandScapeScanUI();
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * Handles clicks for the sheets, share, mail, camera switch and help screens, debounced at 800
	 * ms with the shared mClickTime.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		long mCurrentClickTime = System.currentTimeMillis();
		if (mCurrentClickTime - mClickTime < 800L) {
			return;
		}
		mClickTime=mCurrentClickTime;
		switch (view.getId()) {
		case R.id.iv_screen_bg:
			hideAddVideoAnim();
			hideAddImageAnim();
			break;
		// Offline sharing opens the share activity. Online, the menu is shown unless the custom
		// share text is open, in which case that text is closed.
		case R.id.iv_share:
			stopRecordVideo();
			if (mReadType == READ_TYPE.OFFLINE && mOffLineReadFragment!=null) {
				mOffLineReadFragment.onShareClicked();
				stopContinueReadIfNeeded();
			}
			resetState();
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
		// Gallery pick; the result arrives in onActivityResult with LOCAL_PICTURE.
		case R.id.btn_image_local:
			try {
				Intent aMultiPick = new Intent();
				aMultiPick.setType("image/*");
				aMultiPick.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(aMultiPick, LOCAL_PICTURE);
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
				startActivityForResult(aMultiPick, LOCAL_MIDEA);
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
		// Help variant 4 skips the HELP_07 screen.
		case R.id.fl_ugc_help2:
			dismissCurrentDialog();
			if (mShowUgcHelp != 4) {
				showHelpDialog(HELP_TYPE.HELP_07);
				ARUtil.getInstance().markHelpShown(this, HELP_TYPE.HELP_07);
			}
			break;
		case R.id.fl_ugc_help3:
			dismissCurrentDialog();
			break;
		case R.id.fl_ugc_help5:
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
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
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
		menu.setGroupCheckable(0, true, true);

	}

	
	@Override
	protected void onDestroy() {
		if (hasClickHot) {
			Intent intent=new Intent();
			intent.setAction(".change_percent");
			sendBroadcast(intent);
		}
		ReadingStatsTracker.getInstance().recordReadTimeEnd(getGUID());
		long time = System.currentTimeMillis() - mStartReadingTime;
		DataCollectionService.start(this, 0);
		if (mBook != null) {
			ServiceHub.getInstance().accumulateDuration(this, mBook.getGUID(),
						Math.round(time / 1000.0f));
		}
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
		// The menu key triggers a camera focus.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mclCamera.getInstance(this).autoFocus();
		}
		return super.onKeyUp(keyCode, event);
	}

	/** 重写onPause方法 */
	@Override
	protected void onPause() {
		// Sends the Unity wake message on every pause. Playing audio is paused but mIsPlayingAudio
		// stays true, so onResume restarts it.
		super.onPause();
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
		// After a stop, the camera starts again only when Unity has reported ready. Offline
		// landscape books reapply their orientation 100 ms later.
		if (mIsStop) {
			MainApplication app = (MainApplication) getApplication();
			if (app.isReady()) {
				mclCamera.getInstance(getApplicationContext()).Start();
			}
		}
		mIsStop = false;
		if (mReadType == MXRConstant.READ_TYPE.OFFLINE && isOrientation()) {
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
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The camera is released once Unity is ready. Online reading that stops before Unity is
		// ready exits the process through exitByCameraFialed.
		mIsStop = true;
		MainApplication app = (MainApplication) getApplication();
		if (app.isReady()) {
			mclCamera.getInstance(getApplicationContext()).Release();
		} else {
			if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
				exitByCameraFialed();
			}
		}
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
		// When reading offline, touches go to the fragment's gesture detector before normal
		// handling.
		if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
				mOffLineReadFragment.getGestureDetector().onTouchEvent(event);
		}
		
		return super.onTouchEvent(event);
	}

	public void operaCustomShareAnim(View window) {
		initCustomSharePopup();
		mSharePopup.showAt(window);

		// Marks the custom share text as shown.
		hasShowShareText=true;
	}

	@Override
	public void onItemClick(OperaItem item, int position) {
		// Items are identified by their drawable ID. The direction switch flips the orientation
		// and tells Unity; the ground item toggles its title using mClickedOperaItem.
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

	/**
	 * Plays an event Audio through the shared player. A different clip stops the current one, and
	 * the same clip with a player present toggles pause and resume. Track-event audio on flash
	 * cards is handed to the activity and plays without the button animation.
	 */
	@Override
	public void playAudio(Audio audio) {
		if (audio != null) {
			if (!TextUtils.isEmpty(mUniqueAudioID)
					&& !mUniqueAudioID.equals(audio.getUniqueAudioID())) {
				stopAudio(false);
			}
			stopFaceRecordVideoIfNeeded(false);
			boolean soundType = false;
			if (!audio.isFromTrackEvent()) {
				statisticsHotPointClick("audio");
				ARUtil.getInstance().updateReadState(this, mReadType, false);
			}else if (this instanceof FlashCardsActivity) {
				((FlashCardsActivity) this).setTrackEventAudio(audio);
				soundType=true;
			}

			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							// On completion a subclass may play a track-event audio instead.
							// Otherwise default clips on normal books add read time and read
							// percent, then the player is released and continuous reading moves
							// on.
							@Override
							public void onCompletion(MediaPlayer mp) {
								// 播放完成后，同时要清空播放状态等等
								if (!TextUtils.isEmpty(audio.getID())) {

								}
								// 尝试播放TrackEvent音频，如果当前未播放，
								// 则判断是否满足条件
								if (!playTrackEventAudio(audio)) {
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
									if (!audio.isCustom()
											&& isNormalBook()
											&& !isContinueReading()
											&& !audio.isFromTrackEvent()) {
										changeReadPercent(audio.getID(),
												mReadType == READ_TYPE.OFFLINE);
									}
									stopAudio(true);
									playContinueReadAudioIfNeeded();
								}
							}
						});
				try {
					// A missing file advances continuous reading instead, and the new player is
					// released because it was never used.
					if (!playNextContinueReadAudio(mResources.get(audio
							.getAudioID()))) {
						goPlayAudio(audio, soundType);
					} else if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
						mMediaPlayer.release();
						mMediaPlayer = null;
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

	protected boolean playTrackEventAudio(Audio audio) {
		return false;
	}

	/**
	 * Plays a file URL for custom or Unity buttons, with the same toggle rules as
	 * playAudio(Audio). statisticsType picks the statistics end call on completion or pause.
	 */
	public void playAudio(String url, final String uniqueAudioId) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(uniqueAudioId)) {
			return;
		}
		if (!TextUtils.isEmpty(mUniqueAudioID)
				&& !mUniqueAudioID.equals(uniqueAudioId)) {
			stopAudio(false);
		}
		stopFaceRecordVideoIfNeeded(false);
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
					mMediaPlayer.setVolume((float) 0.8, (float) 0.8);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					mIsPlayingAudio = true;
					mUniqueAudioID = uniqueAudioId;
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

	/**
	 * Continuous reading moves on to the next flip.
	 */
	public void playContinueReadAudioIfNeeded(){
		if (isContinueReading()) {
			mOffLineReadFragment.resetFlip();
		}
	}

	// 为当前热点音频按钮播放帧动画
	public void playCurrentViewAnim() {
		// Zone buttons and untagged views never animate. Custom buttons use the custom animation
		// unless they are DIY defaults with DIY disabled; default buttons animate when
		// isPlayCardAnim allows.
		if (mCurrentAudioView == null || mCurrentAudioView.getTag() == null) {
			return;
		}
		Object tag = mCurrentAudioView.getTag();
		if (tag instanceof Button3DZone || !(tag instanceof Button3D)) {
			return;
		}
		Button3D button = (Button3D) tag;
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
	protected void playAnswerAudio(Button3D button,View view){

	}
	/**
	 * Plays a bundled sound. stopResourceAudio clears the previous player first, so a new one is
	 * always created. Flash cards show the answer background for the right and wrong sounds, and
	 * responseAnswerAudio runs when the sound ends.
	 */
	public void playAudio(final int resId) {
		stopResourceAudio();
		if (mResourceMediaPlayer == null) {
			if (this instanceof FlashCardsActivity) {
				if (resId==R.raw.wrong||resId==R.raw.correct) {
					((FlashCardsActivity) this).showAnswerBG();
				}
			}
			mResourceMediaPlayer = MediaPlayer.create(this, resId);
			mResourceMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// 播放完成后，同时要清空播放状态等等
							stopResourceAudio();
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

	/**
	 * Keeps the player and mIsPlayingAudio as they are, for restartAudio.
	 */
	@Override
	public void pauseAudio() {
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

	/**
	 * Returns a new list of active event keys, leaving out tracked events and the key being fired.
	 * Returns null when no key was ever recorded.
	 */
	public ArrayList<String> popEvents(String response) {
		ArrayList<String> events = null;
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
	
	/**
	 * Used on teardown. A stop that throws, which MediaRecorder does when nothing was recorded, is
	 * ignored.
	 */
	public void releaseUGCRecord() {
		if (mMediaRecord != null) {
			try {
				mMediaRecord.stop();
			} catch (RuntimeException localRuntimeException) {
			} finally {
				// Released and cleared in finally, so the recorder is freed and later calls do
				// nothing even if stop throws.
				mMediaRecord.release();
				mMediaRecord = null;
			}
		}
	}
    public void showCustomToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                AppUtil.getInstance().showCustomToast(BaseARActivity.this,
                        getString(R.string.save_photo_sdcard_succeed_message), 1000);
                updateAlbumView();
            }
        });
    }

    /**
     * Online only; shows the loader while Unity captures.
     */
    public void responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE isShareType) {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null
                && mOnLineReadFragment.getUnityPlayer() != null) {
            showModelLoadingDialog();
            mOnLineReadFragment.getUnityPlayer().takeScreenshot(MXRConstant.SHARED_PICTURE, 0, isShareType);
        }
    }

    public void resumeUnity() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer() != null) {
                mOnLineReadFragment.getUnityPlayer().resume();
            }
        }
    }

    public void removeActionCloseGround() {
        if (mOperaPopup != null && mOperaPopup.containsItem(R.drawable.icon_close_ground)) {
            mOperaPopup.removeItem(R.drawable.icon_close_ground);
            mOperaPopup.refresh();
            mClickedOperaItem = true;
        }
    }

    public void setOnLineHeadVisible(boolean isVisible) {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
            if (mOnLineReadFragment != null) {
                if (isVisible) {
                    mOnLineReadFragment.setARHeadViewVisible(true, false);
                } else {
                    mOnLineReadFragment.setARHeadViewVisible(false, false);
                }
            }
        }
    }

    /**
     * Restores the idle look. Custom buttons stay the current audio view; default buttons get
     * their padding back and are released.
     */
    public void resetCurrentAudioView() {
        if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null
                && mCurrentAudioView.getTag() instanceof Button3D) {
            Button3D button3D = (Button3D) mCurrentAudioView.getTag();
            if (button3D.isCustom()) {
                if (button3D.isDiyDefault() && !BookPackager.isOwnedBook(this, mBook)) {
                    mCurrentAudioView.setBackgroundResource(R.drawable.btn_default_audio);
                } else {
                    mCurrentAudioView.setBackgroundResource(R.drawable.select_btn_custom_audio);
                }
            } else {
                mCurrentAudioView.setBackgroundResource(R.drawable.alpha);
                mCurrentAudioView.setPadding(mImagePadding, mImagePadding, mImagePadding,
                        mImagePadding);
                mCurrentAudioView = null;
            }
        }
        stopPlayCardAnim(true);
    }

    public void resetModelType() {
        mModelType = MXRConstant.MODEL_TYPE.UN_KNOW;
    }

    public void resetReturnType() {
        mReturnType = MXRConstant.RETURN_TYPE.UN_KNOW;
        mHasMarkerWithLogo = false;
    }

    /**
     * Fires the event's actions and remembers the key so it can be cancelled later.
     */
    public void responseEvent(String guid, HashMap<String, BaseEvent> events) {
        if (!TextUtils.isEmpty(guid) && events != null) {
            ARUtil.getInstance().executeEventActions(BaseARActivity.this, guid, events);
            addCurrentEvent(guid);
        }
    }

    /**
     * Stops events, audio and face-record playback; called before most new media actions.
     */
    public void resetState() {
        if (this instanceof FlashCardsActivity) {
            FlashCardsActivity flashCardsActivity = (FlashCardsActivity) this;
            flashCardsActivity.stopCardBookTimer();
        }
        noResponseEvents();
        stopAudio(true);
        stopFaceRecordVideoIfNeeded(false);
    }

    /**
     * Can be called from any thread; the message is handled on the UI thread.
     */
    public void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * When leaving an action outside continuous reading, marks it read and forgets it.
     */
    public void saveHotPointAndReadPercent() {
        if (!TextUtils.isEmpty(mActionID)) {
            if (isNormalBook() && !isContinueReading()) {
                changeReadPercent(mActionID, true);
            }
            mActionID = null;
        }
    }

    protected void responseAnswerAudio(int cardType){

    }

    /**
     * Uses the book icon file named by the last part of the icon URL, under the book folder. Falls
     * back to a bundled cover when the URL has no slash or the file cannot be decoded.
     */
    public void showARHintView(boolean needShow, boolean isPublished) {
        dismissCurrentDialog();
        if (mOnLineReadFragment != null) {
            Bitmap mdefaultHintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_disable_cover);
            ResBookInfo hintBookInfo = mMxrFileListManager.loadBookInfo(this, mBook.getGUID(),
                    false);
            String hintBitmapPath = hintBookInfo != null ? hintBookInfo.getBookIconUrl() : null;
            int separateIndex = -1;
            if (!TextUtils.isEmpty(hintBitmapPath)) {
                separateIndex = hintBitmapPath.lastIndexOf("/");
            }
            if (separateIndex != -1) {
                hintBitmapPath = hintBitmapPath.substring(separateIndex);
            }
            else {
                mOnLineReadFragment.setARHintView(mdefaultHintBitmap, needShow, isPublished);
                return;
            }
            Bitmap hintBitmap = BitmapFactory.decodeFile(MXRConstant.APP_ROOT_PATH
                    + mBook.getGUID() + File.separator + hintBitmapPath);
            if (hintBitmap != null) {
                mOnLineReadFragment.setARHintView(hintBitmap, needShow, isPublished);
            }
            else {
                mOnLineReadFragment.setARHintView(mdefaultHintBitmap, needShow, isPublished);
            }
        }
    }

    /**
     * Resumes the shared player and its animation.
     */
    @Override
    public void restartAudio() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            playCurrentViewAnim();
        }
    }

    /**
     * Shows the add-image sheet with a slide-in the first time. DIY additions relabel the two
     * buttons.
     */
    public void showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE imageAnimType){
        mImageAnimType = imageAnimType;
        if (mParentImageView.getVisibility() != View.VISIBLE) {
            mParentImageView.setVisibility(View.VISIBLE);
            mScreenBlack.setVisibility(View.VISIBLE);
            mParentImageView.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_bottom_in));
        }
        if(imageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY){
            mImageLocalView.setText(getResources().getString(R.string.add_picture));
            mImageActualView.setText(getResources().getString(R.string.take_a_new_picture));
        }
    }

    public void showAddVideoAnim() {
        if (mParentVideoView.getVisibility() != View.VISIBLE) {
            mParentVideoView.setVisibility(View.VISIBLE);
            mScreenBlack.setVisibility(View.VISIBLE);
            mParentVideoView.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_bottom_in));
        }
    }

    public void showAddPageDeleteDialog() {
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildDeleteAddPageDialog(this);
        mCurrentDialog.show();
    }

    public void responseShareSDK(int shareType) {
        final int currentShareType = shareType;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                goCustomShareSDKActivity(currentShareType, null);
            }
        });
    }

    /**
     * Drops the 4D model and returns to the offline pages; normal books also reset the shake state
     * in Unity.
     */
    public void responseOfflineClick() {
        MsgDestroy4DModel();
        if(isNormalBook()){
            MsgResetYaoyiyao();
        }
        mReadType = MXRConstant.READ_TYPE.OFFLINE;
        setTabSelection();
    }

    /**
     * When the feature is off and ARUtil's flag is set, a warning appears first; either way
     * reading goes online.
     */
    public void responseExploreClick() {
        if (!((MainApplication) getApplication()).isFeatureEnabled()
                && ARUtil.getInstance().isFlagSet(this)) {
            showBookNotEnoughMemDialog();
        } else {
            goOnlineFragment();
        }
    }

    public void responseDeleteAddPage() {
        if (mOffLineReadFragment != null) {
            mOffLineReadFragment.deleteAddPage();
        }
    }

    /**
     * Fires a page's tracked event. Returns 0 when the normal offline fragment cannot cancel its
     * hide timer.
     */
    public int responseTrackedEventByIndex(int currentIndex) {
        final Marker item = getMarkerByIndex(currentIndex);
        if (mOffLineReadFragment != null && mOffLineReadFragment instanceof NormalBookOffLineReadFragment) {
            if (!((NormalBookOffLineReadFragment)mOffLineReadFragment).cancelHideTimer()) {
                return 0;
            }
        }
        return item != null ? ARUtil.getInstance().executeEventActions(this,
                "DE_EVENT_TRACKED+" + item.getMarkerID(), mEvents) : 0;
    }

    /**
     * Pushes the stored hot-point count to the offline fragment.
     */
    public void setStarState() {
        int points = ARUtil.getInstance().getHotPointCount(this);
        if (mOffLineReadFragment != null) {
            mOffLineReadFragment.onIndexSet(points);
        }
    }

    public void setAuthorName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mBook.setBookAuthor(name);
        }
    }

    public void setBookName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mBook.setBookName(name);
        }
    }

    /**
     * Stored as the book GUID, a comma and the scene GUID, for MsgShow360Secne.
     */
    public void setPanoramaPath(String guid) {
        panoramaPath = mBook.getGUID() + "," + guid;
    }

    public void setIsLocked() {
        mIsLocked = true;
    }

    public void responseBackClick() {
        responseBack();
    }

    /**
     * Confirm closes the activity; cancel keeps reading.
     */
    public void showBaikeBackCtrlViewDialog(){
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildDefaultDialog(BaseARActivity.this);
        ((MaterialDialog)mCurrentDialog).setContent(R.string.not_finished);
        ((MaterialDialog)mCurrentDialog).setActionButton(DialogAction.POSITIVE, getResources().getString(R.string.confirm_message));
        ((MaterialDialog)mCurrentDialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                mCurrentDialog.dismiss();
            }
        });
        ((MaterialDialog)mCurrentDialog).setActionButton(DialogAction.NEGATIVE, getResources().getString(R.string.cancel_message));
        ((MaterialDialog)mCurrentDialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDialog.dismiss();
            }
        });
        mCurrentDialog.show();
    }

    /**
     * Exits from online reading show the loading dialog before finishing.
     */
    public void responseBack() {
        resetState();
        MsgDestroy4DModel();
        dismissCurrentDialog();
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            showLoadingDialog();
        }
        finish();
    }

    /**
     * Finds the list position of a page index and moves the online page navigation there. With the
     * list [2, 4, 6], page 4 is position 1; an unknown page changes nothing.
     */
    protected void setPageNavByPageIndex(int currentIndex) {
        if (mPageIndexs == null) {
            mPageIndexs = BookParser.getInstance().getPageIndexes();
        }
        if (mPageIndexs != null && mPageIndexs.size() > 0 && currentIndex >= 0) {
            boolean needSet = false;
            int index = -1;
            for (Integer item : mPageIndexs) {
                index++;
                if (item != null && item == currentIndex) {
                    needSet = true;
                    break;
                }

            }
            if (needSet && mOnLineReadFragment != null) {
                mOnLineReadFragment.setPageNav(index, mPageIndexs);
            }
        }
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void setPageNavByMarkerIndex(int index) {

    }

    public void setPageMarkers() {
        mPageMarkers.clear();
        mPageMarkers.addAll(BookJsonStore.getInstance().getPageMarkers(mBookPath
                + MXRConstant.MARKER_CONFIG_PATH));
    }

    public void setViewInUnTracked() {
        setView4TrackedRelation(false);
    }

    public void setViewInTracked() {
        setView4TrackedRelation(true);
    }

    public void setHasModel(boolean hasModel) {
        this.mHasModel = hasModel;
    }


    public void setReadType(MXRConstant.READ_TYPE readType) {
        this.mReadType = readType;
    }

    public void setCurrentAudioView(ImageView currentAudioView) {
        this.mCurrentAudioView = currentAudioView;
    }

    /**
     * Prepares mModelPath and mModelType for a page's tracked model without a click. Shared-store
     * models use COMMON_PATH plus the store path and a suffix; others take the resource path from
     * the book GUID onwards. Games always use the resource map, and unknown actions leave the path
     * unchanged.
     */
    public void setModelPath(int currentIndex) {
        boolean isModelBook = true;
        Marker item = getMarkerByIndex(currentIndex);
        if (item != null) {
            Button3D button3d = ARUtil.getInstance().getButton3D(mEvents,
                    "DE_EVENT_TRACKED+" + item.getMarkerID());
            if (button3d != null) {
                BaseAction tracked_event = ARUtil.getInstance().getModelAction(mEvents, button3d);
                if (tracked_event != null) {
                    int resourceType;
                    String resourceID;
                    if (tracked_event instanceof Model3D) {
                        if ("1".equals(((Model3D) tracked_event).getMovemode())) {
                            mSuperColorEgg = true;
                        }
                        resourceID = ((Model3D) tracked_event).getModelID();
                        resourceType = ((Model3D) tracked_event).getResStoreType();
                        mModelType = MXRConstant.MODEL_TYPE.MODEL;
                        if (resourceType == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((Model3D) tracked_event).getResStorePath() + "_0";
                        }
                    } else if (tracked_event instanceof Game) {
                        resourceID = ((Game) tracked_event).getGameID();
                        mModelType = MXRConstant.MODEL_TYPE.GAME;
                        mLinkedResources = ((Game) tracked_event).getLinkedResources();
                        mShowStyle = ((Game) tracked_event).getShowStyle();
                        resourceType = 1;
                    } else if (tracked_event instanceof CommonModel3D) {
                        resourceID = ((CommonModel3D) tracked_event).getModelID();
                        resourceType = ((CommonModel3D) tracked_event).getResStoreType();
                        mModelType = MXRConstant.MODEL_TYPE.MODEL;
                        if (resourceType == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((CommonModel3D) tracked_event).getResStorePath() + "_2";
                        }
                    } else if (tracked_event instanceof CustomModel3D) {
                        resourceID = ((CustomModel3D) tracked_event).getModelID();
                        resourceType = ((CustomModel3D) tracked_event).getResStoreType();
                        mModelType = MXRConstant.MODEL_TYPE.MODEL;
                        if (resourceType == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((CustomModel3D) tracked_event).getResStorePath() + "_4";
                        }
                    } else {
                        resourceID = null;
                        resourceType = 1;
                        isModelBook = false;
                    }

                    if (resourceType != 2 && isModelBook
                            && !TextUtils.isEmpty(resourceID) && mResources != null) {
                        String modelPath = mResources.get(resourceID);
                        if (!TextUtils.isEmpty(modelPath)) {
                            int bookIDindex = modelPath.indexOf(mBook.getGUID());
                            if (bookIDindex >= 0) {
                                mModelPath = modelPath.substring(bookIDindex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the read-through screen with the course's audio path and clip bounds. Returns early
     * when there is no course or audio.
     */
    public void responseReadThroughClick() {
        EventTracker.getInstance(this).trackPressReadThrough();
        Marker marker = getMarkerByIndex(mCurrentMarkerIndex);
        if (marker == null || marker.getPage() == null) {
            return;
        }
        resetState();
        Intent readthroughIntent = new Intent();
        readthroughIntent.setClass(this, ReadThroughActivity.class);
        String courseID = marker.getPage().getCourseID();
        if (TextUtils.isEmpty(courseID)) {
            return;
        }
        ReadThroughAudio readThroughAudio = BookParser.getInstance().getReadThroughAudios()
                .get(courseID);
        if (readThroughAudio == null || TextUtils.isEmpty(readThroughAudio.getAudioID())) {
            return;
        }
        String audioID = readThroughAudio.getAudioID();
        String audioPath = BookParser.getInstance().getResourcePaths().get(audioID);

        readthroughIntent.putExtra("audioPath", audioPath);
        readthroughIntent.putExtra("play_begin", readThroughAudio.getStartTime());
        readthroughIntent.putExtra("play_end", readThroughAudio.getEndTime());
        readthroughIntent.putExtra("read_name", courseID);
        readthroughIntent.putExtra("path", mBook.getCoverImagePath());
        readthroughIntent.putExtra("createDate", mBook.getCreateDate());
        readthroughIntent.putExtra("bookName", mBook.getBookName());
        startActivity(readthroughIntent);
    }

    public void showActivationSucceedDialog(String key, int experienceCnt) {
        dismissCurrentDialog();
        mCurrentDialog = new ActivateSucceedDialog(this, key, experienceCnt);
        mCurrentDialog.show();
    }

    public void showBookActivationDialog(String key) {
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildMsgEnableTrackDialog(this, key);
        mCurrentDialog.show();
    }

    /**
     * Stops playback only when the click is of the same kind, custom or default, as the audio that
     * is playing.
     */
    public void responseClick(boolean isCustom) {
        if (mIsPlayingAudio) {
            if (isCustom) {
                if (mAudioType == MXRConstant.AUDIO_TYPE.CUSTOM) {
                    resetState();
                }
            } else {
                if (mAudioType == MXRConstant.AUDIO_TYPE.DEFAULT) {
                    resetState();
                }
            }

        }
    }

    public void setAudioType(MXRConstant.AUDIO_TYPE audioType) {
        this.mAudioType = audioType;
    }

    /**
     * The dialog cannot be cancelled; its only button exits the app.
     */
    public void showCameraOpenFailedDialog() {
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildDefaultDialog(this);
        ((MaterialDialog) mCurrentDialog).getBuilder().cancelable(false).content(getResources().getString(R.string.camera_open_failed))
                .positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                exitByCameraFialed();
                dialog.dismiss();
            }
        }).show();
    }

    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
    }

    protected abstract void setTabSelection();

    public void showAudioCaptureDialog(String recordAudioPath) {
        dismissCurrentDialog();
        if (!TextUtils.isEmpty(recordAudioPath)) {
            mCurrentDialog = new AudioCaptureDialog(this, recordAudioPath);
            mCurrentDialog.show();
        }
    }

    public void showFaceRecordDialog(String recordVideoPath) {
        dismissCurrentDialog();
        if (!TextUtils.isEmpty(recordVideoPath)) {
            mCurrentDialog = new FaceRecordDialog(this, recordVideoPath);
            mCurrentDialog.show();
        }
    }

    /**
     * Loads the book off the UI thread. DIY books only collect page photos. Other books parse
     * config.xml, sync the stored hot-point count, copy the parser results into fields, then
     * collect photos, and results reach the UI as handler messages.
     */
    private class BookLoadThread extends Thread {
        @Override
        public void run() {
            if (MXRConstant.BOOK_TYPE.DIY_BOOK.equals(mBookType)) {
                clearArrays();
                loadPhotos();
            } else {
                ARUtil.getInstance().saveIsReading(BaseARActivity.this, true);
                // 设置书本解析器的信息
                BookParser.getInstance().setContext(BaseARActivity.this);
                BookParser.getInstance().loadBook(mBook.getGUID(), mBookPath, mBookPath + "/others/config.xml");
                if (mBook != null) {
                    int count = DatabaseHelper.getInstance(BaseARActivity.this).countHotPointsByGuid(mBook.getGUID());
                    if (count != mBook.getHotPoints()) {
                        mBook.setHotPoints(count);
                        DatabaseHelper.getInstance(BaseARActivity.this).updateBook(mBook);
                    }
                }
                // 获取事件
                mEvents = BookParser.getInstance().getEventMap();
                // PageIndex
                mPageIndexs = BookParser.getInstance().getPageIndexes();
                // Markers
                mMarkers = BookParser.getInstance().getMarkers();
                // 获取书本的Size
                mMarkerSize = BookParser.getInstance().getBookSize();
                if (mMarkers != null && mMarkers.size() != 0) {
                    if (mMarkerSize != null && mMarkerSize.getHeight() != 0) {
                        // A 1400 by 1000 book gives 1.4 and reads in landscape; 1300 by 1000 stays
                        // portrait.
                        float scaling = (mMarkerSize.getWidth() * 1.0f) / mMarkerSize.getHeight();
                        if (scaling > 1.3f) {
                            mIsOrientation = true;
                        } else {
                            mIsOrientation = false;
                        }
                    }
                    // 获取Environment
                    Environment environment = BookParser.getInstance().getEnvironment();
                    if (environment != null) {
                        mBookModeType = environment.getBookModeType();
                    }
                    mResources = BookParser.getInstance().getResourcePaths();
                    // 获取微课信息
                   mCardCourses = BookParser.getInstance().getCardCourses();
                    loadPhotos();
                } else {
                    // A book with no markers is reported as a download error.
                    sendMessage(DOWNLOAD_ERROR);
                }
            }
        }
    }

    public void showGoldView(boolean show) {
        if (mGoldShowView != null) {
            mGoldShowView.showGoldAnim(show);
        }
    }

    /**
     * dismissCurrentDialog clears the slot first, so a new dialog is always built. Help screens
     * close on an outside touch.
     */
    @SuppressLint("InflateParams")
    public void showHelpDialog(MXRConstant.HELP_TYPE helpType) {
        dismissCurrentDialog();
        if (mCurrentDialog == null) {
            mCurrentDialog = new ModelDialog(BaseARActivity.this);
            View view = null;
            switch (helpType) {
                case HELP_01:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help1, null);
                    view.findViewById(R.id.fl_ugc_help1).setOnClickListener(this);
                    break;
                case HELP_02:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help2, null);
                    view.findViewById(R.id.fl_ugc_help2).setOnClickListener(this);
                    break;
                case HELP_03:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help3, null);
                    view.findViewById(R.id.fl_ugc_help3).setOnClickListener(this);
                    break;
                case HELP_05:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help5, null);
                    view.findViewById(R.id.fl_ugc_help5).setOnClickListener(this);
                    break;
                case HELP_07:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help7, null);
                    view.findViewById(R.id.fl_ugc_help7).setOnClickListener(this);
                    initUgcView(view);
                    break;
                case HELP_08:
                    view = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.ugc_help8, null);
                    view.findViewById(R.id.fl_ugc_help8).setOnClickListener(this);
                    break;
            }
            mCurrentDialog.setContentView(view);
        } else {
            if (mCurrentDialog.isShowing()) {
                return;
            }
        }
        mCurrentDialog.setCancelable(true);
        mCurrentDialog.setCanceledOnTouchOutside(true);
        mCurrentDialog.show();
    }

    /**
     * Event image action: stops face-record playback, pauses Unity and remembers the action ID for
     * the read percent.
     */
    @Override
    public void showImage(Image2D image2d) {
        statisticsHotPointClick("image");
        // 弹出框
        dismissCurrentDialog();
        ARUtil.getInstance().recordReadState(BaseARActivity.this, mReadType, false);
        stopFaceRecordVideoIfNeeded(false);
        pauseUnity();

        this.mActionID = image2d.getID();
        mCurrentDialog = new ImageShowDialog2(this, mResources.get(image2d.getImageID()), statisticsType);
        // 显示Dialog
        mCurrentDialog.show();
    }

    @Override
    public void showModel(BaseModel baseModel) {

    }

    public void showPanoLoadingDialog() {
        dismissCurrentDialog();
        mCurrentDialog = new PanoLoadingDialog(this);
        mCurrentDialog.show();
    }

    /**
     * Builds a dialog only when none is held; an existing hidden dialog is shown again instead.
     * For 360 scenes the view is turned 90°: on a 1080 by 1920 screen it is laid out 1920 by 1080,
     * shifted by -420 and 420, and rotated to fill the screen. It also starts the progress ticks
     * and cannot be cancelled.
     */
    @SuppressLint("InflateParams")
    public void showLoadingDialog() {
        if (mCurrentDialog == null) {
            mCurrentDialog = new ModelDialog(this);
            mView = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.dialog_book_loading_layout, null);
            mCurrentDialog.setContentView(mView);
            if (has360SceneAction) {
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        int screenWidth = AppUtil.getInstance().getScreenWidth(BaseARActivity.this);
                        int screenHeight = AppUtil.getInstance().getScreenHeight(BaseARActivity.this);
                        mView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                        mView.setTranslationX(-(screenHeight - screenWidth) / 2);
                        mView.setTranslationY((screenHeight - screenWidth) / 2);
                        mView.setRotation(90);
                        mView.invalidate();
                    }
                });
            }
            mProgressBarLoading = (ProgressBar) mView.findViewById(R.id.iv_loading_plane);
            mProgressBarLoading.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, LOADING_PROGRESS_DELAY);
        } else {
            if (mCurrentDialog.isShowing()) {
                return;
            }
        }
        mCurrentDialog.setCancelable(false);
        mCurrentDialog.setCanceledOnTouchOutside(false);
        mCurrentDialog.show();
    }

    public void showModelLoadingDialog() {
        dismissCurrentDialog();
        mCurrentDialog = new LoadingDialog2(this);
        mCurrentDialog.show();
    }

    protected abstract void showOnLineReadFragment(FragmentTransaction transaction);

    protected abstract void showOffLineReadFragment(FragmentTransaction transaction);

    public void showToastDialog(String text) {
        if (!TextUtils.isEmpty(text)) {
            dismissCurrentDialog();
            mCurrentDialog = AppUtil.getInstance().showToastDialog(BaseARActivity.this, text);
        }
    }

    public void showToastDialog(String text, long delay) {
        if (!TextUtils.isEmpty(text)) {
            dismissCurrentDialog();
            mCurrentDialog = AppUtil.getInstance().showToastDialogForMillis(BaseARActivity.this, text, delay);
        }
    }

    /**
     * Starts the purchase flow through BookDownloadHandler only when no visible unlock dialog
     * exists and the price, found locally or in book info, is not 0. A purchase unlock of this
     * book lifts the lock and clears the curriculum marks.
     */
    public void showUnlockDialog() {
        if (mUnlockBookDialog == null ||
                (mUnlockBookDialog != null && !mUnlockBookDialog.isVisible())) {
            double price = 0;
            int type = 0;
            Book localBook = DatabaseHelper.getInstance(BaseARActivity.this).findUnlockInfo(mBook.getGUID());
            if (localBook != null) {
                price = localBook.getBookPrice();
                type = localBook.getUnlockType();
            } else {
                final BookInfoStore bookInfoStore = new BookInfoStore();
                ResBookInfo resBookInfo = bookInfoStore.loadBookInfo(BaseARActivity.this, mBook.getGUID(), false);
                if (resBookInfo != null) {
                    price = resBookInfo.getBookPrice();
                    type = resBookInfo.getUnlockType();
                }
            }
            if (price != 0) {
                Book book = getBook();
                book.setUnlockType(type);
                book.setBookPrice(price);
                BookDownloadHandler dh = new BookDownloadHandler(this, book);
                dh.setAutoDownload(false);
                dh.startDownload(0);
                dh.setListener(new BookUnlockListener() {
                    @Override
                    public boolean onUnlockedByPurchase(BookInfo b) {
                        if (b == null || TextUtils.equals(b.getGUID(), getBookGuid())) {
                            MsgRestartScan();
                            mLockedPageIndex = -1;
                            if (mOnLineReadFragment != null && mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                                CurriculumScheduleReadFragment fragment = (CurriculumScheduleReadFragment) mOnLineReadFragment;
                                fragment.clearMarks(mMarkers.size());
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onUnlockFailed(BookInfo b) {

                    }

                    @Override
                    public void onUnlockedByCode(BookInfo b) {
                        if (b == null || TextUtils.equals(b.getGUID(), getBookGuid())) {//激活的是当前绘本
                            MsgRestartScan();
                        }
                    }
                });
            }
        }
    }

    public void showVideo(int resID, boolean isCache) {
        resetState();
        dismissCurrentDialog();
        mCurrentDialog = new VideoViewDialog(this, resID, isCache);
        mCurrentDialog.show();
    }

    /**
     * Event video: skipped when the file is missing; the clip bounds are passed to the dialog.
     */
    @Override
    public void showVideo(Video2D video2D) {
        if (!FileUtils.fileExists(mResources.get(video2D.getVideoID()))) {
            return;
        }
        statisticsHotPointClick("video");

        // 弹出框
        dismissCurrentDialog();
        ARUtil.getInstance().updateOnlineState(BaseARActivity.this, mReadType, false);
        stopFaceRecordVideoIfNeeded(false);
        pauseUnity();

        this.mActionID = video2D.getID();
        mCurrentDialog = new VideoViewDialog(this, mResources.get(video2D.getVideoID()),
                video2D.getStartTime(), video2D.getEndTime(), statisticsType);
        // 显示Dialog
        mCurrentDialog.show();
    }

    public void showVideo(String url) {
        if (!TextUtils.isEmpty(url)) {
            ARUtil.getInstance().updateOnlineState(BaseARActivity.this, mReadType, true);
            pauseUnity();
            resetState();
            // 弹出框
            dismissCurrentDialog();
            mCurrentDialog = new VideoViewDialog(BaseARActivity.this, url, statisticsType);
            // 显示Dialog
            mCurrentDialog.show();
        }
    }

    public void showVideoCreatingDialog() {
        dismissCurrentDialog();
        mCurrentDialog = new VideoCreatingDialog(BaseARActivity.this);
        mCurrentDialog.show();
    }

    public void showWebsite(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            new WebsiteViewDialog(context, url, statisticsType).show();
        }
    }

    /**
     * Event website: VideoHtmlUtils turns the link into a page address, and a result without a dot
     * is rejected with a toast. Non-custom links remember the action ID.
     */
    @Override
    public void showWebsite(Website website) {
        statisticsHotPointClick("website");
        // 获取html真实地址
        String result = VideoHtmlUtils.createVideoHtml(getBookGuid(), website.getLink());
        if (!TextUtils.isEmpty(result)) {
            ARUtil.getInstance().updateReadCounter(BaseARActivity.this, mReadType, false);
            stopFaceRecordVideoIfNeeded(false);
            pauseUnity();

            // 判断返回结果是否有效
            if (result.indexOf(".") == -1) {
                mCurrentDialog = AppUtil.getInstance().showToastDialog(BaseARActivity.this, getString(R.string.url_error));
                return;
            }

            if (!TextUtils.isEmpty(website.getLinkSource())) {
                Toast.makeText(BaseARActivity.this,
                        getResources().getString(R.string.source_from, website.getLinkSource()), Toast.LENGTH_SHORT).show();
            }
            // 弹出框
            dismissCurrentDialog();

            if (!website.isCustom()) {//不是自定义的网络资源
                this.mActionID = website.getID();
            }

            mCurrentDialog = new WebsiteViewDialog(this, result, statisticsType);
            // 显示Dialog
            mCurrentDialog.show();
        }
    }

    /**
     * Custom website: a URL without a dot shows a toast and resumes Unity.
     */
    public void showWebsite(String url) {
        if (!TextUtils.isEmpty(url)) {
            ARUtil.getInstance().updateReadCounter(BaseARActivity.this, mReadType, true);
            pauseUnity();
            resetState();

            if (url.indexOf(".") == -1) {
                mCurrentDialog = AppUtil.getInstance().showToastDialog(BaseARActivity.this, getString(R.string.url_error));
                resumeUnity();
                return;
            }
            // 弹出框
            dismissCurrentDialog();
            mCurrentDialog = new WebsiteViewDialog(BaseARActivity.this, url, statisticsType);
            // 显示Dialog
            mCurrentDialog.show();
        }
    }

    /**
     * Returns false for an empty path, or when prepare() or start() throws. In the failure case
     * the recorder is released and mMediaRecord is cleared.
     */
    public boolean startUGCRecord(String filePath) {
        // Sets the source and format before the output file and encoder, as MediaRecorder
        // requires, and records AAC at a 44100 bit/s bit rate in a 3GP container.
        boolean canRecord = false;
        if (!TextUtils.isEmpty(filePath)) {
            canRecord = true;
            mMediaRecord = new MediaRecorder();
            mMediaRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecord.setAudioEncodingBitRate(44100);
            mMediaRecord.setOutputFile(filePath);
            mMediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            try {
                mMediaRecord.prepare();
                mMediaRecord.start();
            } catch (IllegalStateException e) {
                canRecord = false;
                Log.e("DreamBook", "startUGCRecord IllegalStateException error");
            } catch (IOException e) {
                canRecord = false;
                Log.e("DreamBook", "startUGCRecord IOException error");
            }
            if (!canRecord) {
                mMediaRecord.release();
                mMediaRecord = null;
            }
        }
        return canRecord;
    }

    /**
     * Logs a hot-point click with the page index of the current marker; the boolean records
     * whether reading was online.
     */
    public void statisticsHotPointClick(String linkUrl) {
        if (mReadType == READ_TYPE.ONLINE) {
            EventTracker.getInstance(this).saveDataEntryFlagged(
                    mBook.getGUID(),
                    String.valueOf(getMarkerPageIndexByMarkerIndex(mCurrentMarkerIndex)),
                    linkUrl,
                    true,
                    getUserID());
        } else {
            EventTracker.getInstance(this).saveDataEntryFlagged(
                    mBook.getGUID(),
                    String.valueOf(getMarkerPageIndexByMarkerIndex(mCurrentMarkerIndex)),
                    linkUrl,
                    false,
                    getUserID());
        }
    }

    /**
     * Clears the play state before releasing the player. pause and stop can throw
     * IllegalStateException in some player states, so they are guarded, and release runs either
     * way. Offline resets the button look, online stops Unity's animations, and the bundled sound
     * and the clip timer stop too.
     */
    @Override
    public void stopAudio(boolean isReset) {
        mIsPlayingAudio = false;

        mUniqueAudioID = null;
        if (mReadType == READ_TYPE.OFFLINE) {
            if (isReset) {
                resetCurrentAudioView();
            }
        } else {
            if (mOnLineReadFragment != null) {
                MsgStopAllAudioAnimation();
            }
        }

        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("DreamBook", "stopAudio IllegalStateException error");
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // 停止资源音频
        stopResourceAudio();
        stopTimer();
    }

    /**
     * Returns true when continuous reading was on and its hints were reset.
     */
    public boolean stopContinueReadIfNeeded() {
        if (!isContinueReading()) {
            return false;
        } else {
            mOffLineReadFragment.resetHints();
            return true;
        }
    }

    /**
     * Shows the hidden face-record button again and passes the edit mode to the offline fragment.
     */
    public void stopFaceRecordVideoIfNeeded(boolean isEditMode) {
        if (mOffLineReadFragment != null && mReadType == READ_TYPE.OFFLINE) {
            if (mCurrentFaceRecordView != null) {
                mCurrentFaceRecordView.setVisibility(View.VISIBLE);
            }
            mOffLineReadFragment.onEditModeChanged(isEditMode);
        }
    }

    public void stopOnLineTimer() {
        if (mOnLineReadFragment != null) {
            mOnLineReadFragment.stopTimer();
        }
    }

    public void stopPlayCardAnim(boolean isReset) {

    }

    protected void stopRecordVideo() {
        if (mOnLineReadFragment != null && mReadType != READ_TYPE.OFFLINE) {
            mOnLineReadFragment.stopRecordVideo();
        }
    }

    public void stopResourceAudio() {
        if (mResourceMediaPlayer != null) {
            mResourceMediaPlayer.pause();
            mResourceMediaPlayer.stop();
            mResourceMediaPlayer.release();
            mResourceMediaPlayer = null;
        }
    }

    /**
     * Returns false only when no recorder exists. The finally block releases the recorder whether
     * or not stop threw.
     */
    public boolean stopUGCRecord() {
        boolean isStopped = true;
        if (mMediaRecord == null) {
            isStopped = false;
        } else {
            try {
                // 停止录音
                mMediaRecord.stop();
            } catch (RuntimeException e) {
                return isStopped;
            } finally {
                // 释放
                mMediaRecord.release();
                mMediaRecord = null;
            }
        }
        return isStopped;
    }

    public void toRightScroll() {
        if (mOffLineReadFragment != null && mReadType == READ_TYPE.OFFLINE) {
            mOffLineReadFragment.flipNext();
        }
    }

    /**
     * Refreshes the album with the newest file in the book's screenshot folder.
     */
    public void updateAlbumView() {
        if (mOnLineReadFragment != null) {
            mOnLineReadFragment.getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + getBookName()));
        }
    }

}
