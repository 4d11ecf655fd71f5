/*
 * Runs the online AR reading screen for a hand-drawn book. It inflates a portrait or landscape
 * overlay into mRootView, binds its buttons to inherited fields, and keeps a strip of photo
 * thumbnails in mPhotosLL highlighted and scrolled to the current marker index. On rotation,
 * onConfigurationChanged moves the thumbnails into cacheChildViews, swaps the overlay and
 * reattaches them with square sizing. onClick accepts at most one click per second and sends most
 * actions to mContext as messages; the scan and offline actions finish their work 400 ms later.
 * startNavigationTimer hides the hint and AR head views after FADETIME on the UI thread.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.ScreenUtil;
import com.syviria.dreambook.view.widget.HintOverlayController;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for hand paint online to read mode
 *
 */
public class HandDrawBookOnLineReadFragment extends OnLineReadFragment
        implements View.OnClickListener, IOnLineListener {

    /**
     * Delay in milliseconds before the navigation timer hides the hint overlay and the AR head;
     * each toggleNavigation call starts the delay over.
     */
    private static final int FADETIME = 4000;

    /**
     * Taken from the portrait overlay and handed to HintOverlayController on the first
     * setARHintView call.
     */
    protected View hintView;

    protected HintOverlayController arHintWidget;

    /**
     * Assigned only in inflatePortraitLayout, so it keeps pointing at the most recently inflated
     * portrait strip.
     */
    private HorizontalScrollView photosScrollView;

    /**
     * Assigned only in landscape, and used by setPageNav when mContext.isLandscape() is true.
     */
    private ScrollView verticalPhotosScrollView;

    /**
     * Rebuilt on every orientation switch; the null checks cover calls made before initOnLineView
     * creates it.
     */
    private CaptureGalleryWidget navView;

    /**
     * After a rotation only one of the two overlays is attached to mRootView; the other is removed
     * first.
     */
    private View scanView, portraitLayout, landscapeLayout;

    private View leftHelpView, scanHelpView;

    /**
     * Holds the thumbnails between detachThumbnails and reattachThumbnails; it is cleared at the
     * start of each configuration change.
     */
    private List<View> cacheChildViews = new ArrayList<>();

    /**
     * Time of the last accepted click, used by the one-second filter in onClick.
     */
    private long lastClickTime = 0l;

    public HandDrawBookOnLineReadFragment() {
        // Registers the fragment as its own online listener, so the parent's online callbacks
        // arrive in the overrides below.
        setIOnLineListener(this);
    }

    /**
     * @param orientation the configuration orientation the given layout is built for
     */
    private void setupTopButtons(int orientation, View layout) {
        // Rebinds the inherited top-bar fields to the given layout's views, so after a rotation
        // they refer to the new overlay; share and camera clicks go to the activity, reset and
        // album clicks come to this fragment.
        mShareView = layout.findViewById(R.id.iv_share);
        mShareView.setOnClickListener(mContext);
        mFuWeiView = layout.findViewById(R.id.iv_fuwei);
        mFuWeiView.setOnClickListener(this);
        mARHeadView = layout.findViewById(R.id.fl_ar_head);
        mCameraView = layout.findViewById(R.id.iv_camera);
        mCameraView.setOnClickListener(mContext);
        mAlbumView = (ImageView) layout.findViewById(R.id.iv_album);
        mHasAlbumView = (ImageView) layout.findViewById(R.id.iv_has_album);
        mHasAlbumView.setOnClickListener(this);
        // Portrait clears any rotation on the album icon; landscape forces the camera button
        // visible.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mHasAlbumView.setRotation(0.0f);
        } else {
            mCameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-adds each cached thumbnail to llPhotos in list order, skipping any child with no layout
     * params, so the strip's order is exactly the cache order built by detachThumbnails.
     */
    private void reattachThumbnails(LinearLayout llPhotos, List<View> childs) {
        for (int i = 0; i < childs.size(); i++) {
            ViewGroup textLL = (ViewGroup) childs.get(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textLL.getLayoutParams();
            if (lp != null) {
                // Makes each thumbnail square; a width of 120 gives a height of 120.
                lp.height = lp.width;
                ImageView ivPhotoContent = (ImageView) textLL.findViewById(R.id.iv_photo_content);
                ImageView ivMarkBg = (ImageView) textLL.findViewById(R.id.iv_mark_bg);
                ImageView ivLineFrame = (ImageView) textLL.findViewById(R.id.iv_line_frame);
                TextView textView = (TextView) textLL.findViewById(R.id.tv_photo_selected);
                int padding = (int) getResources().getDimension(R.dimen.login_register_5);
                // Keeps the label height measured in the old layout and pins the label to the
                // bottom, inset by the same padding as the image layers.
                int height = textView.getHeight();
                FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height);
                tvParams.setMargins(padding, padding, padding, padding);
                tvParams.gravity = Gravity.BOTTOM;
                textLL.updateViewLayout(textView, tvParams);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                frameParams.setMargins(padding, padding, padding, padding);
                // The photo, mark background and line frame all fill the cell inside the padding,
                // so they stay stacked on one another.
                textLL.updateViewLayout(ivPhotoContent, frameParams);
                textLL.updateViewLayout(ivMarkBg, frameParams);
                textLL.updateViewLayout(ivLineFrame, frameParams);
                llPhotos.addView(textLL, lp);
            }
        }
    }

    /**
     * isFirst chooses between training the markers and loading them online. Either runs 400 ms
     * after the switch message so that message is handled first.
     */
    private void reloadMarkersAfterSwitch(final boolean isFirst) {
        // Returns to plain online mode with no selection; an index of -1 lets the next
        // clickDefaultButton3D with any position through its inequality check.
        mContext.resetReturnType();
        hideNavView();
        mCurrentImageIndex = -1;
        if (mCurrentPhotoView != null) {
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
        }
        if (mMultiView != null) {
            mMultiView.setVisibility(View.GONE);
        }
        setPaintMode(false);

        mContext.MsgWhenSwitchOnLineToOffline();
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFirst) {
                    mContext.MsgTrainAndLoadBookMarker();
                } else {
                    mContext.MsgOnLineAndLoadBookMarker();
                }
                photosScrollView.scrollTo(
                        0, 0);
            }
        }, 400);
    }

    /**
     * The false branch also disables sharing; the true branch never re-enables it, so callers such
     * as updateShareAndScanViews must do that.
     */
    private void setPaintMode(boolean paintMode) {
        if (paintMode) {
            mContext.setReadType(MXRConstant.READ_TYPE.ONLINE_PAINT);
        } else {
            mContext.setReadType(MXRConstant.READ_TYPE.ONLINE);
            setShareViewEnabled(false);
        }
    }

    /**
     * Inflated with no parent, so the caller must add it to mRootView; it also binds the scan and
     * help views, which landscape inflation never rebinds.
     */
    private void inflatePortraitLayout() {
        portraitLayout = LayoutInflater.from(mContext).inflate(R.layout.fragment_hand_draw_online_layout, null);
        portraitLayout.findViewById(R.id.iv_thumbnail_right).setOnClickListener(this);
        portraitLayout.findViewById(R.id.iv_thumbnail_left).setOnClickListener(this);
        portraitLayout.findViewById(R.id.iv_back).setOnClickListener(this);
        photosScrollView = (HorizontalScrollView) portraitLayout.findViewById(R.id.hsv_photos);
        // mPhotosLL must point at the new strip before reattachThumbnails runs.
        mPhotosLL = (LinearLayout) portraitLayout.findViewById(R.id.ll_photos);
        scanView = portraitLayout.findViewById(R.id.iv_scan);
        scanView.setOnClickListener(this);
        hintView = portraitLayout.findViewById(R.id.fl_hint_view);
        leftHelpView = portraitLayout.findViewById(R.id.iv_left_help);
        leftHelpView.setOnClickListener(this);
        scanHelpView = portraitLayout.findViewById(R.id.iv_scan_help);
        scanHelpView.setOnClickListener(this);
    }

    private void updateNavView(boolean flag) {
        if (navView != null) {
            navView.animateFooter(flag);
        }
    }

    /**
     * Resetting mFlag to true means the next toggleNavigation animates the footer with true.
     */
    private void switchToPortraitLayout() {
        mFlag = true;
        inflatePortraitLayout();
        setupTopButtons(Configuration.ORIENTATION_PORTRAIT, portraitLayout);
        // Must come after setupTopButtons, because setShareViewsVisible uses mFuWeiView and
        // scanView.
        updateShareAndScanViews();
        reattachThumbnails(mPhotosLL, cacheChildViews);
        mRootView.addView(portraitLayout);
        portraitLayout.findViewById(R.id.footer_view);
        navView = new CaptureGalleryWidget(mContext, mRootView, this);
        // Passes the book's screenshot file, built from SCREEN_SHOT_PATH plus the book name, to
        // getNewestBitmap; landscape does the same.
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    private void switchToLandscapeLayout() {
        mFlag = true;
        landscapeLayout = LayoutInflater.from(mContext).inflate(R.layout.new_fragment_hand_draw_online_layout, null);
        landscapeLayout.findViewById(R.id.iv_thumbnail_up).setOnClickListener(this);
        landscapeLayout.findViewById(R.id.iv_thumbnail_down).setOnClickListener(this);
        landscapeLayout.findViewById(R.id.iv_scan).setOnClickListener(this);
        landscapeLayout.findViewById(R.id.iv_back).setOnClickListener(this);
        setupTopButtons(Configuration.ORIENTATION_LANDSCAPE, landscapeLayout);
        verticalPhotosScrollView = (ScrollView) landscapeLayout.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) landscapeLayout.findViewById(R.id.ll_photos);
        reattachThumbnails(mPhotosLL, cacheChildViews);
        mRootView.addView(landscapeLayout);
        // Sets a minimum height of the screen height minus a dimension, so the thumbnail column
        // fills the side of the screen.
        mPhotosLL.setMinimumHeight((int) (ScreenUtil.getScreenHeight(mContext) - getResources().getDimension(R.dimen.login_register_40)));
        // Built like the portrait widget but with an extra true argument.
        navView = new CaptureGalleryWidget(mContext, mRootView, this, true);
        getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
    }

    /**
     * Detach child thumbnails from photosLL to cacheChildViews for reattaching
     * when switching orientation
     */
    private void detachThumbnails() {
        // Inserting each child at index 0 reverses the order: children A, B, C become the cache C,
        // B, A. This is why landscape indexes are mirrored in setPageNav.
        for (int i = 0; i < mPhotosLL.getChildCount(); i++) {
            cacheChildViews.add(0, mPhotosLL.getChildAt(i));
        }
        // Children are removed only after the loop, so getChildAt indexes stay valid while
        // iterating.
        if (mPhotosLL != null && mPhotosLL.getChildCount() > 0) {
            mPhotosLL.removeAllViews();
        }
    }

    /**
     * Asks navView to select its first item, and does nothing before navView exists.
     */
    private void hideNavView() {
        if (navView != null) {
            navView.selectFirstItem();
        }
    }

    /**
     * Ties the share, scan and reset controls to whether the activity currently has a model.
     */
    private void updateShareAndScanViews() {
        if (mContext.getHasModel()) {
            setShareViewEnabled(true);
            setShareViewsVisible(true);
        } else {
            setShareViewEnabled(false);
            setShareViewsVisible(false);
        }
    }

    /**
     *绘本实时AR新手指导
     */
    public void showLeftHelp() {
        leftHelpView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden controls take no layout space.
     */
    public void setShareViewsVisible(boolean visible) {
        if (visible) {
            scanView.setVisibility(View.VISIBLE);
            mFuWeiView.setVisibility(View.VISIBLE);
        } else {
            scanView.setVisibility(View.GONE);
            mFuWeiView.setVisibility(View.GONE);
        }
    }

    public void showScanHelp() {
        scanHelpView.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the fade timer, animates the footer with the current mFlag, then flips it, so
     * successive calls alternate true and false.
     */
    public void toggleNavigation() {
        startNavigationTimer();
        updateNavView(mFlag);
        mFlag = !mFlag;
    }

    @Override
    protected void clickDefaultButton3D(int position) {
        // Repeating the same position is ignored; if setPageNavByMarkerIndex returns false, the
        // index is still stored but no 3D click is sent.
        if (mCurrentImageIndex != position) {
            mCurrentImageIndex = position;
            mContext.resetState();
            boolean flag = setPageNavByMarkerIndex(mCurrentImageIndex);
            if (flag) {
                if (mMultiView != null) {
                    mMultiView.setVisibility(View.GONE);
                }
                mContext.clickDefaultButton3D(mCurrentImageIndex);
            }
        }
    }


    @Override
    public void hideARHintView() {
        if (arHintWidget != null) {
            arHintWidget.hide();
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void initOnLineView() {
        // The first build is always portrait, whatever the current orientation; the book name is
        // set only when it is non-empty.
        inflatePortraitLayout();
        mRootView.addView(portraitLayout);
        navView = new CaptureGalleryWidget(mContext, mRootView,
                this);
        TextView tvBookName = (TextView) portraitLayout.findViewById(R.id.tv_book_name);
        if (tvBookName != null && !TextUtils.isEmpty(mContext.getBookName())) {
            tvBookName.setText(mContext.getBookName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // abs also rejects a click when the clock has moved backwards by less than a second.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 1000) { //recent click is in 1 second
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // The parent handles the click first; the cases below then add this fragment's actions.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                mContext.finish();
                break;
            case R.id.iv_scan:
                // Rescan sequence: stop recording, make sure the back camera is in use, reload
                // markers online, clear the model flag, request portrait, and hide the share
                // controls.
                stopRecordVideo();
                if (!mContext.isBackCamera()) {
                    // switch to back camera
                    mContext.MsgSwitchCamera();
                }
                // rescan
                reloadMarkersAfterSwitch(false);
                mContext.setHasModel(false);
                mContext.MsgChangeToPortrait();
                setShareViewsVisible(false);
                break;
            case R.id.iv_thumbnail_right:
            case R.id.iv_thumbnail_left:
            case R.id.iv_thumbnail_up:
            case R.id.iv_thumbnail_down:
                toggleNavigation();
                break;
            case R.id.iv_left_help:
                leftHelpView.setVisibility(View.GONE);
                // The scan help follows the left help only while the online-scan flag is set;
                // clearing the flag means it appears once.
                if(ARUtil.getInstance().isOnlineScan(mContext)){
                    ARUtil.getInstance().saveOnlineScan(mContext,false);
                    scanHelpView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_scan_help:
                scanHelpView.setVisibility(View.GONE);
                break;
            case R.id.iv_ar_offline:
                stopRecordVideo();
                hideNavView();
                mContext.MsgWhenSwitchOnLineToOffline();
                // After the switch message, enters paint mode, scrolls to the current thumbnail
                // and replays its 3D click; with a per-item width of 150 and index 3, scrollX is
                // 450.
                mRootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPaintMode(true);
                        photosScrollView.scrollTo(
                                mPhotosHSVPerWidth * mCurrentImageIndex, 0);
                        mContext.clickDefaultButton3D(mCurrentImageIndex);
                    }
                }, 400);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the layout for the new orientation, moving the thumbnails over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cleared first, so only the current overlay's children get cached.
        cacheChildViews.clear();
        // The old footer's recording is stopped before a new footer replaces it.
        stopRecordVideo();
        // Orientations other than portrait and landscape leave the current overlay in place.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            detachThumbnails();
            mRootView.removeView(landscapeLayout);
            switchToPortraitLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            detachThumbnails();
            mRootView.removeView(portraitLayout);
            switchToLandscapeLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No container means no view is created.
        if (container == null) {
            return null;
        }
        mRootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_online_content_layout, container, false);
        // The root starts invisible, and super.onCreateView runs only after mRootView is set; its
        // return value is ignored.
        mRootView.setVisibility(View.INVISIBLE);
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        if (navView != null) {
            // Cancels navView's record timer before the parent tears the views down.
            navView.cancelRecordTimer();
        }
        super.onDestroyView();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mContext.dismissCurrentDialog();
        }
    }

    @Override
    public void resetView() {
        super.resetView();
    }

    @Override
    public void setARHeadView() {
        if (mARHeadView != null) {
            // Toggles between VISIBLE and GONE; an INVISIBLE head is left as it is, and the GONE
            // case falls through to default without effect.
            switch (mARHeadView.getVisibility()) {
                case View.VISIBLE:
                    setARHeadViewVisible(false, true);
                    break;
                case View.GONE:
                    setARHeadViewVisible(true, true);
                default:
                    break;
            }
        }
    }

    @Override
    public void setARHintView(Bitmap bitmap, boolean mFirstStart, boolean isDisplayView) {
        // The controller is created once with the bitmap; later calls only update the hint type
        // and display flag, so a new bitmap is ignored.
        if(arHintWidget == null) {
            arHintWidget = new HintOverlayController(mContext, bitmap, hintView,
                    MXRConstant.HINT_TYPE.HAND_DRAW_BOOK, isDisplayView);
        } else {
            arHintWidget.setHintType(MXRConstant.HINT_TYPE.HAND_DRAW_BOOK, isDisplayView);
        }
    }

    @Override
    public void setImageIndex4Active() {
        // Only runs when the index is inside mPhotos. It then replaces the photo position with
        // that photo's marker index, which drives the scroll; for example, position 1 with marker
        // 4 scrolls to 4 times mPhotosHSVPerWidth.
        if (mPhotos != null && mCurrentImageIndex >= 0 && mPhotos.size() > mCurrentImageIndex) {
            mCurrentImageIndex = mPhotos.get(mCurrentImageIndex).getMarkerIndex();
            photosScrollView.scrollTo(
                    mPhotosHSVPerWidth * mCurrentImageIndex, 0);
            if (mMultiView != null) {
                mMultiView.setVisibility(View.GONE);
            }
            setPageNavByMarkerIndex(mCurrentImageIndex);
            // The 3D content is re-triggered only in paint mode.
            if (mContext.getReadType() == MXRConstant.READ_TYPE.ONLINE_PAINT) {
                mContext.clickDefaultButton3D(mCurrentImageIndex);
            }
        }
    }

    @Override
    public void setImageIndex4Inactive() {
        // Resets the selection to the first page and scrolls the strip back to its start.
        mCurrentImageIndex = 0;
        photosScrollView.scrollTo(0, 0);
        setPageNavByMarkerIndex(mCurrentImageIndex);
    }

    @Override
    public void setOnLineTrackState(boolean state) {
    }

    @Override
    public void setOnLineViewEnable(boolean b) {
    }

    @Override
    public void setPageNav(int position, ArrayList<Integer> listPoints) {
        super.setPageNav(position, listPoints);
        if(mPhotosLL == null){
            return;
        }
        if(mContext instanceof BaseARActivity){
            mContext.statisticsHotPointClick("model");
        }
        // A position equal to the child count passes this check; getChildAt then returns null and
        // the null check below skips the highlighting.
        if(position > mPhotosLL.getChildCount()){
            return;
        }
        mCurrentImageIndex = position;
        int viewIndex = mCurrentImageIndex;
        // The landscape strip holds the reversed order, so the index is mirrored: with 5 photos,
        // index 1 maps to view 3.
        if (mContext.isLandscape()) {
            viewIndex = mPhotos.size() - mCurrentImageIndex - 1;
        }
        ViewGroup child = (ViewGroup) mPhotosLL
                .getChildAt(viewIndex);
        // Removes the pressed background and line frame from the previous selection before marking
        // the new one.
        if (mCurrentPhotoView != null) {
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
            ViewGroup textLL = (ViewGroup) mCurrentPhotoView.getParent();
            ImageView ivLineFrame = (ImageView) textLL.findViewById(R.id.iv_line_frame);
            ivLineFrame.setVisibility(View.GONE);
        }
        if (child != null && child.getChildCount() > 0) {
            mCurrentPhotoView = (TextView) child.findViewById(R.id.tv_photo_selected);
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
            ImageView ivLineFrame = (ImageView) child.findViewById(R.id.iv_line_frame);
            ivLineFrame.setVisibility(View.VISIBLE);
            if (mContext.isLandscape()) {
                // Aligns the bottom of the selected cell with the bottom of the viewport: a height
                // of 100, view index 3 and a viewport of 250 give 400 - 250 = 150.
                verticalPhotosScrollView.scrollTo(0, child.getHeight() * (viewIndex + 1) - verticalPhotosScrollView.getHeight());
            } else {
                // Portrait scrolls so that the selected cell's left edge is at the left of the
                // strip.
                photosScrollView.scrollTo(
                        child.getWidth() * viewIndex, 0);
            }
        }
    }

    @Override
    public void startNavigationTimer() {
        // Cancels any earlier timer, so only one fade is ever pending. TimerTask runs on the
        // timer's own thread, which is why the view changes are posted with runOnUiThread.
        stopTimer();
        mNavTimer = new Timer();
        mNavTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideARHintView();
                                setARHeadViewVisible(false, true);
                            }
                        });
                    }
                }, FADETIME);
    }

    @Override
    public void stopOnLineTimer() {
    }

    @Override
    public void stopRecordVideo() {
        // Stops recording only while navView's record timer is running, passing false to
        // stopRecord.
        if (navView != null && navView.isTimerRunning()) {
            navView.stopRecord(false);
        }
    }

}
