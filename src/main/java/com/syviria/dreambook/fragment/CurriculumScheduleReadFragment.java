/*
 * Shows a book's marker pages as a horizontal row of photo thumbnails on an AR reading screen,
 * with behaviour chosen by a mode string read from the parsed book environment. onCreate reads
 * that mode and restores the stored scan index through CurriculumManager, onCreateView and
 * initOnLineView build the views, and setPageNav then highlights the current thumbnail and clears
 * its mark. In mode "3" the answer button starts TestTipActivity for the current course, and
 * onActivityResult moves on to the next page after a first unlock. checkUnlockProgress can expire
 * the curriculum and open a dialog whose exit resets it and, if a course was unlocked, posts a
 * delete request before finishing the activity.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.Curriculum;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.unlock.UnlockPreferences;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.CurriculumManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.CanBabyShareDialog;
import com.syviria.dreambook.view.dialog.CanBabyTipDialog;
import com.syviria.dreambook.view.widget.ScheduleLinearLayout;
import com.syviria.dreambook.view.widget.CaptureGalleryWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as its own IOnLineListener in onCreate and serves as the click listener for the
 * header and footer views built in initOnLineView.
 */
public class CurriculumScheduleReadFragment extends OnLineReadFragment implements View.OnClickListener, IOnLineListener {

    private CaptureGalleryWidget photoMarker;
    private ImageView leftThumbnail;
    private ImageView markBackground;
    private ImageView rightThumbnail;
    private HorizontalScrollView scrollView;
    private View leftHelpView;
    private View answerButton;
    /**
     * Filled only in mode "3" by restoreScanIndex and stays null in every other mode, so callers
     * check it before use.
     */
    private List<CardCourse> courseList;
    /**
     * Time of the last accepted click in milliseconds; onClick ignores any click that comes within
     * 1000 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * Stays "0" until onCreate replaces it with the environment value; "2" and "3" select the
     * scan-index handling, while "0" and "1" create the marker file.
     */
    private String modelSwitchMode = "0";
    /**
     * Created lazily, once, by checkUnlockProgress; the null check there keeps a second dialog
     * from opening.
     */
    private CanBabyTipDialog unlockDialog;

    /**
     * The keys "guid" and "modleSize" must match the ones onCreate reads back from the arguments.
     */
    public static CurriculumScheduleReadFragment newInstance(String bookGuid, int pageCount) {
        CurriculumScheduleReadFragment fragment = new CurriculumScheduleReadFragment();
        Bundle args = new Bundle();
        args.putString("guid", bookGuid);
        args.putInt("modleSize", pageCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Request code 1 is the only case onActivityResult handles; the parent chapter id is sent
     * under two separate keys.
     */
    private void startTestTip(CardCourse cardCourse) {
        Intent intent = new Intent(mContext, TestTipActivity.class);
        intent.putExtra("unlockScore", cardCourse.getLockScore());
        intent.putExtra("testCount", cardCourse.getTestPaperCount());
        intent.putExtra("chapterID", cardCourse.getChapterID());
        intent.putExtra("pertain_chapterID", cardCourse.getParentChapterID());
        intent.putExtra("bookGuid", mContext.getBookGuid());
        intent.putExtra("courseID", cardCourse.getCardName());
        intent.putExtra("parentChapterID", cardCourse.getParentChapterID());
        startActivityForResult(intent, 1);
    }

    /**
     * photoMarker exists only after initOnLineView has run, so earlier calls do nothing.
     */
    private void setMarkerVisible(boolean show) {
        if (photoMarker != null) {
            photoMarker.animateFooter(show);
        }
    }

    /**
     * In mode "2" the stored index moves forward by one and wraps over the marker count, but only
     * when no page is locked (-1) or the index is below lockedPageIndex - 1. With 5 markers and no
     * lock, index 4 becomes 0. With lockedPageIndex 3, index 1 becomes 2, while index 2 stays put.
     * The marker list must be non-empty here, because the modulo divides by its size.
     */
    private void restoreScanIndex() {
        int lockedPageIndex = mContext.getLockedPageIndex();
        String guid = mContext.getGUID();
        int pageCount = BookParser.getInstance().getMarkers().size();
        if (modelSwitchMode.equals("2")) {
            int index = CurriculumManager.getInstance().getScanIndex(mContext, guid);
            if (lockedPageIndex == -1 || index < lockedPageIndex - 1) {
                // A fresh Curriculum is saved, so every field other than the scan index takes its
                // default value.
                Curriculum curriculum = new Curriculum();
                curriculum.setScanIndex(++index % pageCount);
                CurriculumManager.getInstance().saveCurriculum(mContext, guid, curriculum);
            }
        } else if (modelSwitchMode.equals("3")) {
            courseList = BookParser.getInstance().getCardCourses();
            CurriculumManager.getInstance().updateScanIndex(mContext, guid, pageCount);
        }
        // Both branches end by reading the stored index back, so the current page always follows
        // what CurriculumManager holds.
        mCurrentImageIndex = CurriculumManager.getInstance().getScanIndex(mContext, guid);
    }

    //删除解锁进度
    private void deleteTestRecord() {
        // With no active network nothing is sent, so the unlock dialog is neither dismissed nor
        // the activity finished.
        if (ServiceHub.getInstance().getActiveNetwork(mContext) != null) {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.KNOWLEDGE_TEST_DELETE_RECORD,
                    null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (!ResponseHeaderParser.hasError(response)) {
                        // The decrypted body is parsed as a record count. Only a positive count
                        // clears the local unlock state and closes the screen, and a non-numeric
                        // body is caught and printed, leaving the dialog open.
                        String body = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            int recordCount = Integer.parseInt(body);
                            if (recordCount > 0) {
                                String guid = mContext.getGUID();
                                // Overwrites the stored last-unlocked card name for this guid with
                                // an empty string before clearing each course's own unlock flag.
                                UnlockPreferences.putValue(mContext, guid, "");
                                if (courseList != null && courseList.size() > 0) {
                                    for (CardCourse courseItem : courseList) {
                                        if (UnlockPreferences.isUnlocked(mContext, guid, courseItem.getCardName())) {
                                            UnlockPreferences.clearUnlocked(mContext, guid, courseItem.getCardName());
                                        }
                                    }
                                }
                                // unlockDialog is set here because the only caller is that
                                // dialog's exit listener.
                                unlockDialog.dismiss();
                                mContext.finish();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logVolleyError(error, URLS.KNOWLEDGE_TEST_DELETE_RECORD);
                    EncodedJsonRequest.handleNetworkError(mContext, error);
                }
            }) {
                // The body is built when the request is sent: the logged-in user id as a string
                // plus the book guid, encoded by encodeBody.
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> bodyParams = new HashMap<>();
                    bodyParams.put("userId", DatabaseHelper.getInstance(mContext).findLoginUserId() + "");
                    bodyParams.put("bookGuid", mContext.getBookGuid());
                    return encodeBody(bodyParams);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Uses the page index directly as a course index, so pages and courses must line up one to one
     * and the index must be inside the list.
     */
    private void openAnswer() {
        if (courseList != null && courseList.size() > 0) {
            startTestTip(courseList.get(mCurrentImageIndex));
        }
    }

    /**
     * Compares the stored last-unlocked card name with each course name and returns the first
     * matching position, or -1. courseList must not be null.
     */
    private int findCurrentCourseIndex() {
        String lastCardName = UnlockPreferences.getValue(mContext, mContext.getBookGuid());
        for (int i = 0; i < courseList.size(); i++) {
            CardCourse cardCourse = courseList.get(i);
            if (lastCardName.equals(cardCourse.getCardName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Works only in mode "3". The curriculum expires when there are at least two courses, it is
     * still alive, it was not scanned today, and the scan index is more than one past the last
     * unlocked course. For example, with unlocked index 1, scan index 3 expires (3 > 2) but 2 does
     * not. With nothing unlocked (-1), any scan index above 0 expires.
     */
    public void checkUnlockProgress() {
        if (modelSwitchMode.equals("3")) {
            Curriculum curriculum = CurriculumManager.getInstance().getCurriculum(mContext, mContext.getGUID());
            int scanIndex = curriculum.getScanIndex();
            int currentUnlockedCardIndex = findCurrentCourseIndex();
            if (courseList != null && courseList.size() > 1 && curriculum.isAlive() && !CurriculumManager.getInstance().isScannedToday(curriculum) && scanIndex > currentUnlockedCardIndex + 1) {
                // The expired flag is set only on this local object; it is not saved here, and it
                // decides the branch just below.
                curriculum.setIsAlive(false);
            }
            if (curriculum.isAlive()) {
                mContext.MsgBaiKeBookModelMarkerChanged(scanIndex);
                // If the last course is unlocked, marks are cleared on all courseList.size()
                // thumbnails; otherwise they are cleared through the scan index. With 5 courses
                // and unlocked index 4, that is 5; with scan index 2, it is 3.
                clearMarks(currentUnlockedCardIndex == courseList.size() - 1 ? currentUnlockedCardIndex + 1 : scanIndex + 1);
            } else {
                if (unlockDialog == null) {
                    // A final copy so the anonymous listener can read the index when the dialog
                    // exits.
                    final int courseIndex = currentUnlockedCardIndex;
                    unlockDialog = new CanBabyTipDialog(mContext);
                    unlockDialog.setExitListener(new CanBabyTipDialog.ExitListener() {

                        @Override
                        public void onExit() {
                            // The reset curriculum is saved before branching. An index of -1 means
                            // no unlock was recorded, so there is nothing to delete on the server
                            // and the screen closes at once.
                            CurriculumManager.getInstance().saveCurriculum(mContext, mContext.getGUID(), new Curriculum());
                            if (courseIndex != -1) {
                                deleteTestRecord();
                            } else {
                                unlockDialog.dismiss();
                                mContext.finish();
                            }
                        }
                    });
                    unlockDialog.show();
                }
            }
        }
    }

    /**
     * getChildAt returns null past the last child, so a count larger than the row is skipped
     * safely. markBackground is left pointing at the last overlay examined.
     */
    public void clearMarks(int count) {
        for (int i = 0; i < count; i++) {
            ViewGroup photoLayout = (ViewGroup) mPhotosLL.getChildAt(i);
            if (photoLayout != null && photoLayout.getChildCount() > 0) {
                markBackground = (ImageView) photoLayout.findViewById(R.id.iv_mark_bg);
                if (markBackground.getVisibility() == View.VISIBLE) {
                    markBackground.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Passes the current flag and then flips it, so consecutive calls alternate between showing
     * and hiding the marker footer.
     */
    public void toggleThumbnailSide() {
        setMarkerVisible(mFlag);
        mFlag = !mFlag;
    }

    public void hideMarker() {
        setMarkerVisible(false);
    }

    public void showHelp() {
        leftHelpView.setVisibility(View.VISIBLE);
    }

    public void showAnswerButton() {
        if (answerButton != null && !answerButton.isShown()) {
            answerButton.setVisibility(View.VISIBLE);
        }
    }

    public void showCollectTip() {
        if (modelSwitchMode.equals("3")) {
            //校验路径的课程个数
            if (courseList != null && courseList.size() > 1) {
                Toast.makeText(mContext, mContext.getString(R.string.collect_knowledge_text), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The layout is inflated without a parent and then added to mRootView, so onCreateView must
     * already have set mRootView. mPhotosLL, which clearMarks and setPageNav depend on, is
     * assigned here.
     */
    @SuppressLint("InflateParams")
    @Override
    public void initOnLineView() {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.fragment_curriculum_schedule_layout, null);
        leftThumbnail = (ImageView) rootView.findViewById(R.id.iv_thumbnail_left);
        leftThumbnail.setOnClickListener(this);
        rightThumbnail = (ImageView) rootView.findViewById(R.id.iv_thumbnail_right);
        rightThumbnail.setOnClickListener(this);
        leftHelpView = rootView.findViewById(R.id.iv_left_help);
        leftHelpView.setOnClickListener(this);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) rootView.findViewById(R.id.ll_photos);
        mRootView.addView(rootView);
        ScheduleLinearLayout linearLayout = (ScheduleLinearLayout) rootView.findViewById(R.id.footer_view);
        linearLayout.setCurriculumScheduleReadFragment(this);
        // The capture widget is attached to mRootView and reports back to this fragment.
        photoMarker = new CaptureGalleryWidget(mContext, mRootView, this);
        TextView tv_book_name = (TextView) rootView.findViewById(R.id.tv_book_name);
        if (tv_book_name != null && !TextUtils.isEmpty(mContext.getBookName())) {
            tv_book_name.setText(mContext.getBookName());
        }
        answerButton = rootView.findViewById(R.id.iv_answer);
        answerButton.setOnClickListener(this);
    }

    /**
     * In mode "2", after the base class loads the images, all marks are cleared when no page is
     * locked; otherwise only the thumbnails before the stored scan index are cleared.
     */
    @Override
    public void loadImages() {
        super.loadImages();
        if (modelSwitchMode.equals("2")) {
            int lockedPageIndex = mContext.getLockedPageIndex();
            if (lockedPageIndex == -1) {
                clearMarks(mPhotos.size());
            } else {
                clearMarks(CurriculumManager.getInstance().getScanIndex(mContext, mContext.getGUID()));
            }
        }
    }

    /**
     * Acts only on RESULT_OK for request code 1 with a true "firstUnlock" extra. The last course
     * opens the share dialog; any other course notifies the activity of the next marker, navigates
     * to it, saves the current index as the scan index and scrolls the row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null && data.getBooleanExtra("firstUnlock", false)) {
                        if (mCurrentImageIndex == courseList.size() - 1) {
                            CanBabyShareDialog dialog = new CanBabyShareDialog();
                            dialog.setActivity(mContext);
                            dialog.show(mContext.getFragmentManager(), "canBabyShareDialog");
                        } else {
                            mContext.MsgBaiKeBookModelMarkerChanged(mCurrentImageIndex + 1);
                            setPageNavByMarkerIndex(mCurrentImageIndex + 1);
                            Curriculum curriculum = CurriculumManager.getInstance().getCurriculum(mContext, mContext.getGUID());
                            // Saves whatever mCurrentImageIndex holds after
                            // setPageNavByMarkerIndex has run.
                            curriculum.setScanIndex(mCurrentImageIndex);
                            CurriculumManager.getInstance().saveCurriculum(mContext, mContext.getGUID(), curriculum);
                            scrollView.scrollTo(mPhotosHSVPerWidth * mCurrentImageIndex, 0);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A one-second debounce: the base handler runs first, then the view id picks the local
        // action.
        if (v != null && Math.abs(System.currentTimeMillis() - lastClickTime) >= 1000) {
            lastClickTime = System.currentTimeMillis();
            super.onClick(v);
            switch (v.getId()) {
                case R.id.iv_back:
                    stopRecordVideo();
                    mContext.finish();
                    break;
                case R.id.iv_answer:
                    openAnswer();
                    break;
                case R.id.iv_thumbnail_right:
                case R.id.iv_thumbnail_left:
                    toggleThumbnailSide();
                    break;
                case R.id.iv_left_help:
                    leftHelpView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * getArguments assumes the fragment was built through newInstance. Modes "0" and "1" create a
     * marker file sized by the page count at the curriculum schedule path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setIOnLineListener(this);
        Bundle arguments = getArguments();
        String guid = arguments.getString("guid");
        int pageCount = arguments.getInt("modleSize");
        String modelSwitching = BookParser.getInstance().getEnvironment().getModelSwitching();
        modelSwitchMode = modelSwitching;
        if (modelSwitchMode.equals("1") || modelSwitchMode.equals("0")) {
            BookJsonStore.getInstance().createMarkerFile(ARUtil.getInstance().getCurriculumSchedulePath(guid), pageCount);
        }
        // Must follow the mode assignment, since restoreScanIndex branches on modelSwitchMode.
        restoreScanIndex();
    }

    /**
     * A null container returns null without calling super. Otherwise the root starts INVISIBLE and
     * is assigned before super runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
            mRootView.setVisibility(View.INVISIBLE);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    /**
     * Cancels the capture widget's record timer before the base class tears the views down.
     */
    @Override
    public void onDestroyView() {
        if (photoMarker != null) {
            photoMarker.cancelRecordTimer();
        }
        super.onDestroyView();
    }

    /**
     * Toggles between GONE and VISIBLE; an INVISIBLE head view is left as it is.
     */
    @Override
    public void setARHeadView() {
        if (mARHeadView != null) {
            switch (mARHeadView.getVisibility()) {
                case View.GONE:
                    setARHeadViewVisible(true, true);
                    break;
                case View.VISIBLE:
                    setARHeadViewVisible(false, true);
                    break;
            }
        }
    }

    /**
     * Resets to the first page, scrolls the row to its start and updates navigation to match.
     */
    @Override
    public void setImageIndex4Inactive() {
        mCurrentImageIndex = 0;
        scrollView.scrollTo(0, 0);
        setPageNavByMarkerIndex(mCurrentImageIndex);
    }

    @Override
    public void setOnLineTrackState(boolean onLineTrackState) {

    }

    @Override
    public void setOnLineViewEnable(boolean onLineViewEnable) {

    }

    @Override
    public void setPageNav(int imageIndex, ArrayList<Integer> photoTextLengthList) {
        super.setPageNav(imageIndex, photoTextLengthList);
        // Nothing changes if the photo row is not built yet or the index is at or beyond its
        // child count.
        if (mPhotosLL == null || imageIndex >= mPhotosLL.getChildCount()) {
            return;
        } else {
            mCurrentImageIndex = imageIndex;
        }
        // The activity's photo list is indexed the same way as the children of the photo row.
        CustomBitmap currentBitmap = mContext.getPhotos().get(mCurrentImageIndex);
        // The answer button shows only in mode "3", and only on the page matching the last
        // unlocked course.
        if (modelSwitchMode.equals("3")) {
            if (findCurrentCourseIndex() == mCurrentImageIndex) {
                answerButton.setVisibility(View.VISIBLE);
            } else {
                answerButton.setVisibility(View.GONE);
            }
        } else {
            answerButton.setVisibility(View.GONE);
        }
        ViewGroup child = (ViewGroup) mPhotosLL.getChildAt(mCurrentImageIndex);
        // Restores the previously highlighted thumbnail's background and hides its frame before
        // highlighting the new one.
        if (mCurrentPhotoView != null) {
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
            ((ViewGroup) mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame).setVisibility(View.GONE);
        }
        if (child != null && child.getChildCount() > 0) {
            mCurrentPhotoView = (TextView) child.findViewById(R.id.tv_photo_selected);
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
            child.findViewById(R.id.iv_line_frame).setVisibility(View.VISIBLE);
            scrollView.scrollTo(mPhotosHSVPerWidth * mCurrentImageIndex, 0);
            markBackground = (ImageView) child.findViewById(R.id.iv_mark_bg);
            // The first visit to a marked page hides the mark. Outside mode "3", it also records
            // today's date, in yyyy-MM-dd form, under the page index in the bookstore JSON and
            // removes that page's key.
            if (markBackground.getVisibility() == View.VISIBLE) {
                markBackground.setVisibility(View.GONE);
                if (!modelSwitchMode.equals("3")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String today = format.format(new Date());
                    BookJsonStore.getInstance().markFlagWithValue(ARUtil.getInstance().getBookstoreJsonPath(mContext.getGUID()), currentBitmap.getPageIndex(), today);
                    BookJsonStore.getInstance().removeKey(mContext.getGUID(), currentBitmap.getPageIndex());
                }
            }
        }
    }

    /**
     * Stops the base timer and then schedules a 4000 ms task whose body is empty, so mNavTimer is
     * only kept busy.
     */
    @Override
    public void startNavigationTimer() {
        super.stopTimer();
        mNavTimer = new Timer();
        mNavTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 4000L);
    }

    @Override
    public void stopOnLineTimer() {
    }

    /**
     * Stops a recording only while the capture widget's timer is running.
     */
    @Override
    public void stopRecordVideo() {
        if (photoMarker != null && photoMarker.isTimerRunning()) {
            photoMarker.stopRecord(false);
        }
    }
}
