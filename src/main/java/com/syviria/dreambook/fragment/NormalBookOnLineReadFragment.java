/*
 * Runs the online AR reading screen for a book: it builds a portrait or landscape overlay of
 * buttons and help images, downloads a marker's resources through DownloadCoordinator and shows
 * their progress, and reacts to shakes of the device. loadMarkerResource starts a download, and
 * onProgressUpdate receives its progress through the callback set in onViewCreated and cleared in
 * onDestroyView. Progress is kept per folder name in progressMap, so a bar reopened for the same
 * marker resumes from its last value. A delayed handler message shows a loading toast if a
 * download is still running after three seconds. onCreateView must run before onResume, because it
 * creates the sensor manager that registerSensor uses.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.download.DownloadCoordinator;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * a fragment class that controlled regular books
 * 
 */
public class NormalBookOnLineReadFragment extends OnLineReadFragment implements SensorEventListener, View.OnClickListener,
        IOnLineListener, DownloadCoordinator.ProgressCallback {
    // view
    private View onLineView, backView, newLayoutView;
    /**
     * Help overlays chained by clicks: closing the album help may reveal the fuwei help, and
     * closing that may open the HELP_05 dialog.
     */
    private View fuweiHelpView, albumHelpView;
    /**
     * Replaced each time a portrait or landscape overlay is built, so it always points at the bar
     * in the overlay currently shown.
     */
    private MaterialProgressBar progressBar;
    // sensor
    private SensorManager sensorManager;
    /**
     * Default accelerometer, or null on a device without one, in which case registerSensor does
     * nothing.
     */
    private Sensor sensor;

    /**
     * Time of the last processed reading; starting at 0 makes the first reading's interval huge
     * and its computed speed tiny, so it never counts as a shake.
     */
    private long lastSensorTime;
    /**
     * Previous readings per axis, used to compute the change between accepted events.
     */
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;

    /**
     * Taken from BookParser in onCreateView; its template and track mode choose what a shake does.
     */
    private Environment environment;
    /**
     * what code of the only message the handler sends, the delayed loading toast.
     */
    private final int loadMessageWhat = 0;
    /**
     * Delay in milliseconds before the loading toast appears unless the download completes first.
     */
    private final int loadTimeoutMillis = 3000;
    /**
     * Time of the last accepted click, used by onClick to drop clicks that come within 800 ms.
     */
    private long lastClickTime = 0;
    /**
     * Marker being loaded; onProgressUpdate only reacts to downloads whose folder name matches it.
     */
    private Marker marker;
    private CaptureGalleryWidget menuWidget = null;
    private View arOfflineView = null;
    /**
     * Index of the marker being loaded, reported as a string to loadResSuc when its download
     * completes.
     */
    private int markerIndex = 0;
    /**
     * Last stored progress per marker folder name; it is never cleared, so a completed folder
     * keeps its final stored value.
     */
    private ArrayMap<String,Float> progressMap = new ArrayMap<>();

    /**
     * constructor, registers this fragment as its own online listener
     */
    public NormalBookOnLineReadFragment() {
        // Registered in the constructor, before any view exists.
        setIOnLineListener(this);
    }

    /**
     * Handles only the load-timeout message; the toast is shown only while the fragment is still
     * attached, since mContext may otherwise be unusable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isAdded()) {
                Toast.makeText(mContext, R.string.loading_resource, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * SENSOR_DELAY_GAME gives frequent readings; onSensorChanged then drops those closer than 50
     * ms apart.
     */
    private void registerSensor() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Needs marker to be set; restores the folder's saved progress, or 0 for a folder never seen,
     * before showing the bar.
     */
    private void showLoadProgress() {
        if (progressBar != null) {
            Float savedProgress = progressMap.get(marker.getFolderName());
            if(savedProgress != null){
                progressBar.setProgress(savedProgress.intValue());
            }else{
                progressBar.setProgress(0);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * initialize view for the new layout
     */
    private void initNewLayoutView() {
        // Landscape overlay used on rotation; unlike the portrait one it wires no help images or
        // teacher button and passes true as the widget's extra argument.
        newLayoutView = LayoutInflater.from(mContext).inflate(R.layout.new_fragment_normal_book_online_layout, null);
        mShareView = newLayoutView.findViewById(R.id.iv_share);
        mShareView.setOnClickListener(mContext);
        backView = newLayoutView.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        arOfflineView = newLayoutView.findViewById(R.id.iv_ar_offline);
        arOfflineView.setOnClickListener(this);
        mAlbumView = (ImageView) newLayoutView.findViewById(R.id.iv_album);
        mHasAlbumView = (ImageView) newLayoutView.findViewById(R.id.iv_has_album);
        mHasAlbumView.setOnClickListener(this);
        mHasAlbumView.setRotation(0);
        mCameraView = newLayoutView.findViewById(R.id.iv_camera);
        mCameraView.setOnClickListener(mContext);
        mCameraView.setVisibility(View.VISIBLE);
        mFuWeiView = newLayoutView.findViewById(R.id.iv_fuwei);
        mFuWeiView.setOnClickListener(this);
        // The overlay is added to the root before CaptureGalleryWidget is built on that same root.
        mRootView.addView(newLayoutView);
        menuWidget = new CaptureGalleryWidget(mContext, mRootView, this, true);
        progressBar = (MaterialProgressBar) newLayoutView.findViewById(R.id.load_progress);
        // Passes the book's screenshot folder, formed from SCREEN_SHOT_PATH plus the book name, to
        // getNewestBitmap.
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    private void dismissMenu() {
        if (menuWidget != null) {
            // Closing the menu is done by selecting its first item.
            menuWidget.selectFirstItem();
        }
    }

    public void hideArViews() {
        mARBottomView.setVisibility(View.GONE);
        mARHeadView.setVisibility(View.GONE);
    }

    /**
     * download the resources of the marker
     * 
     * @param markerIndex: which marker to load
     */
    public void loadMarkerResource(int markerIndex) {
        // Without an active network nothing changes, not even markerIndex or marker.
        if (ServiceHub.getInstance().getActiveNetwork(mContext) == null) {
            AppUtil.getInstance().showToastResId(mContext, R.string.network_no_connect);
            return;
        }

        // Index and marker are stored before validation, so an early return below still leaves
        // them pointing at the requested marker.
        this.markerIndex = markerIndex;
        marker = mContext.getMarkerByIndex(markerIndex);
        BookInfoStore bookInfoStore = new BookInfoStore();
        if (marker == null || !bookInfoStore.hasBookZip(mContext.getGUID(), marker.getFolderName())) {
            return;
        }

        String guid = mContext.getGUID();
        ArrayList<Marker> arrayList = mContext.getMarkers();

        // if file exists, don't load it
        if (FileUtils.fileExists(mContext.getBookPath() + File.separator + marker.getFolderName())) {
            // Resources already unpacked: the bar is hidden and no download, toast or loadResSuc
            // call happens here.
            hideLoadProgress();
        } else {
            // Removing any pending message first keeps one toast at most; two loads one second
            // apart give a single toast three seconds after the second.
            handler.removeMessages(loadMessageWhat);
            handler.sendEmptyMessageDelayed(loadMessageWhat, loadTimeoutMillis);
            DownloadCoordinator.getInstance().startMarkerDownload(guid, marker.getFolderName(), arrayList);
            showLoadProgress();
        }
    }

    @Override
    public void onProgressUpdate(String path, float progress, boolean completed) {
        // Updates without a path cannot be matched to a marker and are dropped.
        if(TextUtils.isEmpty(path)){
            return;
        }

        // Folder name is the file name with a trailing .zip removed, so abc.zip becomes abc and
        // can be compared with marker folder names.
        String folderName = FileUtils.getFileNameFromPath(path);
        if(folderName.endsWith(".zip")){
            folderName = folderName.substring(0,folderName.length()-4);
        }

        // Progress for any other folder is ignored and not stored.
        if (marker != null && marker.getFolderName().equals(folderName)) {
            Float savedProgress = progressMap.get(marker.getFolderName());
            // A reported value below the saved one keeps the bar at the saved value; this test
            // comes before completed, so a completed update is only acted on when its progress is
            // not below the saved value.
            if(savedProgress != null && savedProgress > progress){
                progressBar.setProgress(savedProgress.intValue());
            }else if(completed) {
                handler.removeMessages(loadMessageWhat);
                hideLoadProgress();
                mContext.loadResSuc(String.valueOf(markerIndex));
            }else{
                // Stored as a float but shown truncated, so 42.7 displays as 42.
                progressMap.put(marker.getFolderName(),progress);
                progressBar.setProgress((int)progress);
            }
        }
    }

    public void showArViews() {
        mARBottomView.setVisibility(View.VISIBLE);
        mARHeadView.setVisibility(View.VISIBLE);
    }

    /**
     * return to offline reading
     */
    public void goOffline() {
        // Only books whose type is not NORMAL_BOOK have their return type reset before switching
        // to offline reading.
        if (mContext.getBookType() != MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
            mContext.resetReturnType();
        }
        mContext.dismissCurrentDialog();
        mContext.responseOfflineClick();
    }

    public void showAlbumGuide() {
        albumHelpView.setVisibility(View.VISIBLE);
    }

    public boolean shouldShowArOfflineHelp() {
        // True only when isHelpDue reports HELP_05 and the offline button is visible. The fuwei
        // help case then marks HELP_05 and opens its dialog.
        return ARUtil.getInstance().isHelpDue(mContext, MXRConstant.HELP_TYPE.HELP_05) && arOfflineView.getVisibility() == View.VISIBLE;
    }

    @SuppressLint("InflateParams")
    @Override
    public void initOnLineView() {
        // Portrait overlay, inflated without a parent and then added to mRootView.
        onLineView = LayoutInflater.from(mContext).inflate(R.layout.fragment_normal_book_online_layout, null);
        arOfflineView = onLineView.findViewById(R.id.iv_ar_offline);
        arOfflineView.setOnClickListener(this);
        // help
        albumHelpView = onLineView.findViewById(R.id.iv_normal_album_help);
        albumHelpView.setOnClickListener(this);
        fuweiHelpView = onLineView.findViewById(R.id.iv_normal_fuwei_help);
        fuweiHelpView.setOnClickListener(this);
        // The offline button is made visible only outside click-model-4D mode; otherwise it keeps
        // the layout's own visibility.
        if (!mContext.isClickModel4D()) {
            arOfflineView.setVisibility(View.VISIBLE);
        }
        mCameraView = onLineView.findViewById(R.id.iv_camera);
        mCameraView.setOnClickListener(mContext);
        mCameraView.setVisibility(View.VISIBLE);
        backView = onLineView.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        mShareView = onLineView.findViewById(R.id.iv_share);
        mShareView.setOnClickListener(mContext);
        mFuWeiView = onLineView.findViewById(R.id.iv_fuwei);
        mFuWeiView.setOnClickListener(this);
        mAlbumView = (ImageView) onLineView.findViewById(R.id.iv_album);
        mHasAlbumView = (ImageView) onLineView.findViewById(R.id.iv_has_album);
        mHasAlbumView.setOnClickListener(this);
        mRootView.addView(onLineView);
        menuWidget = new CaptureGalleryWidget(mContext, mRootView, this);
        progressBar = (MaterialProgressBar) onLineView.findViewById(R.id.load_progress);
        // The teach button appears only when the stored teacher GUID equals this book's GUID and
        // teacher mode is open; onDestroyView turns teacher mode off again.
        String teacherGuid = ARUtil.getInstance().getTeacherGuid(getActivity());
        if (teacherGuid.equals(mContext.getGUID()) && ARUtil.getInstance().isTeacherOpen(mContext)) {
            View btnTeach = onLineView.findViewById(R.id.btn_teach);
            btnTeach.setVisibility(View.VISIBLE);
            btnTeach.setOnClickListener(this);
        }
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    @Override
    public void loadImages() {
        // nothing to load here
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View v) {
        // Null views and clicks under 800 ms after the last accepted one are dropped; with an
        // accepted click at 1000 ms, one at 1500 is ignored and one at 1800 passes, and ignored
        // clicks do not move the window.
        if(v == null || System.currentTimeMillis() - lastClickTime < 800){
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // The superclass handler runs for every accepted click before this fragment's own cases.
        super.onClick(v);
        switch (v.getId()) {
            // Only the back and teach cases fall through to the shared back handling after the
            // switch; every other case returns.
            case R.id.iv_back:
                break;
            case R.id.iv_ar_offline:
                // Any recording is stopped before the scan UI is reset and offline reading is
                // started.
                stopRecordVideo();
                mContext.MsgResetLandScapeScanUI();
                mContext.dismissCurrentDialog();
                mContext.responseOfflineClick();
                // ECNU books also clear their model flag when going offline.
                if (mContext.getBookType() == MXRConstant.BOOK_TYPE.ECNU_BOOK) {
                    mContext.setHasModel(false);
                }
                return;
            case R.id.iv_normal_album_help:
                albumHelpView.setVisibility(View.GONE);
                // The default flag is consumed here, so the fuwei help follows the album help only
                // the first time.
                if (ARUtil.getInstance().isDefaultFlagSet(mContext)) {
                    ARUtil.getInstance().saveDefaultFlag(mContext, false);
                    fuweiHelpView.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.iv_normal_fuwei_help:
                fuweiHelpView.setVisibility(View.GONE);
                // Marking HELP_05 before opening the dialog records it as shown.
                if (shouldShowArOfflineHelp()) {
                    ARUtil.getInstance().markHelpShown(mContext, MXRConstant.HELP_TYPE.HELP_05);
                    mContext.showHelpDialog(MXRConstant.HELP_TYPE.HELP_05);
                }
                return;
            case R.id.btn_teach:
                // Starts the activity for this action in a new task, then continues into the back
                // handling.
                Intent intent = new Intent("com.android.activity.MY_ACTION");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                return;
        }
        // Screens opened online go back through responseBackClick; others stop recording, reset
        // parameters and remove the close action.
        if (mContext.mOriginalReadType == MXRConstant.READ_TYPE.ONLINE) {
            mContext.responseBackClick();
        } else {
            stopRecordVideo();
            mContext.MsgResetParameterWhenBack();
            mContext.removeActionCloseGround();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mContext.getHasModel() && mContext.getBookType() == MXRConstant.BOOK_TYPE.ECNU_BOOK) {
            // The old footer's recording is stopped before a new footer replaces it.
            stopRecordVideo();
            // Each orientation removes the other orientation's overlay before building its own, so
            // only one overlay stays in mRootView.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRootView.removeView(newLayoutView);
                initOnLineView();
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRootView.removeView(onLineView);
                initNewLayoutView();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created.
        if (container == null) {
            return null;
        }
        environment = BookParser.getInstance().getEnvironment();
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
        // The root starts invisible.
        mRootView.setVisibility(View.INVISIBLE);
        // Called after mRootView is set; its returned view is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        // With a 360-scene action the scene is allowed and the AR header and footer are hidden.
        if (mContext.has360SceneAction) {
            mContext.canGo360Scene = true;
            hideArViews();
        }
        // Obtained here, so the sensor helpers depend on this method having run.
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment from the download coordinator so progress no longer reaches views
        // being destroyed.
        DownloadCoordinator.getInstance().setProgressCallback(null);
        ARUtil.getInstance().saveTeacherOpen(mContext, false, "");
        if (menuWidget != null) {
            // Cancels the capture widget's record timer along with the view.
            menuWidget.cancelRecordTimer();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastSensorTime;
        // Readings under 50 ms after the last accepted one are dropped and do not update the
        // stored values.
        if (deltaTime < 50) {
            return;
        }
        lastSensorTime = currentTime;
        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];
        float dx = currentX - lastSensorX;
        float dy = currentY - lastSensorY;
        float dz = currentZ - lastSensorZ;
        lastSensorX = currentX;
        lastSensorY = currentY;
        lastSensorZ = currentZ;

        // shake detection
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / deltaTime * 100;
        if (speed >= 35.0) {
            // For this template and track mode a shake behaves like the offline button; otherwise
            // it only closes multimedia.
            if (environment.getTemplateID().equals("12") && environment.getTrackMode().equals("5")) {
                stopRecordVideo();
                mContext.MsgResetLandScapeScanUI();
                mContext.dismissCurrentDialog();
                mContext.responseOfflineClick();
            } else {
                mContext.closeMultimedia();
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pairs with the null callback set in onDestroyView.
        DownloadCoordinator.getInstance().setProgressCallback(this);
    }

    @Override
    public void resetView() {
        super.resetView();
        // Hides the load bar and sets the offline button from click-model-4D mode: shown outside
        // it, hidden inside it.
        progressBar.setVisibility(View.GONE);
        if (!mContext.isClickModel4D()) {
            arOfflineView.setVisibility(View.VISIBLE);
        } else {
            arOfflineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setARHeadView() {
    }

    @Override
    public void setOnLineTrackState(boolean isRecognized) {
    }

    @Override
    public void setOnLineViewEnable(boolean enable) {
        // The enable argument is ignored; every call just closes the menu.
        dismissMenu();
    }

    @Override
    public void setOnlineHeadVisibility(boolean canViewInspire, boolean canViewSave) {
        super.setOnlineHeadVisibility(canViewInspire, canViewSave);
    }

    @Override
    public void setPageNav(int current, ArrayList<Integer> tips) {
        // When the book is not locked and the current page has reached a valid lock page, the back
        // click is triggered: lock page 3 with current page 5 goes back, while a lock index of -1
        // never does.
        int lockPageIndex = mContext.getMarkerIndexByLockPageIndex();
        if(!mContext.getIsLocked() && lockPageIndex >= 0 && lockPageIndex <= current){ // not locked and the current page has reached the lock page
            backView.performClick();
        }else if(tips != null && tips.size() == 0){
        }
    }

    @Override
    public void startNavigationTimer() {
        // Any previous timer is stopped first; the new one fires an empty task after 4000 ms.
        super.stopTimer();
        mNavTimer = new Timer();
        mNavTimer.schedule(new TimerTask() {

            @Override
            public void run() {
            }
        }, 4000);
    }

    @Override
    public void stopOnLineTimer() {
        stopTimer();
    }

    @Override
    public void stopRecordVideo() {
        // Recording is stopped only while the widget's timer runs, with false passed to
        // stopRecord.
        if (menuWidget != null) {
            if (menuWidget.isTimerRunning()) {
                menuWidget.stopRecord(false);
            }
        }
    }
}
