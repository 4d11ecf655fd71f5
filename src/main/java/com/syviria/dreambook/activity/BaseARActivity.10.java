package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BookUnlockListener;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.MXRConstant.READ_TYPE;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.VideoHtmlUtils;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.dialog.LoadingDialog2;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.VideoCreatingDialog;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.VideoViewDialog;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 有关绘本操作的基类
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

    // 加载进度条
    private ProgressBar mProgressBarLoading;
    // 读取的模式
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    // 在线阅读模式Fragment
    protected OnLineReadFragment mOnLineReadFragment = null;
    // 离线阅读模式Fragment
    protected OffLineReadFragment mOffLineReadFragment = null;
    // 书本Page页的PageIndex
    private ArrayList<Integer> mPageIndexs = null;
    // 书本的Markers
    protected ArrayList<Marker> mMarkers = null;
    // 当前绘本的路径
    protected String mBookPath = null;
    // 当前书本的对象
    protected Book mBook = null;
    // 书本的Events
    protected HashMap<String, BaseEvent> mEvents = null;
    // 书本资源路径
    private HashMap<String, String> mResources = null;
    // 录音的播放
    private MediaPlayer mMediaPlayer = null;
    // 资源录音的播放
    private MediaPlayer mResourceMediaPlayer = null;
    // 当前所在的Marker Index
    protected int mCurrentMarkerIndex = 0;
    // 是否正在播放音频
    private boolean mIsPlayingAudio = false;
    // 当前的弹出框
    private Dialog mCurrentDialog = null;
    // 当前的ActionID,即资源uid
    private String mActionID;
    // 需要移动的view
    private View mView;
    //绘本的版式模式
    private MXRConstant.BOOK_MODE_TYPE mBookModeType;
    //绘本是否为双页绘本
    protected boolean mIsOrientation;
    //当前的uniqueID
    private String mUniqueAudioID;
    // 录音器
    private MediaRecorder mMediaRecord;
    // 绘本类型
    protected MXRConstant.BOOK_TYPE mBookType;
    //显示领取金币动画view
    private GoldAnimView mGoldShowView;
    // 包含表情拍照的录制视频view
    private View mCurrentFaceRecordView;
    //当前绘本的互动数据
    protected ArrayList<CardCourse> mCardCourses;

    private Size mMarkerSize;
    // 当前锁定的页码
    protected int mLockedPageIndex;
    // 统计打开页面的类型
    private int statisticsType;
    // 当前是否存在全景页
    public boolean has360SceneAction;
    public BookUnlockDialog mUnlockBookDialog;
    private Handler mHandler;

    /**
     * Runs off the UI thread. The fields it assigns (events, markers, resources, size) are read
     * later by the activity, so they are not ready until this thread has finished.
     */
    private class BookLoadThread extends Thread {
        @Override
        public void run() {
            // DIY books skip the book parser entirely. Only the arrays are cleared and the photos
            // loaded.
            if (MXRConstant.BOOK_TYPE.DIY_BOOK.equals(mBookType)) {
                clearArrays();
                loadPhotos();
            } else {
                ARUtil.getInstance().saveIsReading(BaseARActivity.this, true);
                // 设置书本解析器的信息
                BookParser.getInstance().setContext(BaseARActivity.this);
                // The book's layout and resources come from the config file under
                // "<mBookPath>/others/config.xml".
                BookParser.getInstance().loadBook(mBook.getGUID(), mBookPath, mBookPath + "/others/config.xml");
                if (mBook != null) {
                    // Keeps the stored hot point count in step with the database. The book row is
                    // rewritten only when the two differ.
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
                // A book with no markers never reaches loadPhotos(). Message 2 is sent instead.
                if (mMarkers != null && mMarkers.size() != 0) {
                    // The height check avoids division by zero. If the size is null or the height
                    // is zero, mIsOrientation keeps its previous value.
                    if (mMarkerSize != null && mMarkerSize.getHeight() != 0) {
                        // Width over height decides the double-page layout. For example, 1600x1000
                        // gives 1.6, which is above 1.3 and counts as double-page; 1000x1000 gives
                        // 1.0, which does not.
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
                    sendMessage(2);
                }
            }
        }
    }

    public void showGoldView(boolean show) {
        if (mGoldShowView != null) {
            mGoldShowView.showGoldAnim(show);
        }
    }

    @SuppressLint("InflateParams")
    public void showHelpDialog(MXRConstant.HELP_TYPE helpType) {
        // A new dialog is built only when mCurrentDialog is null afterwards. Otherwise the
        // existing dialog is reused, and nothing happens if it is already showing.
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
        // Help dialogs can be closed by back or by touching outside. The loading dialog below
        // cannot.
        mCurrentDialog.setCancelable(true);
        mCurrentDialog.setCanceledOnTouchOutside(true);
        mCurrentDialog.show();
    }

    @Override
    public void showImage(Image2D image2d) {
        statisticsHotPointClick("image");
        // 弹出框
        dismissCurrentDialog();
        ARUtil.getInstance().recordReadState(BaseARActivity.this, mReadType, false);
        stopFaceRecrodVideoIfNeeded(false);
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

    @SuppressLint("InflateParams")
    public void showLoadingDialog() {
        // This does not dismiss the current dialog first. An existing dialog is reused as is, and
        // the call returns early if that dialog is showing.
        if (mCurrentDialog == null) {
            mCurrentDialog = new ModelDialog(this);
            mView = LayoutInflater.from(BaseARActivity.this).inflate(R.layout.dialog_book_loading_layout, null);
            mCurrentDialog.setContentView(mView);
            // For a 360 scene the loading layout is turned 90 degrees to match a landscape scene.
            // It is posted so it runs after the view is attached.
            if (has360SceneAction) {
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        int screenWidth = AppUtil.getInstance().getScreenWidth(BaseARActivity.this);
                        int screenHeight = AppUtil.getInstance().getScreenHeight(BaseARActivity.this);
                        // Width and height are swapped before rotating. On a 1080x1920 screen the
                        // view becomes 1920 wide and 1080 high, and shifting it by -420 in X and
                        // +420 in Y puts its centre back at (540, 960), so the 90 degree turn
                        // fills the screen. The division is integer division.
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
            mHandler.sendEmptyMessageDelayed(3, 400);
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

    public void showUnlockDialog() {
        // The condition reduces to: no unlock dialog yet, or one that is not visible.
        if (mUnlockBookDialog == null ||
                (mUnlockBookDialog != null && !mUnlockBookDialog.isVisible())) {
            double price = 0;
            int type = 0;
            // Price and unlock type come from the local unlock record first. Only when that is
            // absent are they taken from the stored book info.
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
            // A price of 0, whether the book is free or no info was found, starts no unlock flow.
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
                        // A null book info is treated as the current book.
                        if (b == null || TextUtils.equals(b.getGUID(), getBookGuid())) {
                            MsgRestartScan();
                            // -1 clears the locked page after a purchase, so no page stays locked
                            // for this book.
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

    @Override
    public void showVideo(Video2D video2D) {
        // When the video file is missing the call returns silently. Nothing is recorded and no
        // dialog is closed.
        if (!FileUtils.fileExists(mResources.get(video2D.getVideoID()))) {
            return;
        }
        statisticsHotPointClick("video");

        // 弹出框
        dismissCurrentDialog();
        ARUtil.getInstance().updateOnlineState(BaseARActivity.this, mReadType, false);
        stopFaceRecrodVideoIfNeeded(false);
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

    /**
     * This dialog is not stored in mCurrentDialog, so dismissCurrentDialog() will not close it.
     */
    public void showWebsite(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            new WebsiteViewDialog(context, url, statisticsType).show();
        }
    }

    @Override
    public void showWebsite(Website website) {
        statisticsHotPointClick("website");
        // 获取html真实地址
        String result = VideoHtmlUtils.createVideoHtml(getBookGuid(), website.getLink());
        if (!TextUtils.isEmpty(result)) {
            ARUtil.getInstance().updateReadCounter(BaseARActivity.this, mReadType, false);
            stopFaceRecrodVideoIfNeeded(false);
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

            // Custom links leave mActionID unchanged, so it still holds the previous resource id.
            if (!website.isCustom()) {//不是自定义的网络资源
                this.mActionID = website.getID();
            }

            mCurrentDialog = new WebsiteViewDialog(this, result, statisticsType);
            // 显示Dialog
            mCurrentDialog.show();
        }
    }

    public void showWebsite(String url) {
        if (!TextUtils.isEmpty(url)) {
            ARUtil.getInstance().updateReadCounter(BaseARActivity.this, mReadType, true);
            pauseUnity();
            resetState();

            // Unlike the Website overload, an invalid URL here resumes Unity before returning.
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
     * mMediaRecord is still set.
     */
    public boolean startUGCRecord(String filePath) {
        boolean canRecord = false;
        if (!TextUtils.isEmpty(filePath)) {
            canRecord = true;
            mMediaRecord = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file, then prepare() and start(). Reordering these calls throws
            // IllegalStateException.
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
        }
        return canRecord;
    }

    public void statisticsHotPointClick(String linkUrl) {
        // The two branches differ only in the online flag passed to the tracker.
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

    @Override
    public void stopAudio(boolean isReset) {
        // Playback state and the audio id are cleared before the players are released, so these
        // flags are reset even if a release below throws.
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

        // The player is released to free its native resources and then nulled, so a repeated
        // stopAudio() skips this block.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // 停止资源音频
        stopResourceAudio();
        stopTimer();
    }

    public boolean stopContinueReadIfNeeded() {
        if (!isContinueReading()) {
            return false;
        } else {
            // Assumes the offline fragment exists whenever isContinueReading() is true.
            mOffLineReadFragment.resetHints();
            return true;
        }
    }

    public void stopFaceRecrodVideoIfNeeded(boolean isEditMode) {
        // Has effect only in offline mode with an offline fragment. Otherwise the face record view
        // is left as it is.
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
     * Returns false only when no recorder exists. In every other case the recorder reference is
     * cleared by the finally block.
     */
    public boolean stopUGCRecord() {
        boolean isStopped = true;
        if (mMediaRecord == null) {
            isStopped = false;
        } else {
            try {
                // 停止录音
                mMediaRecord.stop();
                // 释放
                mMediaRecord.release();
            } catch (RuntimeException e) {
                return isStopped;
            } finally {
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

    public void updateAlbumView() {
        if (mOnLineReadFragment != null) {
            // The book name is appended directly to SCREEN_SHOT_PATH, with no separator added
            // here.
            mOnLineReadFragment.getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + getBookName()));
        }
    }

    // 接收领取彩蛋通知的广播
    public class ReceiveColorEggListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to false. When both are set, the get-egg branch wins and the
            // open-egg branch is skipped.
            boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            if (onGetColorEgg) {
                int eggType = intent.getIntExtra("color_egg_get_type", -1);
                // 领取彩蛋
                if (eggType != -1) {
                    AppUtil.getInstance().saveCanGoToShelf(BaseARActivity.this, true);
                }
            } else if (onOpenColorEgg) {
                dismissCurrentDialog();
                showToastDialog(getString(R.string.getted_egg_later), 5000);
            }
        }
    }

    // 定时自动对焦的任务
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        public boolean isRunning() {
            return running;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each cycle waits 3 s, focuses, then waits 5 s, so focus fires about every 8 s. After
            // stop(), the loop can take up to 8 s to exit.
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Checked again after the first sleep, so no focus is triggered once stop() has
                // been called during that wait.
                if (running) { // 还是运行状态，进行对焦
                    triggerAutoFocus();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        public void stop() {
            running = false;
        }

        public void triggerAutoFocus() {
            //只有非离线阅读模式的时候需要调用
            if (mReadType != READ_TYPE.OFFLINE) {
                // The camera's autoFocus is dispatched to the UI thread rather than called from
                // the background task.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mclCamera.getInstance(BaseARActivity.this).autoFocus();
                    }
                });
            }
        }
    }

    private class PicFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            boolean reuslt = false;
            // Splits on a literal dot and tests the last piece as the extension. "a.b.png" tests
            // "png"; a name with no dot tests the whole name. "." yields an empty array, which the
            // length check turns into false.
            String[] temp = filename.split("\\.");
            if (temp != null && temp.length > 0) {
                reuslt = isPicSupport(temp[temp.length - 1]);
            }
            return reuslt;
        }
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep the activity alive.
     * Messages that arrive after the activity is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null || msg == null) {
                return;
            }
            activityRef.get().handleMyMessage(msg);
        }
    }
}
