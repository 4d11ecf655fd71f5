/*
 * Plays a video in a full-screen transparent dialog, from a parsed path or a raw resource id,
 * either whole or as a start-to-end segment in milliseconds. onCreate builds the views, and the
 * TextureView's surface callback then creates and prepares the MediaPlayer, sizes the view and
 * seeks to the start. A timer ticks every 10 ms and posts to a handler, which moves the seek bar
 * and closes the dialog once the end position is passed. Every dismissal runs releaseResources,
 * which calls back into the hosting activity and then frees the timer, player and surface.
 */
package com.syviria.dreambook.view.dialog;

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

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.util.AppUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoViewDialog extends Dialog implements
		TextureView.SurfaceTextureListener, View.OnClickListener {

	private MediaPlayer mediaPlayer = null;
	private TextureView textureView = null;
	private View rootView = null, headView = null, footerView = null;
	private String videoPath = null;
	private Uri videoUri = null;
	private Context context = null;
	private SeekBar seekBar = null;
	private ImageView startPauseButton = null;
	/**
	 * Cleared only by the pause button. While false, timer ticks are dropped and finished seeks do
	 * not restart playback.
	 */
	private boolean playing = true;
	private Timer progressTimer = null;
	/**
	 * rotation holds the angle the next rotate tap applies, not the current one. Screen size is
	 * read once, in the constructors.
	 */
	private int screenWidth = 0, screenHeight = 0, rotation = 90, maxProgress = 0;
	/**
	 * Positions in milliseconds, as passed to seekTo. An endPosition of -1 means play to the
	 * natural end of the video.
	 */
	private float startPosition = 0, endPosition = -1, playLength = 0;
	private final int limit = 10, constantOne = 1;
	/**
	 * completed is set only when playback reaches its end, and closedByBack when the back button
	 * closes the dialog. fromReader selects host behaviour and the background colour.
	 */
	private boolean isClockwise = false, completed = false, closedByBack = false,fromReader=true;

	/**
	 * Picks the reading-stats call made on back or when the seek bar is dragged to 100: 0, 1 and 2
	 * each map to a call, and other values record nothing.
	 */
	private int source = 0;

	/**
	 * Used only when no path is given, so videoUri stays null.
	 */
	private int videoResId = -1;
	private boolean showHead = true;
	private Surface videoSurface = null;

	public VideoViewDialog(Context context, int videoResId, boolean showHeadView) {
		// The chained call leaves fromReader false, so this dialog gets a black background and
		// skips word-recognition re-enabling on close.
		this(context, null, false);
		this.videoResId = videoResId;
		this.showHead = showHeadView;
	}

	public VideoViewDialog(Context context, String videoPath) {
		super(context, R.style.Dialog_Transparent);
		this.context = context;
		this.videoPath = videoPath;
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public VideoViewDialog(Context context, String videoPath, float startPosition, float endPosition) {
		// The three-argument constructor sets fromReader to true.
		this(context, videoPath, true);
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	public VideoViewDialog(Context context, String videoPath, float startPosition, float endPosition, int source) {
		this(context, videoPath, true);
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.source = source;
	}

	public VideoViewDialog(Context context, String videoPath,boolean fromReader) {
		this(context,videoPath);
		this.fromReader=fromReader;
	}

	/**
	 * Fits the video inside the screen while keeping its aspect ratio. isSwitch swaps screen width
	 * and height for 90 and 270 degree turns. Example: screen 1080x1920, video 1920x1080, not
	 * switched, gives scaleWidth 0.5625 and scaleHeight 1.78, so width fills the parent and height
	 * is 1080*0.5625 = 607.
	 */
	private FrameLayout.LayoutParams buildLayoutParams(int videoWidth,
			int videoHeight, boolean isSwitch) {
		int vw = videoWidth, vh = videoHeight;
		float scaleWidth, scaleHeight;
		if (!isSwitch) {
			scaleWidth = (float) screenWidth / vw;
			scaleHeight = (float) screenHeight / vh;
		} else {
			scaleWidth = (float) screenHeight / vw;
			scaleHeight = (float) screenWidth / vh;
		}
		FrameLayout.LayoutParams flp = null;
		if (scaleWidth < scaleHeight) {
			flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					(int) (vh * scaleWidth));
			flp.gravity = Gravity.CENTER;
		} else {
			flp = new FrameLayout.LayoutParams((int) (vw * scaleHeight),
					FrameLayout.LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.CENTER;
		}
		return flp;
	}

	/**
	 * Same setup as the two-argument constructor plus source; fromReader keeps its default of
	 * true.
	 */
	public VideoViewDialog(Context context, String videoPath, int source) {
		super(context, R.style.Dialog_Transparent);
		this.context = context;
		this.videoPath = videoPath;
		this.source = source;
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	private void initViews() {
		if (!TextUtils.isEmpty(videoPath))
			videoUri = Uri.parse(videoPath);
		rootView = findViewById(R.id.fl_rootview);
		if(!fromReader){
			rootView.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		}
		rootView.setOnClickListener(this);
		textureView = (TextureView) findViewById(R.id.vv_content);
		textureView.setSurfaceTextureListener(this);
		headView = findViewById(R.id.ll_head_view);
		headView.setOnClickListener(this);
		if (!showHead)
			headView.setVisibility(View.GONE);
		findViewById(R.id.iv_back).setOnClickListener(this);
		footerView = findViewById(R.id.ll_video_footer);
		footerView.setOnClickListener(this);
		findViewById(R.id.iv_rotation).setOnClickListener(this);
		seekBar = (SeekBar) findViewById(R.id.skb_video);
		// The seek bar's max from the layout is the denominator when mapping progress to and from
		// milliseconds.
		maxProgress = seekBar.getMax();
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags are handled here, so the handler's own setProgress calls cause no
				// seeks.
				if (fromUser) {
					if (textureView != null && mediaPlayer != null) {
						// Maps progress onto the segment. Example: start 2000, playLength 10000,
						// max 100, progress 50 gives seekTo(7000).
						mediaPlayer
								.seekTo((int) (startPosition + playLength * progress / maxProgress));
						// Stopping the timer during a drag keeps tick updates from pulling the
						// thumb back.
						if (mediaPlayer.isPlaying()) {
							stopTimer();
							mediaPlayer.pause();
						}
						if (progress == 100) {
							if(source == 0){
								ReadingStatsTracker.getInstance().recordUgcHotReadEnd(3);
							} else if(source == 1){
								ReadingStatsTracker.getInstance().recordHotReadEnd(1);
							} else if(source == 2){
								ReadingStatsTracker.getInstance().recordHotReadEnd(0);
							}
						}
					} else {
						// No player yet, so the thumb snaps back to zero.
						seekBar.setProgress(0);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Resumes after a drag only if the user had not paused with the button.
				if (playing && mediaPlayer != null
						&& seekBar.getProgress() <= maxProgress) {
					if (!mediaPlayer.isPlaying())
						mediaPlayer.start();
					startTimer();
				}
			}
		});
		startPauseButton = (ImageView) findViewById(R.id.iv_start_pause);
		startPauseButton.setOnClickListener(this);
		startPauseButton.setBackgroundResource(R.drawable.select_btn_pause);
		// Any close path, including back, completion and errors, goes through this listener and
		// frees the player.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				releaseResources();
			}
		});
	}

	/**
	 * Checks the start against the end position, or against the duration when there is no end. An
	 * invalid start shows a toast and returns false. Example: duration 8000, start 9000, no end
	 * gives a toast and false.
	 */
	private boolean prepareSeek(Context context, float toSecond, float endSecond,float duration,MediaPlayer mediaPlayer){
		boolean succeed = false;
		// This listener stays installed, so the initial seek and every later seekTo from the seek
		// bar start playback once the seek lands, unless the user paused with the button.
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (playing)
					mp.start();
			}
		});
		if (endSecond == -1) {
			if(toSecond > duration) {
				AppUtil.getInstance().showCustomToast(context,context.getResources().getString(R.string.vedio_error),2000);
			} else {
				mediaPlayer.seekTo((int) toSecond);
				succeed = true;
			}
		} else {
			if(toSecond >= endSecond) {
				AppUtil.getInstance().showCustomToast(context,context.getResources().getString(R.string.vedio_error),2000);
			} else {
				mediaPlayer.seekTo((int) toSecond);
				succeed = true;
			}
		}
		return succeed;
	}

	private void stopTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Cancelling first keeps a single timer alive. The task runs on the timer's thread, so it only
	 * posts message 1 and the handler does the view work.
	 */
	private void startTimer() {
		stopTimer();
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (playing)
					progressHandler.sendEmptyMessage(1);
			}
		}, 5, 10);
	}
	
	private void toggleControls() {
		// When the header is hidden by the constructor flag, taps never show or hide either bar.
		if (headView != null && footerView != null && showHead) {
			if (headView.getVisibility() != View.VISIBLE)
				headView.setVisibility(View.VISIBLE);
			else
				headView.setVisibility(View.GONE);
			if (footerView.getVisibility() != View.VISIBLE)
				footerView.setVisibility(View.VISIBLE);
			else
				footerView.setVisibility(View.GONE);
		}
	}
	
	private void releaseResources(){
		if(context instanceof BaseARActivity) {
			((BaseARActivity) context).resetState();
			((BaseARActivity) context).resumeUnity();
			// Word recognition is re-enabled only for dialogs opened from the reader while the
			// host reports online reading.
			if(fromReader && ((BaseARActivity) context).isOnlineRead()){
				((BaseARActivity) context).MsgEnableWordRecognitionEvent();
			} 
			// Reading progress and time are saved only when the video reached its end, not on back
			// or focus loss.
			if(completed) {
				((BaseARActivity) context).saveHotPointAndReadPercent();
				((BaseARActivity) context).addReadTime();
			}
		} else if (context instanceof BookDetailActivity) {
			((BookDetailActivity) context).releasePreviewEffects();
		}
		stopTimer();
		// Clearing the field makes later handler ticks and clicks see no player.
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (videoSurface != null) {
			videoSurface.release();
			videoSurface = null;
		}
	}

	/**
	 * dismiss triggers releaseResources, which then finds the player already null.
	 */
	private void closeOnError() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		AppUtil.getInstance().showCustomToast(context,context.getResources().getString(R.string.vedio_error),2000);
		dismiss();
	}
	
	private void hideControlsLater() {
		// Each tap posts another five-second hide without cancelling earlier ones, so the controls
		// can vanish sooner than five seconds after the latest tap.
		progressHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (headView.getVisibility() == View.VISIBLE)
					headView.setVisibility(View.GONE);
				if (footerView.getVisibility() == View.VISIBLE)
					footerView.setVisibility(View.GONE);
			}
		}, 5000);
	}

	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case 1:
					if (mediaPlayer != null) {
						int position = mediaPlayer.getCurrentPosition();
						// Example: position 7000, start 2000, playLength 10000, max 100 gives
						// 5000*100/10000 + 0.5 = 50.5, truncated to 50.
						seekBar.setProgress((int) ((position - startPosition)
								* maxProgress / playLength + 0.5));
						// With no end position, closing is left to the completion listener.
						if ((endPosition != -1) && (position >= endPosition)) {
							completed = true;
							dismiss();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.fl_rootview:
				toggleControls();
				hideControlsLater();
				break;
			case R.id.iv_back:
				if(source == 0){
					ReadingStatsTracker.getInstance().recordUgcHotReadEnd(3);
				} else if(source == 1){
					ReadingStatsTracker.getInstance().recordHotReadEnd(1);
				} else if(source == 2){
					ReadingStatsTracker.getInstance().recordHotReadEnd(0);
				}
				// Keeps the completion listener from marking the video completed once back has
				// been pressed.
				closedByBack = true;
				dismiss();
				break;
			case R.id.iv_rotation:
				// rotation starts at 90, so the first tap turns the view to landscape. For 90 and
				// 270 the root takes swapped dimensions and is shifted by half their difference to
				// stay centred around its pivot. Example: screen 1080x1920 gives a difference of
				// 840, so X shifts by -420 and Y by 420.
				switch (rotation) {
				case 0:
					rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
					rootView.setTranslationX(0);
					rootView.setTranslationY(0);
					rootView.setRotation(0);
					if (textureView != null && mediaPlayer != null)
						textureView.setLayoutParams(buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
					break;
				case 90:
					rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
					rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
					rootView.setTranslationY((screenHeight - screenWidth) / 2);
					rootView.setRotation(90);
					if (textureView != null && mediaPlayer != null)
						textureView.setLayoutParams(buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), true));
					break;
				case 180:
					rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
					rootView.setTranslationX(0);
					rootView.setTranslationY(0);
					rootView.setRotation(180);
					if (textureView != null && mediaPlayer != null)
						textureView.setLayoutParams(buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
					break;
				case 270:
					rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
					rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
					rootView.setTranslationY((screenHeight - screenWidth) / 2);
					rootView.setRotation(270);
					if (textureView != null && mediaPlayer != null)
						textureView.setLayoutParams(buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), true));
					break;
				default:
					break;
				}
				// Advances the cycle 90, 180, 270, 0, 90.
				rotation = (rotation + 90) % 360;
				break;
			case R.id.iv_start_pause:
				if (mediaPlayer.isPlaying()) {
					startPauseButton.setBackgroundResource(R.drawable.select_btn_continue);
					mediaPlayer.pause();
					// Clearing playing also stops a later seek-bar drag from resuming playback.
					playing = false;
				} else {
					startPauseButton.setBackgroundResource(R.drawable.select_btn_pause);
					mediaPlayer.start();
					startTimer();
					playing = true;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video_show_layout);
		// Reset here so a reshown dialog starts in the playing state.
		playing = true;
		initViews();
	}

	/**
	 * Called once the TextureView has a surface. Player creation waits for it, since the player
	 * needs a Surface to draw on.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

		Surface s = new Surface(surface);
		// Kept so releaseResources can release it on dismiss.
		videoSurface = s;
		try {
			if (videoUri != null) {

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(context, videoUri);
				mediaPlayer.setSurface(s);
				// Synchronous prepare, so duration and video size are valid right after this line.
				mediaPlayer.prepare();

			} else {
				if (videoResId > 0) {
					// MediaPlayer.create returns an already prepared player, or null on failure.
					mediaPlayer = MediaPlayer.create(context, videoResId);
					if (mediaPlayer != null)
						mediaPlayer.setSurface(s);
				}
			}
			if (mediaPlayer == null) {
				closeOnError();
				return;
			}
			
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion after a back press is ignored so progress is not saved.
							if (!closedByBack) {
								completed = true;
								dismiss();
							}
						}
					});
			int duration = mediaPlayer.getDuration();
			// Example: duration 30000, start 5000. An end of -1 or 40000 gives playLength 25000,
			// and an end of 20000 gives 15000.
			if (endPosition == -1 || endPosition > duration) {
				playLength = duration - startPosition;
			} else {
				playLength = endPosition - startPosition;
			}

			boolean prepareSucceed = prepareSeek(this.context,
					startPosition, endPosition,duration, mediaPlayer);

			// An invalid start closes the dialog; the toast was already shown.
			if (!prepareSucceed) {
				dismiss();
			} else {
				if (textureView != null)
					textureView.setLayoutParams(buildLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
				startTimer();
				hideControlsLater();
			}
		} catch (IllegalArgumentException e) {
			Log.e("DreamBook","VideoViewDialog onSurfaceTextureAvailable error.");
			closeOnError();
		} catch (SecurityException e) {
			Log.e("DreamBook","VideoViewDialog onSurfaceTextureAvailable error.");
			closeOnError();
		} catch (IllegalStateException e) {
			Log.e("DreamBook","VideoViewDialog onSurfaceTextureAvailable error.");
			closeOnError();
		} catch (IOException e) {
			Log.e("DreamBook","VideoViewDialog onSurfaceTextureAvailable error.");
			closeOnError();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	@Override      
	public void onWindowFocusChanged(boolean hasFocus) {      
		// Until playback completes, losing window focus closes the dialog.
		if(!completed) {
			if(!hasFocus) {
				dismiss();
			}
		}
		super.onWindowFocusChanged(hasFocus);   
	}

}
