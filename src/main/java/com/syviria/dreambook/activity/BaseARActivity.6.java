package com.syviria.dreambook.activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Base for AR reading screens. It holds the open book, markers, events and the state of the model
 * launched last, which is kept in fields between clicks.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface,
        OperaPopup.OperaItemClickListener {

    private List<PageMarker> mPageMarkers;

    // 在线阅读界面
    protected OnLineReadFragment mOnLineReadFragment = null;
    // marker扫描结果
    protected ArrayList<Marker> mMarkers = null;
    // 当前打开的绘本路径
    protected String mBookPath = null;
    // 存储当前AR书的相关属性信息
    protected Book mBook = null;
    // 存储触发捕获到的event相关信息
    protected HashMap<String, BaseEvent> mEvents = null;
    // 存储字符类型资源
    private HashMap<String, String> mResources = null;
    // 语音播放器
    private MediaPlayer mMediaPlayer = null;
    // 扫描成功后区域点击的区域父布局
    private View mCurrentUgcView;
    // 当前展示的区域点击弹出框
    private OperaPopup mOperaPopup;
    // 当前已经显示的Dialog
    private Dialog mCurrentDialog = null;
    // 当前正在播放的语音
    private ImageView mCurrentAudioView;
    private AutoFocusTask mAutoFocusCameraTask;
    protected MXRConstant.BOOK_TYPE mBookType;
    protected MXRConstant.MODEL_TYPE mModelType;// 模型类型
    private String mModelPath;
    private String mCommonModelPath;
    private String modelType;
    private boolean isCommonModelType;
    private String mCaption;
    private MXRConstant.RETURN_TYPE mReturnType;

    private Size mMarkerSize;
    protected int mLockedPageIndex;
    private boolean mIsLocked;
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;
    private boolean mHasModel;
    private String mActionID;
    private String mLinkedResources;
    private String mShowStyle;
    private boolean canShakeActionInvoke;
    private int statisticsType;
    private Handler mHandler;

    private String mCameraBackground;

    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;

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
     * For DIY books a new Marker is built from mPageMarkers on every call, with the page number as
     * its ID. For other books the stored marker is returned. An index out of range gives null.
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

    protected String getDiyBookCoverPath() {

        // mPageMarkers is refreshed first. The result is null when there are no pages.
        setPageMarkers();

        String path = null;
        if (mPageMarkers != null && mPageMarkers.size() > 0) {
            path = mPageMarkers.get(0).getURL(getGUID());
        }
        return path;
    }

    public Size getDiyBookCoverSize() {

        // Screen width by screen height minus the login_register_180 dimension, computed on each
        // call.
        Size defaultSize = new Size(0, 0);
        defaultSize.setWidth(AppUtil.getInstance().getScreenWidth(this));
        defaultSize.setHeight(AppUtil.getInstance().getScreenHeight(this) - getResources().
                getDimensionPixelSize(R.dimen.login_register_180));
        return defaultSize;
    }

    /**
     * Returns the position in mMarkers of the first marker whose page index equals
     * mLockedPageIndex, or -1 when nothing is locked or no marker matches. Null entries still
     * count as positions: for [A(page 3), null, B(page 5)] with page 5 locked, the result is 2.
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
     * For DIY books this is the page marker's number; otherwise it is the page index of the
     * marker's page. It returns -1 when the index is out of range or the marker has no page.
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

    @Override
    public boolean getIsLocked() {

        // Only a true result is cached, so once the book is activated the database is no longer
        // queried; while it is not, every call queries it again.
        if (!mIsLocked) {
            mIsLocked = (BookActivationDao.getInstance().isBookActivated(this, getGUID()));
        }
        return mIsLocked;
    }

    public void closeGrounds() {

        // Sends "CloseGrounds" with an empty argument to the Unity object named "Game".
        UnityPlayer.UnitySendMessage("Game", "CloseGrounds", "");
    }

    public void closePopup() {

        if (mOperaPopup != null) {
            mOperaPopup.dismiss();
        }
    }

    /**
     * Order matters: state is reset and the 4D model destroyed before finishing, then the process
     * is ended.
     */
    public void exitByCameraFialed() {

        resetState();
        MsgDestroy4DModel();
        finish();
        System.exit(0);
    }

    @Override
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
        // With no model action, a Baike book is told to show another marker's screen; other books
        // do nothing.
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
        // Any action that is not a Game is cast to BaseModel, so getModelAction must return one of
        // these two kinds.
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
                        // Keeps the path from the book GUID onward, so "/sdcard/x/GUID/m/a"
                        // becomes "GUID/m/a". If the GUID is not found, mModelPath keeps whatever
                        // value it had before.
                        int index_all = modelPath.indexOf(mBook.getGUID());
                        if (index_all >= 0) {
                            mModelPath = modelPath.substring(index_all);
                        }
                        if (action instanceof Model3D) {
                            mCameraBackground = ((Model3D) action).getCameraBackground();
                            // Resources stored in the shared area (store type 2) replace the book
                            // path with COMMON_PATH plus the store path. The suffix differs by
                            // kind: "_0" for Model3D, "_2" for CommonModel3D and "_4" for
                            // CustomModel3D.
                            if (((Model3D) action).getResStoreType() == 2) {
                                mModelPath = MXRConstant.COMMON_PATH + ((Model3D) action).getResStorePath() + "_0";
                            }
                        }
                    }
                } else if (action instanceof CommonModel3D) {
                    isCommonModelType = true;
                    mCommonModelPath = mResources.get("common_label_" + modelID);
                    mCaption = ((CommonModel3D) action).getCaption();
                    // Only "1" gives display style "1"; any other value, null included, gives "0".
                    if ("1".equals(((CommonModel3D) action).getExhibitionStyle())) {
                        modelType = "1";
                    } else {
                        modelType = "0";
                    }
                    if (!TextUtils.isEmpty(modelPath)) {
                        // Cuts the path just after the model ID, so "a/b/ID7/x.bundle" becomes
                        // "a/b/ID7".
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

        // Baike books switch markers instead of opening the model detail view.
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

        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean exist = FileUtils.fileExists(path);
        if (!exist) {
            return;
        }
        // Crops to 256x256 after correcting for the image's rotation and overwrites the file at
        // quality 100. changeContentView still runs when the file exists but fails to decode.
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

    @Override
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

        // Only offline reading resolves models. When a model action exists, the detail view opens
        // and the method returns early, so the audio handling and responseEvent below are skipped.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            // This is the only place that sets this flag, and it gates the model reset in
            // closeMultimedia.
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
            // The answer audio plays only when the button has no event actions at all.
            if (!has) {// 播放音频
                playAnswerAudio(button, view);
            }
        }

        // 处理正在播放音频的问题
        if (com.syviria.dreambook.util.ARUtil.getInstance().getAudioAction(mEvents, button) != null) {
            // When an audio action exists, the clicked view must be an ImageView, or this cast
            // throws.
            setCurrentAudioView((ImageView) view);
            setAudioType(MXRConstant.AUDIO_TYPE.DEFAULT);
        } else {
            setAudioType(MXRConstant.AUDIO_TYPE.UN_KNOW);
        }

        responseEvent(tempID, mEvents);

    }

    @Override
    public String getCurrentModelID() {

        // Never null; an unset action ID gives "".
        return mActionID == null ? "" : mActionID;
    }

    private class PicFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            boolean isOk = false;
            // The text after the last dot is treated as the format: "a.b.PNG" gives "PNG". A name
            // without a dot, or ending in a dot, is tested as a whole or without that dot.
            String[] arrays = filename.split("\\.");
            if (arrays != null && arrays.length > 0) {
                String format = arrays[arrays.length - 1];
                isOk = isPicSupport(format);
            }
            return isOk;
        }
    }

    /**
     * 生成页面识别信息的JSON
     */
    public JSONStringer genPageJsonObject() {

        // 生成环境变量
        Environment environment = BookParser.getInstance().getEnvironment();
        // Merges the scanned markers with the parser's paged markers into a local list. Clearing
        // it at the end leaves mMarkers untouched.
        List<Marker> markers = new ArrayList<Marker>();
        ArrayList<Marker> scanedMarks = BookParser.getInstance().getPagedMarkers();
        if (mMarkers != null) {
            markers.addAll(mMarkers);
        }
        if (scanedMarks != null) {
            markers.addAll(scanedMarks);
        }
        // Output looks like {"page":{"3":"m3"},"is_full":0,"book_id":...}. Markers without a page
        // are left out of "page". mBook and the environment must be non-null.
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
                        // is_full becomes 1 as soon as any paged marker's region starts at x == 0.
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
            // book_mode is "1" only for NEW_BOOK and "0" for every other mode.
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

    @Override
    public void clipImageBySize(String path) {

        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean exist = FileUtils.fileExists(path);
        if (!exist) {
            return;
        }
        Bitmap bitmap = com.syviria.dreambook.util.ARUtil.getInstance().loadBitmapRgb(path);
        // For DIY books the target size is read again from the first page-marker image. Other
        // books use the mMarkerSize already set, and nothing is cropped while it is null.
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

    @Override
    public void dismissCurrentDialog() {

        // The reference is cleared even when the dialog was not showing.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        mCurrentDialog = null;
    }

    @Override
    public void closeMultimedia() {

        EventTracker.getInstance(this).trackBookStoreReturnScanShake();

        // 处理音频消息
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Audio is paused, not stopped or released, and the dialog reference is kept.
            mMediaPlayer.pause();
        }

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        // The model reset runs only in the online fragment, and only after an offline model click
        // has set canShakeActionInvoke.
        if (mOnLineReadFragment != null && canShakeActionInvoke) {
            // 告诉模型重置，等所有模型完成重置之后再捕获
            MsgResetParameterWhenBack();
        }

    }

    @Override
    public int getCurrentMaxOfflineLength() {

        return -1;
    }

    @Override
    public void enableCameraAutoFocus(boolean enable) {

        // Each enable starts a new task. Disable stops only the task started last.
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
     * Holds the activity weakly so queued messages do not keep a finished activity alive. Messages
     * that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity activity) {

            this.activityRef = new WeakReference<BaseARActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseARActivity activity = activityRef.get();
            if (activity != null && msg != null) {
                activity.handleMyMessage(msg);
            }
        }
    }

    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {

            // One cycle is a 3 s wait, a focus, then a 5 s wait, so about one focus every 8 s. A
            // stop during the first wait skips the focus, but the loop ends only after the 5 s
            // sleep. Interrupts are swallowed and do not end the loop.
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

            // Focus is requested only outside OFFLINE reading, and the camera call is posted to
            // the UI thread.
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
