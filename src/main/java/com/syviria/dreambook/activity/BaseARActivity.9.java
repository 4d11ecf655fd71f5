package com.syviria.dreambook.activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.view.dialog.ActivateSucceedDialog;
import com.syviria.dreambook.view.dialog.AudioCaptureDialog;
import com.syviria.dreambook.view.dialog.FaceRecordDialog;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base for the AR reading screens. It keeps the read type, the one tracked dialog, the
 * playing audio view and the tracked-model state, and subclasses choose the visible tab through
 * setTabSelection.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

    /**
     * Periodically triggers the camera autofocus while not reading offline.
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
        private boolean mRunning = true;

        @Override
        protected Void doInBackground(Void... params) {
            while (mRunning) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the first sleep, so a stop during that wait skips the focus
                // call.
                if (mRunning) {
                    autoFocus();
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
            mRunning = false;
        }

        public void autoFocus() {
            // Offline reading skips the request, but the loop keeps running. The camera call is
            // posted to the UI thread because this runs on the background thread.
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
            return mRunning;
        }
    }

    /**
     * Accepts a file by the text after its last dot. "a.b.png" gives "png", and "photo." gives
     * "photo" because split drops trailing empty parts.
     */
    private class PicFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            String[] splittedFileName = null;
            String fileExt = "";
            boolean result = false;

            splittedFileName = filename.split("\\.");

            if (splittedFileName != null && splittedFileName.length > 0) {
                fileExt = splittedFileName[splittedFileName.length - 1];
                result = isPicSupport(fileExt);
            }

            return result;
        }

    }
    /**
     * Posted to the UI thread so it can be called from any thread. It closes the current dialog,
     * shows a 1000 ms toast, then refreshes the album view.
     */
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
     * Does nothing when reading offline or when no player exists, so no loading dialog is left
     * open in that case.
     */
    public void responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE isShareType) {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null
                && mOnLineReadFragment.getUnityPlayer() != null) {
            showModelLoadingDialog();
            mOnLineReadFragment.getUnityPlayer().a(MXRConstant.SHARED_PICTURE, 0, isShareType);
        }
    }

    public void resumeUnity() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer() != null) {
                mOnLineReadFragment.getUnityPlayer().resume();
            }
        }
    }

    /**
     * mClickedOperaItem is set only when the close-ground item was actually present and removed.
     */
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
     * Custom audio buttons keep mCurrentAudioView and only change their background. Other buttons
     * get their background and padding restored and the reference cleared. The card animation is
     * stopped in every case, even when no view is set.
     */
    public void resetCurrentAudioView() {
        if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null
                && mCurrentAudioView.getTag() instanceof Button3D) {
            Button3D button3D = (Button3D) mCurrentAudioView.getTag();
            if (button3D.isCustom()) {
                // A DIY default button on a book that is not owned shows the default audio
                // drawable.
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

    /**
     * Resetting the return type also clears the logo-marker flag, so both must be set again
     * together.
     */
    public void resetReturnType() {
        mReturnType = MXRConstant.RETURN_TYPE.UN_KNOW;
        mHasMarkerWithLogo = false;
    }

    /**
     * An empty guid or a null map is ignored. The guid is recorded only after its actions have
     * run.
     */
    public void responseEvent(String guid, HashMap<String, BaseEvent> events) {
        if (!TextUtils.isEmpty(guid) && events != null) {
            ARUtil.getInstance().executeEventActions(BaseARActivity.this, guid, events);
            addCurrentEvent(guid);
        }
    }

    /**
     * Order: the card timer (flash-card screens only), then events, audio and face-record video.
     */
    public void resetState() {
        if (this instanceof FlashCardsActivity) {
            FlashCardsActivity flashCardsActivity = (FlashCardsActivity) this;
            flashCardsActivity.stopCardBookTimer();
        }
        noResponseEvents();
        stopAudio(true);
        stopFaceRecrodVideoIfNeeded(false);
    }

    private View mScreenBlack;

    private View mParentVideoView;

    private View mParentImageView;

    private Button mImageLocalView;

    private Button mImageActualView;

    private ImageView mCurrentAudioView;

    private int mImagePadding;

    private MXRConstant.AUDIO_TYPE mAudioType;

    private float mScaleFactor;

    protected OnLineReadFragment mOnLineReadFragment = null;

    protected OffLineReadFragment mOffLineReadFragment = null;

    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;

    protected MXRConstant.MODEL_TYPE mModelType;

    private String mModelPath;

    private BookInfoStore mMxrFileListManager;

    private MXRConstant.RETURN_TYPE mReturnType;

    private boolean mHasModel;

    private ArrayList<Integer> mPageIndexs = null;

    private List<PageMarker> mPageMarkers;

    protected String mBookPath = null;

    protected Book mBook = null;

    private boolean mHasMarkerWithLogo;

    private boolean mIsPlayingAudio;

    protected HashMap<String, BaseEvent> mEvents = null;

    private HashMap<String, String> mResources = null;

    private MediaPlayer mMediaPlayer = null;

    private Dialog mCurrentDialog = null;
    private boolean mSuperColorEgg;
    private String panoramaPath;
    protected int mCurrentMarkerIndex;

    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;

    private Handler mHandler;

    /**
     * mHandler must be set before the first call, or this throws.
     */
    public void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    private boolean mIsLocked;
    private String mLinkedResources;
    private String mShowStyle;
    private String mActionID;

    /**
     * mActionID is cleared whether or not the percent was saved, so each action is counted at most
     * once.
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
     * Falls back to book_disable_cover when the icon URL is empty, has no '/', or the file fails
     * to decode. Nothing happens when the online fragment is absent.
     */
    public void showARHintView(boolean needShow, boolean isPublished) {
        dismissCurrentDialog();
        if (mOnLineReadFragment != null) {
            Bitmap mdefaultHintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_disable_cover);
            String hintBitmapPath = mMxrFileListManager.loadBookInfo(this, mBook.getGUID(),
                    false).getBookIconUrl();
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

    private boolean mClickedOperaItem;

    private OperaPopup mOperaPopup;

    /**
     * Resumes from the paused position and restarts the animation of the current audio view.
     */
    @Override
    public void restartAudio() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            playCurrentViewAnim();
        }
    }

    /**
     * The slide-in animation plays only when the panel is hidden, so repeated calls do not replay
     * it. Button texts change only for ADD_DIY, and other types keep whatever text was set before.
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
     * The read type is switched before setTabSelection so the subclass sees OFFLINE. The shake
     * reset applies only to normal books.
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
     * The not-enough-memory dialog is shown only when the feature is disabled and the flag is set.
     * Otherwise it goes online.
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
     * Returns 0 without running events when the marker is missing or the normal-book fragment's
     * cancelHideTimer returns false. The event key is "DE_EVENT_TRACKED+" plus the marker ID, for
     * example "DE_EVENT_TRACKED+12".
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

    public void setStarState() {
        int points = ARUtil.getInstance().getHotPointCount(this);
        if (mOffLineReadFragment != null) {
            mOffLineReadFragment.onIndexSet(points);
        }
    }

    /**
     * An empty name keeps the current author.
     */
    public void setAuthorName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mBook.setBookAuthor(name);
        }
    }

    /**
     * An empty name keeps the current book name.
     */
    public void setBookName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mBook.setBookName(name);
        }
    }

    /**
     * Stored as "<book GUID>,<guid>".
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
     * Confirm finishes the activity, and cancel only closes the dialog.
     */
    public void showBaikeBackCtrlViewDialog(){
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildDefaultDialog(BaseARActivity.this);
        ((MaterialDialog)mCurrentDialog).a(R.string.not_finished);
        ((MaterialDialog)mCurrentDialog).a(DialogAction.POSITIVE, getResources().getString(R.string.confirm_message));
        ((MaterialDialog)mCurrentDialog).a(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                mCurrentDialog.dismiss();
            }
        });
        ((MaterialDialog)mCurrentDialog).a(DialogAction.NEGATIVE, getResources().getString(R.string.cancel_message));
        ((MaterialDialog)mCurrentDialog).a(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDialog.dismiss();
            }
        });
        mCurrentDialog.show();
    }

    /**
     * The current dialog is closed before the online loading dialog is shown, so that dialog is
     * not closed again right away.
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
     * Page indexes are loaded once and kept. A null result is retried on the next call. The nav
     * gets the position in the list, not the page number: for [0, 4, 9] and page 4 it gets 1. A
     * negative or unlisted page sets nothing.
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

    public void setPageNavByMarkerIndex(int index) {

    }

    /**
     * mPageMarkers must already exist. Its contents are replaced in place, so anyone holding the
     * list sees the new markers.
     */
    public void setPageMarkers() {
        mPageMarkers.clear();
        mPageMarkers.addAll(BookJsonStore.getInstance().loadPageMarkers(mBookPath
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
     * Fills mModelType, mModelPath and the game fields from the tracked event of the marker.
     * mModelPath is not cleared first, so it keeps its old value when nothing matches.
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
                        // Sets mSuperColorEgg when movemode is "1". It is never cleared here.
                        if ("1".equals(((Model3D) tracked_event).getMovemode())) {
                            mSuperColorEgg = true;
                        }
                        resourceID = ((Model3D) tracked_event).getModelID();
                        resourceType = ((Model3D) tracked_event).getResStoreType();
                        mModelType = MXRConstant.MODEL_TYPE.MODEL;
                        // A store type of 2 builds the path from COMMON_PATH, and the suffix
                        // differs per model class.
                        if (resourceType == 2) {
                            mModelPath = MXRConstant.COMMON_PATH + ((Model3D) tracked_event).getResStorePath() + "_0";
                        }
                    } else if (tracked_event instanceof Game) {
                        resourceID = ((Game) tracked_event).getGameID();
                        mModelType = MXRConstant.MODEL_TYPE.GAME;
                        mLinkedResources = ((Game) tracked_event).getLinkedResources();
                        mShowStyle = ((Game) tracked_event).getShowStyle();
                        // Games use resource type 1, so their path always comes from mResources.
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

                    // Other resources are looked up in mResources and trimmed to start at the book
                    // GUID. For example ".../files/<GUID>/m/a" becomes "<GUID>/m/a". A path
                    // without the GUID leaves mModelPath unchanged.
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
     * resetState runs after the marker and page checks but before the course and audio checks. So
     * a page without read-through audio still stops playback and opens nothing.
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
        // May be null when the audio ID has no resource path. It is passed on as is.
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
     * Stops playback only when the clicked button kind (custom or default) matches the audio that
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
     * The confirm button exits through exitByCameraFialed before closing the dialog.
     */
    public void showCameraOpenFailedDialog() {
        dismissCurrentDialog();
        mCurrentDialog = DialogFactory.buildDefaultDialog(this);
        ((MaterialDialog) mCurrentDialog).b().a(false).b(getResources().getString(R.string.camera_open_failed))
                .c(getResources().getString(R.string.confirm_message)).a(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                exitByCameraFialed();
                dialog.dismiss();
            }
        }).c();
    }

    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
    }

    protected abstract void setTabSelection();

    /**
     * An empty path still closes the previous dialog and shows nothing.
     */
    public void showAudioCaptureDialog(String recordAudioPath) {
        dismissCurrentDialog();
        if (!TextUtils.isEmpty(recordAudioPath)) {
            mCurrentDialog = new AudioCaptureDialog(this, recordAudioPath);
            mCurrentDialog.show();
        }
    }

    /**
     * An empty path still closes the previous dialog and shows nothing.
     */
    public void showFaceRecordDialog(String recordVideoPath) {
        dismissCurrentDialog();
        if (!TextUtils.isEmpty(recordVideoPath)) {
            mCurrentDialog = new FaceRecordDialog(this, recordVideoPath);
            mCurrentDialog.show();
        }
    }
}
