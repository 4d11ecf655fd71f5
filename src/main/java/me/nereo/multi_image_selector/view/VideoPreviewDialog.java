/*
 * A full-screen dialog that plays one video on a TextureView, lets the user rotate the picture in
 * 90-degree steps, and forwards select, share and delete actions to the hosting
 * MultiImageSelectorActivity. The player is built only when the TextureView's surface becomes
 * available. From then on a Timer posts ticks to the Handler, which maps the player position onto
 * the SeekBar. Dragging the SeekBar maps its progress back to a player position. Dismissing the
 * dialog in any way releases the player and the timer through the dismiss listener set in
 * initViews.
 */
package me.nereo.multi_image_selector.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.utils.DialogUtils;
import me.nereo.multi_image_selector.utils.MediaSeekHelper;

/**
 * 预览视频的Dialog，支持旋转画面和选择、分享、删除
 */
@SuppressLint("NewApi")
public class VideoPreviewDialog extends Dialog implements TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * Period in milliseconds of the progress timer, so the SeekBar is refreshed about a hundred
     * times a second while playing.
     */
    private static final int defaultDelay = 10;

    private View headView = null;
    private View bottomView = null;
    private ImageView shareButton;
    private ImageView deleteButton;
    private ImageView selectIcon;
    private TextView numberText;
    /**
     * Set from path in initViews only when path is non-empty; while null,
     * onSurfaceTextureAvailable falls back to resId.
     */
    private Uri videoUri = null;
    private final int unit = 1;
    private TextureView textureView = null;
    private View rootView = null;

    private String path = null;
    private Context context = null;

    /**
     * Playback window in milliseconds. startPosition is the offset that SeekBar progress 0 maps
     * to.
     */
    private float startPosition = 0; // 起始位置
    /**
     * -1 means no end limit, so the range runs to the player's duration; any other value also
     * stops the Handler at that position.
     */
    private float endPosition = -1;
    /**
     * Length of the playback window in milliseconds, computed once the player is prepared; it is
     * the divisor in the Handler's progress formula.
     */
    private float playRange = 0;
    private SeekBar seekBar = null;
    private ImageView playButton = null;
    /**
     * False only after the user pauses with the play button; the timer task and the SeekBar
     * release handler both check it, so a user pause is not undone by a drag.
     */
    private boolean playing = true;

    /**
     * Taken from the SeekBar in initViews so the seek and progress formulas scale to whatever
     * maximum the layout sets (100 unless changed).
     */
    private int maxProgress = 0;
    private Timer progressTimer = null;
    /**
     * Read once in the constructor and used for all fit and rotation math; later display changes
     * are not picked up.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean ready = false;

    private MediaPlayer mediaPlayer = null;
    private boolean completed = false;

    private boolean showRetake = false;
    /**
     * Raw resource played only when videoUri is null and this is positive.
     */
    private int resId = -1;
    private boolean controlsEnabled = true;
    /**
     * Set by the back button so a completion callback fired while dismissing does not touch the
     * play button.
     */
    private boolean backPressed = false;

    private View footerView = null;
    /**
     * Rotation to apply on the next rotation-button press, advanced by 90 after each press;
     * starting at 90 makes the first press turn the picture a quarter turn.
     */
    private int rotation = 90;
    /**
     * Replaced in the constructor by the caller's list object, so membership checks see the same
     * list the caller holds.
     */
    private ArrayList<String> selectedList = new ArrayList<String>();
    private boolean showBottomBar;
    private int selectMode;

    /**
     * @param context 上下文对象，删除、分享等操作需要是 MultiImageSelectorActivity
     */
    public VideoPreviewDialog(final Context context, ImageItem item, boolean isShowRetake, ArrayList<String> selectedList, boolean showBottomBar, int selectMode) {
        // Stores the item and options, then sets a hardware-accelerated full-screen window and
        // records the display size. Views are not looked up here, because the layout is only
        // inflated in onCreate.
        super(context, R.style.mis_Model_Dialog_Transparent);
        this.context = context;
        this.path = item.path;
        this.imageItem = item;
        this.showRetake = isShowRetake;
        this.selectedList = selectedList;
        this.showBottomBar = showBottomBar;
        this.selectMode = selectMode;
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = window.getWindowManager().getDefaultDisplay()
                .getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay()
                .getHeight();

        // Back key cancels the dialog, but a tap outside does not; taps on the video area go to
        // onClick to toggle the controls instead.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Scales a video of the given pixel size to fit the screen while keeping its aspect ratio,
     * filling whichever axis runs out first. When rotated, the screen's sides are swapped. Example
     * on a 1080x1920 screen with a 1920x1080 video, unrotated: xRatio = 1080/1920 = 0.5625 and
     * yRatio = 1920/1080 ≈ 1.78, so the width fills and the height is 1080 * 0.5625 = 607.
     * Rotated: both ratios are 1, so the else branch gives width 1920 and height MATCH_PARENT.
     */
    private FrameLayout.LayoutParams buildLayoutParams(int width, int height,
                                                       boolean rotated) {
        float xRatio;
        float yRatio;
        if (!rotated) {
            xRatio = (float) screenWidth / width;
            yRatio = (float) screenHeight / height;
        } else {
            xRatio = (float) screenHeight / width;
            yRatio = (float) screenWidth / height;
        }
        FrameLayout.LayoutParams layoutParams = null;
        // The smaller ratio limits the scale; using the larger one would push the other side past
        // the screen.
        if (xRatio < yRatio) {
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (height * xRatio));
            layoutParams.gravity = Gravity.CENTER;
        } else {
            layoutParams = new FrameLayout.LayoutParams(
                    (int) (width * yRatio),
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
        }

        return layoutParams;
    }

    /**
     * Wires every view to this dialog as click listener and sets up the seek and dismiss
     * listeners. It must run after setContentView, since it uses findViewById on the inflated
     * layout.
     */
    private void initViews() {
        if (!TextUtils.isEmpty(this.path)) {
            this.videoUri = Uri.parse(path);
        }

        rootView = this.findViewById(R.id.fl_rootview);

        rootView.setOnClickListener(this);
        textureView = (TextureView) findViewById(R.id.vv_content);
        // Player creation waits for onSurfaceTextureAvailable, because the MediaPlayer needs a
        // Surface built from this view's texture.
        textureView.setSurfaceTextureListener(this);

        selectIcon = (ImageView) findViewById(R.id.iv_dialog_select);
        selectIcon.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.iv_dialog_delete);
        deleteButton.setOnClickListener(this);
        headView = this.findViewById(R.id.ll_dialog_head_view);
        headView.setOnClickListener(this);
        bottomView = this.findViewById(R.id.rl_dialog_bottom_view);
        bottomView.setVisibility(View.VISIBLE);
        bottomView.setOnClickListener(this);
        numberText = (TextView) findViewById(R.id.tv_image_num);
        shareButton = (ImageView) findViewById(R.id.iv_dialog_share);
        shareButton.setOnClickListener(this);

        if (!controlsEnabled) {
            headView.setVisibility(View.INVISIBLE);
            bottomView.setVisibility(View.INVISIBLE);
        }

        // This runs after the controlsEnabled check, so showBottomBar alone decides whether the
        // bottom bar starts visible.
        if(showBottomBar){
            bottomView.setVisibility(View.VISIBLE);
        }
        else{
            bottomView.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.iv_dialog_back).setOnClickListener(this);

        footerView = this.findViewById(R.id.ll_video_footer);
        footerView.setOnClickListener(this);

        View rotationView = this.findViewById(R.id.iv_rotation);

        if (this.showRetake) {
            View retakeView = this.findViewById(R.id.btn_retake);
            retakeView.setVisibility(View.VISIBLE);
            // Retake needs a long press and only closes the dialog; the dismiss listener then
            // releases the player.
            retakeView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    dismiss();
                    return true;
                }
            });
        }

        rotationView.setOnClickListener(this);

        this.seekBar = (SeekBar) findViewById(R.id.skb_video);
        maxProgress = seekBar.getMax();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resumes only if the user had not paused with the button, so a drag leaves a user
                // pause in place.
                if (playing && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    if (seekBar.getProgress() <= maxProgress) {
                        mediaPlayer.start();
                        startProgressTimer();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    if (textureView != null && mediaPlayer != null) {
                        // Maps progress into the playback window. With startPosition 0, playRange
                        // 10000 and maxProgress 100, progress 25 seeks to 2500 ms. Playback is
                        // paused while dragging and resumed in onStopTrackingTouch.
                        mediaPlayer.seekTo((int) ((playRange * progress / maxProgress) + startPosition));
                        if (mediaPlayer.isPlaying()) {
                            cancelTimer();
                            mediaPlayer.pause();
                        }
                    } else {
                        // Without a surface or player there is nothing to seek, so the thumb snaps
                        // back to the start.
                        seekBar.setProgress(0);
                    }
                }

            }
        });

        this.playButton = (ImageView) findViewById(R.id.iv_start_pause);
        this.playButton.setOnClickListener(this);
        // The pause icon is shown first because playing starts true.
        this.playButton
                .setBackgroundResource(R.drawable.select_btn_pause);


        // Every dismiss path, including back, share, retake and a failed initial seek, ends here,
        // so the player and timer are always freed when the dialog closes.
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                releasePlayer();
            }
        });
    }

    /**
     * Shows the selection state of this dialog's item. Mode 0 uses a plain check. Other modes show
     * the item's 1-based place in selectedList, so an item at index 2 shows "3".
     */
    private void updateSelectIcon() {
        if (selectedList.contains(imageItem.path)) {
            if (selectMode == 0) {
                selectIcon.setImageResource(R.drawable.check);
                numberText.setVisibility(View.GONE);
            } else {
                selectIcon.setImageResource(R.drawable.check_num);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText(String.valueOf(selectedList.indexOf(imageItem.path) + 1));
            }
        } else {
            selectIcon.setImageResource(R.drawable.uncheck);
            numberText.setVisibility(View.GONE);
        }
    }


    private void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Replaces any running timer. Ticks start after 5 ms and repeat every defaultDelay ms on the
     * Timer's own thread, so they are passed as message 1 to the Handler, which updates the views.
     */
    private void startProgressTimer() {
        cancelTimer();
        progressTimer = new Timer();
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (playing) {
                    handler.sendEmptyMessage(1);
                }
            }
        }, 5, defaultDelay);
    }



    /**
     * Full teardown used on dismiss. Calling it twice is harmless, since both the timer and the
     * player field are nulled.
     */
    private void releasePlayer() {
        cancelTimer();
        if (this.mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Used after setup failures; unlike releasePlayer it skips pause and stop, which MediaPlayer
     * only accepts in certain states.
     */
    private void discardPlayer() {
        if (this.mediaPlayer != null) {
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Hides the header, bottom bar and footer 5 seconds after a tap, if they are still shown. Each
     * tap posts its own runnable, none are removed, and all check visibility when they run.
     */
    private void scheduleHideControls() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (headView.getVisibility() == View.VISIBLE) {
                    headView.setVisibility(View.INVISIBLE);
                    bottomView.setVisibility(View.INVISIBLE);
                }
                if (footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }

    /**
     * Flips the header and footer separately. The bottom bar follows the header but only appears
     * when showBottomBar is set.
     */
    private void toggleControls() {

        if (headView == null || footerView == null || !controlsEnabled) {
            return;
        }

        if (headView.getVisibility() != View.VISIBLE) {
            headView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(showBottomBar ? View.VISIBLE : View.INVISIBLE);
        } else {
            headView.setVisibility(View.INVISIBLE);
            bottomView.setVisibility(View.INVISIBLE);
        }
        if (footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases before dismissing so the player stops at once; the dismiss listener then finds
     * nothing left to release.
     */
    private void releaseAndDismiss() {
        releasePlayer();
        this.dismiss();
    }

    /**
     * 根据播放位置刷新进度条
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 1:
                        if (mediaPlayer != null) {
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            // Inverse of the seek mapping, rounded to the nearest step. Example:
                            // position 2500 ms with start 0, range 10000 and max 100 gives 25.5,
                            // which becomes 25.
                            seekBar.setProgress((int) ((currentPosition - startPosition) * maxProgress / playRange + 0.5));
                            // Marks the end of a limited window and shows the continue icon; with
                            // no limit, the completion listener does this instead.
                            if (endPosition != -1 && currentPosition >= endPosition) {
                                completed = true;
                                playButton.setBackgroundResource(R.drawable.select_btn_continue);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };
    /**
     * The item shown, kept so selection and the selection handler work on the same object passed
     * in.
     */
    private ImageItem imageItem;

    /**
     * Handles every button by view id. Share, delete and select cast the context to
     * MultiImageSelectorActivity, so they assume the dialog was opened from it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.iv_dialog_back) {
                this.backPressed = true;
                this.dismiss();
            } else if (view.getId() == R.id.iv_start_pause) {
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    this.playButton
                            .setBackgroundResource(R.drawable.select_btn_continue);
                    mediaPlayer.pause();
                    // Clearing playing stops the timer task from posting ticks while paused.
                    playing = false;
                } else {
                    this.playButton
                            .setBackgroundResource(R.drawable.select_btn_pause);
                    mediaPlayer.start();
                    // A new timer is started on resume because onStopTrackingTouch and earlier
                    // pauses may have cancelled it.
                    startProgressTimer();
                    playing = true;
                }
            } else if (view.getId() == R.id.iv_rotation) {
                // Each case sizes rootView for the angle and rotates it about its centre. For 90
                // and 270 the box is screen-sized but with sides swapped, then shifted back to
                // centre. On a 1080x1920 screen the 1920x1080 box is moved by -420 on X and +420
                // on Y, so its centre (960,540) lands on the screen centre (540,960).
                switch (this.rotation) {
                    case 0:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                                screenWidth, screenHeight));
                        rootView.setTranslationX(0);
                        rootView.setTranslationY(0);
                        rootView.setRotation(0);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(this.buildLayoutParams(
                                    mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), false));
                        }
                        break;
                    case 90:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                                screenHeight, screenWidth));
                        rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                        rootView.setTranslationY((screenHeight - screenWidth) / 2);
                        rootView.setRotation(90);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(this.buildLayoutParams(
                                    mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), true));
                        }
                        break;
                    case 180:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                                screenWidth, screenHeight));
                        rootView.setTranslationX(0);
                        rootView.setTranslationY(0);
                        rootView.setRotation(180);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(this.buildLayoutParams(
                                    mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), false));
                        }
                        break;
                    case 270:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                                screenHeight, screenWidth));
                        rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                        rootView.setTranslationY((screenHeight - screenWidth) / 2);
                        rootView.setRotation(270);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(this.buildLayoutParams(
                                    mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), true));
                        }
                        break;

                }
                // Advances through 0, 90, 180, 270 and wraps back to 0.
                this.rotation = (this.rotation + 90) % 360;
            } else if (view.getId() == R.id.fl_rootview) {
                this.toggleControls();
                this.scheduleHideControls();
            } else if (view.getId() == R.id.iv_dialog_select) {
                // Only the icon is changed here. The list itself is updated by the activity's
                // selection handler below, which runs whether the item was added, removed or left
                // out at the limit.
                if(selectedList.contains(path)) {
                    selectIcon.setImageResource(R.drawable.uncheck);
                    numberText.setVisibility(View.GONE);
                } else {
                    if (context instanceof MultiImageSelectorActivity
                    && selectedList.size() != ((MultiImageSelectorActivity)context).getMaxSelectCount()) {
                        if (selectMode == 0) {
                            selectIcon.setImageResource(R.drawable.check);
                            numberText.setVisibility(View.GONE);
                        } else {
                            selectIcon.setImageResource(R.drawable.check_num);
                            numberText.setVisibility(View.VISIBLE);
                            // The handler has not added the item yet, so its new number is the
                            // current size plus one.
                            numberText.setText(String.valueOf(selectedList.size() + 1));
                        }
                    }
                }
                ((MultiImageSelectorActivity)context).getSelectionHandler().onImageSelected(imageItem, 1);

            } else if (view.getId() == R.id.iv_dialog_share) {
                // Sharing needs at least one selected item; otherwise a toast asks the user to
                // choose one.
                if (selectedList.size() == 0) {
                    Toast.makeText(context, context.getString(R.string.mis_select_picture),Toast.LENGTH_SHORT).show();
                } else {
                    ((MultiImageSelectorActivity)context).onShareSelected(selectedList);
                    this.dismiss();
                }
            } else if (view.getId() == R.id.iv_dialog_delete) {
                if (selectedList.size() == 0) {
                    Toast.makeText(context, context.getString(R.string.mis_select_picture),Toast.LENGTH_SHORT).show();
                } else {
                    // Deletion asks for confirmation first. Only the positive button deletes, then
                    // it releases the player and closes this dialog.
                    DialogUtils.createDialog(this.context).getBuilder().content(R.string.mis_str_delete_content).positiveText(R.string.mis_str_delete_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            ((MultiImageSelectorActivity)context).getSelectionHandler().deleteSelected();
                            releaseAndDismiss();
                        }
                    }).negativeText(R.string.mis_str_delete_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    }).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and updateSelectIcon needs
        // the views initViews finds.
        setContentView(R.layout.mis_dialog_video_show_layout);


        this.playing = true;
        this.initViews();
        this.updateSelectIcon();
    }

    /**
     * Builds the player once the texture exists. A URI source is prepared synchronously, while
     * MediaPlayer.create returns an already prepared player. It then computes the playback window,
     * performs the initial seek, fits the video unrotated and starts progress updates.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        try {
            if (videoUri != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this.context, this.videoUri);
                mediaPlayer.setSurface(surface);
                mediaPlayer.prepare();
            } else if (resId > 0) {
                mediaPlayer = MediaPlayer.create(this.context, resId);
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!backPressed) {
                        completed = true;
                        playButton.setBackgroundResource(R.drawable.select_btn_continue);
                    }
                }
            });
            int mediaPlayerDuration = mediaPlayer.getDuration();
            // An unset or too-large end falls back to the full duration. Example: start 0, end -1
            // and duration 8000 give playRange 8000; end 5000 gives 5000.
            if (this.endPosition == -1 || this.endPosition > mediaPlayerDuration) {
                this.playRange = mediaPlayerDuration - this.startPosition;
            } else {
                this.playRange = this.endPosition - this.startPosition;
            }
            // If the helper reports the seek failed, the dialog is dismissed and the dismiss
            // listener frees the player.
            if (!MediaSeekHelper.getInstance().trySeek(this.context, this.startPosition, this.endPosition, mediaPlayerDuration, this.mediaPlayer, MultiImageSelectorActivity.MEDIA_VIDEO)) {
                this.dismiss();
            } else {
                if (textureView != null) {
                    textureView.setLayoutParams(this.buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
                }
                startProgressTimer();
            }
        } catch (IllegalArgumentException e1) {
            // Setup errors are logged, the player is dropped, and the dialog stays open without it.
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.");
            // The player field is cleared, so the click and seek handlers see null and do nothing.
            discardPlayer();
        } catch (SecurityException e1) {
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.");
            discardPlayer();
        } catch (IllegalStateException e1) {
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.");
            discardPlayer();
        } catch (IOException e1) {
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.");
            discardPlayer();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!completed && !hasFocus) {
        }
        // Focus changes are passed to the base dialog with no other effect.
        super.onWindowFocusChanged(hasFocus);
    }
}
