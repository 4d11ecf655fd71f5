package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadIndexStore;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.DownloadCoordinator;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.unlock.UnlockPreferences;
import com.syviria.dreambook.view.widget.CatalogPopupWindow;
import com.syviria.dreambook.view.widget.FaceRecordView;
import com.syviria.dreambook.view.widget.MattingView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONObject;

/**
 * Besides handling its own view clicks, the fragment takes catalog selections from
 * CatalogPopupWindow and download progress from DownloadCoordinator; it registers as the progress
 * callback in initViews and clears that registration in onDestroyView.
 */
public class NormalBookOffLineReadFragment extends OffLineReadFragment implements
        View.OnClickListener, DownloadCoordinator.ProgressCallback, CatalogPopupWindow.CatalogItemListener {
    private View practiceButton;
    private View emergencyDeleteView;
    /**
     * File name appended to the book path to form the file that holds the last read page index;
     * readingLogPath starts as the same value and is the one actually used, so a subclass can
     * point the index at another file.
     */
    private final String readingLogName = "/reading_log.json";
    protected String readingLogPath = readingLogName;
    protected View defaultLayout = null;
    private View defaultIcon = null;
    private TextView defaultText = null;
    protected View customLayout = null;
    private View customIcon = null;
    private TextView customText = null;
    protected View contentView = null;
    protected ImageView continueReadButton = null;
    protected ImageView continueReadAltButton = null;
    private ImageView readThroughButton = null;
    /**
     * True while continue-read mode is on. setContinueReading sets it, onCreateView and
     * onDestroyView clear it, and resetFlip does nothing while it is false.
     */
    private boolean continueReadEnabled = false;
    /**
     * Position in audioButtons of the next audio entry that continue-read will play; it goes back
     * to 0 when a page's entries run out, when the mode stops, or when reading restarts on a page.
     */
    private int continueReadIndex = 0;
    private FrameLayout faceRecordParent = null;
    private FaceRecordView tipView = null;
    protected View cardAnswerParent = null;
    /**
     * Inserted-photo group of the page currently shown, or null when that page has none.
     * onPageShown picks it and onBeforePageJump clears it, and most navigation code branches on
     * whether it is null.
     */
    private CustomMarker currentCustomMarker = null;
    private MaterialProgressBar loadProgressBar;
    private View lockPageView;
    private CatalogPopupWindow chapterMenu;
    /**
     * pendingTestCourse keeps the course whose test was asked for while logged out, so the login
     * result (request code 4) can start it; currentTestCourse is the course the practice button
     * opens.
     */
    private CardCourse pendingTestCourse, currentTestCourse;
    /**
     * Records which layer's audio continue-read is playing, so that hiding that layer
     * (toggleDefaultPanel, onEditStart) also stops the mode.
     */
    private PlayState playState = PlayState.STOP;
    private enum PlayState {
        DEFAULT, UGC, STOP
    }

    /**
     * Highest progress reported so far per download source string, used by onProgressUpdate to
     * keep the bar from moving back when updates arrive out of order.
     */
    private ArrayMap<String, Float> downloadProgressMap = new ArrayMap<String, Float>();

    public NormalBookOffLineReadFragment() {
    }

    /**
     * Starts the bar again from 0 each time a new marker download begins.
     */
    private void showLoadProgress() {
        if (loadProgressBar != null) {
            loadProgressBar.setProgress(0);
            loadProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadProgress() {
        if (loadProgressBar != null) {
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last click onClick accepted, used for its 800 ms debounce.
     */
    private long lastClickTime2;
    /**
     * Returns false for the catalog title and arrow, the two layer toggles and both continue-read
     * buttons, since these manage continue-read themselves; any other click stops continue-read in
     * onClick.
     */
    private boolean shouldDismissOnTap(int viewId) {
        switch (viewId) {
            case R.id.tv_book_name:
            case R.id.title_arrow:
            case R.id.ll_default:
            case R.id.ll_custom:
            case R.id.iv_continue_read:
            case R.id.iv_continue_read_1:
                return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Clicks within 800 ms of the last accepted one are dropped, whatever view they come from;
        // for example a click at 1500 ms after one at 1000 ms is ignored, while one at 1900 ms is
        // accepted.
        if (System.currentTimeMillis() - lastClickTime2 < 800L) {
            return;
        }

        lastClickTime2 = System.currentTimeMillis();
        // Any unrelated button ends continue-read before it is handled, so audio does not keep
        // playing under another action.
        if (shouldDismissOnTap(v.getId()) && isContinueReading()) {
            resetHints();
        }
        // The parent's click handling runs first for every view, and the switch below then adds
        // this screen's own cases.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.tv_book_name:
        case R.id.title_arrow:
            // chapterMenu only exists when initViews found more than two courses in a normal book,
            // so otherwise these clicks do nothing here.
            if (chapterMenu != null) {
                if (chapterMenu.isShowing()) {
                    chapterMenu.dismiss();
                    if (activity.isOrientation()) {
                        titleArrow.setImageResource(R.drawable.arrow_green_down);
                    } else {
                        titleArrow.setImageResource(R.drawable.arrow_down);
                    }
                } else {
                    // The menu is refreshed before each showing and hangs below the title at two
                    // thirds of the nav bar height; with a nav_bar_bg_height of 60 px the y offset
                    // is 40 px.
                    chapterMenu.refresh();
                    chapterMenu.showAtLocation(bookNameView,
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                            (int) getResources().getDimension(
                                    R.dimen.nav_bar_bg_height) * 2 / 3);
                    if (activity.isOrientation()) {
                        titleArrow.setImageResource(R.drawable.arrow_green_up);
                    } else {
                        titleArrow.setImageResource(R.drawable.arrow_up);
                    }
                }
            }
            break;
        case R.id.iv_back:
            // Inside a card screen, back only hides the fragment; otherwise the face-record video
            // is stopped first and the activity handles back.
            if (this instanceof CardOffLineReadFragment) {
                activity.hideFragments(null);
            } else {
                onEditModeChanged(false);
                activity.responseBackClick();
            }
            break;
        case R.id.iv_look:
            onEditModeChanged(false);
            activity.dismissCurrentDialog();
            activity.resetModelType();
            activity.responseExploreClick();
            break;
        case R.id.btn_practice:
            // When logged in, the current course's test opens straight away; otherwise the course
            // is kept in pendingTestCourse and the login dialog opens, and onActivityResult starts
            // the test once login returns with request code 4.
            DatabaseHelper.getInstance(activity).findLoginUserId();
            if (AppUtil.getInstance().isLoggedIn(activity)) {
                if (currentTestCourse != null) {
                    startTestActivity(currentTestCourse);
                }
            } else {
                pendingTestCourse = currentTestCourse;
                showLoginDialog();
            }
            break;
        case R.id.iv_emergency_delete:
            confirmDeletePage();
            break;
        case R.id.ll_default:
            toggleDefaultPanel();
            break;
        case R.id.ll_custom:
            onEditStart();
            break;
        case R.id.iv_explore:
            EventTracker.getInstance(activity).trackBookStoreReadScanClick();
            onEditModeChanged(false);
            activity.resetModelType();
            activity.responseExploreClick();
            break;
        case R.id.iv_continue_read:
        case R.id.iv_continue_read_1:
            // Pressing continue-read while audio is already playing is ignored, so the mode cannot
            // be toggled in the middle of a clip.
            if (activity.isPlayingAudio())
                return;
            EventTracker.getInstance(activity).trackPressContinueRead();
            if (continueReadEnabled) {
                setContinueReading(false);
            } else {
                setContinueReading(true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCourseSelected(CardCourse cardCourse) {
        // Jumps to the first page index listed for the chosen course; indexOfPage turns that book
        // page index into a position in the page list, and the strip is then scrolled so that page
        // sits at its left edge.
        List<Integer> pageIndexList = cardCourse.getPageIndexs();
        if (pageIndexList != null && pageIndexList.size() > 0) {
            int targetIndex = indexOfPage(pageIndexList.get(0));
            jumpToIndex(targetIndex);
            mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
        }
        chapterMenu.dismiss();
    }

    @Override
    protected void updateReadThrough(Marker selectedMarker) {
        super.updateReadThrough(selectedMarker);
        // Keeps the catalog's highlighted course in step with the course of the page now being
        // read.
        if (chapterMenu != null && selectedMarker != null
                && selectedMarker.getPage() != null) {
            chapterMenu.selectCourse(selectedMarker.getPage().getCourseID());
        }
    }

    /**
     * Listens for the ".scan_unlock_book" broadcast registered in onCreateView; on it the book is
     * marked unlocked, the lock overlay is hidden and a success toast is shown.
     */
    private class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (".scan_unlock_book".equals(intent.getAction())) {
                String bookID = intent.getStringExtra("guid");
                isImageFile(bookID);
                Toast.makeText(activity, getString(R.string.activate_suc),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A null or empty book id leaves everything unchanged; otherwise the activity's lock state is
     * set, the lock overlay is hidden if it exists and the star state is redrawn.
     */
    private void isImageFile(String bookID) {
        if (!TextUtils.isEmpty(bookID)) {
            activity.setIsLocked();
            if (lockPageView != null) {
                lockPageView.setVisibility(View.GONE);
            }
            activity.setStarState();
        }
    }

    private UnlockReceiver unlockReceiver;

    /**
     * Only RESULT_OK results are handled: request code 3 comes from startTestActivity and 4 from
     * the login screen opened by showLoginDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 3:
                if (data != null
                        && data.getBooleanExtra("firstUnlock",
                                false)) {
                    // After the first unlock through a test, reading moves to the next course.
                    // When the test course is the last one the method returns at once; if the
                    // course is not found, indexOf gives -1 and index + 1 selects the first
                    // course.
                    if (currentTestCourse != null) {
                        int index = cardCourses.indexOf(currentTestCourse);
                        if (index == cardCourses.size() - 1) {
                            return;
                        }
                        CardCourse nextCourse = cardCourses.get(index + 1);
                        List<Integer> pageIndexList = nextCourse
                                .getPageIndexs();
                        if (pageIndexList != null && pageIndexList.size() > 0) {
                            // Scans for the smallest listed page index so the jump lands on the
                            // course's first page; for page indexes [7, 5, 9] it lands on page 5.
                            int minIndex = pageIndexList.get(0);
                            for (Integer pageIndex : pageIndexList) {
                                if (pageIndex < minIndex) {
                                    minIndex = pageIndex;
                                }
                            }
                            int targetIndex = indexOfPage(minIndex);
                            jumpToIndex(targetIndex);
                            mScrollViewPhotos.scrollTo(pageWidth * currentIndex, 0);
                        }
                    }
                }
                break;
            case 4:
                // Login succeeded after a test was requested while logged out, so the remembered
                // test is started now.
                if (pendingTestCourse != null) {
                    startTestActivity(pendingTestCourse);
                }
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The receiver is created and registered before the null-container check, so it exists
        // even when no view is built; onDestroyView unregisters it and ignores any exception from
        // that call.
        unlockReceiver = new UnlockReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(".scan_unlock_book");
        filter.setPriority(Integer.MAX_VALUE);
        getActivity().registerReceiver(unlockReceiver, filter);
        // Reset so the first book page shown differs from collectIndex and showCurrentCustomPage
        // records it as a page change for the reading statistics.
        collectIndex = -1;
        // Without a container no view is inflated and the fragment returns null.
        if (container != null) {
            continueReadEnabled = false;
            rootView = inflater.inflate(
                    R.layout.fragment_normal_book_offline_layout, container,
                    false);
            super.onCreateView(inflater, container, savedInstanceState);
            initViews(rootView);
            activity.setStarState();
            // Called here for its side effect of choosing whether the emergency delete button
            // shows for the current page; the returned flag is not used.
            cancelHideTimer();
            if (activity.getBookType() == MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
                // For normal books the saved page index from the reading log is restored after a
                // 100 ms delay, letting the views set up above finish before the jump.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int savedReadIndex = ReadIndexStore
                                .readReadIndex(activity.getBookPath()
                                        + readingLogPath);
                        jumpToIndex(savedReadIndex);
                    }
                }, 100);
            }
            // Starts the read-through archive download when it is missing and disables its button
            // until onProgressUpdate reports it finished.
            checkReadThroughZip();
            return rootView;
        }
        return null;
    }

    /**
     * Looks up the views, wires click listeners and builds the catalog menu; it runs inside
     * onCreateView after the parent has set up its views, since it uses titleArrow, bookNameView
     * and viewSize.
     */
    protected void initViews(View rootView) {
        defaultIcon = rootView.findViewById(R.id.iv_default);
        customIcon = rootView.findViewById(R.id.iv_custom);
        defaultText = (TextView) rootView.findViewById(R.id.tv_default);
        customText = (TextView) rootView.findViewById(R.id.tv_custom);
        defaultLayout = rootView.findViewById(R.id.ll_default);
        customLayout = rootView.findViewById(R.id.ll_custom);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        spareView = rootView.findViewById(R.id.iv_explore);
        spareView.setOnClickListener(this);
        defaultLayout.setOnClickListener(this);
        customLayout.setOnClickListener(this);
        faceRecordParent = (FrameLayout) rootView
                .findViewById(R.id.fl_face_record_parent);
        tipView = new FaceRecordView(activity, faceRecordParent, viewSize);
        cardAnswerParent = rootView.findViewById(R.id.fl_card_answer_parent);
        emergencyDeleteView = rootView
                .findViewById(R.id.iv_emergency_delete);
        emergencyDeleteView.setOnClickListener(this);
        lockPageView = rootView.findViewById(R.id.iv_lock_page);
        // The course list comes from the shared BookParser and is indexed directly by the course
        // checks below.
        cardCourses = BookParser.getInstance().getCardCourses();
        // The catalog menu is offered only for normal books with more than two courses, and the
        // title text then reads as a catalog button.
        if (cardCourses.size() > 2
                && activity.isNormalBook()) {
            chapterMenu = new CatalogPopupWindow(activity);
            chapterMenu.setOnCourseSelectedListener(this);
            // Whether the menu closes by a tap outside or through onCourseSelected, the arrow goes
            // back to the down image, green in the orientation mode.
            chapterMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (activity.isOrientation()) {
                        titleArrow.setImageResource(R.drawable.arrow_green_down);
                    } else {
                        titleArrow.setImageResource(R.drawable.arrow_down);
                    }
                }
            });
            titleArrow.setVisibility(View.VISIBLE);
            bookNameView.setOnClickListener(this);
            titleArrow.setOnClickListener(this);
            bookNameView.setText(R.string.mulu);
        }
        continueReadButton = (ImageView) rootView
                .findViewById(R.id.iv_continue_read);
        continueReadAltButton = (ImageView) rootView
                .findViewById(R.id.iv_continue_read_1);
        readThroughButton = (ImageView) rootView
                .findViewById(R.id.iv_read_through);
        loadProgressBar = (MaterialProgressBar) rootView
                .findViewById(R.id.load_progress);
        // Continue-read appears only for books with audio; card screens use iv_continue_read and
        // other screens iv_continue_read_1, so only one of the two becomes visible.
        boolean hasAudio = BookParser.getInstance().hasAudio();
        if (this instanceof CardOffLineReadFragment) {
            if (hasAudio) {
                continueReadButton.setOnClickListener(this);
                continueReadButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (hasAudio) {
                continueReadAltButton.setOnClickListener(this);
                continueReadAltButton.setVisibility(View.VISIBLE);
            }
        }
        if (!activity.isDiyBook()) {
            // 非DIY书显示
            spareView.setVisibility(View.VISIBLE);
        } else {
            // DIY书隐藏
            readThroughButton.setVisibility(View.GONE);
            spareView.setVisibility(View.GONE);
            continueReadAltButton.setVisibility(View.GONE);
        }
        practiceButton = rootView.findViewById(R.id.btn_practice);
        practiceButton.setOnClickListener(this);
        // From here on download progress arrives through onProgressUpdate; onDestroyView passes
        // null to stop it.
        DownloadCoordinator.getInstance().setProgressCallback(
                NormalBookOffLineReadFragment.this);
    }

    /**
     * The positive button opens LoginActivity with request code 4, whose result onActivityResult
     * uses to start pendingTestCourse.
     */
    private void showLoginDialog() {
        DialogFactory.buildDefaultDialog(activity)
                .getBuilder()
                .cancelable(true)
                .content(getResources().getString(R.string.go_login_before_dotest))
                .positiveText(getResources().getString(R.string.go_to_login))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        startActivityForResult(loginIntent, 4);
                        activity.overridePendingTransition(R.anim.anim_login_up, 0);
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * The face-record and card-answer containers get the same layout params, so both overlays line
     * up with the page.
     */
    @Override
    public void applyLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (faceRecordParent != null) {
            faceRecordParent.setLayoutParams(layoutParams);
        }
        if (cardAnswerParent != null) {
            cardAnswerParent.setLayoutParams(layoutParams);
        }
    }

    /**
     * A direct jump starts on the book page itself, so the inserted-photo group of the old page is
     * dropped before the jump.
     */
    @Override
    protected void onBeforePageJump() {
        currentCustomMarker = null;
    }

    /**
     * Gives the strip child index of what is shown: photos inserted on earlier pages, plus the
     * book page position, plus the photo offset on this page. For example, 3 photos on earlier
     * pages, currentIndex 4 and the second photo of this page shown give 3 + 4 + 2 = 9.
     */
    @Override
    protected int getCurrentPosition() {
        int fixIndex = 0;
        int customFix = 0;
        if (currentCustomMarker != null) {
            customFix = currentCustomMarker.getCurrentAddPageIndex();
            fixIndex = currentIndex;
        } else {
            fixIndex = currentIndex;
        }
        return customFix + countCustomPages() + fixIndex;
    }

    /**
     * Adds up the inserted photos of markers on pages before the current one; the loop stops at
     * the first marker at or past the current page, which relies on markers being kept in page
     * order (addCustomMarkerByOrder). Null entries are skipped.
     */
    private int countCustomPages() {
        int num = 0;
        if (customMarkers != null && customMarkers.size() > 0) {
            List<CustomMarker> markerList = customMarkers.getCustomMarkers();
            for (CustomMarker marker : markerList) {
                if (marker != null) {
                    if (marker.getPageIndex() < getCurrentPageIndex()) {
                        num += marker.getCurTotalNum();
                    } else {
                        break;
                    }
                }
            }
        }
        return num;
    }

    /**
     * While an inserted photo is shown, the key is "pageIndex-num", such as "12-3" for photo 3 of
     * page 12, the same form as the tags given to strip views in onPathSelected; at add index 0 or
     * without a marker the parent's key is used.
     */
    @Override
    protected String getCurrentKey() {
        if (currentCustomMarker != null
                && currentCustomMarker.getCurrentAddPageIndex() >= 1) {
            PageMarker curPageMarker = currentCustomMarker
                    .getPageMarkerByIndex();
            if (curPageMarker != null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(currentCustomMarker.getPageIndex());
                buffer.append("-");
                buffer.append(curPageMarker.getNum());
                return buffer.toString();
            }
        }
        return super.getCurrentKey();
    }

    /**
     * Handles a tap in the strip; pagePosition.page is the book page index and pagePosition.offset
     * the position inside that page's inserted photos.
     */
    @Override
    protected void onPageClicked(PagePosition pagePosition) {
        if (pagePosition != null) {
            // flip
            if (currentCustomMarker == null
                    || currentCustomMarker.getPageIndex() != pagePosition.page) {
                // Searches mBookPhotos for the entry whose page index string equals the tapped
                // page number.
                int index = 0;
                for (CustomBitmap bitmap : mBookPhotos) {
                    if (bitmap.getPageIndex()
                            .equals(String.valueOf(pagePosition.page))) {
                        break;
                    }
                    index++;
                }
                // page not found: fall back to the first one
                if (index == mBookPhotos.size()) {
                    index = 0;
                }
                // The new position is set and onPageShown picks that page's marker; only when such
                // a marker exists is the page redrawn below.
                currentIndex = index;
                onPageShown(currentIndex);
                // The tapped offset becomes the marker's add index, playback is stopped and the
                // switcher animations are removed so the page changes without a slide.
                if (currentCustomMarker != null) {
                    currentCustomMarker.setCurrentAddPageIndex(currentCustomMarker
                            .getRealTotalAddedNum(pagePosition.offset));
                    activity.resetState();
                    activity.stopContinueReadIfNeeded();
                    mSwitcherContent.setInAnimation(null);
                    mSwitcherContent.setOutAnimation(null);
                    if (showCurrentCustomPage()) {
                        onPageChanged();
                    }
                }
            } else {
                // Same page tapped: the offset is turned into an add index and nothing happens
                // unless it differs from the one shown.
                int realIndex = currentCustomMarker
                        .getRealTotalAddedNum(pagePosition.offset);
                if (currentCustomMarker.getCurrentAddPageIndex() != realIndex) {
                    currentCustomMarker.setCurrentAddPageIndex(realIndex);
                    activity.resetState();
                    activity.stopContinueReadIfNeeded();
                    mSwitcherContent.setInAnimation(null);
                    mSwitcherContent.setOutAnimation(null);
                    // Add index 0 is the book page, drawn by showCurrentPage; any other index is
                    // an inserted photo, drawn by showCurrentCustomPage.
                    if (realIndex == 0) {
                        if (showCurrentPage()) {
                            refreshPageView();
                        }
                    } else if (showCurrentCustomPage()){
                        onPageChanged();
                    }
                }
            }
        }
    }

    /**
     * Inserts a chosen photo after the current book page: the photo is numbered one past the
     * marker's added total and saved to the marker file, becomes the shown page, and its thumbnail
     * goes into the strip. A null or empty path does nothing.
     */
    @Override
    public void onPathSelected(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        int pageIndex = getCurrentPageIndex();
        // The first photo on a page creates its marker and, if needed, the marker list, and places
        // the marker in page order.
        if (currentCustomMarker == null) {
            currentCustomMarker = new CustomMarker();
            currentCustomMarker.setPageIndex(pageIndex);
            if (customMarkers == null) {
                customMarkers = new CustomMarkers();
            }
            currentCustomMarker.setUGCJsonFolder(buttonManager
                    .getDirPath());
            customMarkers.addCustomMarkerByOrder(currentCustomMarker);
        }
        // The marker file is created before addCustomMarker writes the updated marker into it.
        BookJsonStore.getInstance().createCustomMarkerFile(markerConfigPath);
        PageMarker activeMarker = new PageMarker();
        activeMarker.setURL(imagePath);
        // Numbers follow the marker's added total; with 2 photos already added on page 5 the new
        // one is number 3 and its tag is "5-3".
        activeMarker.setNum(currentCustomMarker.getTotalAddedNum() + 1);
        currentCustomMarker.addPageMarker(activeMarker, true);
        BookJsonStore.getInstance().addCustomMarker(markerConfigPath,
                currentCustomMarker);
        // Moves the add index to the marker's current total so the newly added photo is the one
        // displayed.
        currentCustomMarker.setCurrentAddPageIndex(currentCustomMarker
                .getCurTotalNum());

        // When the bitmap cannot be decoded no thumbnail is added, but the page is still redrawn
        // below.
        Bitmap newPic = ARUtil.getInstance().decodeSmallBitmap(imagePath);
        if (newPic != null) {
            int custIndex = currentCustomMarker.getPageIndex();
            CustomBitmap custBitmap = new CustomBitmap(currentIndex, custIndex
                    + "-" + activeMarker.getNum(),
                    newPic);
            // Card screens also get a card page index counted from the first card page: with
            // cardFirstIndex 10, page 12 and photo 3 it is "3-3".
            if (this instanceof CardOffLineReadFragment
                    && custIndex >= cardFirstIndex) {
                custBitmap.setCardPageIndex((custIndex - (cardFirstIndex - 1))
                        + "-" + activeMarker.getNum());
            }
            View imgView = createPhotoView(custBitmap);
            if (imgView != null) {
                // The add index was already moved to the new photo, so getCurrentPosition returns
                // the slot right after the page's earlier photos, where the thumbnail is inserted.
                int position = getCurrentPosition();
                mPhotosContainer.addView(imgView, position);
                if (activity.isDiyBook()) {
                    updateSelectedLabels();
                }
                // When the new view lands within the last two children, the strip scrolls fully
                // right after the next layout pass, once the new child has a size; otherwise it
                // scrolls so the new view is at the left edge.
                if (position + 2 >= mPhotosContainer.getChildCount()) {
                    mPhotosContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollViewPhotos.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                } else {
                    mScrollViewPhotos.scrollTo(position * pageWidth, 0);
                }
            }
        }
        clearSwitcherAnimation();
        if (showCurrentCustomPage()){
            onPageChanged();
        }
    }

    /**
     * Steps back one inserted photo, or to the previous book page when the marker is at its left
     * margin or the page has none; on the first book page nothing happens.
     */
    @Override
    public void flipPrevious() {
        // The add index is lowered directly only while the marker is not at its left margin;
        // otherwise stepBackPage changes page.
        if (currentCustomMarker != null) {
            if (currentCustomMarker.isScrollLeftMargin()) {
                if (stepBackPage()) {
                    updatePracticeButton();
                } else {
                    return;
                }
            } else {
                currentCustomMarker.decCurrentAddPageIndex();
            }
        } else {
            if (stepBackPage()) {
                updatePracticeButton();
            } else {
                return;
            }
        }
        // Checked again because stepBackPage picks the previous page's marker: without one the
        // parent's flip runs, with one this class's slide animation runs.
        if (currentCustomMarker == null) {
            super.flipPrevious();
        } else {
            animatePageBack();
        }
    }

    /**
     * Mirrors flipPrevious: steps forward one photo or to the next book page. At the last page it
     * offers the course test and, on card screens, shows a toast before returning.
     */
    @Override
    public void flipNext() {
        if (currentCustomMarker != null) {
            if (currentCustomMarker.isScrollRightMargin()) {
                // No next book page: checkCourseTest may offer a test instead of flipping.
                if (!stepForwardPage()) {
                    checkCourseTest();
                    if (this instanceof CardOffLineReadFragment)
                        AppUtil.getInstance().showCustomToast(activity,
                                activity.getString(R.string.is_scroll_right),
                                100);
                    return;
                }
            } else {
                currentCustomMarker.incCurrentAddPageIndex();
            }
        } else {
            if (!stepForwardPage()) {
                checkCourseTest();
                if (this instanceof CardOffLineReadFragment)
                    AppUtil.getInstance().showCustomToast(activity,
                            activity.getString(R.string.is_scroll_right), 100);
                return;
            }
        }
        if (currentCustomMarker == null) {
            super.flipNext();
        } else {
            animatePageForward();
        }
    }

    /**
     * Steps back to the previous page; returns false on the first page.
     */
    private boolean stepBackPage() {
        // The first book page has nothing before it.
        if (currentIndex == 0) {
            return false;
        }
        int target = currentIndex - 1;
        onPageShown(target);
        // Only when the previous page has inserted photos does the index move here, and it moves
        // to that page's last photo so backward reading goes through the photos in reverse;
        // otherwise currentIndex is left for super.flipPrevious.
        if (currentCustomMarker != null) {
            currentIndex--;
            currentCustomMarker.setCurrentAddPageIndex(currentCustomMarker.getCurTotalNum());
        }
        return true;
    }

    /**
     * Steps forward to the next page; returns false on the last page.
     */
    private boolean stepForwardPage() {
        // At the last page continue-read is stopped so it does not try to flip past the end.
        if (currentIndex == mBookPhotos.size() - 1) {
            activity.stopContinueReadIfNeeded();
            return false;
        }
        // onPageShown resets the next page's marker to add index 0, so forward reading starts on
        // the book page before its photos.
        onPageShown(currentIndex + 1);
        if (currentCustomMarker != null) {
            currentIndex++;
        }
        return true;
    }

    /**
     * Runs when reading hits the end of the pages: if the current page's course is not unlocked
     * for this book and there is more than one course, it offers the test of the last course in
     * the list when that course has test papers.
     */
    private void checkCourseTest() {
        Marker marker = activity.getMarkerByIndex(currentIndex);
        if (marker != null) {
            Page page = marker.getPage();
            if (page != null && !UnlockPreferences.isUnlocked(activity,
                    activity.getBookGuid(), page.getCourseID())) {
                if (cardCourses.size() > 1) {
                    CardCourse nextCourse = cardCourses
                            .get(cardCourses.size() - 1);
                    if (nextCourse != null
                            && nextCourse.getTestPaperCount() > 0) {
                        showTestDialog(nextCourse);
                    }
                }
            }

        }
    }
    /**
     * Shows the practice button when the course of the current custom page has tests.
     */
    private void updatePracticeButton() {
        // Finds the first course whose page list holds the marker's page; when none matches, the
        // previous currentTestCourse stays.
        if (currentCustomMarker != null) {
            int target = currentCustomMarker.getPageIndex();
            for (int i = 0; i < cardCourses.size(); i++) {
                CardCourse card = cardCourses.get(i);
                if (card.getPageIndexs().contains(target)) {
                    currentTestCourse = card;
                    break;
                }
            }
            // The practice button shows only for a course with at least one test paper.
            if (currentTestCourse != null
                    && currentTestCourse.getTestPaperCount() > 0) {
                practiceButton.setVisibility(View.VISIBLE);
            } else {
                practiceButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Animates the switch to the previous page.
     */
    private void animatePageBack() {
        // Right-push slide for going back; the in-animation's listener does the work at its start
        // and end.
        activity.resetState();
        final Animation in = AnimationUtils.loadAnimation(activity,R.anim.push_right_in);
        final Animation out = AnimationUtils.loadAnimation(activity,R.anim.push_right_out);
        mSwitcherContent.setInAnimation(in);
        mSwitcherContent.setOutAnimation(out);
        // At the start the flip sound plays, flipping is set and the overlay containers are
        // cleared; at the end the book page or the photo's buttons are drawn and the strip scrolls
        // to the new position.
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
                if (currentCustomMarker == null
                        || currentCustomMarker.isScrollLeftMargin()) {
                    refreshPageView();
                } else {
                    onPageChanged();
                }
                mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
                flipping = false;
            }
        });
       // If the page could not be shown, the animations are removed from the switcher and cleared
       // so no slide plays.
       if (!showCurrentCustomPage()){
           mSwitcherContent.setInAnimation(null);
           mSwitcherContent.setOutAnimation(null);
           mSwitcherContent.clearAnimation();
       }
    }

    /**
     * Draws the shown photo or book page and returns false when nothing could be drawn. Before
     * that, a plain numeric card page index (no "-") that differs from collectIndex ends the
     * read-time record for the book; "7" after "6" counts, while photo indexes such as "7-2" are
     * skipped.
     */
    private boolean showCurrentCustomPage(){

        String index = mBookPhotos.get(currentIndex).getCardPageIndex();
        if(!index.contains("-") && collectIndex != Integer.parseInt(index)){
            ReadingStatsTracker tracker = ReadingStatsTracker.getInstance();
            tracker.recordReadTimeEnd(activity.getGUID());
            collectIndex = Integer.parseInt(index);
        }
        // Without a marker nothing is drawn and true is returned; at the left margin the book page
        // is shown through showCurrentPage.
        if (currentCustomMarker != null) {
            if (currentCustomMarker.isScrollLeftMargin()) {
                return showCurrentPage();
            } else {
                updatePracticeButton();

                PageMarker curPageMarker = currentCustomMarker.getPageMarkerByIndex();
                // Gives up when the marker has no photo for its current add index.
                if (curPageMarker == null) {
                    return false;
                }
                clearAudioButtons();
                onOverlayChanged(true);
                refreshAddButtons();
                ViewGroup currentItem = getCurrentItemView();
                // The current strip item must exist to move the selection highlight onto it.
                if (currentItem == null) {
                    return false;
                }
                // The highlight moves: the old label and item lose their colours and the current
                // item's label turns blue.
                if (selectedLabel != null) {
                    selectedLabel.setBackgroundResource(R.color.book_percent_bg);
                }
                if (selectedItem != null) {
                    selectedItem.setBackgroundResource(R.color.transparent);
                }
                if (currentItem != null && currentItem.getChildCount() > 0) {
                    selectedLabel = (TextView) currentItem
                            .findViewById(R.id.tv_photo_selected);
                    selectedLabel.setBackgroundResource(R.color.blue);
                    selectedItem = currentItem;
                    selectedItem.setBackgroundResource(R.color.diy_select_color);
                }
                onFlipPrepared();
                // The photo's own image becomes the page background, and the delete button shown
                // by onOverlayChanged(true) lets the reader remove it.
                loadBackground(curPageMarker.getURL(activity.getGUID()), false);
                updateVisibility();
                if(this instanceof  CardOffLineReadFragment)
                    ((CardOffLineReadFragment)this).disableChangeMarkerButton();
                return true;
            }
        }
        return true;
    }

    /**
     * 简单动画
     */
    private void animatePageForward() {
        // Same setup as animatePageBack with left-push slides, but in continue-read mode the end
        // waits 150 ms before clearing flipping and starting the next page's reading.
        activity.resetState();
        final Animation in = AnimationUtils.loadAnimation(activity,
                R.anim.push_left_in);
        final Animation out = AnimationUtils.loadAnimation(activity,
                R.anim.push_left_out);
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
                if (currentCustomMarker == null || currentCustomMarker.isScrollLeftMargin()) {
                    refreshPageView();
                } else {
                    onPageChanged();
                }
                mScrollViewPhotos.scrollTo(pageWidth * getCurrentPosition(), 0);
                // The delay lets the strip scroll and page redraw above settle before the next
                // page's audio starts.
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
            }
        });
        if (!showCurrentCustomPage()) {
            mSwitcherContent.setInAnimation(null);
            mSwitcherContent.setOutAnimation(null);
            mSwitcherContent.clearAnimation();
        }
    }

    /**
     * When the fragment becomes visible, continue-read restarts from the page's first audio entry,
     * which plays only if the mode is on.
     */
    @Override
    public void onVisible() {
        resetContinueRead();
    }

    /**
     * Enables or greys out the explore and alternate continue-read buttons together, at 0.3 alpha
     * when disabled.
     */
    public void setButtonsClickable(boolean clickable) {
        spareView.setClickable(clickable);
        continueReadAltButton.setClickable(clickable);
        if (clickable) {
            spareView.setAlpha(1f);
            continueReadAltButton.setAlpha(1f);
        } else {
            spareView.setAlpha(0.3f);
            continueReadAltButton.setAlpha(0.3f);
        }
    }

    /**
     * Makes sure the current page's marker content is on disk when UGC changes: a position of 0 or
     * less only hides the bar; otherwise, with a network and a marker, a missing folder starts a
     * download whose progress onProgressUpdate shows.
     */
    @Override
    protected void onUgcChanged(int position) {
        currentMarker = activity.getMarkerByIndex(currentIndex);
        if (position <= 0) {
            hideLoadProgress();
        } else if (ServiceHub.getInstance().getActiveNetwork(activity) != null
                && currentMarker != null) {
            String bookID = activity.getGUID();
            ArrayList<Marker> markers = activity.getMarkers();
            // An existing folder means the content is already local, so no download starts.
            if (FileUtils.fileExists(activity.getBookPath() + File.separator
                    + currentMarker.getFolderName())) {
                hideLoadProgress();
            } else {
                DownloadCoordinator.getInstance().startMarkerDownload(
                        bookID, currentMarker.getFolderName(), markers);
                showLoadProgress();
            }
        }
    }

    @Override
    public void onProgressUpdate(String sourceBookGuid, float progress,
            boolean finished) {
        // sourceBookGuid is the downloaded source's path or name; the read-through archive is
        // matched by name, and any other source is matched by folder name against the current
        // marker.
        if (!TextUtils.isEmpty(sourceBookGuid)) {
            if ("readThrough.zip".equals(sourceBookGuid)
                    && finished) {
                readThroughButton.setEnabled(true);
            } else {
                String fileName = FileUtils.getFileNameFromPath(sourceBookGuid);
                // Strips ".zip" to get the folder name, so ".../p12.zip" becomes "p12" and is
                // compared with the current marker's folder.
                String folderName = fileName.endsWith(".zip")
                        ? fileName.substring(0, fileName.length() - 4)
                        : fileName;
                if (currentMarker != null
                        && currentMarker.getFolderName()
                                .equals(folderName)) {
                    // A saved value above the incoming one is redrawn instead of the new value; a
                    // finished download hides the bar and redraws the page.
                    Float savedProgress = downloadProgressMap.get(sourceBookGuid);
                    // never step backward
                    if (savedProgress != null && savedProgress > progress) {
                        loadProgressBar.setProgress(savedProgress.intValue());
                    } else if (finished) {
                        hideLoadProgress();
                        refreshPageView();
                    } else {
                        downloadProgressMap.put(sourceBookGuid, progress);
                        loadProgressBar.setProgress((int) progress);
                    }
                }
            }
        }
    }

    /**
     * Turns continue-read on or off; it does nothing before initViews has found the continue-read
     * button. Turning it on leaves edit mode, switches both button images and starts at the page's
     * first audio entry.
     */
    public void setContinueReading(boolean value) {
        if (continueReadButton != null) {
            this.continueReadEnabled = value;
            if (value) {
                if (editType == MXRConstant.EDIT_TYPE.EDIT) {
                    toggleEditMode();
                }
                continueReadButton
                        .setBackgroundResource(R.drawable.select_btn_continue_reading);
                if (continueReadAltButton != null) {
                    continueReadAltButton
                            .setBackgroundResource(R.drawable.select_btn_continue_reading);
                }
                resetContinueRead();
            } else {
                stopContinueRead();
            }
        }
    }

    @Override
    public boolean isContinueReading() {
        return continueReadEnabled;
    }

    /**
     * Pauses audio, resets the play state and index and shows the idle images; continueReadEnabled
     * is cleared by the setContinueReading call that leads here.
     */
    private void stopContinueRead() {
        if (continueReadButton != null) {
            playState = PlayState.STOP;
            continueReadButton
                    .setBackgroundResource(R.drawable.select_btn_continue_read);
            if (continueReadAltButton != null) {
                continueReadAltButton
                        .setBackgroundResource(R.drawable.select_btn_continue_read);
            }
            activity.pauseAudio();
            continueReadIndex = 0;
        }
    }

    /**
     * Starts the page's audio sequence from the first entry.
     */
    private void resetContinueRead() {
        continueReadIndex = 0;
        resetFlip();
    }

    /**
     * One continue-read step: the entry at continueReadIndex plays and the index moves on; later
     * calls, for instance through onUgcChanged(), play the next one. With 3 entries, calls play 0,
     * 1 and 2, and the fourth call finds none left, resets the index and flips to the next page.
     */
    @Override
    public void resetFlip() {
        // The step only runs while the mode is on.
        if (continueReadIndex >= 0 && continueReadEnabled) {
            if (audioButtons != null) {
                if (audioButtons.size() > continueReadIndex) {
                    AudioButtonEntry audioEntry = audioButtons
                            .get(continueReadIndex);
                    if (audioEntry != null && audioEntry.button != null) {
                        ARUtil.getInstance().increaseReadCount(activity,
                                MXRConstant.READ_TYPE.OFFLINE);
                        // Entries whose layer is hidden are skipped by recursing to the next index
                        // at once, so the sequence moves on without waiting for audio.
                        if (audioEntry.button.isCustom()) {
                            if (customVisible) {
                                playState = PlayState.UGC;
                                activity.clickCustomButton3D(audioEntry.button, audioEntry.icon);
                            } else {
                                playState = PlayState.STOP;
                                continueReadIndex++;
                                resetFlip();
                                return;
                            }
                        } else {
                            if (showDefault) {
                                playState = PlayState.DEFAULT;
                                activity.clickDefaultButton3D(audioEntry.button, audioEntry.icon);
                            } else {
                                playState = PlayState.STOP;
                                continueReadIndex++;
                                resetFlip();
                                return;
                            }
                        }
                    }
                    // A null entry or button still advances the index, so it is passed over on the
                    // next call.
                    continueReadIndex++;
                } else {
                    // Past the last entry the index goes back to 0 and the book flips;
                    // animatePageForward then starts the next page's reading.
                    playState = PlayState.STOP;
                    continueReadIndex = 0;
                    flipNext();
                }
            } else {
                playState = PlayState.STOP;
                continueReadIndex = 0;
                flipNext();
            }
        }
    }

    /**
     * Empty hook called just before a book page or inserted photo is drawn.
     */
    public void onFlipPrepared() {
    }

    /**
     * Picks the marker for the page at the given position, resetting its add index to 0 so the
     * book page shows before its photos; the marker stays null when no marker matches.
     */
    @Override
    protected void onPageShown(int currentIndex) {
        currentCustomMarker = null;
        if (customMarkers == null || customMarkers.size() <= 0) {
            return;
        }
        List<CustomMarker> markerList = customMarkers.getCustomMarkers();
        for (CustomMarker marker : markerList) {
            if (marker != null) {
                int index = getPageIndexForMarker(currentIndex);
                if (marker.getPageIndex() == index) {
                    marker.setCurrentAddPageIndex(0);
                    currentCustomMarker = marker;
                    currentCustomMarker.setUGCJsonFolder(buttonManager
                            .getDirPath());
                    break;
                }
            }
        }
    }

    /**
     * Shows the delete button while an inserted photo is displayed and hides it for the book page.
     * The default-layer toggle is hidden while the delete button shows, except on card screens of
     * the LISTEN, LOOK and COGNITION types, where it is left as is.
     */
    @Override
    protected void onOverlayChanged(boolean add) {
        int buttonHidden = 1;
        if (this instanceof CardOffLineReadFragment) {
            switch (((FlashCardsActivity) activity).getCardType()) {
            case LISTEN:
            case LOOK:
            case COGNITION:
                buttonHidden = 0;
                break;
            case BAIKE:
            default:
                buttonHidden = 1;
                break;
            }
        }
        if (deleteAddPageView != null) {
            if (add) {
                deleteAddPageView.setVisibility(View.VISIBLE);
                if (buttonHidden != 0 && defaultLayout != null) {
                    defaultLayout.setVisibility(View.GONE);
                }
            } else {
                deleteAddPageView.setVisibility(View.GONE);
                if (buttonHidden != 0 && defaultLayout != null) {
                    defaultLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Removes the shown photo from the strip and from its marker, then rewrites the marker file.
     * When the marker is back at its left margin the book page is shown, and an empty marker is
     * removed from the file and the list; otherwise the next photo in the marker is shown.
     */
    @Override
    public void deleteAddPage() {
        if (currentCustomMarker != null) {
            PageMarker marker = currentCustomMarker.getPageMarkerByIndex();
            if (marker != null) {
                removePhotoByTag(currentCustomMarker.getPageIndex()
                        + "-" + marker.getNum());
                if (activity.isDiyBook()) {
                    updateSelectedLabels();
                }
                currentCustomMarker.removePageMarkerByIndex();
                activity.resetState();
                activity.stopContinueReadIfNeeded();
                mSwitcherContent.setInAnimation(null);
                mSwitcherContent.setOutAnimation(null);
                // At the left margin the book page is displayed again.
                if (currentCustomMarker.isScrollLeftMargin()) {
                    if (showCurrentPage()) {
                        refreshPageView();
                    }
                    if (currentCustomMarker.isEmpty()) {
                        BookJsonStore.getInstance().removeCustomMarker(
                                markerConfigPath,
                                currentCustomMarker.getPageIndex());
                        customMarkers.remove(currentCustomMarker);
                        currentCustomMarker = null;
                    } else {
                        BookJsonStore.getInstance().addCustomMarker(
                                markerConfigPath, currentCustomMarker);
                    }
                } else {
                    BookJsonStore.getInstance().addCustomMarker(
                            markerConfigPath, currentCustomMarker);
                    if (showCurrentCustomPage()){
                        onPageChanged();
                    }
                }
            }
        }
    }

    /**
     * With lockedMarkerIndex 3 and getIsLocked() false, every position whose page has marker index
     * 3 or more opens the unlock dialog and is refused.
     */
    public boolean isPageDisabled(int position) {
        // As on the scan screen (setPageNav): until the book is unlocked, the pages from the locked one on stay
        // shut and the unlock is offered.
        if (!activity.getIsLocked() && lockedMarkerIndex >= 0 && mBookPhotos != null && position < mBookPhotos.size()
                && mBookPhotos.get(position).getMarkerIndex() >= lockedMarkerIndex) {
            activity.showUnlockDialog();
            return true;
        }
        return false;
    }

    /**
     * Refuses disabled pages, and pages behind a locked course between the saved course and the
     * page's course, showing that course's test instead. It also picks the page's course as
     * currentTestCourse before the parent draws the page.
     */
    @Override
    protected boolean showCurrentPage() {
        if (isPageDisabled(currentIndex)) {
            return false;
        } else {
            onFlipPrepared();
            if (cardCourses.size() > 0) {
                Marker marker = activity.getMarkerByIndex(currentIndex);
                if (marker != null) {
                    Page page = marker.getPage();
                    if (page != null) {
                        String target = page.getCourseID();
                        if (!TextUtils.isEmpty(target)) {
                            // indexArray holds the index of the course saved in UnlockPreferences
                            // and the index of this page's course.
                            int[] indexArray = isVideoFile(target);
                            if (indexArray[1] > indexArray[0] + 1) {
                                CardCourse lockedCourse = null;
                                // Only courses strictly between the two indexes are checked; with
                                // {1, 4} courses 2 and 3 are checked, and with {-1, 2} courses 0
                                // and 1.
                                for (int i = indexArray[0] + 1, size = indexArray[1]; i < size; i++) {
                                    CardCourse card = cardCourses.get(i);
                                    if (card.islocked()) {
                                        lockedCourse = card;
                                        break;
                                    }
                                }
                                if (lockedCourse != null) {
                                    showTestDialog(lockedCourse);
                                    return false;
                                }
                            }
                            // When the page's course name is not found, index 0 stays, so the
                            // first course's test is linked to the practice button.
                            currentTestCourse = cardCourses.get(indexArray[1]);
                            if (currentTestCourse != null
                                    && currentTestCourse.getTestPaperCount() > 0) {
                                practiceButton.setVisibility(View.VISIBLE);
                            } else {
                                practiceButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            return super.showCurrentPage();
        }
    }

    /**
     * Returns {index of the course named by the value saved in UnlockPreferences for this book,
     * index of the course named courseID}, with -1 and 0 as defaults. With the saved name at 1 and
     * the page's at 3 it returns {1, 3}.
     */
    private int[] isVideoFile(String courseID) {
        int[] indexArray = new int[] { -1, 0 };
        String currentCourseID = UnlockPreferences.getValue(
                activity, activity.getBookGuid());
        // The loop ends early once both indexes are found; because 0 is also the default, a page
        // course at index 0 lets the loop run on to the end.
        for (int i = 0; i < cardCourses.size(); i++) {
            CardCourse card = cardCourses.get(i);
            if (currentCourseID.equals(card.getCardName())) {
                indexArray[0] = i;
                if (indexArray[1] != 0) {
                    break;
                }
            }
            if (courseID.equals(card.getCardName())) {
                indexArray[1] = i;
                if (indexArray[0] != -1) {
                    break;
                }
            }
        }
        return indexArray;
    }

    /**
     * Test prompt that cannot be cancelled and has an empty negative label; its button starts the
     * test, or saves the course and asks for login first.
     */
    private void showTestDialog(final CardCourse card) {
        DialogFactory.buildDefaultDialog(activity)
                .getBuilder()
                .cancelable(false)
                .content(getResources().getString(R.string.do_test_tip))
                .positiveText(getResources().getString(R.string.go_right_now))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        DatabaseHelper.getInstance(activity).findLoginUserId();
                        if (!AppUtil.getInstance().isLoggedIn(activity)) {
                            dialog.dismiss();
                            pendingTestCourse = card;
                            showLoginDialog();
                        } else {
                            startTestActivity(card);
                        }
                    }
                })
                .negativeText("")
                .show();
    }

    /**
     * Sends the course's unlock score, test count, chapter ids and name with the book guid; the
     * result comes back to onActivityResult with request code 3.
     */
    private void startTestActivity(CardCourse card) {
        Intent testIntent = new Intent(activity, TestTipActivity.class);
        testIntent.putExtra("unlockScore", card.getLockScore());
        testIntent.putExtra("testCount", card.getTestPaperCount());
        testIntent.putExtra("chapterID", card.getChapterID());
        testIntent.putExtra("pertain_chapterID", card.getParentChapterID());
        testIntent.putExtra("bookGuid", activity.getBookGuid());
        testIntent.putExtra("courseID", card.getCardName());
        testIntent.putExtra("parentChapterID", card.getParentChapterID());
        startActivityForResult(testIntent, 3);
    }

    /**
     * Removes the first strip view whose tag text equals the key, a "page-num" key for an inserted
     * photo.
     */
    private void removePhotoByTag(String key) {
        if (!TextUtils.isEmpty(key) && mPhotosContainer != null) {
            for (int i = 0; i < mPhotosContainer.getChildCount(); i++) {
                String tag = mPhotosContainer.getChildAt(i).getTag().toString();
                if (key.equals(tag)) {
                    mPhotosContainer.removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Course list shared with subclasses, loaded in initViews and indexed by the course and test
     * checks.
     */
    ArrayList<CardCourse> cardCourses;

    /**
     * The read-through button stays disabled until the archive exists or onProgressUpdate reports
     * "readThrough.zip" finished.
     */
    private void checkReadThroughZip() {
        String path = activity.getBookPath() + File.separator
                + "readThrough.zip";
        if (!FileUtils.fileExists(path)) {
            DownloadCoordinator.getInstance().startFileDownload(
                    activity.getGUID());
            readThroughButton.setEnabled(false);
        } else {
            readThroughButton.setEnabled(true);
        }
    }

    /**
     * true enables the custom-layer toggle at full opacity; false disables it at 0.3 alpha, the
     * value addCustomButton checks for.
     */
    @Override
    protected void showUgcButtons(boolean loading) {
        if (loading) {
            customLayout.setEnabled(true);
            customLayout.setAlpha(1.0f);
        } else {
            customLayout.setEnabled(false);
            customLayout.setAlpha(0.3f);
        }
    }

    /**
     * Same enabling and dimming of the custom-layer toggle as showUgcButtons.
     */
    @Override
    public void setAddEnabled(boolean enabled) {
        if (enabled) {
            customLayout.setEnabled(true);
            customLayout.setAlpha(1.0f);
        } else {
            customLayout.setEnabled(false);
            customLayout.setAlpha(0.3f);
        }
    }

    /**
     * Sets the emergency delete button for the current page and returns false when that page is in
     * the book's deleted list. With no logged-in user or no stored book nothing changes and true
     * is returned.
     */
    public boolean cancelHideTimer() {
        boolean added = true;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
        User user = dbHelper.findLoginUser();
        Book book = dbHelper.findBookByGuid(activity.getGUID());
        if (user != null && book != null) {
            String userPressIds = user.getUserPressIds();
            String currentPressID = book.getPressID();
            String markerID = activity.getMarkerIDByIndex(currentIndex);
            activity.mDeleteMarkerIds = book.getDeletedPageNos();
            // Only a user with authority 1 whose press ids include the book's press, or a user
            // whose press ids are "all", may see the delete button, and only for pages not yet
            // deleted; for deleted ids "m1,m2", page m2 returns false.
            if (((1 == user.getUserAuthority() && activity.isContainPressID(
                    userPressIds, currentPressID)) || "all"
                        .equals(userPressIds))) {
                if (TextUtils.isEmpty(activity.mDeleteMarkerIds)) {
                    updateEventVisibility(activity.getEvents(), markerID);
                } else {
                    if (!activity.isContainPressID(activity.mDeleteMarkerIds,
                            markerID)) {
                        updateEventVisibility(activity.getEvents(), markerID);
                    } else {
                        if (emergencyDeleteView != null) {
                            emergencyDeleteView.setVisibility(View.GONE);
                        }
                        added = false;
                    }
                }
            } else {
                // Other users never get the button, but the deleted-page check still decides the
                // return value.
                if (emergencyDeleteView != null) {
                    emergencyDeleteView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(activity.mDeleteMarkerIds)) {
                    if (activity.isContainPressID(activity.mDeleteMarkerIds,
                            markerID)) {
                        added = false;
                    }
                }
            }
        }
        return added;
    }

    /**
     * Asks for confirmation and, on delete, sends the delete request for the current page's marker
     * when the activity is a BaseARActivity.
     */
    public void confirmDeletePage() {

        new MaterialDialog.Builder(activity).cancelable(true).canceledOnTouchOutside(true).
                        content(R.string.delete_add_page)
                        .contentColor(activity.getResources().getColor(R.color.text_normal_color))
                        .positiveText(activity.getResources().getString(R.string.delete))
                        .positiveColor(activity.getResources().getColorStateList(R.color.dialog_button_color_selector))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (activity instanceof BaseARActivity) {
                                    String markerID = activity
                                            .getMarkerIDByIndex(currentIndex);
                                    requestDeletePage(markerID);
                                }
                            }
                        })
                        .negativeText(activity.getResources().getString(
                        R.string.cancel_message)).negativeColor(activity.getResources().getColor(R.color.text_assistant_color))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Hides the delete button when the tracked event for the marker exists and has no actions; a
     * missing event shows it.
     */
    private void updateEventVisibility(
            HashMap<String, BaseEvent> trackedEvents, String markerID) {
        BaseEvent event = trackedEvents.get("DE_EVENT_TRACKED+" + markerID);
        if (event != null && event.getInstanceGroup().getActions().size() == 0) {
            emergencyDeleteView.setVisibility(View.GONE);
        } else {
            emergencyDeleteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a DELETE for the book guid and marker id to the page-delete URL; on success the id is
     * added to the comma list, so "m1" becomes "m1,m2".
     */
    private void requestDeletePage(final String markerID) {
        String url = URLS.BOOK_DELETE_PAGE_URL + activity.getGUID() + "/"
                + markerID;
        final EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            if (TextUtils.isEmpty(activity.mDeleteMarkerIds)) {
                                activity.mDeleteMarkerIds = markerID;
                            } else {
                                StringBuilder builder = new StringBuilder(activity.mDeleteMarkerIds);
                                builder.append(",").append(markerID);
                                activity.mDeleteMarkerIds = builder.toString();
                            }
                            //刷新界面
                            defaultLayer.removeAllViews();
                            Book book = DatabaseHelper.getInstance(activity)
                                    .findBookByGuid(activity.getGUID());
                            // The updated list is saved to the stored book so the deletion
                            // persists.
                            book.setDeletedPageNos(activity.mDeleteMarkerIds);
                            DatabaseHelper.getInstance(activity).saveBook(book);
                            // Runs the visibility check again so the delete button disappears for
                            // the page just removed.
                            cancelHideTimer();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Enables or greys out the continue-read buttons to match the layer toggles.
     */
    private void setContinueReadEnabled(boolean value) {
        if (continueReadButton != null) {
            if (value) {
                // Enabling does nothing while both layers are visible.
                if (!(showDefault && customVisible)) {
                    continueReadButton
                            .setBackgroundResource(R.drawable.select_btn_continue_read);
                    continueReadButton.setEnabled(true);
                    if (continueReadAltButton != null) {
                        continueReadAltButton
                                .setBackgroundResource(R.drawable.select_btn_continue_read);
                        continueReadAltButton.setEnabled(true);
                    }
                }
            } else {
                // Greying out only happens once neither layer is visible; hiding one layer while
                // the other shows leaves the buttons enabled.
                if (showDefault || customVisible)
                    return;
                continueReadButton
                        .setBackgroundResource(R.drawable.continue_read_disabled);
                continueReadButton.setEnabled(false);
                if (continueReadAltButton != null) {
                    continueReadAltButton
                            .setBackgroundResource(R.drawable.continue_read_disabled);
                    continueReadAltButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows or hides the default layer; hiding it while continue-read plays default audio stops
     * the mode, and the toggle's icon and text follow the new state.
     */
    private void toggleDefaultPanel() {
        if (showDefault) {
            if (isContinueReading()) {
                if (playState == PlayState.DEFAULT) {
                    resetHints();
                }
            }
            showDefault = false;
            defaultLayer.setVisibility(View.INVISIBLE);
            defaultIcon.setBackgroundResource(R.drawable.select_btn_default1);
            defaultText.setText(getString(R.string.display_message));
            activity.responseClick(false);
            setContinueReadEnabled(false);
        } else {
            showDefault = true;
            defaultLayer.setVisibility(View.VISIBLE);
            defaultIcon.setBackgroundResource(R.drawable.select_btn_default2);
            defaultText.setText(getString(R.string.hide_message));
            setContinueReadEnabled(true);
        }
    }

    /**
     * Ends continue-read by switching the mode off.
     */
    @Override
    public void resetHints() {
        setContinueReading(false);
    }

    /**
     * Shows or hides the custom layer like toggleDefaultPanel, stopping continue-read when it was
     * playing custom audio, and notifies the activity with true.
     */
    @Override
    public void onEditStart() {
        if (customVisible) {
            if (isContinueReading()) {
                if (playState == PlayState.UGC) {
                    resetHints();
                }
            }
            customVisible = false;
            customLayer.setVisibility(View.INVISIBLE);
            customIcon.setBackgroundResource(R.drawable.select_btn_custom1);
            customText.setText(getString(R.string.display_message));
            activity.responseClick(true);
            setContinueReadEnabled(false);
        } else {
            customVisible = true;
            customLayer.setVisibility(View.VISIBLE);
            customIcon.setBackgroundResource(R.drawable.select_btn_custom2);
            customText.setText(getString(R.string.hide_message));
            setContinueReadEnabled(true);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void addCustomButton(String folderName, int pageIndex) {
        super.addCustomButton(folderName, pageIndex);
        customVisible = true;
        // The toggle is re-enabled only when showUgcButtons or setAddEnabled had dimmed it to
        // exactly 0.3.
        if (customLayout.getAlpha() == 0.3f) {
            showUgcButtons(true);
        }
    }

    /**
     * Stops the face-record video and passes the flag on to it.
     */
    @Override
    public void onEditModeChanged(boolean validated) {
        if (tipView != null) {
            tipView.stopVideo(validated);
        }
    }

    /**
     * Continues the continue-read sequence with the next audio entry.
     */
    @Override
    public void onUgcChanged() {
        resetFlip();
    }

    /**
     * Clears the overlay containers and adds the buttons for the photo now shown.
     */
    private void onPageChanged() {
        clearContainers();
        addButtonViews();
    }

    /**
     * The MattingView's sensors are only registered while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (defaultLayer instanceof MattingView) {
            ((MattingView) defaultLayer).unregisterSensors();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (defaultLayer instanceof MattingView) {
            ((MattingView) defaultLayer).registerSensors();
        }
    }

    /**
     * Stops continue-read, saves the page index that onCreateView restores, drops the download
     * callback, unregisters the receiver and releases the face-record view before the parent tears
     * down the views.
     */
    @Override
    public void onDestroyView() {
        continueReadEnabled = false;
        ReadIndexStore.writeReadIndex(activity.getBookPath() + readingLogPath,
                currentIndex);
        DownloadCoordinator.getInstance().setProgressCallback(null);
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
        }
        if (tipView != null) {
            tipView.release();
        }
        super.onDestroyView();
    }

    /**
     * Shows the face-record container and plays the video from the url at the given centre point.
     */
    @Override
    public void onMarkerInfo(float centerX, float centerY, String url) {
        if (tipView != null) {
            faceRecordParent.setVisibility(View.VISIBLE);
            tipView.showFaceRecordAt(centerX, centerY);
            tipView.playVideo(url);
        }
    }

    @Override
    public void onIndexSet(int index) {
        String.valueOf(index);
    }

}
