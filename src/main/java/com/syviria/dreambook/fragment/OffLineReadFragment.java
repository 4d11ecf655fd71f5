/*
 * Drives offline, page-by-page reading of a book. Page images appear in a CustomViewSwitcher, with
 * a horizontal strip of thumbnails below it and two button layers over the page: a default layer
 * for buttons that cannot be edited and a custom layer for user-added buttons that can be dragged.
 * onCreateView wires the views, then waits 100 ms so the layout has real sizes before it loads
 * markers and thumbnails, fits the page to the screen and shows the current page. Flings,
 * thumbnail taps and the public jump methods all change currentIndex, then call showCurrentPage to
 * update selection, background and reading stats, and refreshPageView to rebuild the buttons from
 * MarkerManager. Edit mode opens a reveal menu whose items start pickers, recorders and dialogs.
 * Their results return through onActivityResult and end in addCustomButton or in the page-adding
 * hooks that the concrete fragment types implement.
 */
package com.syviria.dreambook.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.RecommendDialogActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.MarkerManager;
import com.syviria.dreambook.util.ReadTimeStore;
import com.syviria.dreambook.util.RotateAnimatorManager;
import com.syviria.dreambook.view.dialog.CommentDialog;
import com.syviria.dreambook.view.widget.CommentPopupWindow;
import com.syviria.dreambook.view.widget.CustomViewSwitcher;
import com.syviria.dreambook.view.widget.ZoomableViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import io.codetail.animation.ViewAnimationUtils;
import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * The fragment is its own click, long-click and touch listener, so every menu icon and every
 * draggable custom button goes through onClick, onLongClick and onTouch. ZoomListener lets a zoom
 * change close the button menu and leave edit mode.
 */
public abstract class OffLineReadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, ZoomableViewGroup.ZoomListener {
    /**
     * Full-screen backdrop that is revealed with a circular animation on entering edit mode.
     * Tapping it toggles edit mode again, so a tap outside the menu closes it.
     */
    private View ugcBackground;
    /**
     * Set in onCreateView when this is a DIYBookOffLineReadFragment. When true, showCurrentPage
     * and recordCollection skip reading-time tracking.
     */
    private boolean isDiy;
    /**
     * Loaded in onCreateView and saved in releaseResources and release. addButtonView records the
     * ID of every button it places on the default layer.
     */
    private ReadTimeStore bookStore;
    private ImageView continueReadIcon;
    private ImageView replaceIcon;
    private ImageView markerChangeIcon;
    private ZoomableViewGroup zoomView;
    /**
     * Holds the Button3D objects of each page under the key from getCurrentKey, which is the page
     * index as a string. It also keeps a selected button, which a re-edit fills in and
     * addCustomButton consumes. onStop saves it.
     */
    protected MarkerManager buttonManager;
    private CommentPopupWindow commentPopup;
    /**
     * Tracks the animation state of the custom-layer button views. Its hasActive result decides
     * whether a tap only closes the button menu and whether the rubbish icon stays shown.
     */
    protected RotateAnimatorManager touchHelper;
    protected BaseARActivity activity = null;
    private GestureDetector gestureDetector = null;
    protected List<CustomBitmap> mBookPhotos = null;
    private Size pageSize = null;
    /**
     * Switched only by toggleEditMode. animateToolbar, updateVisibility, refreshAddButtons and the
     * drag gate in onTouch all read it to decide what the page shows and allows.
     */
    protected MXRConstant.EDIT_TYPE editType = MXRConstant.EDIT_TYPE.UN_EDIT;
    /**
     * touchDownX and touchDownY are reset after every processed move, so each move applies only
     * the change since the last event. startX and startY keep the down position, which ACTION_UP
     * uses to measure total travel against touchSlop.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int startX = 0;
    private int startY = 0;
    protected Size viewSize = null;
    protected HorizontalScrollView mScrollViewPhotos = null;
    protected LinearLayout mPhotosContainer = null;
    protected FrameLayout defaultLayer = null;
    protected FrameLayout customLayer = null;
    protected CustomViewSwitcher mSwitcherContent = null;
    protected TextView selectedLabel = null;
    protected ViewGroup selectedItem = null;
    protected View rubbishView = null;// 垃圾桶
    protected View rootView = null;
    /**
     * Type of the custom button being worked on. addCustomButton sets it, and toggleEditMode (on
     * entering edit), deleting the last custom child and most activity results reset it to
     * UN_KNOW.
     */
    protected MXRConstant.ACTION_TYPE actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
    /**
     * Side length in pixels of a square button view. onTouch uses it to rebuild a dragged button's
     * bounds and to turn its margins back into a centre point.
     */
    private int buttonSize = 0;
    /**
     * showDefault and customVisible choose whether updateVisibility shows the default and custom
     * layers. The custom layer is left untouched while editing.
     */
    protected boolean showDefault = true;
    protected boolean customVisible = true;
    protected View mReadThroughBtn = null;
    /**
     * Shared 800 ms click debounce for onClick and for the click handler of custom buttons.
     * onHiddenChanged stamps it, so a tap that arrives right after the fragment is shown or hidden
     * is ignored.
     */
    protected long lastClickTime = 0L;
    private int photoHeight = 0;
    /**
     * Thumbnail width in pixels. Every strip scroll multiplies it by a position, so thumbnails are
     * assumed to be equal in width. It is set in createPhotoView and reset to 0 by
     * releaseResources and release, so the next load sets it again.
     */
    protected int pageWidth = 0;
    /**
     * Position of the shown page in both mBookPhotos and mPhotosContainer. It is also passed to
     * the activity as a marker index.
     */
    protected int currentIndex = 0;
    /**
     * Set when the page content view sees a touch. onSingleTapConfirmed reads it to tell a tap on
     * the page from other taps, then resets it.
     */
    private boolean contentTouched = false;
    /**
     * dragging becomes true on the first move with any offset. dragAllowed is sampled on
     * touch-down (and on long-click) from whether the touched button is animating. Outside edit
     * mode a button moves only if dragAllowed is true.
     */
    private boolean dragging = false;
    private boolean dragAllowed = false;
    /**
     * True while a page-switch animation runs. During that time onTouch consumes every touch and
     * onFling ignores flings, so a second flip cannot start mid-animation.
     */
    protected boolean flipping = false;
    private boolean longPressed = false;// 是否触发长按
    /**
     * slotIndex cycles from 0 to slotCount minus 1 in computeSlotOffset, so seven new buttons in a
     * row take seven different start positions before the cycle repeats.
     */
    private int slotIndex = 0;
    private int slotCount = 7;
    private int rubbishWidth = 0;
    private View headView = null;
    private View operationView = null;
    protected List<AudioButtonEntry> audioButtons = null;
    protected TextView shareBalloon = null;
    protected TextView addBalloon = null;
    protected List<String> balloonTexts = null;
    /**
     * Single pending balloon-hide timer. scheduleHideBalloons cancels any earlier one first, and
     * releaseResources cancels it so it cannot fire after the view is gone.
     */
    private Timer hideTimer = null;
    private final int hideDelay = 5000;
    private int defaultRotation = 0;
    private int rotationDown = 180;
    private int rotationLeft = -90;
    private int rotationRight = 90;
    /**
     * When this differs from defaultRotation, addButtonView rotates each new button view to this
     * angle. Flash-card screens are excluded.
     */
    protected int rotation = defaultRotation;
    protected View shareButton = null;
    protected View optionView = null;
    protected TextView bookNameView = null;
    protected ImageView titleArrow = null;
    protected View anchorView = null;
    protected TextView hintBalloon = null;
    private int smallMargin = 0;// 8dp
    private int mediumMargin = 0;// 14dp
    /**
     * Optional second image shown with the page. It is set by setBlurImagePath or by an image pick
     * in CHANGE_MARKER mode, read by loadBackground and reset to null by clearBlurImage.
     */
    protected String blurImagePath = null;
    protected Marker currentMarker = null;
    protected CustomMarkers customMarkers = null;
    protected String markerPath = null;
    protected String markerConfigPath = null;
    protected final String separator = "-";
    /**
     * Integer page index of the first card whose page index is digits only. It is set once in
     * loadPhotos, and 0 means not yet set.
     */
    protected int cardFirstIndex = 0;
    /**
     * Marker index reported by the activity as locked. It is read once after layout, and
     * onBookActivated sets it back to -1.
     */
    protected int lockedMarkerIndex = -1;
    //记录在收藏界面cardID的序号
    public int collectIndex = -1;
    protected final float blurRadius = 15.0F;
    protected View footerParent = null;
    protected View footerView = null;
    protected View addCommentIcon = null;// ugc评论图标
    protected View addPageIcon = null;// ugc添加页面图标
    protected View addPageButton = null;
    private View addRecordIcon = null;// ugc录音图标
    private View addLinkIcon = null;// ugc链接图标
    private View addFaceIcon = null;// 智能录像图标
    private View addPictureIcon = null;// ugc图片图标
    private View addVideoIcon = null;// ugc视频图标
    private LinearLayout addIconContainer = null;
    private LinearLayout verticalButtons = null;
    private View openCloseView = null;// 自定义开关图标
    protected View closeTooltipParent = null;
    protected int viewHeight = 0;
    private View rubbishParent = null;
    private final int layoutWidth = 600;
    private final int layoutHeight = 360;
    /**
     * Default of 3 px, replaced in onCreate by a dimension. ACTION_UP treats travel above it on
     * either axis as a drag rather than a press.
     */
    private int touchSlop = 3;
    /**
     * Last currentIndex reported to ReadingStatsTracker. It stays -1 until the first report, which
     * only starts a period because there is nothing to end.
     */
    public int lastCollectedIndex = -1;
    protected View deleteAddPageView = null;
    protected View spareView = null;
    /**
     * Buttons created by addCustomButton since the last merge in addButtonView. While it is
     * non-empty, addButtonView switches the icon of the previously newest custom button to its
     * plain drawable and then empties the list, so only the newest button keeps the "new" style.
     */
    private List<Button3D> customButtons = new ArrayList<>();
    /**
     * Passed to RecommendDialogActivity and replaced from its result under request code 101, so
     * the recommendation list reopens where it was left.
     */
    private int recommendPosition = 0;
    private List<StoreBook> recommendBooks = null;

    public abstract void onMarkerInfo(float angle, float direction, String json);

    /**
     * refreshAddButtons passes true only outside edit mode and only when the current page has at
     * least one stored button.
     */
    public abstract void setAddEnabled(boolean enabled);

    /**
     * showCurrentPage passes false at the start of every page display.
     */
    protected abstract void onOverlayChanged(boolean isOverlay);

    public abstract void onEditModeChanged(boolean edit);

    /**
     * Receives each image path copied into the custom marker directory from a multi-image pick
     * under request code 3, after the image has been clipped.
     */
    public abstract void onPathSelected(String path);

    /**
     * Receives the centred parameters that applySize also gives to both button layers, so extra
     * layers can match the fitted page size.
     */
    public abstract void applyLayoutParams(FrameLayout.LayoutParams params);

    public abstract void deleteAddPage();

    /**
     * Default is false. Override to report continuous reading for the concrete fragment.
     */
    public boolean isContinueReading() {
        return false;
    }

    public void onEditStart() {

    }

    public void resetHints() {

    }

    protected void onCustomLayerShown() {

    }

    protected void showUgcButtons(boolean show) {

    }

    /**
     * refreshPageView passes the value returned by activity.responseTrackedEventByIndex for the
     * current page, before it adds the button views.
     */
    protected void onUgcChanged(int newIndex) {

    }

    /**
     * Called with the page position by setCurrentIndex and jumpToIndex before the page is shown,
     * and with 0 after markers load for NormalBookOffLineReadFragment.
     */
    protected void onPageShown(int markerIndex) {

    }

    public void onIndexSet(int markerIndex) {

    }

    public void onVisible() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseARActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smallMargin = getResources().getDimensionPixelSize(R.dimen.login_register_8);
        mediumMargin = getResources().getDimensionPixelSize(R.dimen.login_register_14);
        photoHeight = (int) activity.getResources().getDimension(R.dimen.hsv_photos_height);
        rubbishWidth = (int) activity.getResources().getDimension(R.dimen.btn_rubbish_width);
        touchSlop = (int) activity.getResources().getDimension(R.dimen.login_register_3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        if (this instanceof DIYBookOffLineReadFragment) {
            isDiy = true;
        }
        // MarkerManager, the balloon texts and the loaded ReadTimeStore must exist before
        // initViews, which reads balloonTexts, and before any page is shown, which reads
        // buttonManager.
        buttonManager = new MarkerManager(activity.getBookPath());
        balloonTexts = ARUtil.getInstance().getBalloonTexts(activity);
        bookStore = new ReadTimeStore(activity.getBookPath());
        bookStore.load();
        initViews(rootView);
        mBookPhotos = activity.getPhotos();
        buttonSize = (int) activity.getResources().getDimension(R.dimen.model_3d_normal);
        // DIY books take their size from the cover. Other books take it from BookParser, and a
        // missing size falls back to 400 by 400 so later ratio maths has no null.
        if (activity.isDiyBook()) {
            pageSize = activity.getDiyBookCoverSize();
        } else {
            pageSize = BookParser.getInstance().getBookSize();
        }

        if (pageSize == null) {
            pageSize = new Size(400, 400);
        }
        // Placeholder only. fitPageSize overwrites both sides once the switcher has been measured.
        viewSize = new Size(400, 400);

        markerPath = ARUtil.getInstance().getCustomMarkerDir(activity.getBookPath());
        if (!TextUtils.isEmpty(markerPath)) {
            FileUtils.createDirectory(markerPath);
        }

        markerConfigPath = ARUtil.getInstance().getConfigJsonPath(activity.getBookPath());

        // Delayed 100 ms so the root and the switcher have been laid out. fitPageSize divides
        // their measured sizes by the page size, and viewHeight is read from the root.
        mSwitcherContent.postDelayed(new Runnable() {

            @Override
            public void run() {
                viewHeight = rootView.getHeight();
                // Custom markers must load and be filtered before loadPhotos, because loadPhotos
                // adds sub-page thumbnails only when customMarkers is non-null.
                if (OffLineReadFragment.this instanceof NormalBookOffLineReadFragment) {
                    customMarkers = BookJsonStore.getInstance().loadCustomMarkers(markerConfigPath);
                    filterMarkers();
                    onPageShown(0);
                }
                lockedMarkerIndex = activity.getMarkerIndexByLockPageIndex();
                rootView.setVisibility(View.VISIBLE);
                loadPhotos();
                fitPageSize();
                // A page is shown only when there are photos, because showCurrentPage and the
                // stats code index into mBookPhotos.
                if (mBookPhotos != null && mBookPhotos.size() > 0) {
                    if (showCurrentPage()) {
                        refreshPageView();
                    }
                }
                // Normal books show at most one help screen here. HELP_02 is marked as shown at
                // once. HELP_07 is marked inside showHelpTip only when one of the first three
                // layouts applies. Otherwise any open dialog is dismissed.
                if (activity.isNormalBook() && ARUtil.getInstance().isHelpDue(activity, MXRConstant.HELP_TYPE.HELP_02)) {
                    showHelpTip();
                    ARUtil.getInstance().markHelpShown(activity, MXRConstant.HELP_TYPE.HELP_02);
                    activity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_02);
                } else if (activity.isNormalBook() && ARUtil.getInstance().isHelpDue(activity, MXRConstant.HELP_TYPE.HELP_07)) {
                    showHelpTip();
                    activity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_07);
                } else {
                    activity.dismissCurrentDialog();
                }
                if (OffLineReadFragment.this instanceof NormalBookOffLineReadFragment) {
                    // Posted so the scroll runs after the thumbnails just added have been
                    // measured. Otherwise the strip has no width to scroll.
                    mScrollViewPhotos.post(new Runnable() {

                        @Override
                        public void run() {
                            mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
                        }
                    });
                }
            }
        }, 100);
        // Starts the five-second countdown that hides the share, add and hint balloons.
        scheduleHideBalloons();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Saves the ReadTimeStore and cancels the hide timer before the views go away.
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stamps the debounce time, so a click in the first 800 ms after a show or hide is
        // ignored.
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Finds and wires the views. The portrait layout has a vertical menu with labelled buttons,
     * and the landscape layout has only icons. In landscape verticalButtons and addPageButton stay
     * null, so any code that touches them checks isLandscape first.
     */
    private void initViews(View rootView) {
        mSwitcherContent = (CustomViewSwitcher) rootView.findViewById(R.id.iv_content);
        mReadThroughBtn = rootView.findViewById(R.id.iv_read_through);
        mReadThroughBtn.setOnClickListener(this);
        mScrollViewPhotos = (HorizontalScrollView) rootView.findViewById(R.id.hsv_photos);
        mPhotosContainer = (LinearLayout) rootView.findViewById(R.id.ll_photos);
        footerView = rootView.findViewById(R.id.ll_offline_footer);
        touchHelper = new RotateAnimatorManager();
        gestureDetector = new GestureDetector(activity, new FlingListener());
        mSwitcherContent.setOnTouchListener(this);
        zoomView = (ZoomableViewGroup) rootView.findViewById(R.id.zv_fullscreen);
        zoomView.setGestureDetector(gestureDetector);
        zoomView.setZoomCallable(this);
        zoomView.setIsTouchEnabled(true);
        defaultLayer = (FrameLayout) rootView.findViewById(R.id.fl_default_parent);
        customLayer = (FrameLayout) rootView.findViewById(R.id.fl_custom_parent);

        headView = rootView.findViewById(R.id.ll_head);
        headView.setVisibility(View.VISIBLE);
        operationView = rootView.findViewById(R.id.rl_operation);

        bookNameView = (TextView) rootView.findViewById(R.id.tv_book_name);
        bookNameView.setText(activity.getBookName());
        titleArrow = (ImageView) rootView.findViewById(R.id.title_arrow);

        shareButton = rootView.findViewById(R.id.iv_share);
        shareButton.setOnClickListener(activity);

        footerParent = rootView.findViewById(R.id.ll_footer_parent);
        footerParent.setVisibility(View.INVISIBLE);
        // DIY books get no hint balloon. For other books the balloon appears only if anchorView is
        // already set, since addHintBalloon does nothing without it.
        if (!(this instanceof DIYBookOffLineReadFragment)) {
            addHintBalloon();
        }
        shareBalloon = (TextView) rootView.findViewById(R.id.tv_share_balloon);
        shareBalloon.setVisibility(View.GONE);
        addBalloon = (TextView) rootView.findViewById(R.id.tv_add_open_close_balloon);
        addBalloon.setVisibility(View.GONE);
        closeTooltipParent = rootView.findViewById(R.id.fl_close_tooltip_parent);

        if (!activity.isLandscape()) {
            addIconContainer = (LinearLayout) rootView.findViewById(R.id.ll_tooltip_parent_vertical);
            verticalButtons = (LinearLayout) rootView.findViewById(R.id.ll_ug_vertical);
            addPageButton = rootView.findViewById(R.id.btn_add_page);
            addPageButton.setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_video).setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_picture).setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_face_record).setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_comment).setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_record).setOnClickListener(this);
            rootView.findViewById(R.id.btn_add_link).setOnClickListener(this);
        } else {
            addIconContainer = (LinearLayout) rootView.findViewById(R.id.ll_tooltip_parent_horizontal);
        }

        addCommentIcon = addIconContainer.findViewById(R.id.iv_add_comment);
        addPageIcon = addIconContainer.findViewById(R.id.iv_add_page);
        addRecordIcon = addIconContainer.findViewById(R.id.iv_add_record);
        addLinkIcon = addIconContainer.findViewById(R.id.iv_add_link);
        addFaceIcon = addIconContainer.findViewById(R.id.iv_add_face_record);
        addPictureIcon = addIconContainer.findViewById(R.id.iv_add_picture);
        addVideoIcon = addIconContainer.findViewById(R.id.iv_add_video);

        addFaceIcon.setOnClickListener(this);
        addLinkIcon.setOnClickListener(this);
        addVideoIcon.setOnClickListener(this);
        addPictureIcon.setOnClickListener(this);
        addRecordIcon.setOnClickListener(this);
        addPageIcon.setOnClickListener(this);
        addCommentIcon.setOnClickListener(this);

        ugcBackground = rootView.findViewById(R.id.ugc_bg);
        ugcBackground.setOnClickListener(this);

        rubbishParent = rootView.findViewById(R.id.fl_ugc_rubbish_parent);
        rubbishView = rootView.findViewById(R.id.iv_rubbish);
        openCloseView = rootView.findViewById(R.id.iv_add_open_close);
        openCloseView.setOnClickListener(this);

        // Balloon texts are read by position: the first is the share balloon, the second is the
        // add balloon and the third is the hint balloon. A shorter list leaves the later balloons
        // with their layout text.
        if (balloonTexts != null && balloonTexts.size() > 0) {
            shareBalloon.setText(balloonTexts.get(0));
            if (balloonTexts.size() > 1) {
                addBalloon.setText(balloonTexts.get(1));
                if (balloonTexts.size() > 2) {
                    if (hintBalloon != null) {
                        hintBalloon.setText(balloonTexts.get(2));
                    }
                }
            }
        }
        // This view may be absent from a layout, hence the null check before wiring the click.
        deleteAddPageView = rootView.findViewById(R.id.ll_delete_add_page);
        if (deleteAddPageView != null) {
            deleteAddPageView.setOnClickListener(this);
        }
        continueReadIcon = (ImageView) rootView.findViewById(R.id.iv_continue_read_1);
        markerChangeIcon = (ImageView) rootView.findViewById(R.id.iv_marker_change);
        replaceIcon = (ImageView) rootView.findViewById(R.id.iv_replace);
    }

    /**
     * Two-item menu for a custom button. Re-edit marks the button as selected in buttonManager,
     * then clicks the matching add icon, so the next result replaces that button's content through
     * applySelectedUrl instead of creating a new button. Delete removes the button's data and its
     * view.
     */
    private void showEditMenu(final View anchor, final View container) {
        String[] menuArray = new String[] { getResources().getString(R.string.re_edit),
                getResources().getString(R.string.delete) };
        DialogFactory.buildDefaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(menuArray)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        final Button3D button3D = (Button3D) anchor.getTag();
                        if (position == 0) {
                            buttonManager.setSelectedButton(button3D);
                            switch (button3D.getActionType()) {
                            case DE_ACTION_AUDIO:
                                addRecordIcon.performClick();
                                break;
                            case DE_ACTION_2D_IMAGE:
                                addPictureIcon.performClick();
                                break;
                            case DE_ACTION_2D_VIDEO:
                                addVideoIcon.performClick();
                                break;
                            case DE_ACTION_WEBSITE:
                                addLinkIcon.performClick();
                                break;
                            case DE_ACTION_FACE_RECORD:
                                addFaceIcon.performClick();
                                break;
                            case DE_ACTION_COMMENT:
                                activity.resetState();
                                showCommentDialog();
                                break;
                            default:
                                break;
                            }

                        } else if (position == 1) {
                            // Audio still playing from this button is stopped before the button is
                            // deleted.
                            if (anchor == activity.getCurrentAudioView()) {
                                activity.stopAudio(true);
                            }
                            playButton(button3D);
                            // If the deleted view is the newest child of the custom layer, the
                            // current action type no longer refers to a live button and is reset.
                            if (anchor == customLayer.getChildAt(customLayer.getChildCount() - 1)) {
                                actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
                            }

                            customLayer.removeView(container);
                            touchHelper.detach(anchor);
                        }
                    }
                }).show();
    }

    /**
     * Keeps audioButtons sorted by position, ascending by z and then by x. It inserts before the
     * first entry that isBefore ranks after the new one. Example: stored z values 0.2 and 0.5 with
     * a new z of 0.3. Index 0 fails, index 1 has 0.5 greater than 0.3, so the entry lands between
     * them. Null entries are skipped, and entry.button must not be null.
     */
    private void addAudioButton(AudioButtonEntry entry) {
        if (entry == null) {
            return;
        }
        // A list that has not been created yet drops the entry. registerAudioButton creates the
        // list before calling here.
        if (audioButtons == null) {
            return;
        }
        if (audioButtons.size() > 0) {
            int insertIndex;
            for (insertIndex = 0; insertIndex < audioButtons.size(); insertIndex++) {
                AudioButtonEntry cur = audioButtons.get(insertIndex);
                if (cur == null || cur.button == null) {
                    continue;
                }
                if (isBefore(cur.button.getPosition(), entry.button.getPosition())) {
                    break;
                }
            }

            audioButtons.add(insertIndex, entry);
        } else {
            audioButtons.add(entry);
        }
    }

    /**
     * Removes a button's data: it leaves buttonManager for the current page, leaves the audio list
     * if it is an audio button, and its media file is deleted on a background thread. Website
     * buttons keep their URL, because it is a link and not a local file.
     */
    private void playButton(final Button3D button) {
        buttonManager.removeButton3D(getCurrentKey(), button);
        if (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO) {
            removeAudioButton(button);
        }
        if (button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE
                && !TextUtils.isEmpty(button.getUrl())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteFilePath(button.getUrl());
                }
            }).start();
        }
    }

    /**
     * Saves the new position of a dragged button under the current page key. Audio buttons are
     * then re-registered, so the sorted audio list follows the move.
     */
    private void updateButtonPosition(Button3D button, View view) {
        buttonManager.setButtonPosition(getCurrentKey(), button.getID(), button.getPosition());
        if (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO && view instanceof ImageView) {
            maybeRegisterAudio(button, (ImageView) view);
        }
    }

    /**
     * Registers audio buttons, and 3D buttons that the activity reports as single-audio actions.
     * Any other type is ignored.
     */
    private void registerAudioButton(Button3D button, ImageView icon) {
        if (button == null || icon == null) {
            return;
        }

        if (audioButtons == null) {
            audioButtons = new ArrayList<>();
        }
        AudioButtonEntry entry = null;
        switch (button.getActionType()) {
        case DE_ACTION_AUDIO:
            entry = new AudioButtonEntry(button, icon);
            break;
        case DE_ACTION_3D_BUTTON:
            if (activity.isSingleAudioAction(button)) {
                entry = new AudioButtonEntry(button, icon);
            }
            break;
        default:
            break;
        }
        if (entry != null) {
            addAudioButton(entry);
        }
    }

    /**
     * The add control is enabled only outside edit mode and when the current page has stored
     * buttons. It is disabled while editing or on an empty page.
     */
    protected void refreshAddButtons() {
        HashMap<String, Button3D> buttons = buttonManager.getButton3Ds(getCurrentKey());
        boolean enable = false;
        if (editType == MXRConstant.EDIT_TYPE.UN_EDIT) {
            if (buttons != null && buttons.size() > 0) {
                enable = true;
            }
        }
        setAddEnabled(enable);
    }

    /**
     * Fits the page into the switcher by the smaller ratio and centres it. Example: switcher
     * 1080x1500 with page 400x400 gives ratios 2.7 and 3.75, so the width fits and the height
     * becomes 400*2.7+0.5, which is 1080. Switcher 1920x1000 with page 400x300 gives 4.8 and 3.33,
     * so the height fits, the width becomes 1333 and the side offset is (1920-1333)/2, which is
     * 293. The chosen ratio also becomes the activity's scale factor.
     */
    private void fitPageSize() {
        if (viewSize == null) {
            viewSize = new Size();
        }

        float widthRatio = (float) mSwitcherContent.getWidth() / pageSize.getWidth();
        float heightRatio = (float) mSwitcherContent.getHeight() / pageSize.getHeight();

        if (widthRatio < heightRatio) {
            activity.setScaleFactor(widthRatio);
            int viewHeight = (int) (pageSize.getHeight() * widthRatio + 0.5);
            viewSize.setWidth(mSwitcherContent.getWidth());
            viewSize.setHeight(viewHeight);
            applySize(viewSize);
            setBalloonMargin(-1);
        } else {
            activity.setScaleFactor(heightRatio);
            int viewWidth = (int) (pageSize.getWidth() * heightRatio + 0.5);
            viewSize.setWidth(viewWidth);
            viewSize.setHeight(mSwitcherContent.getHeight());
            applySize(viewSize);
            setBalloonMargin((mSwitcherContent.getWidth() - viewWidth) / 2);
        }
    }

    /**
     * Both button layers and the hook get the same centred parameters, so button coordinates
     * measured against viewSize match what is drawn.
     */
    private void applySize(Size size) {
        if (size != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
            params.gravity = Gravity.CENTER;
            defaultLayer.setLayoutParams(params);
            customLayer.setLayoutParams(params);
            applyLayoutParams(params);
        }
    }

    /**
     * Posted so the anchor has a window position. The balloon's right margin is its distance from
     * the right edge of the display minus a fixed dimension, and its top sits five sixths of the
     * way down the anchor.
     */
    private void addHintBalloon() {
        if (anchorView != null) {
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    int rightMargin;
                    int topMargin;
                    int[] locations = new int[2];
                    anchorView.getLocationInWindow(locations);
                    rightMargin = getActivity().getWindowManager().getDefaultDisplay().getWidth() - locations[0]
                            - (int) getResources().getDimension(R.dimen.login_register_55);
                    topMargin = locations[1] + anchorView.getHeight() * 5 / 6;
                    hintBalloon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.feedback_balloon,
                            (ViewGroup) headView, false);
                    // balloonTexts is read here without a null check, so it must be loaded before
                    // this runnable runs.
                    if (balloonTexts.size() > 2) {
                        hintBalloon.setText(balloonTexts.get(2));
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hintBalloon.getLayoutParams();
                    layoutParams.setMargins(0, topMargin, rightMargin, 0);
                    ((ViewGroup) headView).addView(hintBalloon);
                    ((ViewGroup) headView).updateViewLayout(hintBalloon, layoutParams);
                }
            });
        }
    }

    /**
     * Scales the open/close icon from zero over 200 ms. The whole state change runs in
     * onAnimationStart, using the editType that toggleEditMode has already switched.
     */
    private void animateToolbar() {
        ScaleAnimation scaleAnim;
        scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(200);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                switch (editType) {
                case EDIT:
                    openCloseView.setBackgroundResource(R.drawable.select_btn_ugc_close);
                    // A hidden custom layer is shown while editing, so the user can see the
                    // buttons being edited.
                    if (!customVisible) {
                        customLayer.setVisibility(View.VISIBLE);
                        onCustomLayerShown();
                    }

                    showUgcButtons(false);
                    ugcBackground.setVisibility(View.VISIBLE);
                    int[] targetLocations = new int[2];
                    openCloseView.getLocationInWindow(targetLocations);
                    // Circular reveal from the centre of the toggle icon. It starts at the icon's
                    // width and grows to the diagonal of the backdrop, so it covers every corner.
                    // Example: a 1080x1920 backdrop has an end radius of about 2203.
                    Animator animator = ViewAnimationUtils.createCircularReveal(ugcBackground,
                            targetLocations[0] + openCloseView.getWidth() / 2,
                            targetLocations[1] + openCloseView.getHeight() / 2, openCloseView.getWidth(), (float) Math.sqrt(ugcBackground.getWidth()
                                    * ugcBackground.getWidth() + ugcBackground.getHeight() * ugcBackground.getHeight()));
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.setDuration(300);
                    animator.start();
                    addIconContainer.clearAnimation();
                    addIconContainer.setVisibility(View.VISIBLE);

                    if (!activity.isLandscape()) {
                        verticalButtons.setVisibility(View.VISIBLE);
                        // Staggers the menu items from the last child to the first in 50 ms steps.
                        // Three visible items start at 50, 100 and 150 ms. In portrait each icon
                        // is paired with the labelled button at the same index, and a pair
                        // animates only if both are visible.
                        int verticalDelay = 50;
                        int verticalChildCount = addIconContainer.getChildCount();
                        for (int i = verticalChildCount - 1; i >= 0; i--) {
                            View child = addIconContainer.getChildAt(i);
                            View button = verticalButtons.getChildAt(i);
                            if (child.getVisibility() == View.VISIBLE && button.getVisibility() == View.VISIBLE) {
                                ScaleAnimation childAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                childAnim.setDuration(200);
                                childAnim.setStartOffset(verticalDelay);
                                child.startAnimation(childAnim);
                                AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                                alphaAnim.setInterpolator(new LinearInterpolator());
                                alphaAnim.setDuration(200);
                                alphaAnim.setStartOffset(verticalDelay);
                                button.startAnimation(alphaAnim);
                                verticalDelay += 50;
                            }
                        }
                    } else {
                        int delay = 50;
                        int childCount = addIconContainer.getChildCount();
                        for (int i = childCount - 1; i >= 0; i--) {
                            View child = addIconContainer.getChildAt(i);
                            if (child.getVisibility() == View.VISIBLE) {
                                ScaleAnimation childAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                childAnim.setDuration(200);
                                childAnim.setStartOffset(delay);
                                child.startAnimation(childAnim);
                                delay += 50;
                            }
                        }
                    }
                    break;
                case UN_EDIT:
                    openCloseView.setBackgroundResource(R.drawable.select_btn_ugc_open);
                    // Reverse reveal from the bottom-right corner, shrinking from the diagonal to
                    // zero in 100 ms. The backdrop is hidden only when the animation ends.
                    Animator reverseAnimator = ViewAnimationUtils.createCircularReveal(ugcBackground,
                            ugcBackground.getWidth(), ugcBackground.getHeight(),
                            (float) Math.sqrt(ugcBackground.getWidth() * ugcBackground.getWidth() + ugcBackground.getHeight()
                                    * ugcBackground.getHeight()), 0);
                    reverseAnimator.setInterpolator(new AccelerateInterpolator());
                    reverseAnimator.setDuration(100);
                    reverseAnimator.start();
                    reverseAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ugcBackground.setVisibility(View.INVISIBLE);
                        }
                    });
                    addIconContainer.setVisibility(View.INVISIBLE);
                    addIconContainer.clearAnimation();
                    if (!activity.isLandscape()) {
                        verticalButtons.setVisibility(View.INVISIBLE);
                        verticalButtons.clearAnimation();
                    }
                    // The page's buttons come back only if it has any stored buttons, the same
                    // rule that refreshAddButtons uses.
                    HashMap<String, Button3D> buttons = buttonManager.getButton3Ds(getCurrentKey());
                    if (buttons != null && buttons.size() > 0) {
                        showUgcButtons(true);
                    }
                    break;
                default:
                    break;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        openCloseView.startAnimation(scaleAnim);
    }

    /**
     * Opens the comment input. The submitted text becomes a new comment button, or replaces the
     * content of the selected button on re-edit.
     */
    private void showCommentDialog() {
        CommentDialog commentDialog = CommentDialog.newInstance();
        commentDialog.show(getChildFragmentManager(), "CommentDialog");
        commentDialog.setListener(new CommentDialog.OnCommentListener() {
            @Override
            public void onCommentSubmitted(String content) {
                addCustomButton(content, 11);// 传递11增加comment类型
            }
        });
    }

    public void showComment(View anchor, String content) {
        // One popup is created lazily and then reused, so repeated calls only swap the text and
        // the anchor.
        if (commentPopup == null) {
            commentPopup = new CommentPopupWindow(activity);
        }
        commentPopup.setContent(content);
        commentPopup.show(anchor);
    }

    /**
     * The factory must be set before the switcher shows any image, because it supplies the two
     * content views that the switcher alternates between. Each photo then gets a thumbnail. Card
     * fragments also number their cards from 1, and normal books add one sub-page thumbnail per
     * page marker after its main page.
     */
    private void loadPhotos() {
        mSwitcherContent.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                View contentView = LayoutInflater.from(activity).inflate(R.layout.offline_content, null);
                FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLayoutParams.gravity = Gravity.CENTER;
                contentView.setLayoutParams(contentLayoutParams);
                return contentView;
            }
        });
        if (mBookPhotos != null && mBookPhotos.size() > 0) {
            boolean isNormal = false;
            if (this instanceof NormalBookOffLineReadFragment) {
                isNormal = true;
            }
            int cardIndex = 0;
            for (CustomBitmap bitmap : mBookPhotos) {
                if (this instanceof CardOffLineReadFragment) {// 如果是卡片标注
                    cardIndex++;
                    bitmap.setCardPageIndex(String.valueOf(cardIndex));
                    // Only the first digits-only page index is kept. An index that does not parse
                    // is logged and skipped.
                    if (cardFirstIndex == 0) {
                        if (TextUtils.isDigitsOnly(bitmap.getPageIndex())) {
                            try {
                                cardFirstIndex = Integer.parseInt(bitmap.getPageIndex());
                            } catch (NumberFormatException e) {
                                Log.e("DreamBook", "loadImages error.");
                            }
                        }
                    }
                }
                mPhotosContainer.addView(createPhotoView(bitmap));

                // Sub-page thumbnails share the main page's marker index and get the page index
                // "page-num", such as "12-1". createPhotoView tags them with that string, and
                // their click goes to onPageClicked.
                if (isNormal && customMarkers != null) {
                    CustomMarker customMarker = findMarkerByPageIndex(bitmap.getPageIndex());
                    if (customMarker != null && customMarker.getPageMarkersSize() > 0) {
                        for (int i = 0; i < customMarker.getPageMarkersSize(); i++) {
                            PageMarker pageMarker = customMarker.getPageMarkerByIndex(i);
                            if (pageMarker != null) {
                                Bitmap markerBitmap = ARUtil.getInstance().decodeSmallBitmap(
                                        pageMarker.getURL(activity.getGUID()));
                                if (markerBitmap != null) {
                                    CustomBitmap customBitmap = new CustomBitmap(bitmap.getMarkerIndex(),
                                            customMarker.getPageIndex() + "-" + pageMarker.getNum(), markerBitmap);
                                    if (this instanceof CardOffLineReadFragment) {
                                        customBitmap.setCardPageIndex(cardIndex + "-" + pageMarker.getNum());
                                    }
                                    View subPageView = createPhotoView(customBitmap);
                                    if (subPageView != null) {
                                        mPhotosContainer.addView(subPageView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // DIY books relabel the strip afterwards, so main pages and sub-pages show "n" and
            // "n-m".
            if (isNormal) {
                if (activity.isDiyBook()) {
                    updateSelectedLabels();
                }
            }
        }
    }

    private void resetRubbish() {
        if (rubbishView.getVisibility() == View.GONE) {
            rubbishView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An offset of zero or more comes from a height-fit page. The rubbish icon moves right and the
     * close tooltip and add balloon move left by the empty side band. An offset of -1, from a
     * width-fit page, only reapplies the rubbish parameters after layout. Both paths then show the
     * footer parent, which starts invisible. Any other negative value does nothing.
     */
    protected void setBalloonMargin(int viewOffset) {
        if (viewOffset >= 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rubbishView
                    .getLayoutParams();
            layoutParams.leftMargin = viewOffset;
            rubbishView.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams closeParentParams = (FrameLayout.LayoutParams) closeTooltipParent.getLayoutParams();
            closeParentParams.rightMargin = viewOffset;
            closeTooltipParent.setLayoutParams(closeParentParams);

            int addBalloonMarginRight = (int) getResources().getDimension(R.dimen.tv_add_open_close_balloon_margin_right);
            FrameLayout.LayoutParams addBalloonParams = (FrameLayout.LayoutParams) addBalloon.getLayoutParams();
            addBalloonParams.rightMargin = addBalloonMarginRight + viewOffset;
            addBalloon.setLayoutParams(addBalloonParams);
            footerParent.setVisibility(View.VISIBLE);
        } else if (viewOffset == -1) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (rubbishParent != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rubbishParent.getLayoutParams();
                        rubbishParent.setLayoutParams(params);
                        footerParent.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    protected void dismissUgcMenu() {
        // Closes the button menu only if some button is animating, and hides the rubbish icon with
        // it.
        if (touchHelper.hasActive()) {
            touchHelper.removeAll();
            hideRubbish();
        }
    }

    private void showTimedToast(String content, long showDuration) {
        activity.showToastDialog(content, showDuration);
    }

    /**
     * Sort order for audio buttons: a ranks after b when its z is larger, or when z is equal and
     * its x is larger. Equal points give false and y is ignored. Example: (x 0.1, z 0.3) against
     * (x 0.5, z 0.3) gives false.
     */
    private boolean isBefore(Vector3D a, Vector3D b) {

        if (a.getZ() > b.getZ()) {
            return true;
        } else if (a.getZ() < b.getZ()) {
            return false;
        } else {
            if (a.getX() > b.getX()) {
                return true;
            } else if (a.getX() < b.getX()) {
                return false;
            } else {
                return false;
            }
        }
    }

    private void hideRubbish() {
        if (rubbishView.getVisibility() == View.VISIBLE) {
            rubbishView.setVisibility(View.GONE);
        }
    }

    // 按槽位序号在页面中心周围取新按钮的位置
    private Vector3D computeSlotOffset() {
        // Slot 0 is the centre of the page. Slots 1 to 6 lie on a circle of radius 0.25 at
        // 60-degree steps, since 0.125² plus 0.2165² is about 0.0625. Y and z always get the same
        // value. The index wraps modulo seven, so the eighth new button is placed at the centre
        // again.
        Vector3D position = new Vector3D(0.0F, 0.0F, 0.0F);

        if (slotIndex < slotCount) {
            switch (slotIndex) {
            case 1:
                position.setX(-0.25F);
                break;
            case 2:
                position.setX(-0.125F);
                position.setY(-0.2165F);
                position.setZ(-0.2165F);
                break;
            case 3:
                position.setX(0.125F);
                position.setY(-0.2165F);
                position.setZ(-0.2165F);
                break;
            case 4:
                position.setX(0.25F);
                break;
            case 5:
                position.setX(0.125F);
                position.setY(0.2165F);
                position.setZ(0.2165F);
                break;
            case 6:
                position.setX(-0.125F);
                position.setY(0.2165F);
                position.setZ(0.2165F);
                break;
            default:
                break;
            }
        }
        slotIndex = (slotIndex + 1) % slotCount;
        return position;
    }

    /**
     * Returns the duration in milliseconds from the media metadata. It returns 0 when url is null,
     * when no digits-only duration is found or when reading fails. The retriever is released in
     * every case. onActivityResult compares the result against 30000 for picked videos.
     */
    private long getAudioDuration(String url) throws IOException {
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            if (url != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                metadataRetriever.setDataSource(url, headers);
            }
            String durationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(durationString) && TextUtils.isDigitsOnly(durationString)) {
                duration = Long.parseLong(durationString);
            }
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            metadataRetriever.release();
        }
        return duration;
    }

    private void showHelpTip() {
        // Picks one of four layouts from the visibility of the footer, the marker-change icon, the
        // continue-read icon and the read-through button. Only the first three mark HELP_07 as
        // shown.
        if (footerView.getVisibility() == View.VISIBLE && markerChangeIcon.getVisibility() == View.VISIBLE) {
            activity.intentTagToActivity(1);
            ARUtil.getInstance().markHelpShown(activity, MXRConstant.HELP_TYPE.HELP_07);
        } else if (continueReadIcon.getVisibility() == View.VISIBLE && mReadThroughBtn.getVisibility() == View.VISIBLE) {
            activity.intentTagToActivity(2);
            ARUtil.getInstance().markHelpShown(activity, MXRConstant.HELP_TYPE.HELP_07);
        } else if (mReadThroughBtn.getVisibility() == View.VISIBLE) {
            activity.intentTagToActivity(3);
            ARUtil.getInstance().markHelpShown(activity, MXRConstant.HELP_TYPE.HELP_07);
        } else {
            activity.intentTagToActivity(4);
        }
    }

    public void showNextUgcHelp(BaseARActivity arActivity) {
        // Shown only for DIY books, when isHelpDue returns true for HELP_08 and the replace icon
        // is visible. It is marked before the dialog opens.
        if (this instanceof DIYBookOffLineReadFragment
                && ARUtil.getInstance().isHelpDue(arActivity, MXRConstant.HELP_TYPE.HELP_08)
                && replaceIcon.getVisibility() == View.VISIBLE) {
            ARUtil.getInstance().markHelpShown(arActivity, MXRConstant.HELP_TYPE.HELP_08);
            arActivity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_08);
        }
    }

    /**
     * Only acts for normal books. Walks backwards so that removing entries does not skip the next
     * one, and removes every entry with the same ID.
     */
    private void removeAudioButton(Button3D button) {
        if (button != null && !TextUtils.isEmpty(button.getID())
                && this.activity.getBookType() == MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
            if (audioButtons != null && audioButtons.size() > 0) {
                for (int i = audioButtons.size() - 1; i >= 0; i--) {
                    AudioButtonEntry cur = audioButtons.get(i);
                    if (cur == null || cur.button == null) {
                        continue;
                    }
                    if (button.getID().equals(cur.button.getID())) {
                        audioButtons.remove(i);
                    }
                }
            }
        }
    }

    private void maybeRegisterAudio(Button3D button, ImageView icon) {
        // Only flash-card encyclopedia cards re-register audio after a drag: the old entry is
        // removed, then registered again at its new sorted place.
        if (this instanceof CardOffLineReadFragment) {
            // 如果是卡片并且是百科知识加载button
            if (activity instanceof FlashCardsActivity) {
                if (((FlashCardsActivity) activity).getCardType() == MXRConstant.CARD_TYPE.BAIKE) {
                    removeAudioButton(button);
                    registerAudioButton(button, icon);
                }
            }
        }
    }

    private void filterMarkers() {
        // Card fragments keep only markers whose page index lies between the activity's minimum
        // and maximum, inclusive. It walks backwards because it removes entries as it goes. A
        // missing or inverted range keeps all markers.
        if (this instanceof CardOffLineReadFragment) {
            if (customMarkers == null || customMarkers.size() <= 0) {
                return;
            }
            IntegerPair pair = activity.getMinMaxValue();
            if (pair == null || pair.getMinValue() > pair.getMaxValue()) {
                return;
            }
            for (int i = customMarkers.size() - 1; i >= 0; i--) {
                CustomMarker marker = customMarkers.getCustomMarkerByIndex(i);
                if (marker == null) {
                    continue;
                }
                if (marker.getPageIndex() < pair.getMinValue() || marker.getPageIndex() > pair.getMaxValue()) {
                    customMarkers.remove(marker);
                }
            }
        }
    }

    private void cancelHideTimer() {
        // Nulls the field after cancelling so that scheduleHideBalloons and repeated releases see
        // no timer.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    private boolean isImageFile(String imageUrl) {
        // The suffix check is case-sensitive, so "a.JPG" is not accepted. An empty path also shows
        // a toast and returns false.
        boolean image = false;
        if (TextUtils.isEmpty(imageUrl)) {
            showErrorToast(getString(R.string.resource_path_not_found));
        } else if (imageUrl.endsWith("jpg") || imageUrl.endsWith("png") || imageUrl.endsWith("jpeg")) {
            image = true;
        }
        return image;
    }

    private boolean isVideoFile(String videoUrl) {
        // Accepts only paths ending in "mp4" or "MP4". An empty path shows a toast.
        boolean video = false;
        if (TextUtils.isEmpty(videoUrl)) {
            showErrorToast(getString(R.string.resource_path_not_found));
        } else if (videoUrl.endsWith("mp4") || videoUrl.endsWith("MP4")) {
            video = true;
        }
        return video;
    }

    private void showErrorToast(String message) {
        activity.showToastDialog(message);
    }

    private CustomMarker findMarkerByPageIndex(String pageIndex) {
        // Compares as strings, so "12" matches page index 12 but "012" does not. Returns null for
        // an empty key, when there are no markers or when nothing matches.
        if (!TextUtils.isEmpty(pageIndex)) {
            if (customMarkers != null) {
                for (CustomMarker customMarker : customMarkers.getCustomMarkers()) {
                    if (customMarker == null) {
                        continue;
                    }
                    if (pageIndex.equals(String.valueOf(customMarker.getPageIndex()))) {
                        return customMarker;
                    }
                }
            }
        }
        return null;
    }

    public GestureDetector getGestureDetector() {
        // Built lazily when asked for before initViews has run.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(activity, new FlingListener());
        }
        return gestureDetector;
    }

    /**
     * Turns gestures on the page into page turns, and single taps into footer toggles or menu
     * dismissal.
     */
    protected class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Screen "flip" behavior.
            // 1, when the read page is zoomed, flipping is skipped
            // 2, when the read page is at its default size, flipping is executed
            if (event1 != null && event2 != null &&
                    event1.getPointerCount() == 1 && event2.getPointerCount() == 1) {
                // Flings are acted on only at default zoom and while no flip is running, so
                // panning a zoomed page never turns it.
                if (zoomView.isDefaultScale()) {
                    if (!flipping) {
                        if (event1 != null && event2 != null) {
                            float x0 = event1.getX();
                            float x1 = event2.getX();
                            // A move of more than 120 px to the right calls onNextAnimation, which
                            // shows currentIndex minus one. More than 120 px to the left calls
                            // onPreviousAnimation, which shows currentIndex plus one. Example: x0
                            // 100 and x1 300 gives +200, a step back. A move of 120 px or less
                            // changes nothing.
                            if (x1 - x0 > 120) {
                                activity.has360SceneAction = false;
                                activity.stopContinueReadIfNeeded();
                                onNextAnimation();
                            } else if (x1 - x0 < -120) {
                                activity.has360SceneAction = false;
                                activity.stopContinueReadIfNeeded();
                                onPreviousAnimation();
                            }
                        } else {
                            if (velocityX > 100) {
                                activity.has360SceneAction = false;
                                activity.stopContinueReadIfNeeded();
                                onNextAnimation();
                            } else if (velocityX < -100) {
                                activity.has360SceneAction = false;
                                activity.stopContinueReadIfNeeded();
                                onPreviousAnimation();
                            }
                            return true;
                        }
                        // Returns false even after starting a flip, so the detector's caller may
                        // still handle the event.
                        return false;
                    }
                }

            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap on the page first closes an open button menu without toggling the footer. Only
            // a tap with no menu open toggles the footer. A tap elsewhere always closes the menu.
            if (contentTouched) {// 点击的是页面内容
                if (touchHelper.hasActive()) {
                    touchHelper.removeAll();
                    hideRubbish();
                    return false;
                }
                toggleFooter();
            } else {
                touchHelper.removeAll();
                hideRubbish();
            }
            contentTouched = false;// 还原为false
            return false;
        }
    }

    protected void toggleFooter() {
        // Any state other than INVISIBLE counts as shown, so the footer is animated away with the
        // rubbish parent and the header is removed when the animation ends or is cancelled.
        // Otherwise the header slides in and the footer is made visible as its animation starts.
        // DIY fragments are told in both directions.
        if (footerView.getVisibility() != View.INVISIBLE) {
            ObjectAnimator rubbishAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_in_animator);
            ObjectAnimator footerAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_in_animator);
            footerAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    footerView.setVisibility(View.INVISIBLE);
                    headView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    footerView.setVisibility(View.INVISIBLE);
                    headView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (OffLineReadFragment.this instanceof DIYBookOffLineReadFragment) {
                        ((DIYBookOffLineReadFragment) OffLineReadFragment.this).onFooterHide();
                    }
                }
            });
            footerAnimator.setTarget(footerView);
            rubbishAnimator.setTarget(rubbishParent);
            rubbishAnimator.start();
            footerAnimator.start();
        } else if (footerView.getVisibility() != View.VISIBLE) {
            EventTracker.getInstance(activity).trackPressFullScreen();
            headView.setVisibility(View.VISIBLE);
            headView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_top_in));
            ObjectAnimator rubbishAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_out_animator);
            ObjectAnimator footerAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_out_animator);
            footerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footerView.setVisibility(View.VISIBLE);
                    if (OffLineReadFragment.this instanceof DIYBookOffLineReadFragment) {
                        ((DIYBookOffLineReadFragment) OffLineReadFragment.this).onFooterShow();
                    }
                }
            });
            footerAnimator.setTarget(footerView);
            rubbishAnimator.setTarget(rubbishParent);
            rubbishAnimator.start();
            footerAnimator.start();
        }
    }

    public void onNextAnimation() {
        // Moves to currentIndex minus one and does nothing on the first page. The in-animation's
        // start plays the flip sound, sets flipping and clears both layers. Its end rebuilds the
        // buttons, scrolls the strip, clears flipping and resets zoom.
        if (currentIndex != 0) {
            activity.resetState();
            Animation in = AnimationUtils.loadAnimation(activity, R.anim.push_right_in);
            Animation out = AnimationUtils.loadAnimation(activity, R.anim.push_right_out);
            mSwitcherContent.setInAnimation(in);
            mSwitcherContent.setOutAnimation(out);
            in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    activity.playAudio(R.raw.pageflip);
                    flipping = true;
                    clearContainers();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshPageView();
                    mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
                    flipping = false;
                    refreshAfterPrev();
                }
            });
            // The old index is kept, so it can be restored and the animations dropped if
            // showCurrentPage reports failure.
            int nCurrentIndex = currentIndex;
            currentIndex--;
            if (!showCurrentPage()) {
                clearSwitcherAnimation();
                currentIndex = nCurrentIndex;
            }
            hideRubbish();
        }
    }

    public void onPreviousAnimation() {
        // Moves to currentIndex plus one. On the last page it only stops continuous reading, and
        // card fragments show a toast there. mBookPhotos must not be null.
        if (currentIndex == mBookPhotos.size() - 1) {
            // 最后一页向左滑动
            activity.stopContinueReadIfNeeded();
            if (this instanceof CardOffLineReadFragment) {
                AppUtil.getInstance().showCustomToast(activity, activity.getString(R.string.is_scroll_right), 100);
            }
        } else {
            activity.resetState();
            Animation in = AnimationUtils.loadAnimation(activity, R.anim.push_left_in);
            Animation out = AnimationUtils.loadAnimation(activity, R.anim.push_left_out);
            mSwitcherContent.setInAnimation(in);
            mSwitcherContent.setOutAnimation(out);
            in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    activity.playAudio(R.raw.pageflip);
                    flipping = true;
                    clearContainers();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshPageView();
                    mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
                    // In continuous reading, flipping stays true for another 150 ms before the
                    // next page's reading starts, which blocks touches and flings in between.
                    if (activity.isContinueReading()) {
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flipping = false;
                                activity.playNextPageContinueRead();
                            }
                        }, 150);
                    } else {
                        flipping = false;
                    }
                    refreshAfterNext();
                }
            });
            int nCurrentIndex = currentIndex;
            currentIndex++;
            if (!showCurrentPage()) {
                clearSwitcherAnimation();
                currentIndex = nCurrentIndex;
            }
            hideRubbish();
        }
    }

    /**
     * Steps to the next page (currentIndex + 1), like a leftward fling.
     */
    public void flipNext() {
        onPreviousAnimation();
    }

    /**
     * Steps to the previous page (currentIndex - 1), like a rightward fling.
     */
    public void flipPrevious() {
        onNextAnimation();
    }

    protected void refreshAfterPrev() {
        // Posted so that the zoom reset and redraw run after the current layout pass.
        // refreshAfterNext does the same, and both are kept for subclasses to override.
        zoomView.post(new Runnable() {
            @Override
            public void run() {
                zoomView.resetZoom();
                mSwitcherContent.invalidate();
            }
        });

    }

    protected void refreshAfterNext() {
        zoomView.post(new Runnable() {
            @Override
            public void run() {
                zoomView.resetZoom();
                mSwitcherContent.invalidate();
            }
        });

    }

    // 添加图片的View
    @SuppressLint("InflateParams")
    protected View createPhotoView(CustomBitmap customBitmap) {
        // Builds one strip thumbnail. A page index of "-1" makes it the recommendation tile, which
        // is sized by orientation and opens RecommendDialogActivity. Pages with a bitmap get their
        // image, a tag and a click that jumps to the page.
        View photoView = LayoutInflater.from(activity).inflate(R.layout.offline_photo_item, null);
        ImageView image = (ImageView) photoView.findViewById(R.id.iv_photo_content);
        TextView selectedTextView = (TextView) photoView.findViewById(R.id.tv_photo_selected);
        selectedTextView.setText(customBitmap.getCardPageIndex());
        selectedTextView.setVisibility(View.VISIBLE);
        Bitmap bitmap = customBitmap.getBitmap();
        if ("-1".equals(customBitmap.getPageIndex())) {
            int width;
            if (activity.isLandscape()) {
                // Recommendation tile width from the strip height: landscape uses 9/5 and portrait
                // uses 5/7. Example: a height of 140 gives 252 in landscape and 100 in portrait.
                width = (photoHeight * 9) / 5;
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setLayoutParams(new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                image.setImageResource(R.drawable.read_recommend_icon_heng);
            } else {
                width = (photoHeight * 5) / 7;
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setLayoutParams(new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                image.setImageResource(R.drawable.read_recommend_icon);
            }
            image.setTag(Integer.valueOf(customBitmap.getMarkerIndex()));
            photoView.setTag(Integer.valueOf(customBitmap.getMarkerIndex()));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The recommendation tile is assumed to be the last photo, so its strip
                    // position is size minus one. It is highlighted like the current page before
                    // the activity opens under request code 101.
                    int tagViewIndex = mBookPhotos.size() - 1;
                    ViewGroup tagItemView;
                    if (tagViewIndex < mPhotosContainer.getChildCount()) {
                        tagItemView = (ViewGroup) mPhotosContainer.getChildAt(tagViewIndex);
                    } else {
                        tagItemView = null;
                    }
                    if (selectedLabel != null) {
                        selectedLabel.setBackgroundResource(R.color.book_percent_bg);
                    }
                    if (selectedItem != null) {
                        selectedItem.setBackgroundResource(R.color.transparent);
                    }
                    if (tagItemView != null && tagItemView.getChildCount() > 0) {
                        selectedLabel = (TextView) tagItemView.findViewById(R.id.tv_photo_selected);
                        selectedLabel.setBackgroundResource(R.color.blue);
                        selectedItem = tagItemView;
                        selectedItem.setBackgroundResource(R.color.diy_select_color);
                    }
                    Intent intent = new Intent(getActivity(), RecommendDialogActivity.class);
                    intent.putExtra("guid", activity.getGUID());
                    intent.putExtra(".qa_id", activity.getQaId());
                    intent.putExtra(".recommend_list_position", recommendPosition);
                    if (recommendBooks != null) {
                        intent.putExtra(".recommend_book_list", (Serializable) recommendBooks);
                    }
                    intent.putExtra("oriention", activity.isLandscape() ? 0 : 1);
                    startActivityForResult(intent, 101);
                }
            });
            selectedTextView.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            final int width;
            // DIY thumbnails are all 5/7 of the strip height and reset pageWidth each time. Other
            // books scale to the strip height. Example: a strip height of 100 with a 300x400
            // bitmap gives a scale of 0.25 and a width of 75. Only the first such width becomes
            // pageWidth.
            if (activity.isDiyBook()) {
                width = (photoHeight * 5) / 7;
                pageWidth = width;
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                float scale = (float) photoHeight / bitmap.getHeight();
                width = (int) (bitmap.getWidth() * scale);
                if (pageWidth == 0) {
                    pageWidth = width;
                }
            }
            photoView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
            image.setImageBitmap(customBitmap.getBitmap());
            // A digits-only page index tags the view with its marker index as an Integer. Any
            // other index, such as "12-1", is tagged with the string itself. The click handler
            // uses this to choose between jumpToIndex and onPageClicked.
            if (!TextUtils.isDigitsOnly(customBitmap.getPageIndex())) {
                image.setTag(customBitmap.getPageIndex());
                photoView.setTag(customBitmap.getPageIndex());
            } else {
                image.setTag(Integer.valueOf(customBitmap.getMarkerIndex()));
                photoView.setTag(Integer.valueOf(customBitmap.getMarkerIndex()));
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = v.getTag().toString();
                    if (!TextUtils.isEmpty(tag)) {
                        if (TextUtils.isDigitsOnly(tag)) {
                            if (mBookPhotos != null && mBookPhotos.size() > 0) {
                                int markerIndex = Integer.parseInt(tag);
                                jumpToIndex(markerIndex);
                            }
                        } else if (tag.contains("-")) {
                            PagePosition position = parsePagePosition(tag);
                            onPageClicked(position);
                        }
                    }

                }
            });
            // updateSelectedLabels reads the CustomBitmap back from this tag. Thumbnails without a
            // bitmap are skipped there.
            selectedTextView.setTag(customBitmap);
        }

        return photoView;
    }

    protected PagePosition parsePagePosition(String tag) {
        // Accepts exactly two digit groups joined by "-": "12-3" gives page 12 and offset 3. "12",
        // "12-3-1" and numbers too large for an int give null.
        PagePosition position = null;
        if (!TextUtils.isEmpty(tag)) {
            String[] split = tag.split("-");
            if (split != null && split.length == 2 && TextUtils.isDigitsOnly(split[0])
                    && TextUtils.isDigitsOnly(split[1])) {
                position = new PagePosition();
                try {
                    position.page = Integer.parseInt(split[0]);
                    position.offset = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    position = null;
                }
            }
        }
        return position;
    }

    protected void onPageClicked(PagePosition position) {

    }

    // 主页显示页码，子页显示为"页码-序号"
    protected void updateSelectedLabels() {
        // pageIndex starts at -1, so the first main thumbnail counts as 0 and its label is hidden.
        // Example: main, sub, sub, main gives hidden, "0-1", "0-2", "1". Each main page resets the
        // sub-page counter.
        int subIndex = 0;
        int pageIndex = -1;
        for (int i = 0; i < mPhotosContainer.getChildCount(); i++) {
            ViewGroup parent = (ViewGroup) mPhotosContainer.getChildAt(i);
            TextView textView = (TextView) parent.findViewById(R.id.tv_photo_selected);
            Object object = textView.getTag();
            if (object != null) {
                CustomBitmap bitmap = (CustomBitmap) object;
                if (TextUtils.isDigitsOnly(bitmap.getPageIndex())) {
                    pageIndex = pageIndex + 1;
                    if (pageIndex == 0) {// 如果是0,就不显示
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setText(String.valueOf(pageIndex));
                    }
                    subIndex = 0;
                } else {
                    subIndex = subIndex + 1;
                    textView.setText(pageIndex + "-" + subIndex);
                }
            }
        }
    }

    protected void exitEditIfNeeded() {
        // Leaving edit mode goes through toggleEditMode, so the menu closes with its usual
        // animation.
        if (editType == MXRConstant.EDIT_TYPE.EDIT) {
            toggleEditMode();
        }
    }

    protected String getCurrentKey() {
        // Buttons are stored per page number and not per strip position, so sub-page thumbnails of
        // the same page share one key.
        return String.valueOf(getCurrentPageIndex());
    }

    protected int getTopOffset() {
        // Smallest top margin a dragged button may reach. The default 0 lets buttons reach the top
        // of the page.
        return 0;
    }

    protected void addButtonViews() {
        // Hands each stored button of the current page to the activity, which decides how it is
        // drawn.
        HashMap<String, Button3D> buttons = buttonManager.getButton3Ds(getCurrentKey());
        if (buttons != null && buttons.size() > 0) {
            Iterator<Map.Entry<String, Button3D>> iterator = buttons.entrySet().iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Map.Entry<String, Button3D> next = iterator.next();
                    if (next != null) {
                        Object object = next.getValue();
                        if (object instanceof Button3D) {
                            activity.addView(next.getValue());
                        }
                    }
                }
            }
        }
    }

    private void scheduleHideBalloons() {
        // Timer callbacks run off the main thread, so the hide is posted back to the UI thread.
        // Cancelling first keeps at most one countdown pending.
        cancelHideTimer();
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBalloons();
                    }
                });
            }
        }, hideDelay);
    }

    public void hideBalloons() {
        if (shareBalloon != null && shareBalloon.getVisibility() == View.VISIBLE) {
            shareBalloon.setVisibility(View.GONE);
        }
        if (addBalloon != null && addBalloon.getVisibility() == View.VISIBLE) {
            addBalloon.setVisibility(View.GONE);
        }
        if (hintBalloon != null && hintBalloon.getVisibility() == View.VISIBLE) {
            hintBalloon.setVisibility(View.GONE);
        }
    }

    protected void toggleEditMode() {
        // Entering edit mode clears actionType. editType must change before animateToolbar,
        // because its start callback reads the new value.
        hideBalloons();
        switch (editType) {
        case UN_EDIT:
            EventTracker.getInstance(activity).trackPressUgc();
            actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
            editType = MXRConstant.EDIT_TYPE.EDIT;
            break;
        case EDIT:
            editType = MXRConstant.EDIT_TYPE.UN_EDIT;
            break;
        default:
            break;
        }
        animateToolbar();
    }

    /**
     * Jumps to the first page.
     */
    public void goToFirstPage() {
        currentIndex = 0;
        mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
        showCurrentPage();
        refreshPageView();
    }

    /**
     * Activation lifts the page lock, so the current page is shown again.
     */
    public void onBookActivated() {
        // Clears the lock, then shows the current page again only if showCurrentPage succeeds.
        lockedMarkerIndex = -1;
        if (showCurrentPage()) {
            refreshPageView();
        }
    }

    /**
     * Without activation the book goes back to its first page.
     */
    public void onBookInactive() {
        goToFirstPage();
    }

    public void onShareClicked() {
        EventTracker.getInstance(activity).trackPressShareFromOffline();
        hideBalloons();
    }

    /**
     * Called before the screen switches to online reading: edit mode, the button menu and
     * continuous reading end.
     */
    public void clearState() {
        exitEditIfNeeded();
        dismissUgcMenu();
        resetHints();
    }

    /**
     * Moves to the marker index of the current photo.
     */
    public void syncToMarkerIndex() {
        // Replaces the position with the marker index of the photo at that position. Example: if
        // photo 5 has marker index 3, the page at position 3 is shown. Does nothing when the
        // position is past the end of the list.
        if (mBookPhotos != null && mBookPhotos.size() > currentIndex) {
            currentIndex = mBookPhotos.get(currentIndex).getMarkerIndex();
            mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
            showCurrentPage();
            refreshPageView();
        }
    }

    /**
     * go to the index page which the marker belong to
     * @param index the given maker index
     */
    protected void jumpToIndex(int index) {
        // Flash-card screens pass a marker index, which is converted here to the first photo
        // position with that marker index. If nothing matches, the value is used as a position
        // unchanged. Example: marker 7 found at position 2 gives index 2.
        if (activity instanceof FlashCardsActivity) {
            int i = 0;
            for (CustomBitmap customBitmap : mBookPhotos) {
                if (customBitmap.getMarkerIndex() == index) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        // Out-of-range indexes are ignored. A new page is shown without animation, and the old
        // index is restored if showCurrentPage fails. Tapping the page already shown reports a
        // click at offset 0 and updates reading stats instead.
        if (index < mBookPhotos.size()) {
            if (currentIndex != index) {
                activity.resetState();
                activity.stopContinueReadIfNeeded();
                mSwitcherContent.setInAnimation(null);
                mSwitcherContent.setOutAnimation(null);
                int nCurrentIndex = currentIndex;
                currentIndex = index;
                onBeforePageJump();
                if (showCurrentPage()) {
                    onPageShown(currentIndex);
                    refreshPageView();
                } else {
                    currentIndex = nCurrentIndex;
                }
            } else {// 如果跳转到相同的页面
                PagePosition position = new PagePosition();
                position.page = getCurrentPageIndex();
                position.offset = 0;
                onPageClicked(position);
                recordCollection();
            }
        }
    }

    public void setCurrentIndex(int newIndex) {
        // Sets the page directly with no flip animation. Indexes past the end, or an empty list,
        // are ignored.
        if (mBookPhotos != null && mBookPhotos.size() > 0) {
            if (newIndex < mBookPhotos.size()) {
                mSwitcherContent.setInAnimation(null);
                mSwitcherContent.setOutAnimation(null);
                currentIndex = newIndex;
                onPageShown(currentIndex);
                mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
                if (showCurrentPage()) {
                    refreshPageView();
                }
            }
        }
    }

    protected int getCurrentPosition() {
        // Strip position of the current page, used for scrolling and for finding its thumbnail. It
        // equals currentIndex unless overridden.
        return currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentPageIndex() {
        return activity.getMarkerPageIndexByMarkerIndex(currentIndex);
    }

    public void refreshPageView() {
        // Removes every button view first, so the rebuild does not duplicate buttons from the
        // previous page.
        clearContainers();
        if (activity instanceof BaseARActivity) {
            onUgcChanged(activity.responseTrackedEventByIndex(currentIndex));
            addButtonViews();
        }
    }

    protected boolean showCurrentPage() {
        // Order matters: the audio list, overlay, blur image and add control are reset before the
        // new page is highlighted, its background loaded and the read-through button and layers
        // updated. Nothing is done past that reset when the page's thumbnail does not exist yet.
        clearAudioButtons();
        onOverlayChanged(false);
        clearBlurImage();
        refreshAddButtons();
        ViewGroup currentItemView = getCurrentItemView();
        if (currentItemView != null) {
            if (selectedLabel != null) {
                selectedLabel.setBackgroundResource(R.color.book_percent_bg);
            }
            if (selectedItem != null) {
                selectedItem.setBackgroundResource(R.color.transparent);
            }
            if (currentItemView != null && currentItemView.getChildCount() > 0) {
                selectedLabel = (TextView) currentItemView.findViewById(R.id.tv_photo_selected);
                selectedLabel.setBackgroundResource(R.color.blue);
                selectedItem = currentItemView;
                selectedItem.setBackgroundResource(R.color.diy_select_color);
            }
            // 预加载背景图片
            Marker aMarker = activity.getMarkerByIndex(currentIndex);
            if (aMarker != null) {
                if (!isDiy && mBookPhotos != null && mBookPhotos.size() > 0) {
                    // 如果是自有书籍并且不是首次显示
                    if (!AppUtil.getInstance().isBookFirstIn(activity)) {
                        // Reading-time tracking runs only after the first-open flag is cleared.
                        // The first report starts a period. Moving to another page ends the
                        // running period and starts one for the new card page index, or only
                        // starts one when collectIndex is pending. Staying on the same page
                        // reports nothing. The card page index is parsed as an int.
                        if (lastCollectedIndex != currentIndex && lastCollectedIndex != -1) {
                            if (collectIndex == -1) {
                                ReadingStatsTracker.getInstance().recordReadTimeEnd(activity.getBook().getGUID());
                                ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                                        Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                            } else {
                                ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                                        Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                                collectIndex = -1;
                            }
                        } else if (lastCollectedIndex == -1) {
                            ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                                    Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                        }
                        lastCollectedIndex = currentIndex;
                    } else {// 如果首次显示
                        AppUtil.getInstance().saveBookFirstIn(activity, false);
                    }
                }
                // The marker's image becomes the page background. The read-through button is
                // enabled or dimmed for this marker.
                loadBackground(aMarker.getPath(), true);
                updateReadThrough(aMarker);
            }
            updateVisibility();
            activity.setPageNavByMarkerIndex(currentIndex);
        }
        return true;
    }

    protected void updateVisibility() {
        // The default layer follows showDefault. In UN_EDIT the custom layer follows
        // customVisible, and in edit mode it is left as it is. The rubbish icon is hidden on every
        // page change.
        if (showDefault) {
            defaultLayer.setVisibility(View.VISIBLE);
        } else {
            defaultLayer.setVisibility(View.INVISIBLE);
        }
        rubbishView.setVisibility(View.GONE);
        switch (editType) {
        case UN_EDIT:
            if (customVisible) {
                customLayer.setVisibility(View.VISIBLE);
                break;
            }
            customLayer.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
    }

    protected ViewGroup getCurrentItemView() {
        // Returns null while the strip has fewer children than the position, for example before
        // loadPhotos has run.
        ViewGroup itemView;
        int currentPosition = getCurrentPosition();
        if (currentPosition < mPhotosContainer.getChildCount()) {
            itemView = (ViewGroup) mPhotosContainer.getChildAt(currentPosition);
        } else {
            itemView = null;
        }
        return itemView;
    }

    protected void loadBackground(String path, boolean blurCurrentPage) {
        // Nothing changes if the path is empty or the bitmap fails to load, so the previous page
        // image stays. The optional second image gets rounded corners before both are shown.
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(path);
            if (bitmap != null) {
                Bitmap blurBitmap = null;
                if (blurCurrentPage && !TextUtils.isEmpty(getBlurImagePath())) {
                    blurBitmap = ARUtil.getInstance().loadBitmapRgb(getBlurImagePath());
                    if (blurBitmap != null) {
                        blurBitmap = AppUtil.getInstance().roundCorners(blurBitmap, 15.0F);
                    }
                }
                mSwitcherContent.showImages(bitmap, blurBitmap);
                mSwitcherContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    protected void clearSwitcherAnimation() {
        // Dropping the animations before a direct page change keeps the next showImages from
        // replaying a flip.
        if (mSwitcherContent != null) {
            mSwitcherContent.setInAnimation(null);
            mSwitcherContent.setOutAnimation(null);
            mSwitcherContent.clearAnimation();
        }
    }

    public void resetFlip() {

    }

    protected void clearBlurImage() {
        blurImagePath = null;
    }

    public void setBlurImagePath(String path) {
        blurImagePath = path;
    }

    protected void clearContainers() {
        if (defaultLayer != null) {
            defaultLayer.removeAllViews();
        }
        if (customLayer != null) {
            // The animation tracker is cleared together with the custom layer, so it holds no
            // views that were removed.
            customLayer.removeAllViews();
            touchHelper.clear();
        }
    }

    public void releaseResources() {
        // Called from onDestroyView. pageWidth is reset so the next loadPhotos measures thumbnails
        // again.
        pageWidth = 0;
        viewSize = null;
        bookStore.save();
        cancelHideTimer();
    }

    public void release() {
        // Does the same as releaseResources, and also detaches rootView from its parent so it can
        // be attached elsewhere.
        pageWidth = 0;
        viewSize = null;
        bookStore.save();
        cancelHideTimer();
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    protected void clearAudioButtons() {
        if (audioButtons != null) {
            audioButtons.clear();
        }
    }

    public String getBlurImagePath() {
        return blurImagePath;
    }

    public void onUgcChanged() {

    }

    @Override
    public void onClick(View view) {
        // Clicks closer than 800 ms to the previous accepted click are dropped. After any accepted
        // click the button menu closes. The pickers start with request codes 3 for adding pages
        // (multi-select), 2 for a video and 1 for a picture, which onActivityResult tells apart.
        if (view != null && System.currentTimeMillis() - lastClickTime >= 800L) {
            lastClickTime = System.currentTimeMillis();
            switch (view.getId()) {
            case R.id.ll_delete_add_page:
                activity.showAddPageDeleteDialog();
                break;
            case R.id.iv_read_through:
                activity.responseReadThroughClick();
                break;
            case R.id.ugc_bg:
            case R.id.iv_add_open_close:
                toggleEditMode();
                refreshAfterPrev();
                break;
            case R.id.btn_add_page:
            case R.id.iv_add_page:
                EventTracker.getInstance(activity).trackPressUgcAddPage();
                activity.resetState();
                MultiImageSelector.create().showImage(true).showVideo(false).showPreview(true).multi().showRetake(false).ordered()
                        .origin(new ArrayList<String>()).start(this, 3);
                exitEditIfNeeded();
                break;
            case R.id.btn_add_video:
            case R.id.iv_add_video:
                EventTracker.getInstance(activity).trackUgcVideo();
                activity.resetState();
                exitEditIfNeeded();
                MultiImageSelector.create().showVideo(true).showRetake(true).showPreview(true).single().origin(new ArrayList<String>())
                        .start(this, 2);
                break;
            case R.id.btn_add_picture:
            case R.id.iv_add_picture:
                EventTracker.getInstance(activity).trackUgcImage();
                activity.resetState();
                MultiImageSelector.create().showImage(true).showVideo(false).showPreview(true).single().showRetake(false).showGif(false)
                        .origin(new ArrayList<String>()).start(this, 1);
                exitEditIfNeeded();
                break;
            case R.id.btn_add_face_record:
            case R.id.iv_add_face_record: {
                EventTracker.getInstance(activity).trackPressUgcFaceRecord();
                activity.resetState();
                // Recording needs the current page's marker directory, which is created first. An
                // empty path shows no dialog.
                String markerPathByIndex = activity.getMarkerPathByIndex(currentIndex);
                if (!TextUtils.isEmpty(markerPathByIndex)) {
                    FileUtils.createDirectory(markerPathByIndex);
                    activity.showFaceRecordDialog(markerPathByIndex);
                }
                // Edit mode is left 100 ms later, after the record dialog has been asked to show.
                openCloseView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitEditIfNeeded();
                    }
                }, 100L);
                break;
            }
            case R.id.btn_add_comment:
            case R.id.iv_add_comment:
                EventTracker.getInstance(activity).trackPressUgcAddComment();
                activity.resetState();
                // A new comment must not overwrite a button picked for re-edit, so the selection
                // is cleared first.
                buttonManager.setSelectedButton(null);
                showCommentDialog();
                exitEditIfNeeded();
                break;
            case R.id.btn_add_record:
            case R.id.iv_add_record: {
                EventTracker.getInstance(activity).trackUgcRecording();
                activity.resetState();
                String markerPathByIndex = activity.getMarkerPathByIndex(currentIndex);
                if (!TextUtils.isEmpty(markerPathByIndex)) {
                    FileUtils.createDirectory(markerPathByIndex);
                    activity.showAudioCaptureDialog(markerPathByIndex);
                }
                exitEditIfNeeded();
                break;
            }
            case R.id.btn_add_link:
            case R.id.iv_add_link:
                EventTracker.getInstance(activity).trackUgcWeb();
                activity.resetState();
                showLinkDialog();
                exitEditIfNeeded();
                break;
            default:
                break;
            }
            touchHelper.removeAll();
            hideRubbish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Returning from recommendations stores the list state and shows the current page
            // again.
            if (requestCode == 101) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        recommendPosition = extras.getInt(".recommend_list_position");
                        recommendBooks = (List<StoreBook>) extras.getSerializable(".recommend_book_list");
                    }
                }
                mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
                showCurrentPage();
                refreshPageView();
                return;
            }
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    ArrayList<String> selectResult = extras.getStringArrayList("select_result");
                    // Copied media goes into the current page's marker directory, which is created
                    // if needed, even when nothing was picked.
                    String markerPathByIndex = activity.getMarkerPathByIndex(getCurrentIndex());
                    if (!TextUtils.isEmpty(markerPathByIndex)) {
                        File file = new File(markerPathByIndex);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                    if (selectResult == null || selectResult.size() == 0) {
                        return;
                    }
                    switch (requestCode) {
                    case 1: {
                        String source = selectResult.get(0);
                        if (isImageFile(source)) {
                            // The target is the directory plus the current time in milliseconds. A
                            // source ending in jpg keeps .jpg and any other accepted image gets
                            // .png. The button is created only if the copy does not throw.
                            String target = markerPathByIndex + System.currentTimeMillis()
                                    + (source.endsWith("jpg") ? ".jpg" : ".png");
                            // The button is added with the target path after the copy succeeds.
                            try {
                                FileUtils.copyFile(source, target);
                                addCustomButton(target, 5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        showErrorToast(getResources().getString(R.string.choose_picture));
                        break;
                    }
                    case 2: {
                        String source = selectResult.get(0);
                        if (isVideoFile(source)) {
                            try {
                                // Videos longer than 30000 ms are rejected with a 3000 ms toast.
                                // The copy and the button are skipped.
                                if (getAudioDuration(source) > 30000L) {
                                    showTimedToast(getString(R.string.local_video_too_long), 3000L);
                                    break;
                                }
                                String target = markerPathByIndex + System.currentTimeMillis() + ".mp4";
                                FileUtils.copyFile(source, target);
                                addCustomButton(target, 1);
                            } catch (Exception e) {
                                Log.e("DreamBook", "onActivityResult Exception2 error.");
                            }
                            break;
                        }
                        showErrorToast(getResources().getString(R.string.mp4_format));
                        break;
                    }
                    case 3:
                        // Each picked image is handled alone: non-images get a toast, and a failed
                        // copy is logged without stopping the others.
                        for (String source : selectResult) {
                            if (isImageFile(source)) {
                                String fileName = System.currentTimeMillis() + (source.endsWith("jpg") ? ".jpg" : ".png");
                                String target = ARUtil.getInstance().getCustomMarkerDir(activity.getBookPath()) + fileName;
                                try {
                                    FileUtils.copyFile(source, target);
                                    activity.clipImageBySize(target);
                                    onPathSelected(target);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            showErrorToast(getResources().getString(R.string.choose_picture));
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // A cancelled or empty result clears the selected button, so a re-edit left open
                // does not capture the next add.
                buttonManager.setSelectedButton(null);
            }
        } else {
            buttonManager.setSelectedButton(null);
        }
        // Result code 1 with a "name" extra is a separate path from RESULT_OK. In CHANGE_MARKER
        // mode the image becomes the blur image and goes through URI processing or clipping. In
        // ADD_DIY mode the DIY fragment replaces the page image or adds a page.
        if (resultCode == 1 && data != null) {
            String name = data.getStringExtra("name");
            if (TextUtils.isEmpty(name)) {
                activity.showToastDialog(getString(R.string.resource_path_not_found));
                return;
            }
            switch (requestCode) {
            case 1:
                switch (activity.getImageAnimType()) {
                case CHANGE_MARKER:
                    blurImagePath = name;
                    if (!ARUtil.getInstance().processImageUri(activity, Uri.fromFile(new File(name)))) {
                        activity.clipImage(name);
                    }
                    break;
                case ADD_DIY: {
                    String configPath = activity.getBookPath() + MXRConstant.MARKER_CONFIG_PATH;
                    if (this instanceof DIYBookOffLineReadFragment) {
                        if (!((DIYBookOffLineReadFragment) this).isAddingImage()) {
                            ((DIYBookOffLineReadFragment) this).updatePageImage(configPath, name, false);
                        } else {
                            // The new page marker goes after the current page. Its CustomBitmap
                            // uses the marker index current plus one and the total number of added
                            // pages as its page index, and it is appended to mBookPhotos.
                            BookJsonStore.getInstance().addPageMarker(configPath, name, currentIndex + 1);
                            int lastPageIndex = BookJsonStore.getInstance().getTotalAddedNum(configPath);
                            activity.clipImageBySize(name);
                            CustomBitmap bitmap = new CustomBitmap(currentIndex + 1, String.valueOf(lastPageIndex),
                                    ARUtil.getInstance().decodeSmallBitmap(name));
                            mBookPhotos.add(bitmap);
                            activity.setPageMarkers();
                            ((DIYBookOffLineReadFragment) this).addPage(bitmap);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            default:
                break;
            }
        } else {
            // Every result except code 1 with data resets actionType, including the RESULT_OK
            // results handled above.
            actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean viewProcessed = false;
        // The tag under tag_parent is the layout that holds the icon, and drags move that
        // container. Content touches only set contentTouched and are not consumed.
        View targetView = (View) view.getTag(R.id.tag_parent);
        if (flipping) {
            viewProcessed = true;
        } else {
            if (view.getId() == R.id.iv_content) {
                contentTouched = true;
                viewProcessed = false;
            } else {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragAllowed = touchHelper.isViewAnimating(view);
                    if (!touchHelper.hasActive()) {
                        hideRubbish();
                    }
                    dragging = false;
                    touchDownX = (int) (event.getRawX());
                    touchDownY = (int) (event.getRawY());
                    startX = touchDownX;
                    startY = touchDownY;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Outside edit mode a button moves only if it was animating at touch-down.
                    if (!dragAllowed && editType == MXRConstant.EDIT_TYPE.UN_EDIT) {
                        break;
                    }
                    int dx = (int) (event.getRawX()) - touchDownX;
                    int dy = (int) (event.getRawY()) - touchDownY;
                    if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                        if (!dragging) {
                            dragging = true;
                        }
                        touchHelper.stopAll();
                        int left = targetView.getLeft() + dx;
                        int top = targetView.getTop() + dy;
                        int right = targetView.getRight() + dx;
                        int bottom = targetView.getBottom() + dy;
                        // Keeps the button inside the page. Example: width 800 and buttonSize 80
                        // turn a left of -10 into 0 to 80, and a right of 830 into 720 to 800. The
                        // top is held at getTopOffset or more, and the bottom at the view height
                        // or less.
                        if (left < 0) {
                            left = 0;
                            right = left + buttonSize;
                        }
                        if (right > viewSize.getWidth()) {
                            right = viewSize.getWidth();
                            left = right - buttonSize;
                        }
                        int topOffset = getTopOffset();
                        if (top < topOffset) {
                            top = topOffset;
                            bottom = top + buttonSize;
                        }
                        if (bottom > viewSize.getHeight()) {
                            bottom = viewSize.getHeight();
                            top = bottom - buttonSize;
                        }
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                        layoutParams.setMargins(left, top, 0, 0);
                        targetView.setLayoutParams(layoutParams);
                        // The reference point moves with each step, so the next move adds only the
                        // new delta.
                        touchDownX = (int) (event.getRawX());
                        touchDownY = (int) (event.getRawY());
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    touchHelper.resumeAll();
                    resetRubbish();
                    break;
                case MotionEvent.ACTION_UP: {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView
                            .getLayoutParams();
                    if (view.getTag() instanceof Button3D) {
                        Button3D button = (Button3D) view.getTag();
                        // Converts the button centre to the range -1 to 1. Example: leftMargin
                        // 360, buttonSize 80 and width 800 give (360+40)*2/800-1, which is 0. A
                        // topMargin of 0 with height 600 gives -0.867. The vertical value goes
                        // into both y and z before the position is saved.
                        float x = (layoutParams.leftMargin + buttonSize / 2) * 2.0F / viewSize.getWidth() - 1.0F;
                        float z = (layoutParams.topMargin + buttonSize / 2) * 2.0F / viewSize.getHeight() - 1.0F;
                        button.getPosition().setX(x);
                        button.getPosition().setY(z);
                        button.getPosition().setZ(z);
                        updateButtonPosition(button, view);
                    }
                    int moveX = (int) (event.getRawX()) - startX;
                    int moveY = (int) (event.getRawY()) - startY;
                    // Travel beyond touchSlop counts as a drag and cancels a pending long press.
                    // Otherwise a long press that stayed in place opens the edit menu on release.
                    if (Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop) {
                        view.setPressed(false);
                        longPressed = false;
                    } else {
                        dragging = false;
                        if (longPressed) {
                            showEditMenu(view, targetView);
                            longPressed = false;
                        }
                    }
                    // The rubbish icon stays while buttons animate on a non-empty layer. After a
                    // real drag the animations resume. Otherwise the icon is hidden.
                    if (customLayer.getChildCount() != 0 && touchHelper.hasActive()) {
                        if (dragging && dragAllowed) {
                            touchHelper.resumeAll();
                            resetRubbish();
                        }
                    } else {// 没有正在动画的按钮时隐藏垃圾桶
                        hideRubbish();
                    }
                    break;
                }
                default:
                    break;
                }
                if (dragging) {
                    viewProcessed = true;
                }
            }
        }
        return viewProcessed;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false during a drag so the long click does not take over the touch. Otherwise it
        // flags the long press for ACTION_UP, starts every button's animation and shows the
        // rubbish icon.
        boolean consumed = true;
        refreshAfterPrev();
        if (dragging) {
            consumed = false;
        } else {
            longPressed = true;
            if (customLayer.getChildCount() > 0) {
                touchHelper.startAll();
                dragAllowed = touchHelper.isViewAnimating(v);
                resetRubbish();
            }
        }
        return consumed;
    }

    @Override
    public void onZoomChanged(float newScale) {
        // Zooming in past 1 closes the button menu, and every zoom change leaves edit mode.
        if (newScale > 1.0F) {
            dismissUgcMenu();
        }
        exitEditIfNeeded();
    }

    protected void onBeforePageJump() {

    }

    public int indexOfPage(int pageIndex) {
        // Returns the position of the first photo whose page index equals the given number. If
        // none matches it returns the list size. Example: page indexes "0", "1" and "1-1" with 1
        // give 1, and with 5 give 3.
        int result = 0;
        for (CustomBitmap pageMarker : mBookPhotos) {
            if (pageMarker.getPageIndex().equals(String.valueOf(pageIndex))) {
                break;
            }
            ++result;
        }
        return result;
    }

    public int getPageIndexForMarker(int markerIndex) {
        return activity.getMarkerPageIndexByMarkerIndex(markerIndex);
    }

    protected void recordCollection() {
        // Same reading-time bookkeeping as showCurrentPage, for a tap on the page already shown.
        if (!this.isDiy && mBookPhotos != null && mBookPhotos.size() > 0) {
            if (!AppUtil.getInstance().isBookFirstIn(activity)) {
                if (lastCollectedIndex != currentIndex && lastCollectedIndex != -1) {
                    if (collectIndex == -1) {
                        ReadingStatsTracker.getInstance().recordReadTimeEnd(activity.getBook().getGUID());
                        ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                                Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                    } else {
                        ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                                Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                        collectIndex = -1;
                    }
                } else if (lastCollectedIndex == -1) {
                    ReadingStatsTracker.getInstance().startReadTime(activity.getBook().getGUID(),
                            Integer.parseInt(mBookPhotos.get(currentIndex).getCardPageIndex()));
                }
                lastCollectedIndex = currentIndex;
            } else {// 如果首次显示
                AppUtil.getInstance().saveBookFirstIn(activity, false);
            }
        }

    }

    public void showLinkDialog() {
        DialogFactory.buildEditLinkDialog(activity).getBuilder().cancelable(false)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        EditText editText = (EditText) materialDialog.getCustomView().findViewById(R.id.et_input);
                        String inputContent = editText.getText().toString();
                        // Empty input shows an error toast. Any other text becomes a link button,
                        // or the new content of the button picked for re-edit. Cancel clears that
                        // selection.
                        if (TextUtils.isEmpty(inputContent)) {
                            AppUtil.getInstance().showToastDialog(activity, getResources().getString(R.string.error_link));
                        } else {
                            addCustomButton(inputContent, 4);
                        }
                    }
                })
                .negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        buttonManager.setSelectedButton(null);
                        materialDialog.dismiss();
                    }
                }).show();
    }

    // 添加自定义按钮到屏幕中
    @SuppressLint("InflateParams")
    public void addCustomButton(String path, int actionType) {
        // applySelectedUrl returns true when a button picked for re-edit takes the new content.
        // Only when it returns false is a button made, with an ID from the current time and the
        // next slot position. An empty path is ignored.
        if (!TextUtils.isEmpty(path)) {
            if (!buttonManager.applySelectedUrl(getCurrentKey(), path)) {
                // 说明没有button,需要新建
                final Button3D button3D = new Button3D();
                button3D.setID(String.valueOf(System.currentTimeMillis()));
                button3D.setActionType(actionType);
                button3D.setPosition(computeSlotOffset());
                button3D.setUrl(path);
                button3D.setIsNewUGC(true);
                button3D.setIsCustom(true);
                if (this instanceof DIYBookOffLineReadFragment) {
                    button3D.setSource("diy_default");
                }
                // The field takes the enum back from the button, so the switch picks the "new"
                // icon and the tracking tag for that type. Unknown types keep the layout's default
                // look.
                this.actionType = button3D.getActionType();
                buttonManager.addButton3D(getCurrentKey(), button3D);
                View iconLayout = LayoutInflater.from(getActivity()).inflate(R.layout.ugc_layout, null);
                final View addImageView = iconLayout.findViewById(R.id.ugc_image);
                addImageView.setTag(R.id.tag_parent, iconLayout);
                switch (this.actionType) {
                case DE_ACTION_AUDIO:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_audio_new);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "audio", activity.getUserID());
                    break;
                case DE_ACTION_2D_IMAGE:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_image_new);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "image", activity.getUserID());
                    break;
                case DE_ACTION_2D_VIDEO:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_video_new);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "video", activity.getUserID());
                    break;
                case DE_ACTION_WEBSITE:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_link_new);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "website", activity.getUserID());
                    break;
                case DE_ACTION_FACE_RECORD:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_face_record_new);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "faceRecord", activity.getUserID());
                    break;
                case DE_ACTION_COMMENT:
                    addImageView.setBackgroundResource(R.drawable.select_btn_custom_new_comment);
                    EventTracker.getInstance(activity).saveDataEntryWithTag(activity.getGUID(),
                            String.valueOf(getCurrentPageIndex()), "comment", activity.getUserID());
                    break;
                default:
                    break;
                }
                addImageView.setTag(button3D);
                addImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same 800 ms debounce as onClick and stops continuous reading
                        // before the activity handles the button.
                        if (System.currentTimeMillis() - lastClickTime >= 800) {
                            lastClickTime = System.currentTimeMillis();
                            activity.stopContinueReadIfNeeded();
                            activity.clickCustomButton3D(button3D, v);
                        }

                    }
                });
                // The view is placed, starts animating and shows the rubbish icon, so a new button
                // is marked until the menu closes. Adding it to customButtons lets the next
                // addButtonView restyle it.
                addButtonView(button3D, addImageView, new Size(buttonSize, buttonSize));
                touchHelper.startView(addImageView);
                resetRubbish();

                customButtons.add(button3D);
            }
        }
    }

    public void addButtonView(Button3D button, View buttonView, Size size) {
        if (button == null || buttonView == null || size == null) {
            return;
        }
        // Maps the button's x and z through computeViewPosition, then centres the view on that
        // point and keeps it inside the page. Example: a point at (20, 300) with size 80 gives a
        // left margin of -20, which is clamped to 0.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        Vector3D vector3D = button.getPosition();
        Vector2D property = new Vector2D(vector3D.getX(), vector3D.getZ());
        if (viewSize != null) {
            Vector2D point = ARUtil.getInstance().computeViewPosition(viewSize, pageSize, property);
            int leftMargin = (int) (point.getX() + 0.5) - size.getWidth() / 2;
            int topMargin = (int) (point.getY() + 0.5) - size.getHeight() / 2;
            if (leftMargin < 0) {
                leftMargin = 0;
            } else if (leftMargin > viewSize.getWidth() - size.getWidth()) {
                leftMargin = viewSize.getWidth() - size.getWidth();
            }
            if (topMargin < 0) {
                topMargin = 0;
            } else if (topMargin > viewSize.getHeight() - size.getHeight()) {
                topMargin = viewSize.getHeight() - size.getHeight();
            }
            layoutParams.setMargins(leftMargin, topMargin, 0, 0);
        }
        View parentView = (View) buttonView.getTag(R.id.tag_parent);
        // Custom buttons go to the draggable custom layer, except DIY default buttons in a book
        // that is not owned. Those, and all non-custom buttons, go to the default layer and are
        // recorded in bookStore.
        if (!(!button.isCustom() || (button.isDiyDefault() && !BookPackager.isOwnedBook(activity, activity.getBook())))) {
            buttonView.setOnLongClickListener(this);
            buttonView.setOnTouchListener(this);
            if (customLayer != null) {
                // Pending new buttons mean the newest child on the layer still wears its "new"
                // icon. It is switched to the plain drawable of its type before the next button is
                // added.
                if (customButtons.size() > 0) {
                    int childCount = customLayer.getChildCount();
                    if (childCount > 0) {
                        final View contentView = customLayer.getChildAt(childCount - 1);
                        final ImageView childImageView = (ImageView) contentView.findViewById(R.id.ugc_image);
                        Object object = childImageView.getTag();
                        if (object != null) {
                            Button3D childButton3D = (Button3D) object;
                            switch (childButton3D.getActionType()) {
                                case DE_ACTION_AUDIO:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_audio);
                                    break;
                                case DE_ACTION_2D_IMAGE:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_image);
                                    break;
                                case DE_ACTION_2D_VIDEO:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_video);
                                    break;
                                case DE_ACTION_WEBSITE:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_link);
                                    break;
                                case DE_ACTION_FACE_RECORD:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_face_record);
                                    break;
                                case DE_ACTION_COMMENT:
                                    childImageView.setBackgroundResource(R.drawable.select_btn_custom_comment);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    customButtons.clear();
                }
                customLayer.addView(parentView, layoutParams);
                touchHelper.attach(buttonView);
            }
        } else if (defaultLayer != null) {
            defaultLayer.addView(parentView, layoutParams);
            bookStore.recordButton(button.getID());
        }

        // Buttons are rotated only when the fragment rotation differs from defaultRotation.
        // Flash-card screens keep them upright.
        if (!(activity instanceof FlashCardsActivity)) {
            if (rotation != defaultRotation) {
                ObjectAnimator.ofFloat(buttonView, "rotation", new float[] { rotation }).start();
            }
        }
        // Audio registration happens only on encyclopedia flash cards and in normal books.
        if (this instanceof CardOffLineReadFragment && activity instanceof FlashCardsActivity) {
            if (((FlashCardsActivity) activity).getCardType() == MXRConstant.CARD_TYPE.BAIKE) {
                // 属于百科知识才进行音频注册
                if (buttonView instanceof ImageView) {
                    registerAudioButton(button, (ImageView) buttonView);
                }
            }
        } else if (this instanceof NormalBookOffLineReadFragment) {
            if (buttonView instanceof ImageView) {
                registerAudioButton(button, (ImageView) buttonView);
            }
            // Unless a 360 scene is already active, a button linked to a 360 scene image disables
            // the other buttons and sets the flag. Any other button enables them and clears it.
            if (!activity.has360SceneAction) {
                if (ARUtil.getInstance().has360SceneImage(activity.getEvents(), button.getID())) {
                    ((NormalBookOffLineReadFragment) this).setButtonsClickable(false);
                    activity.has360SceneAction = true;
                } else {
                    ((NormalBookOffLineReadFragment) this).setButtonsClickable(true);
                    activity.has360SceneAction = false;
                }
            }
        }
    }

    protected void updateReadThrough(Marker aMarker) {
        // A hidden button is left alone. Otherwise it is enabled for markers that allow
        // read-through, and disabled and shown at 30% opacity for others. The state changes only
        // on a real transition.
        if (mReadThroughBtn == null || mReadThroughBtn.getVisibility() == View.GONE)
            return;
        if (activity.canCallReadThrough(aMarker)) {
            if (!mReadThroughBtn.isEnabled()) {
                mReadThroughBtn.setEnabled(true);
                mReadThroughBtn.setAlpha(1.0f);
                mReadThroughBtn.setBackgroundResource(R.drawable.select_btn_read_through);
            }
        } else {
            if (mReadThroughBtn.isEnabled()) {
                mReadThroughBtn.setEnabled(false);
                mReadThroughBtn.setAlpha(0.3f);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the button store whenever the fragment stops, so drags and additions survive a
        // process kill.
        super.onStop();
        saveButtons();
    }

    public void saveButtons() {
        buttonManager.saveMarkers();
    }

    /**
     * A page number and a sub-page offset, parsed from "page-offset" thumbnail tags or built with
     * offset 0 for a same-page tap.
     */
    protected class PagePosition {
        protected int page = 0;
        protected int offset = 0;
    }

    /**
     * Pairs an audio-capable button with its icon view. audioButtons keeps these entries sorted by
     * position.
     */
    protected class AudioButtonEntry {
        protected Button3D button;
        protected ImageView icon;

        public AudioButtonEntry(Button3D button, ImageView icon) {
            this.button = button;
            this.icon = icon;
        }
    }
}
