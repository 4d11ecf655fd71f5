/*
 * Drives the DIY-book reading screen on top of the shared offline reader. initViews wires the
 * toolbar; when the book has no pages, it shows only the add-page entry and greys out delete and
 * upload. Adding a page inserts its view after the current one and moves the selection there.
 * Deleting removes the store entries, the per-key files, the photo and its view in that order,
 * then renumbers the strip. The delete and upload controls are enabled or dimmed from the page
 * count and current index at each step, and the reading position is read from reading_log.json
 * after creation and written back in onDestroyView.
 */
package com.syviria.dreambook.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.DIYUploadActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadIndexStore;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.FaceRecordView;
import com.syviria.dreambook.view.widget.ZoomableViewGroup;

import java.io.File;

/**
 * DIY-book reader that lets pages be added, replaced, deleted and uploaded. mBookPhotos and the
 * children of mPhotosContainer are kept index-aligned, and currentIndex addresses both.
 */
public class DIYBookOffLineReadFragment extends OffLineReadFragment
        implements Animator.AnimatorListener, View.OnClickListener, ZoomableViewGroup.ZoomListener {
    /**
     * Appended to the book path to form the file that holds the last read index; onCreateView
     * reads it and onDestroyView writes it.
     */
    private final String readingLogPath = "/reading_log.json";
    protected View defaultLayout = null;
    protected View customLayout = null;
    protected RelativeLayout operationLayout = null;
    private View uploadView;
    private View replaceView;
    private FrameLayout faceRecordParent = null;
    private FaceRecordView faceRecordView = null;
    private CustomMarker currentCustomMarker = null;
    private LinearLayout addDelLayout = null;
    // 添加页面元素
    private FrameLayout addPageView = null;
    private ImageView addView = null;
    private ImageView deleteView = null;
    /**
     * Set true by the add button and false by replace on a non-first page, and exposed through
     * isAddingImage() to tell adding apart from replacing.
     */
    private boolean isAddingImage = false;

    /**
     * 更新每页的标签和序号，第一页不显示序号
     */
    private void updatePageLabels() {
        // Each strip child is cast to a ViewGroup whose first child is the image and second the
        // label. The image tag becomes its position, so tags stay in step after inserts and
        // deletes.
        int childCount = mPhotosContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup v = (ViewGroup) mPhotosContainer.getChildAt(i);
            ((ImageView) v.getChildAt(0)).setTag(i);

            TextView textView = (TextView) v.getChildAt(1);
            textView.setText(String.valueOf(i));
            if (i == 0) {
                // Only index 0 has its label hidden; the loop never sets visibility for any other
                // index.
                textView.setVisibility(View.GONE);
            }
        }
    }

    private void deleteCurrentKeyFiles() {
        // Removes the JSON file named after the current key in the custom-button directory and the
        // directory of that name under the book path, so getCurrentKey() must still name the page
        // being deleted.
        FileUtils.deleteFilePath(ARUtil.getInstance().getCustomBtnDir(activity.getBookPath()) + getCurrentKey() + ".json");
        FileUtils.removeDirectory(activity.getBookPath() + File.separator + getCurrentKey());
    }

    @Override
    public void onZoomChanged(float scale) {
        // Zooming in past 1.0 closes the UGC menu, while edit mode is left on any scale change
        // through exitEditIfNeeded.
        if (scale > 1.0f) dismissUgcMenu();

        exitEditIfNeeded();
    }

    @Override
    public void onMarkerInfo(float x, float y, String path) {
        // faceRecordView is only created in initViews, so a marker report before that does
        // nothing.
        if (faceRecordView != null) {
            faceRecordParent.setVisibility(View.VISIBLE);
            faceRecordView.showFaceRecordAt(x, y);
            faceRecordView.playVideo(path);
        }
    }

    protected void initViews(View root) {
        defaultLayout = root.findViewById(R.id.ll_default);
        customLayout = root.findViewById(R.id.ll_custom);
        defaultLayout.setOnClickListener(this);
        customLayout.setOnClickListener(this);

        operationLayout = (RelativeLayout) root.findViewById(R.id.rl_operation);
        root.findViewById(R.id.iv_back).setOnClickListener(this);
        faceRecordParent = (FrameLayout) root.findViewById(R.id.fl_face_record_parent);
        faceRecordView = new FaceRecordView(activity, faceRecordParent, viewSize);
        uploadView = root.findViewById(R.id.iv_upload);
        replaceView = root.findViewById(R.id.iv_replace);
        spareView = root.findViewById(R.id.iv_explore);
        deleteView = (ImageView) root.findViewById(R.id.iv_delete);
        addView = (ImageView) root.findViewById(R.id.iv_add);
        deleteView.setOnClickListener(this);
        addView.setOnClickListener(this);
        uploadView.setOnClickListener(this);
        replaceView.setOnClickListener(this);
        spareView.setOnClickListener(this);
        spareView.setVisibility(View.GONE);

        mReadThroughBtn.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        uploadView.setVisibility(View.VISIBLE);
        replaceView.setVisibility(View.VISIBLE);

        shareButton.setVisibility(View.GONE);

        // Casts the footer's params to FrameLayout.LayoutParams, so footerView must sit in a
        // FrameLayout; its left and right margins come from two dimension resources.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) footerView.getLayoutParams();
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.login_register_5), 0,
                getResources().getDimensionPixelSize(R.dimen.login_register_96), 0);
        footerView.setLayoutParams(lp);

        addDelLayout = (LinearLayout) root.findViewById(R.id.ll_add_del);
        addPageView = (FrameLayout) root.findViewById(R.id.fl_add_page);
        addDelLayout.setVisibility(View.VISIBLE);
        addPageView.setOnClickListener(this);


        // An empty book offers only the add-page entry: delete and upload are made unclickable and
        // dimmed to half alpha, and the close tooltip is hidden.
        if (mBookPhotos.size() == 0) {
            addPageView.setVisibility(View.VISIBLE);
            deleteView.setClickable(false);
            deleteView.setAlpha(0.5f);
            uploadView.setClickable(false);
            uploadView.setAlpha(0.5f);
            closeTooltipParent.setVisibility(View.GONE);
        } else {
            // With pages present, edit mode is toggled 300 ms later through a Handler on the
            // current thread rather than immediately.
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              toggleEditMode();
                                          }
                                      }
                    , 300);
        }
        if (addPageIcon != null) {
            addPageIcon.setVisibility(View.INVISIBLE);
        }
        if (addPageButton != null) {
            addPageButton.setVisibility(View.INVISIBLE);
        }
        rubbishView.setVisibility(View.GONE);
        shareBalloon.setVisibility(View.GONE);
        addBalloon.setVisibility(View.GONE);
    }

    @Override
    public void applyLayoutParams(FrameLayout.LayoutParams lp) {
        if (faceRecordParent != null) {
            faceRecordParent.setLayoutParams(lp);
        }
    }

    public void addPage(CustomBitmap data) {
        // Increments first so the new view lands right after the previously current page: with
        // currentIndex 2, the page is inserted at 3 and becomes current.
        currentIndex++;//添加成功后，执行自增；
        ViewGroup photo = (ViewGroup) createPhotoView(data);
        mPhotosContainer.addView(photo, currentIndex);
        // Delete and upload are enabled only once there is more than one page, matching the upload
        // rule in deleteAddPage and onCreateView.
        if (mBookPhotos.size() > 1) {
            deleteView.setClickable(true);
            deleteView.setAlpha(1F);
            uploadView.setClickable(true);
            uploadView.setAlpha(1f);
            closeTooltipParent.setVisibility(View.VISIBLE);
        }
        // Clears the shown overlays before loading the background of the marker at the new index,
        // if there is one.
        clearContainers();
        Marker marker = activity.getMarkerByIndex(currentIndex);
        if (marker != null) {
            loadBackground(marker.getPath(), true);
        }

        // Restores the previous selection's label and item colours before marking the inserted
        // photo as selected.
        if (selectedLabel != null) {
            selectedLabel.setBackgroundResource(R.color.book_percent_bg);
        }
        if (selectedItem != null) {
            selectedItem.setBackgroundResource(R.color.transparent);
        }
        if (photo != null && photo.getChildCount() > 0) {
            selectedLabel = (TextView) photo.findViewById(R.id.tv_photo_selected);
            selectedLabel.setBackgroundResource(R.color.blue);
            selectedItem = photo;
            selectedItem.setBackgroundResource(R.color.diy_select_color);
        }

        // Scrolling is posted so it runs after this call returns, with the new child in the
        // container; the x offset is pageWidth times the index, e.g. 3 * pageWidth for index 3.
        mScrollViewPhotos.post(new Runnable() {
            @Override
            public void run() {
                mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
            }
        });
        // Renumbers every label, since each page after the insert point shifted by one.
        updatePageLabels();
    }

    @Override
    public void onPathSelected(String path) {

    }

    /**
     * 更新页图片
     */
    public void updatePageImage(String buttonData, String path, boolean currentPage) {
        // With currentPage true, the thumbnail of the first strip child is updated and the
        // background is reloaded only when currentIndex is 0. With false, the marker at
        // currentIndex is rewritten in the store, page markers are reloaded and the selected
        // item's thumbnail is updated.
        ImageView photoContent;
        if (currentPage) {//当前页
            if (currentIndex == 0) {//只有第一页的时候才需要去更新背景图片
                Marker marker = activity.getMarkerByIndex(currentIndex);
                if (marker != null) {
                    loadBackground(marker.getPath(), true);
                }
            }
            // Uses child 0 whatever currentIndex is.
            ViewGroup layout = (ViewGroup) mPhotosContainer.getChildAt(0);
            photoContent = (ImageView)layout.findViewById(R.id.iv_photo_content);
        }else {
            BookJsonStore.getInstance().replacePageMarker(buttonData, path, currentIndex);
            activity.setPageMarkers();
            Marker marker = activity.getMarkerByIndex(currentIndex);
            if (marker != null) {
                loadBackground(marker.getPath(), true);
            }
            // Relies on selectedItem pointing at the current page's view.
            photoContent = (ImageView) selectedItem.findViewById(R.id.iv_photo_content);
        }
        // The bitmap is loaded from path in both branches and set on whichever thumbnail was
        // picked.
        Bitmap bitmap = ARUtil.getInstance().loadBitmap(path);
        photoContent.setImageBitmap(bitmap);
    }

    @Override
    public void onEditModeChanged(boolean isEdit) {
        if (faceRecordView != null) {
            faceRecordView.stopVideo(isEdit);
        }
    }

    @Override
    public void flipPrevious() {
        super.flipPrevious();
    }

    @Override
    protected void onPageShown(int currentPageIndex) {
        // Reset on each page change so a marker from the previous page is not kept.
        currentCustomMarker = null;
        if (customMarkers != null && customMarkers.size() > 0) {
            for (CustomMarker marker : customMarkers.getCustomMarkers()) {
                // Takes the first custom marker on the mapped page and resets its add index to 0.
                // currentCustomMarker stays null when no marker matches.
                if (marker != null && marker.getPageIndex() == getPageIndexForMarker(currentPageIndex)) {
                    marker.setCurrentAddPageIndex(0);
                    currentCustomMarker = marker;
                    // The matched marker takes the button manager's directory as its UGC JSON
                    // folder.
                    currentCustomMarker.setUGCJsonFolder(buttonManager.getDirPath());
                    break;
                }
            }
        }
    }

    public void onFooterHide() {
        if (addDelLayout != null) {
            // Plays the bottom-in animator on the add/delete bar with this fragment as listener,
            // so onAnimationEnd settles its visibility afterwards.
            ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, R.animator.offline_footer_bottom_in_animator);
            animator.addListener(this);
            animator.setTarget(addDelLayout);
            animator.start();
        }
    }

    public void showBookName(String bookName) {
        bookNameView.setText(bookName);
    }

    @Override
    protected void onOverlayChanged(boolean isOverlay) {

    }

    @Override
    public void flipNext() {
        super.flipNext();
    }

    @Override
    public void setAddEnabled(boolean enabled) {

    }

    public void onFooterShow() {
        if (addDelLayout != null) {
            // Same as onFooterHide, but with the bottom-out animator.
            ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, R.animator.offline_footer_bottom_out_animator);
            animator.addListener(this);
            animator.setTarget(addDelLayout);
            animator.start();
        }
    }

    @Override
    protected int getCurrentPosition() {
        return currentIndex;
    }

    @Override
    protected String getCurrentKey() {
        return super.getCurrentKey();
    }

    /**
     * Removes the current page from the marker config, the per-page files, mBookPhotos and the
     * strip, then picks the new current page and updates the controls.
     */
    @Override
    public void deleteAddPage() {

        //删除索引对应的标注信息
        BookJsonStore.getInstance().removeMarkerPage(activity, activity.getBookPath()
                + MXRConstant.MARKER_CONFIG_PATH, activity.getPageIndexByCurrentImageIndex(currentIndex), currentIndex);
        // The store entries and the per-key files are removed while currentIndex and
        // getCurrentKey() still point at the page being deleted. They must run before mBookPhotos and
        // mPhotosContainer shrink.
        BookJsonStore.getInstance().clearPageMarker(activity.getBookPath() + MXRConstant.MARKER_CONFIG_PATH, currentIndex);
        deleteCurrentKeyFiles();

        // An index past the end skips the list and view removal, so only the store entries and
        // files are cleared.
        if (mBookPhotos != null && currentIndex < mBookPhotos.size()) {
            mBookPhotos.remove(currentIndex);
            mPhotosContainer.removeViewAt(currentIndex);

            // Runs after the removal, so the size is the new one. A deleted last page makes the new
            // last page current: with 5 pages and currentIndex 4, 4 remain, so the index becomes 3.
            if (mBookPhotos.size() == currentIndex) {
                currentIndex = mBookPhotos.size() - 1;
            }

        }

        // Page markers are reloaded after the list shrinks, so they are rebuilt from the remaining
        // pages.
        activity.setPageMarkers();
        // Deleting the only page returns to the same empty-book state that initViews builds.
        if (mBookPhotos.size() == 0) {
            addPageView.setVisibility(View.VISIBLE);
            deleteView.setClickable(false);
            deleteView.setAlpha(0.5f);
            uploadView.setClickable(false);
            uploadView.setAlpha(0.5f);
            closeTooltipParent.setVisibility(View.GONE);
        } else {
            updatePageLabels();
            // showCurrentPage also re-evaluates delete for the new index; the page view is
            // refreshed only when it returns true.
            if (showCurrentPage()) {
                refreshPageView();
            }
        }

        // Upload needs at least two pages; this runs after the branch above, so a single remaining
        // page dims upload too.
        if (mBookPhotos.size() <= 1) {
            uploadView.setClickable(false);
            uploadView.setAlpha(0.5f);
        }
    }

    /**
     * 显示当前页
     */
    @Override
    protected boolean showCurrentPage() {
        if (currentIndex == 0) {//页码是0，不能删除
            deleteView.setClickable(false);
            deleteView.setAlpha(0.5f);
        } else {
            deleteView.setClickable(true);
            deleteView.setAlpha(1F);
        }
        return super.showCurrentPage();
    }

    public boolean isAddingImage() {
        return isAddingImage;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The bar stays hidden only if it was already INVISIBLE; VISIBLE and GONE both end as
        // VISIBLE.
        if (addDelLayout.getVisibility() != View.INVISIBLE) {
            addDelLayout.setVisibility(View.VISIBLE);
        } else {
            addDelLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Caches the host as BaseARActivity; any other host type throws ClassCastException here.
        this.activity = (BaseARActivity) activity;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // The superclass handles every click first, then the IDs below are handled here as
            // well.
            super.onClick(v);

            switch (v.getId()) {
                case R.id.iv_back:
                    onEditModeChanged(false);
                    if (activity.getBookType() == MXRConstant.BOOK_TYPE.ECNU_BOOK) {//ECNU BOOK 返回的是地图界面
                        activity.responseExploreClick();
                    } else {
                        activity.responseBackClick();
                    }
                    break;
                case R.id.iv_delete://删除
                    activity.showAddPageDeleteDialog();
                    break;
                case R.id.iv_upload://上传
                    // Without an active network, the error toast is shown and the handler stops
                    // before any database lookup.
                    if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
                        AppUtil.getInstance().showToastDialog(activity, getString(R.string.network_error));
                        break;
                    }

                    DatabaseHelper helper = DatabaseHelper.getInstance(activity);
                    //状态为-4的为审核失败需要提示不能上传
                    if (helper.findBookByGuid(activity.getGUID()).getLoadState() == -4) {
                        AppUtil.getInstance().showToastDialogForDuration(activity, getString(R.string.audit_no_upload), 3000);
                        break;
                    }

                    Intent intent = new Intent(activity, DIYUploadActivity.class);
                    intent.putExtra("book_data", activity.getBook());
                    // Request code 100 identifies the upload result. The buttons are written out per
                    // marker once the upload screen opens.
                    activity.startActivityForResult(intent, 100);
                    buttonManager.saveButtonsPerMarker();
                    break;
                case R.id.iv_replace://替换
                    EventTracker.getInstance(activity).trackPressDiyUnderGraph();
                    // On page 0, replace skips the confirmation dialog and opens DIYBookActivity
                    // with updateBookCover set, using request code 101.
                    if (currentIndex != 0) {
                        // Marks the coming image as a replacement rather than an added page.
                        isAddingImage = false;
                        final MaterialDialog dialog = DialogFactory.buildDefaultDialog(activity);
                        dialog.setContent(R.string.replace_tip);
                        dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
                        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY);
                                dialog.dismiss();
                            }
                        });
                        dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
                        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    }
                    Intent diybook = new Intent(activity, DIYBookActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bookGUID", activity.getGUID());
                    bundle.putString("bookName", activity.getBook().getBookName());
                    bundle.putString("bookAuthor", activity.getBook().getBookAuthor());
                    bundle.putBoolean("updateBookCover", true);
                    diybook.putExtra("book", bundle);
                    activity.startActivityForResult(diybook, 101);
                    break;
                // The empty-book add-page entry toggles the footer rather than adding a page
                // directly.
                case R.id.fl_add_page:
                    toggleFooter();
                    break;
                case R.id.iv_add:
                    isAddingImage = true;
                    activity.showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, nothing is inflated and null is returned, so initViews never runs.
        if (container == null) {
            return null;
        }
        // rootView is set before super.onCreateView is called, and initViews runs after it, using
        // superclass fields such as mBookPhotos and footerView.
        rootView = inflater.inflate(R.layout.fragment_diy_book_offline_layout, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        initViews(rootView);
        activity.setStarState();
        // The saved read index is applied 100 ms later, then the labels are renumbered.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpToIndex(ReadIndexStore.readReadIndex(activity.getBookPath() + readingLogPath));
                updatePageLabels();
            }
        }, 100);
        // Same rule as in deleteAddPage: fewer than two pages leaves upload unclickable and
        // dimmed.
        if (mBookPhotos.size() <= 1) {
            uploadView.setClickable(false);
            uploadView.setAlpha(0.5f);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Saves the current index for the next onCreateView before the face-record view is
        // released.
        ReadIndexStore.writeReadIndex(activity.getBookPath() + readingLogPath, currentIndex);
        if (faceRecordView != null) {
            faceRecordView.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Buttons are saved per marker on every stop, as they also are when upload opens.
        buttonManager.saveButtonsPerMarker();
    }
}
