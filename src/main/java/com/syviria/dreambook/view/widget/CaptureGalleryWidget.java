/*
 * Drives the AR capture footer: a swipeable gallery that switches between photo mode and, on ARMv7
 * devices, video mode, a record button that takes a photo or starts and stops a RecNow screen
 * recording, and animations that show or hide the footer. Clicks pass through onClick to
 * handleRecordClick. startRecording calls RecNow, whose start listener launches a 7-second
 * RecordCountdownTimer and whose stop listener saves or deletes the recorded file. Background
 * threads report back through the handler's numbered messages, so the resulting UI work runs on
 * the handler's thread. The save choice is read from saveOnStop, which must be set before a stop,
 * and a live timer blocks mode changes.
 */
package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aipai.recnow.RecNow;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.FilterGalleryAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class CaptureGalleryWidget implements View.OnClickListener, View.OnTouchListener {
    /** container. */
    private ViewGroup galleryContainer;
    /** camera button. */
    private ImageView cameraButton;
    /** record chronometer. */
    private Chronometer recordChronometer;

    /** gallery view. */
    private OpearationGallery gallery = null;
    /**
     * Built over galleryNames in bindViews with this class as its click listener, so taps on
     * gallery names also reach onClick.
     */
    private FilterGalleryAdapter galleryAdapter;
    /** detect gesture. */
    private GestureDetector gestureDetector = null;

    /** names of function: photo/video. */
    private List<String> galleryNames = null;
    /**
     * Decides in bindViews whether the footer layouts are looked up, and showRecordingUi and
     * showFooter read it later.
     */
    private OnLineReadFragment readFragment = null;
    /**
     * Set only by selectItem: position 0 gives TAKE_PHOTO, and any other position gives
     * RECORD_VIDEO.
     */
    private MXRConstant.UNITY_RECORD_TYPE recordType = MXRConstant.UNITY_RECORD_TYPE.TAKE_PHOTO;
    private Context context = null;
    /**
     * Time in ms of the last click onClick accepted, used for its 500 ms debounce.
     */
    private long lastClickTime = 0;
    /**
     * Seconds shown on the chronometer: incremented by message 3 on each tick, and zeroed by
     * message 2 and by resetRecordUi.
     */
    private int recordSeconds = 0;
    /** record button. */
    private ImageView recordButton = null;
    /** mark if recording. */
    private boolean recording = false;
    /** used at activity which don't only support portrait screen. */
    private boolean landscape = false;
    /**
     * Created fresh by the RecNow start listener for each recording and nulled by
     * cancelRecordTimer. Its flags gate both record clicks and mode changes.
     */
    private RecordCountdownTimer recordTimer = null;
    /**
     * Read by the RecNow stop listener to choose between moving the file to the album and deleting
     * it, then reset to false. stopRecord sets it before it stops RecNow.
     */
    private boolean saveOnStop = false;
    /**
     * The no-argument Handler binds to the creating thread's looper. The worker threads below post
     * 1 (show the creating dialog), 2 (dismiss, refresh the album, toast success, zero the
     * seconds), 3 (one chronometer tick) and 4 (dismiss and report that recording is unsupported),
     * so all dialog and view work happens on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null || msg == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    if (context instanceof BaseARActivity) {
                        ((BaseARActivity) context).showVideoCreatingDialog();
                    }
                    break;

                case 2:
                    if (context instanceof BaseARActivity) {
                        ((BaseARActivity) context).dismissCurrentDialog();
                    }

                    ((BaseARActivity) context).updateAlbumView();
                    AppUtil.getInstance().showCustomToast(context, context.getString(R.string.save_photo_sdcard_succeed_message), 50);

                    recordSeconds = 0;

                    break;

                case 3:
                    // The chronometer's own text is replaced with formatDuration of this counter,
                    // so the displayed time counts ticks rather than wall time.
                    recordSeconds++;
                    recordChronometer.setText(AppUtil.getInstance().formatDuration(recordSeconds));
                    break;

                case 4:
                    if (context instanceof BaseARActivity) {
                        ((BaseARActivity) context).dismissCurrentDialog();
                    }
                    Toast.makeText(context, context.getString(R.string.record_video_not_support), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };
    /** root view. */
    private View rootView;
    /** container of remote control. */
    private View operationView;

    /**
     * Found only in landscape, and used only by the landscape branches of animateFooter.
     */
    private View downView;
    /**
     * The single running footer animation. Each animateFooter call cancels it before starting a
     * new one, so two sets never drive the same properties at once.
     */
    private AnimatorSet animatorSet;
    /**
     * container of function.
     */
    private View footerView = null;
    private TextView waterMarkView = null;
    /**
     * Both footer layouts stay null unless readFragment is one of the three fragment types checked
     * in bindViews. The portrait branches of animateFooter and showFooter use them.
     */
    private RelativeLayout footerRelativeLayout = null;
    private LinearLayout footerLinearLayout;

    public CaptureGalleryWidget(Context context, View parent, OnLineReadFragment readFragment) {
        this.context = context;
        this.readFragment = readFragment;

        // The detector has to exist before bindViews, which hands it to the gallery.
        gestureDetector = new GestureDetector(this.context, new GestureFlingListener());

        // Names must be filled before bindViews builds the adapter over them.
        initGalleryNames();

        bindViews(parent);

        registerRecNowListeners();
    }

    public CaptureGalleryWidget(Context context, View parent, OnLineReadFragment onReadActivityFragment, boolean landscape) {
        this.context = context;
        this.readFragment = onReadActivityFragment;
        // landscape is set before bindViews because bindViews branches on it to rotate the gallery
        // and choose which views to bind.
        this.landscape = landscape;

        gestureDetector = new GestureDetector(this.context, new GestureFlingListener());

        initGalleryNames();

        bindViews(parent);

        registerRecNowListeners();
    }

    private void bindViews(View view) {
        this.rootView = view;

        galleryContainer = (ViewGroup) view.findViewById(R.id.fl_gallery_view);
        //gallery
        gallery = (OpearationGallery) view.findViewById(R.id.gallery);
        // The gallery gets the same detector as the footer, so flings on either one change the
        // selected mode.
        gallery.setGestureDetector(gestureDetector);

        galleryAdapter = new FilterGalleryAdapter(context, galleryNames, this);
        galleryAdapter.setSelectedPosition(0);
        gallery.setAdapter(galleryAdapter);

        //camera
        cameraButton = (ImageView) view.findViewById(R.id.iv_camera);

        footerView = view.findViewById(R.id.footer_view);

        if (readFragment != null) {
            if (readFragment instanceof HandDrawBookOnLineReadFragment
                    || readFragment instanceof Card4DRocketOnlineReadFragment
                    || readFragment instanceof CurriculumScheduleReadFragment) {
                footerRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl_footer_view);
                footerLinearLayout = (LinearLayout) view.findViewById(R.id.ll_footer_view);
            }
        }

        // Touches on the footer are consumed and fed to the fling detector (see onTouch).
        footerView.setOnTouchListener(this);

        //record button
        recordButton = (ImageView) view.findViewById(R.id.iv_record);
        recordButton.setOnClickListener(this);

        // In landscape the gallery is turned -90 degrees, no chronometer is bound, and
        // recordChronometer stays null. This is why showRecordingUi and resetRecordUi null-check
        // it.
        if (landscape) {
            gallery.setRotation(-90);

            // size the rotated gallery through its layout params
            gallery.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
                    int height = (int) context.getResources().getDimension(R.dimen.login_register_25);
                    params.width = (int) context.getResources().getDimension(R.dimen.login_register_200);
                    params.height = height;

                    galleryContainer.updateViewLayout(gallery, params);
                }
            });

            downView = view.findViewById(R.id.fl_down);
        } else {
            recordChronometer = (Chronometer) view.findViewById(R.id.ar_chronometer);
        }

        // selectItem acts only when the gallery is not already at position 0. The adapter was
        // given position 0 above, so the initial highlight holds either way.
        selectItem(0);
    }

    /**
     * Index 0 is always photo. Video is added as index 1 only for an ARMv7 BaseARActivity, so the
     * list holds 1 or 2 entries, and the select methods bound their moves by its size.
     */
    private void initGalleryNames() {
        galleryNames = new ArrayList<String>();
        galleryNames.add(context.getString(R.string.photo_message));
        if (context instanceof BaseARActivity) {
            boolean arMv7CPU = ((BaseARActivity) context).isARMv7CPU();
            if (arMv7CPU) {
                galleryNames.add(context.getString(R.string.video_message));
            }
        }
    }

    private void handleRecordClick(){
        // Photo modes play a sound and ask the activity for a photo with a different share type.
        // Video mode toggles recording on the recording flag.
        switch (recordType) {
            case TAKE_PHOTO:
                if (this.context instanceof BaseARActivity) {
                    BaseARActivity activity = (BaseARActivity) this.context;
                    activity.playAudio(R.raw.ka);
                    activity.responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO);
                }
                recording = false;
                EventTracker.getInstance(context).trackPressContinueTakePhoto();
                break;

            case TAKE_PHOTO_SHARE:
                if (this.context instanceof BaseARActivity) {
                    BaseARActivity activity = (BaseARActivity) this.context;
                    activity.playAudio(R.raw.ka);
                    activity.responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.SHOW_PHOTO);
                }
                recording = false;
                EventTracker.getInstance(context).trackPressTakePhotoShare();
                break;

            case RECORD_VIDEO:
                // Clicks are ignored while a timer still has its warning flag set. That flag
                // clears when 2000 ms remain, so in a 7000 ms recording a stop click works only
                // after about 5000 ms, or when there is no timer.
                if (!isRecordTimerActive()) {
                    if (this.context instanceof BaseARActivity) {
                        BaseARActivity activity = (BaseARActivity) this.context;
                        // A landscape activity leaves the switch early, so no sound, dialog,
                        // toggle or tracking event happens.
                        if (activity.isLandscape()) {
                            break;
                        }

                        activity.playAudio(R.raw.ding);
                        // The loading dialog is dismissed later by the start listener or timer
                        // constructor on success, or by message 4 on failure.
                        activity.showModelLoadingDialog();

                        if (recording) {
                            recording = false;
                            // true means the stop listener will move the recording into the album.
                            stopRecord(true);
                        } else {
                            recording = true;
                            startRecording();
                        }
                    }
                    EventTracker.getInstance(context).trackPressRecordVideo();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Despite its name, this reports the timer's warning flag, which stays true until the last 2 s
     * of the countdown.
     */
    private boolean isRecordTimerActive() {
        return recordTimer != null && recordTimer.isWarningShown();
    }

    private void registerRecNowListeners() {
        RecNow.setOnStartListener(new RecNow.OnStartListener() {
            @Override
            public void onStart(int width, int height, String mode) {
                // Any earlier timer is cancelled before a new one replaces it, so only one
                // countdown drives stopRecord.
                cancelRecordTimer();

                if (context instanceof BaseARActivity) {
                    ((BaseARActivity) context).MsgShowWaterMark();
                }

                // The 7-second countdown ends the recording on its own and saves it through
                // stopRecord(true).
                recordTimer = new RecordCountdownTimer();
                recordTimer.start();

                ((BaseARActivity) context).dismissCurrentDialog();
            }
        });
        RecNow.setOnStopListener(new RecNow.OnStopListener() {
            @Override
            public void onStop(int width, int height, final String path) {
                if (waterMarkView != null) {
                    waterMarkView.setVisibility(View.VISIBLE);
                }

                if (context instanceof BaseARActivity) {
                    ((BaseARActivity) context).MsgHideWaterMark();
                }

                // The album move runs on a new thread, bracketed by messages 1 and 2, so the
                // dialogs and toast run on the handler's thread while the file work does not.
                if (saveOnStop) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //add file to gallery
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            }

                            ARUtil.getInstance().moveToAlbum(context, path);

                            if (handler != null) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }).start();
                } else {
                    // A stop without save, such as a pause, deletes the recorded file.
                    FileUtils.deleteFilePath(path);
                }

                // Resetting makes a later stop discard its file unless stopRecord(true) sets the
                // flag again.
                saveOnStop = false;
            }
        });

        RecNow.setOnPauseListener(new RecNow.OnPauseListener() {
            @Override
            public void onPause() {
                // Being paused stops the recording and discards it.
                stopRecord(false);
            }
        });
    }

    private void startRecording() {
        BaseARActivity activity = (BaseARActivity) context;
        boolean arMv7CPU = activity.isARMv7CPU();

        // The same ARMv7 check decides whether video mode exists at all, so other devices never
        // start RecNow.
        if (arMv7CPU) {
            // show toast if device not support, else show recording animation
            if (RecNow.startRecord() != 0 && context instanceof BaseARActivity) {
                recording = false;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.sendEmptyMessage(4);
                        }
                    }
                }).start();
            } else {
                // On success the recording UI is shown here, while the timer starts only when
                // RecNow calls the start listener.
                showRecordingUi();
            }
        }
    }

    /**
     * stop and release resources of record, reset UI.
     */
    private void resetRecordUi() {
        BaseARActivity activity = (BaseARActivity) context;
        boolean arMv7CPU = activity.isARMv7CPU();

        if (arMv7CPU) {
            // The timer is cancelled before RecNow is stopped, so it cannot call stopRecord again
            // for the same recording.
            cancelRecordTimer();

            recordButton.setBackgroundResource(R.drawable.video_red);
            RecNow.stopRecord();
            cameraButton.setVisibility(View.VISIBLE);
            recording = false;
            if (recordChronometer != null) {
                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.setVisibility(View.GONE);
                recordChronometer.stop();
            }
            recordSeconds = 0;
        }
    }

    public void selectFirstItem() {
        selectItem(0);
    }

    /**
     * Nothing changes while a countdown is active or when the position is already selected.
     * Otherwise the gallery moves, the activity's online timer stops, and the record button and
     * adapter switch to photo for 0 or to video for any other position.
     */
    public void selectItem(int position) {
        if (gallery != null && !isTimerRunning() && gallery.getSelectedItemPosition() != position) {
            gallery.setSelection(position, true);

            if (context instanceof BaseARActivity) {
                BaseARActivity activity = (BaseARActivity) context;
                activity.stopOnLineTimer();
            }

            if (position == 0) {
                // 拍照
                recordType = MXRConstant.UNITY_RECORD_TYPE.TAKE_PHOTO;
                recordButton.setBackgroundResource(R.drawable.select_btn_online_photo);
                galleryAdapter.setSelectedPosition(position);
            } else {
                // 录像
                recordType = MXRConstant.UNITY_RECORD_TYPE.RECORD_VIDEO;
                recordButton.setBackgroundResource(R.drawable.video_red);
                galleryAdapter.setSelectedPosition(position);
            }
        }
    }

    /**
     * saveOnStop is stored before resetRecordUi calls RecNow.stopRecord, because the stop listener
     * reads it to decide whether to keep the file.
     */
    public void stopRecord(boolean saveOnStop) {
        this.saveOnStop = saveOnStop;
        resetRecordUi();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every footer touch is consumed by returning true, and only flings act on it.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Flings need more than 70 px of travel. In landscape the gallery is rotated, so vertical
     * travel counts and downward moves to the next item. In portrait, moving from x=300 to x=200
     * gives -100, which is less than -70, so the next page is selected, while a rightward swipe
     * selects the previous page.
     */
    private class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (landscape) {
                if (e2.getY() - e1.getY() > 70) {
                    selectNextItem(gallery.getSelectedItemPosition());
                } else if (e2.getY() - e1.getY() < -70) {
                    selectPreviousItem(gallery.getSelectedItemPosition());
                }
            } else {
                if (e2.getX() - e1.getX() > 70) {
                    selectPreviousPage(gallery.getSelectedItemPosition());
                } else if (e2.getX() - e1.getX() < -70) {
                    selectNextPage(gallery.getSelectedItemPosition());
                }
            }

            return true;
        }
    }

    /**
     * 控制footer的动画
     *
     * @param show true：显示footer，false：隐藏footer
     */
    public void animateFooter(boolean show) {
        // Hiding in landscape slides downView from 0 down by the screen height while the gallery
        // fades in, then gone. In portrait it slides footerRelativeLayout left by the screen
        // width, fades footerLinearLayout in, and afterwards hides the relative layout and enables
        // only the linear one.
        if (!show) {
            if (landscape) {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }

                galleryContainer.setVisibility(View.VISIBLE);
                downView.setVisibility(View.VISIBLE);

                animatorSet = new AnimatorSet();
                ObjectAnimator transAnimator = ObjectAnimator
                        .ofFloat(downView, "translationY",
                                0f, ScreenUtil.getScreenHeight(context));
                ObjectAnimator alphaAnimator = ObjectAnimator
                        .ofFloat(galleryContainer, "alpha", 0f, 1f);
                animatorSet.play(transAnimator).with(alphaAnimator);
                animatorSet.setDuration(400);

                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        galleryContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        galleryContainer.setVisibility(View.VISIBLE);
                        downView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            } else {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }

                footerRelativeLayout.setVisibility(View.VISIBLE);
                // showFooter first makes the linear layout visible, but only while a model is
                // showing, so the fade has a visible target.
                showFooter();
                animatorSet = new AnimatorSet();
                ObjectAnimator transAnimator = ObjectAnimator
                        .ofFloat(footerRelativeLayout, "translationX",
                                0f, -ScreenUtil.getScreenWidth(context));
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(footerLinearLayout, "alpha", 0f, 1f);
                animatorSet.play(transAnimator).with(alphaAnimator);
                animatorSet.setDuration(400);

                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        footerRelativeLayout.setVisibility(View.GONE);
                        showFooter();
                        footerRelativeLayout.setEnabled(false);
                        footerLinearLayout.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        } else {
            // Showing reverses the hide: downView slides back up from the screen height to 0 while
            // the gallery fades out and ends gone. In portrait the relative layout slides in from
            // the left, the linear one fades out, and the relative one is enabled and brought to
            // front.
            if (landscape) {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }

                galleryContainer.setVisibility(View.VISIBLE);
                downView.setVisibility(View.VISIBLE);

                animatorSet = new AnimatorSet();
                ObjectAnimator transAnimator = ObjectAnimator.ofFloat(downView,
                        "translationY", ScreenUtil.getScreenHeight(context), 0f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(galleryContainer, "alpha", 1f, 0f);
                animatorSet.play(transAnimator).with(alphaAnimator);
                animatorSet.setDuration(400);

                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        galleryContainer.setVisibility(View.GONE);
                        downView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            } else {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.cancel();
                }

                footerRelativeLayout.setVisibility(View.VISIBLE);
                showFooter();
                animatorSet = new AnimatorSet();
                ObjectAnimator transAnimator = ObjectAnimator
                        .ofFloat(footerRelativeLayout, "translationX",
                                -ScreenUtil.getScreenWidth(context), 0f);
                ObjectAnimator alphaAnimator = ObjectAnimator
                        .ofFloat(footerLinearLayout, "alpha", 1f, 0f);
                animatorSet.play(transAnimator).with(alphaAnimator);
                animatorSet.setDuration(400);

                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        footerRelativeLayout.setEnabled(true);
                        footerLinearLayout.setEnabled(false);
                        footerRelativeLayout.bringToFront();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        }
    }

    /**
     * True from the timer's creation until it is cancelled or finishes. selectItem uses it to lock
     * the mode during a recording.
     */
    public boolean isTimerRunning() {
        return recordTimer != null && recordTimer.isActive();
    }

    /**
     * cancel the countdown timer.
     */
    public void cancelRecordTimer() {
        if (recordTimer != null && recordTimer.isActive()) {
            // Clearing active first makes any tick already queued do nothing, and nulling the
            // field makes both timer checks return false.
            recordTimer.setActive(false);
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    public void selectNextItem(int position) {
        // With one entry (non-ARMv7), size() - 1 is 0, so position 0 never advances. With two
        // entries, only 0 moves to 1.
        if (position < galleryNames.size() - 1) {
            position++;
            this.selectItem(position);
        }
    }

    public void selectPreviousItem(int position) {
        if (position > 0) {
            position--;
            this.selectItem(position);
        }
    }

    public void selectNextPage(int position) {
        if (position < galleryNames.size() - 1) {
            position++;
            this.selectItem(position);
        }
    }

    public void selectPreviousPage(int position) {
        if (position > 0) {
            position--;
            this.selectItem(position);
        }
    }

    /**
     * Show the footer layout while a model is showing.
     */
    public void showFooter() {
        // readFragment must be non-null here, and footerLinearLayout must have been bound by one
        // of the three fragment types in bindViews.
        if (readFragment.isModelShowing) {
            footerLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted one are dropped: a click at t=1000 then t=1300
        // handles only the first. The time is saved before the null check.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_record:
            case R.id.tv_gallery_name:
                handleRecordClick();
                break;

            default:
                break;
        }

    }

    public void showRecordingUi() {
        recordButton.setBackgroundResource(R.drawable.video_ing);

        if (recordChronometer != null) {
            recordChronometer.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            recordChronometer.start();
            // Each chronometer tick posts message 3, which increments recordSeconds and writes the
            // formatted value over the chronometer's own text.
            recordChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    handler.sendEmptyMessage(3);
                }
            });
        }

        if (readFragment != null) {
            // For the normal book fragment, the remote-control container is hidden while
            // recording.
            if (readFragment instanceof NormalBookOnLineReadFragment) {
                operationView = rootView.findViewById(R.id.rl_operation);
                if (operationView != null) {
                    operationView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The countdown runs for 7000 ms in 50 ms ticks. active stays true until it is cancelled or
     * finished. warningShown stays true until 2000 ms remain, and handleRecordClick reads it to
     * block stop clicks until then.
     */
    private class RecordCountdownTimer extends CountDownTimer {
        private boolean active = true;
        private boolean warningShown = true;

        public RecordCountdownTimer() {
            // max duration = 7s, warning_time = 2s, count_down_interval = 50ms
            this(7 * 1000, 50);
        }

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            // Creating the timer switches the button to its recording look and dismisses the
            // loading dialog.
            recordButton.setBackgroundResource(R.drawable.video_ing);

            ((BaseARActivity) context).dismissCurrentDialog();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isWarningShown() {
            return warningShown;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void onFinish() {
            if (active) {
                active = false;
            }

            // A countdown that runs out stops the recording and keeps the file.
            stopRecord(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (active) {
                // This fires once, on the first tick at or below 2000 ms remaining. Clearing
                // warningShown then lets handleRecordClick accept a stop click.
                if (millisUntilFinished <= 2000 && warningShown) {
                    warningShown = false;
                    recordButton.setBackgroundResource(R.drawable.video_ing);
                }
            }
        }
    }

}
