package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base for AR reading screens. It switches between the offline and online read fragments and
 * handles results from the activation, gallery and capture screens.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface,
        OperaPopup.OperaItemClickListener {
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;// 主要区分是在线阅读还是离线阅读
    protected OnLineReadFragment mOnLineReadFragment = null;// 在线阅读的Fragment
    protected OffLineReadFragment mOffLineReadFragment = null;// 离线阅读的Fragment
    protected FragmentManager mFragmentManager = null;// 用于对fragment进行管理
    private ArrayList<String> mCurrentEventIDs = null;// 当前需要执行的事件动作
    protected List<CustomBitmap> mPhotos = null;// 保存当前所展示的图片列表信息
    protected ArrayList<Marker> mMarkers = null;// 当前图书的所有T图片数据列表
    protected String mBookPath = null;// 当前Book的路径
    protected Book mBook = null;// 当前正在阅读的Book
    protected HashMap<String, BaseEvent> mEvents = null;// 当前图书的所有可执行事件列表
    private MediaPlayer mMediaPlayer = null;//播放的是cd音频
    private boolean mIsPlayingAudio = false;//cd播放的音频状态
    protected View mRootView;//在线阅读unity的根布局，便于屏幕取证
    private int mImagePadding;//图片之间的横向间隔
    private int mShowUgcHelp;//是否显示ugc引导
    private int mDefaultButtonSize;//默认的模型大小
    protected boolean mIsOrientation;//记录扫描时倾斜的横向纵向
    private boolean mIsStop;
    protected MXRConstant.BOOK_TYPE mBookType;//绘本类型
    protected MXRConstant.MODEL_TYPE mModelType;//点击3D类型
    private boolean mIsFirstAudio;//是否为第一次播放有声音动画
    private String mResourceParentPath;//资源父路径
    private BookInfoStore mMxrFileListManager;//用于判断绘本是否需要激活
    private boolean mIsNeedInactive;//绘本激活状态
    private String mUserID;//用户id
    private MXRConstant.RETURN_TYPE mReturnType;//在线点击3d按钮的回调类型
    private boolean mIsARMv7CPU;//是否为ARMV7指令集的cpu
    private boolean mIsIntelCPU;//是否为intelCPU的设备
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;
    private boolean mIsDiyBook;//是否为DIY绘本
    protected long mStartReadingTime;//记录离线阅读开始到结束的时间，供阅读统计使用
    private List<PageMarker> mPageMarkers;
    private boolean mIsBackCamera;//是否使用后置相机
    private Handler mHandler;
    private OperaTextPopup mSharePopup;
    private boolean isSpcBook;

    /**
     * Reads mBook rather than the argument, so mBook must already be set.
     */
    public void isSpecialBook(Book book) {
        if ("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID())
                || "FA25155654FA4EEA9C10659270D20E1F".equals(mBook.getGUID())) {
            isSpcBook = true;
        }
    }

    public int mCustomBookScanList;//定制绘本扫描列表

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if ((mOffLineReadFragment != null) && (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)) {
                mResourceParentPath = getMarkerPathByIndex(mOffLineReadFragment.getCurrentPageIndex());
            }

            // Created before any request code is handled, so later steps can write into the
            // directory.
            if (!TextUtils.isEmpty(mResourceParentPath)) {
                File file = new File(mResourceParentPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }

            switch (requestCode) {
                case 1://从图库获取图片
                    Uri uri = data.getData();
                    responseFromLocalPicture(uri);
                    break;
                case 2://激活页激活后
                    // Activation is read back from the store rather than trusted from the result
                    // code. Hand-drawn books only switch to the active type; other books show the
                    // reward dialog and send the success message.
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
                    // Tracking is re-enabled whether or not activation succeeded.
                    MsgEnableTrackWhenGame();
                    break;
                case 3:
                    if (data != null) {
                        // Only FlashCardsActivity uses the returned thumbnail; other subclasses
                        // ignore it.
                        Bitmap thumbnail = data.getParcelableExtra("data");
                        if (thumbnail != null && this instanceof FlashCardsActivity) {
                            ((FlashCardsActivity) this).changeContentView(thumbnail);
                        }
                    }
                    break;
            }
        } else {
            switch (requestCode) {
                case 2://用户未在激活页完成激活
                    if (mOffLineReadFragment != null)
                        mOffLineReadFragment.onBookInactive();
                    if (mOnLineReadFragment != null)
                        mOnLineReadFragment.setImageIndex4Inactive();
                    MsgEnableTrackWhenGame();
                    // Encyclopedia card books need an extra tracking call when activation is
                    // abandoned.
                    if (mBookType == MXRConstant.BOOK_TYPE.CARD_DABAIKE) {
                        MsgBaiKeBookEnableTrack();
                    }
                    break;
            }
        }

        // Results for requests started by the offline fragment (photo 1, video 2) reach this
        // method with the fragment's index packed into the upper bits of the request code. They
        // never match the cases above, and super routes them back to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //根据page的markerID获取相应图片的markerPath
    public String getMarkerPathByIndex() {
        return getMarkerPathByIndex(mOffLineReadFragment.getCurrentPageIndex());
    }

    //根据page的markerID获取相应图片的markerPath
    public String getMarkerPathByIndex(int index) {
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
        return mPageMarkers.get(position).getNum();
    }

    public String getPanoramaPath() {
        return panoramaPath;
    }

    private String panoramaPath;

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
     * Loaded once from the database and cached; a non-empty value is never re-read.
     */
    public String getUserID() {
        if (TextUtils.isEmpty(mUserID)) {
            mUserID = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
        }
        return mUserID;
    }

    //跳转到分享的总体入口
    public void goCustomShareSDKActivity() {
        if (mBook != null) {
            Intent intent = new Intent();
            intent.setClass(BaseARActivity.this, ShareActivity.class);
            // 0 means landscape, 1 means portrait.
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
        if (mBook != null) {
            Intent intent = new Intent();
            intent.setClass(BaseARActivity.this, ShareActivity.class);
            intent.putExtra("oriention", isLandscape() ? 0 : 1);
            intent.putExtra("guid", mBook.getGUID());
            intent.putExtra("bookName", mBook.getBookName());
            // A null path falls back to the cover image.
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

    public void goOnlineFragment() {
        // mReadType is set before setTabSelection so that call sees the online mode.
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
        if (mOffLineReadFragment != null) {
            // The camera is released first so the capture activity can open it. The target folder
            // depends on mImageAnimType. Started from the offline fragment with code 1, so the
            // result goes to that fragment.
            if (mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Release();
            }

            String imagePath;
            if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY) {
                imagePath = mBookPath + MXRConstant.MARKERS_NAME + File.separator;
            } else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE) {
                imagePath = getMarkerPathByIndex(mOffLineReadFragment.getCurrentPageIndex());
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
        // Runs even when no capture was launched.
        hideAddImageAnim();
    }

    //跳转到拍摄视屏
    public void goTakeVedio(boolean isRetake, String videoPath) {
        if (mOffLineReadFragment != null) {
            // Same release rule as for photos. Video always goes to the current page's marker
            // folder and is started with code 2.
            if (mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Release();
            }

            String path;
            int page = mOffLineReadFragment.getCurrentPageIndex();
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
     * A null intent means first start and reads getIntent(). A non-null intent means
     * re-initialising for another book: the previous session is closed, its read time is reported
     * and its resources are released before the new book loads.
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
            // Float division makes the rounding go to the nearest second instead of truncating:
            // 12,345 ms gives 12 s, and 1,500 ms gives 2 s.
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
                // Nulled so the null checks elsewhere skip the released fragment until a new one
                // is created.
                mOffLineReadFragment = null;
            }
            mBookPath = null;
        }
        // Restarted only after the old duration was reported above.
        mStartReadingTime = System.currentTimeMillis();

        ((MainApplication) getApplicationContext()).addActivity(this);
        registerColorEggListener();

        mIsFirstAudio = true;
        mIsPlayingAudio = false;

        if (intent != null) {
            String bookGuid = intent.getStringExtra("guid");
            // A missing or empty guid extra leaves mBook as it was. A guid with no matching record
            // sets mBook to null, and the activity finishes.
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

            // The book path, fragment manager and photo list are set before initView runs and
            // before the loading thread starts.
            mBookPath = ARUtil.getInstance().getAppDir(mBook.getGUID());
            showLoadingDialog();

            mFragmentManager = getSupportFragmentManager();
            mPhotos = new ArrayList<>();
            initView();

            // 初始化定值
            mImagePadding = (int) getResources().getDimension(R.dimen.image_padding);
            mDefaultButtonSize = (int) getResources().getDimension(R.dimen.model_3d_normal);

            BookLoadThread loadingThread = new BookLoadThread();
            // A daemon thread does not hold the process open when it exits.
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
        // Built once; the scan count is fixed into the text at creation, so later changes to
        // mCustomBookScanList do not show.
        if (mSharePopup == null) {
            mSharePopup = new OperaTextPopup(BaseARActivity.this,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSharePopup.setText(getResources().getString(R.string.custom_book_share_text, mCustomBookScanList));
        }
    }

    //判断是否可以调起拍照录音
    public void intentTagToActivity(int tag) {
        // Only tags 1 to 4 are stored; any other value leaves mShowUgcHelp unchanged.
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
        // Only the inactive hand-drawn type can report inactive, and it queries the store on every
        // call.
        if (mBookType == MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK) {
            return isBookNeedInactive();
        } else {
            return false;
        }
    }

    public boolean isBookNeedInactive() {
        // The store is created lazily on first use.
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

    public boolean isClickModel4D() {
        boolean isClickModel4D = false;
        // mModelType must be non-null, because switching on a null enum throws
        // NullPointerException.
        switch (mModelType) {
            case MODEL:
            case GAME:
                isClickModel4D = true;
                break;
        }
        return isClickModel4D;
    }

    /**
     * pressId is a comma-separated list matched exactly with no trimming: "12,34" contains "34"
     * but not " 34". originPressId must be non-null when pressId is non-empty.
     */
    public boolean isContainPressID(String pressId, String originPressId) {
        boolean isContainPressID = false;
        if (!TextUtils.isEmpty(pressId)) {
            String temp[] = pressId.split(",");
            for (String str : temp) {
                if (originPressId.equals(str)) {
                    isContainPressID = true;
                    break;
                }
            }
        }
        return isContainPressID;
    }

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
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        return getResources().getConfiguration().orientation == 2;
    }

    public boolean isNormalBook() {
        return mBookType == MXRConstant.BOOK_TYPE.NORMAL_BOOK;
    }

    public boolean isOffLine4DClick() {
        return mReturnType == MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK;
    }

    public boolean isOnlineRead() {
        // Any read type other than OFFLINE counts as online.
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
        // True only for a button with a non-empty id whose events ARUtil reports as audio-only.
        return button != null && !TextUtils.isEmpty(button.getID()) && ARUtil.getInstance().isAudioOnlyAction
                (mEvents, button.getID());
    }

    public void loadResSuc(String str) {
        // Calls method "LoadResSuc" on the Unity object "Game".
        UnityPlayer.UnitySendMessage("Game", "LoadResSuc", str);
    }

    // 根据模型id停止模型对应的事件
    public void noResponseEvent(String id) {
        // Also drops the id from the list of running events, so it is not treated as current
        // anymore.
        if (!TextUtils.isEmpty(id)) {
            ARUtil.getInstance().cancelEventActions(id, mEvents);
            if (mCurrentEventIDs != null) {
                mCurrentEventIDs.remove(id);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In online mode with an offline fragment present, back returns to offline scanning
        // instead of closing the activity.
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOffLineReadFragment != null) {
            responseOfflineClick();
            MsgResetLandScapeScanUI();
        } else {
            super.onBackPressed();
        }
    }

    // 在线阅读时定时触发相机自动对焦
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... voids) {
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stop() does.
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
            // Focusing only happens while reading online. The call is posted to the UI thread
            // because this runs on the background worker.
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

}
