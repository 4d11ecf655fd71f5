/*
 * Runs an AR reading screen with a strip of photo thumbnails, a toolbar, help overlays and a
 * capture footer widget, and rebuilds the screen when orientation changes to portrait or
 * landscape. Portrait shows the strip in a horizontal scroll; landscape shows it in a vertical
 * scroll with the order reversed. On rotation the existing thumbnail views are detached into a
 * cache, the old layout is removed, a new one is inflated and the cached views are added to its
 * strip. Thumbnail arrow clicks toggle the footer and post a handler message that polls every 50
 * ms until the strip has a height, then asks the host to set navigation for the current index.
 * setPageNav highlights the chosen thumbnail, scrolls it into view and, if its mark badge is
 * showing, hides it and records a flag in the book's JSON store.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.ScreenUtil;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Card4DRocketOnlineReadFragment extends OnLineReadFragment
        implements View.OnClickListener, IOnLineListener {
    /**
     * verticalScroll is assigned only by the landscape layout, and horizontalScroll only by the
     * portrait layout.
     */
    private ScrollView verticalScroll;
    private HorizontalScrollView horizontalScroll;
    private ImageView thumbnailRight, thumbnailLeft, markBgView;
    private View portraitLayout, landscapeLayout, shareView, scanHelpView, leftHelpView;
    private CaptureGalleryWidget trackHelper;
    /**
     * Holds thumbnail views taken off the old strip during a rotation so layoutPhotos can add the
     * same views to the new strip.
     */
    private List<View> photoViewCache = new ArrayList<>();
    /**
     * Time of the last accepted click, used for the one-second debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Side length of the last thumbnail made square in layoutPhotos.
     */
    private int photoSize = 0;

    /**
     * Milliseconds between layout polls; refreshMessage is the only message code the handler
     * reacts to.
     */
    private final int retryDelay = 50;
    private final int refreshMessage = 1;
    /**
     * The no-argument Handler uses the Looper of the thread that creates the fragment.
     */
    private Handler navHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == refreshMessage) {
                // Retry until the photo strip has been laid out
                if (mPhotosLL.getHeight() == 0){
                    navHandler.sendEmptyMessageDelayed(refreshMessage, retryDelay);
                } else {
                    // Uses mCurrentImageIndex as it stands when the message is handled, not when
                    // it was posted.
                    mContext.setPageNavByMarkerIndex(mCurrentImageIndex);
                }
            }
        }
    };

    public Card4DRocketOnlineReadFragment() {
        // Registers this fragment as its own IOnLineListener, so the base class calls the
        // overrides below.
        this.setIOnLineListener(this);
    }

    @Override
    public void onClick(View v) {
        // The absolute difference drops any click within 1000 ms of the last accepted one, even if
        // the clock moved backwards; for example, clicks at 10000 and 10600 ms accept only the
        // first.
        if (v == null || Math.abs(System.currentTimeMillis() - lastClickTime) < 1000)
            return;
        lastClickTime = System.currentTimeMillis();

        // The base class handles the click first; the ids below are then handled here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.iv_back:
                // Recording is stopped before the screen can be left.
                stopRecordVideo();
                // With mCustomBookScanList positive, the screen finishes only if hasShowShareText
                // is already set; otherwise the share animation runs on shareView instead.
                if (mContext.mCustomBookScanList > 0) {
                    if (mContext.hasShowShareText) {
                        mContext.finish();
                    } else {
                        mContext.operaCustomShareAnim(shareView);
                    }
                } else {
                    // More than five photos shows a back-confirmation dialog instead of finishing
                    // at once.
                    if (mPhotos.size() > 5)
                        mContext.showBaikeBackCtrlViewDialog();
                    else
                        mContext.finish();
                }
                break;
            case R.id.iv_thumbnail_left:
            case R.id.iv_thumbnail_right:
            case R.id.iv_thumbnail_down:
            case R.id.iv_thumbnail_up:
                // All four arrows behave alike: they toggle the footer and schedule a refresh
                // without changing the index here.
                scheduleNavRefresh();
                break;
            case R.id.iv_left_help:
                leftHelpView.setVisibility(View.GONE);
                break;
            case R.id.iv_scan_help:
                scanHelpView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The cache is cleared so it holds only views from the layout being replaced, and a
        // pending refresh is dropped so it can't act on the old strip.
        photoViewCache.clear();
        navHandler.removeMessages(refreshMessage);
        // The old footer's recording is stopped before a new footer replaces it.
        stopRecordVideo();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Detaching has to come first, while mPhotosLL still points at the old strip; a view
            // that still has a parent can't be added to the new one.
            detachPhotoViews();
            mRootView.removeView(landscapeLayout);
            showPortraitLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            detachPhotoViews();
            mRootView.removeView(portraitLayout);
            showLandscapeLayout();
        }
    }

    @Override
    public void setPageNav(int pageIndex, ArrayList<Integer> imageIndexs) {
        super.setPageNav(pageIndex, imageIndexs);
        // An index at or past the child count has no thumbnail, so the method stops here.
        if (mPhotosLL == null || pageIndex >= mPhotosLL.getChildCount())
            return;

        // The index is stored only after the bounds check passes.
        this.mCurrentImageIndex = pageIndex;
        // The bitmap is looked up by the logical index, not by the view position computed below.
        CustomBitmap customBitmap = mContext.getPhotos().get(mCurrentImageIndex);
        int currentPhotoViewIndex = mCurrentImageIndex;
        if (mContext.isLandscape()) {
            // Landscape lists thumbnails in reverse, so with 6 photos index 1 maps to child 4.
            currentPhotoViewIndex = mPhotos.size() - mCurrentImageIndex - 1;
        }
        ViewGroup photoContainer = (ViewGroup) mPhotosLL.getChildAt(currentPhotoViewIndex);
        // Clears the highlight and frame on the previously selected thumbnail before selecting the
        // new one.
        if (mCurrentPhotoView != null) {
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
            ((ViewGroup) mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame).setVisibility(View.GONE);
        }
        // A missing or empty container leaves no thumbnail selected, since the old highlight was
        // already cleared.
        if (photoContainer == null || photoContainer.getChildCount() <= 0)
            return;

        mCurrentPhotoView = (TextView) photoContainer.findViewById(R.id.tv_photo_selected);
        mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
        photoContainer.findViewById(R.id.iv_line_frame).setVisibility(View.VISIBLE);

        if (mContext.isLandscape()) {
            // Aligns the bottom of the selected item with the bottom of the viewport; with child
            // 4, item height 100 and viewport 300, it scrolls to 200.
            verticalScroll.scrollTo(0, (currentPhotoViewIndex + 1) * photoContainer.getHeight()
                    - verticalScroll.getHeight());
        } else {
            // Puts the selected item at the left edge; index 3 with width 120 scrolls to 360.
            horizontalScroll.scrollTo(currentPhotoViewIndex * photoContainer.getWidth(), 0);
        }

        markBgView = (ImageView) photoContainer.findViewById(R.id.iv_mark_bg);
        if (markBgView.getVisibility() == View.VISIBLE) {
            markBgView.setVisibility(View.GONE);
            // The flag is stored under the photo's page index, so a hidden badge stays recorded
            // for that page.
            BookJsonStore.getInstance().markFlag(
                    ARUtil.getInstance().getBookstoreJsonPath(mContext.getGUID()),
                    customBitmap.getPageIndex());
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void initOnLineView() {
        // The screen always starts in the portrait layout.
        inflatePortraitLayout();
        bindToolbar(1, portraitLayout);
        mRootView.addView(portraitLayout);
        // The capture widget is built over the root view and is replaced each time a layout is
        // shown.
        trackHelper = new CaptureGalleryWidget(mContext, mRootView, this);
    }

    /**
     * oriention 1 is passed for portrait and 2 for landscape; share and camera clicks go to the
     * host activity, the others to this fragment.
     */
    private void bindToolbar(int oriention, View layout) {
        View backView = layout.findViewById(R.id.iv_share);
        backView.setOnClickListener(mContext);
        layout.findViewById(R.id.iv_fuwei).setOnClickListener(this);

        mAlbumView = (ImageView) layout.findViewById(R.id.iv_album);
        mHasAlbumView = (ImageView) layout.findViewById(R.id.iv_has_album);
        mHasAlbumView.setOnClickListener(this);
        mCameraView = layout.findViewById(R.id.iv_camera);
        mCameraView.setOnClickListener(mContext);

        if (oriention == 1) {
            mHasAlbumView.setRotation(0);
        } else {
            mCameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds each cached view that has LayoutParams to rootView, first making it square and giving
     * its inner views equal margins; views without LayoutParams are skipped.
     */
    private void layoutPhotos(LinearLayout rootView, List<View> cacheViews) {
        for (int i = 0; i < cacheViews.size(); i++) {
            ViewGroup photoView = (ViewGroup) cacheViews.get(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoView
                    .getLayoutParams();
            if (params != null) {
                // Height is set equal to width, so a 200-pixel-wide thumbnail becomes 200 by 200.
                params.height = params.width;
                photoSize = params.height;

                ImageView photoContent = (ImageView) photoView.findViewById(R.id.iv_photo_content);
                ImageView markBg = (ImageView) photoView.findViewById(R.id.iv_mark_bg);
                ImageView lineFrameView = (ImageView) photoView
                        .findViewById(R.id.iv_line_frame);
                TextView selectedMark = (TextView) photoView.findViewById(R.id.tv_photo_selected);

                int margin = (int) getResources().getDimension(R.dimen.login_register_5);
                // Reuses the label's current measured height, so the label keeps the pixel height
                // it had in the previous layout.
                int height = selectedMark.getHeight();
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height);
                textParams.setMargins(margin, margin, margin, margin);
                textParams.gravity = Gravity.BOTTOM;
                photoView.updateViewLayout(selectedMark, textParams);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageParams.setMargins(margin, margin, margin, margin);
                photoView.updateViewLayout(photoContent, imageParams);
                photoView.updateViewLayout(markBg, imageParams);
                photoView.updateViewLayout(lineFrameView, imageParams);
                rootView.addView(photoView, params);
            }
        }
    }

    /**
     * Inserting each child at position 0 reverses the order: children A, B, C become cache C, B,
     * A. This reversal is why landscape indexes are mirrored in setPageNav.
     */
    private void detachPhotoViews() {
        for (int i = 0; i < mPhotosLL.getChildCount(); i++) {
            photoViewCache.add(0, mPhotosLL.getChildAt(i));
        }

        if (mPhotosLL != null && mPhotosLL.getChildCount() > 0) {
            mPhotosLL.removeAllViews();
        }
    }

    /**
     * Does nothing in this screen; the same holds for setOnLineTrackState and setOnLineViewEnable.
     */
    @Override
    public void stopOnLineTimer() {
    }

    @Override
    public void setOnLineTrackState(boolean isTracking) {
    }

    @Override
    public void setARHeadView() {
        if (mARHeadView == null)
            return;

        // Toggles between GONE and VISIBLE; an INVISIBLE head view is left as it is.
        switch (mARHeadView.getVisibility()) {
            case View.GONE:
                setARHeadViewVisible(true, true);
                break;
            case View.VISIBLE:
                setARHeadViewVisible(false, true);
                break;
        }
    }

    @Override
    public void setImageIndex4Inactive() {
        // Returns to the first photo and scrolls the horizontal strip back to its start.
        mCurrentImageIndex = 0;
        horizontalScroll.scrollTo(0, 0);
        setPageNavByMarkerIndex(mCurrentImageIndex);
    }

    @Override
    public void stopRecordVideo() {
        // Stops only while the widget reports its timer is running.
        if (trackHelper != null && trackHelper.isTimerRunning()) {
            trackHelper.stopRecord(false);
        }
    }

    @Override
    public void setOnLineViewEnable(boolean isEnable) {
    }

    private void showPortraitLayout() {
        // Setting mFlag makes the next toggleTrack call animateFooter(true).
        mFlag = true;
        inflatePortraitLayout();
        bindToolbar(1, portraitLayout);
        // Cached views are added to the new strip before the layout is attached to the root.
        layoutPhotos(mPhotosLL, photoViewCache);
        mRootView.addView(portraitLayout);
        trackHelper = new CaptureGalleryWidget(mContext, mRootView, this);
        // Loads the newest bitmap from this book's screenshot folder.
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    private void showLandscapeLayout() {
        mFlag = true;
        landscapeLayout = LayoutInflater.from(mContext).inflate(
                R.layout.new_fragment_card_4d_dabaike_online_layout, null);
        landscapeLayout.findViewById(R.id.iv_thumbnail_up).setOnClickListener(this);
        landscapeLayout.findViewById(R.id.iv_thumbnail_down).setOnClickListener(this);
        bindToolbar(2, landscapeLayout);
        mARHeadView = landscapeLayout.findViewById(R.id.fl_ar_head);
        mARBottomView = landscapeLayout.findViewById(R.id.fl_parent_view);
        landscapeLayout.findViewById(R.id.iv_back).setOnClickListener(this);

        // In the landscape layout the hsv_photos id refers to a vertical ScrollView.
        verticalScroll = (ScrollView) landscapeLayout.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) landscapeLayout.findViewById(R.id.ll_photos);
        layoutPhotos(mPhotosLL, photoViewCache);

        mRootView.addView(landscapeLayout);

        // The strip is at least the screen height minus a dimension resource, so it fills most of
        // the height even with few photos.
        mPhotosLL.setMinimumHeight((int) (ScreenUtil.getScreenHeight(mContext) - getResources().getDimension(
                R.dimen.login_register_40)));

        // This capture widget is built with an extra true argument, unlike the portrait one.
        trackHelper = new CaptureGalleryWidget(mContext, mRootView, this, true);
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    /**
     * Inflates the portrait layout and points horizontalScroll, mPhotosLL and the help views at
     * it; used both at first setup and after rotation.
     */
    private void inflatePortraitLayout() {
        portraitLayout = LayoutInflater.from(mContext).inflate(
                R.layout.fragment_card_4d_dabaike_online_layout, null);
        thumbnailLeft = (ImageView) portraitLayout.findViewById(R.id.iv_thumbnail_left);
        thumbnailLeft.setOnClickListener(this);
        thumbnailRight = (ImageView) portraitLayout.findViewById(R.id.iv_thumbnail_right);
        thumbnailRight.setOnClickListener(this);
        View backView = portraitLayout.findViewById(R.id.iv_back);
        shareView = portraitLayout.findViewById(R.id.iv_share);
        backView.setOnClickListener(this);

        horizontalScroll = (HorizontalScrollView) portraitLayout.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) portraitLayout.findViewById(R.id.ll_photos);

        leftHelpView = portraitLayout.findViewById(R.id.iv_left_help);
        leftHelpView.setOnClickListener(this);

        scanHelpView = portraitLayout.findViewById(R.id.iv_scan_help);
        scanHelpView.setOnClickListener(this);
    }

    @Override
    public void startNavigationTimer() {
        // The base stopTimer runs before mNavTimer is replaced with a new Timer.
        super.stopTimer();
        mNavTimer = new Timer();
        // Fires once after 4000 ms on the Timer's background thread, so the head view is hidden
        // through runOnUiThread.
        mNavTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setARHeadViewVisible(false, true);
                    }
                });
            }
        }, 4000);
    }

    private void toggleTrack() {
        // Passes the current flag and then flips it, so calls alternate: with mFlag true the
        // footer animates with true and the next call uses false.
        setTrackEnabled(mFlag);
        mFlag = !mFlag;
    }

    private void setTrackEnabled(boolean enable) {
        if (trackHelper != null){
            trackHelper.animateFooter(enable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment creates no view.
        if (container == null) {
            return null;
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout,
                container, false);
        // The root is inflated without being attached and starts INVISIBLE; it is assigned before
        // the base onCreateView runs.
        mRootView.setVisibility(View.INVISIBLE);
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Cancels the recording timer and any pending refresh before the views go away, so neither
        // touches a destroyed view.
        if (trackHelper != null)
            trackHelper.cancelRecordTimer();
        navHandler.removeMessages(refreshMessage);
        super.onDestroyView();
    }

    public void showLeftHelp() {
        leftHelpView.setVisibility(View.VISIBLE);
    }

    public void playMarkerAudio(boolean updateView) {
        Marker marker = mContext.getMarkerByIndex(mCurrentImageIndex);
        if (marker == null)
            return;
        Button3D button = ARUtil.getInstance().getButton3D(mContext.getEvents(),
                "DE_EVENT_TRACKED+" + marker.getMarkerID());
        if (button != null) {
            BaseAction action = ARUtil.getInstance().getAudioAction(mContext.getEvents(),
                    button);
            // Plays only actions that are Audio; with updateView set, the host is told of the
            // marker change before playback.
            if (action != null && action instanceof Audio) {
                if (updateView) {
                    mContext.MsgBaiKeBookOtherMarkerChanged(mCurrentImageIndex);
                }
                mContext.playAudio((Audio) action);
            }
        }
    }

    /**
     * Public entry point used by the thumbnail arrows: it toggles the footer, then starts the
     * layout poll.
     */
    public void scheduleNavRefresh() {
        toggleTrack();
        navHandler.sendEmptyMessageDelayed(refreshMessage, retryDelay);
    }
}
