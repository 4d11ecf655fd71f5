/*
 * Plays one segment of an audio file and loops it. The start and optional end come from the
 * launching intent in seconds and are kept in milliseconds. togglePlayback builds and prepares the
 * MediaPlayer on first use, and after that only pauses or resumes it. While playing, a Timer posts
 * a message every 100 ms to progressHandler, which maps the player position onto the seek bar and
 * calls startPlayback once the end position is passed. Audio completion also calls startPlayback,
 * so the segment repeats until paused or closed. Broadcast play/pause and stop actions drive the
 * same toggle, and releasePlayer tears down the notification, timer and player.
 */
package com.syviria.dreambook.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.ReadThroughPlayBack;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

public class ReadThroughActivity extends ToolbarActivity implements OnClickListener {
    /**
     * Repeating timer behind progress updates; startProgressTimer recreates it and
     * cancelProgressTimer nulls it, so at most one is live.
     */
    private Timer progressTimer;
    private View readingAnimationView;
    private SeekBar progressSeekBar;
    private TextView classNameView;
    private String audioPath;
    private MediaPlayer player;
    /**
     * User-level play state, kept apart from player.isPlaying() because seeking pauses the player
     * without clearing it.
     */
    private boolean playing = false;
    private FinalBitmap finalBitmap;
    private String bookPath;
    private String createDate;
    private final int progressMessageWhat = 1;
    private final int progressIntervalMs = 100;
    private float startPosition = 0.0f; //readthrough start ms
    private float endPosition = -1.0f;//readthrough end ms
    private float segmentDuration = 0.0f;//start->end duration
    private int maxProgress = 0; //get from seekbar max property
    private boolean pausedByReceiver = false; //set when a broadcast paused playback
    /**
     * Controller told of every play/pause change; releasePlayer cancels its notification.
     */
    private ReadThroughPlayBack playBackController;
    
    /**
     * Created during construction on the main thread, so messages posted from the Timer thread are
     * handled where the seek bar may be touched.
     */
    private Handler progressHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressMessageWhat:
				if(player != null){
					int position = player.getCurrentPosition();
					
					// Example: start 2000 ms, segment 10000 ms, max 100, position 7000 gives 5000
					// * 100 / 10000 + 0.5 = 50.5, cast to 50.
					int progress = (int)((position - startPosition) * maxProgress / segmentDuration + 0.5);//rounding, for progress check between 0 - maxProgress
					
					progressSeekBar.setProgress(progress);
					
					//end position reached
					if(endPosition != -1.0f
					  && position >= endPosition){
						cancelProgressTimer();
						startPlayback();
					}
				}
				break;
		
			default:
				break;
			}
		}
	};
	
    private void initViews() {
        this.readingAnimationView = findViewById(R.id.iv_reading_animation);
        this.classNameView = (TextView) findViewById(R.id.tv_className);
        this.toolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	releasePlayer();
                ReadThroughActivity.this.finish();
            }
        });
        this.playPauseView = findViewById(R.id.iv_play_pause);
        this.playPauseView.setOnClickListener(this);
        this.progressSeekBar = (SeekBar) findViewById(R.id.skb_read_through);
        // Read once and used for the mapping in both directions, player position to thumb and
        // thumb to position.
        maxProgress = this.progressSeekBar.getMax();
        this.progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress from the handler also fires this callback, so without the fromUser
				// check every tick would seek.
				if(fromUser){
					if(player != null){
						// Inverse of the handler's mapping: progress 50 of 100 over a 10000 ms
						// segment starting at 2000 seeks to 7000 ms. The player pauses during the
						// drag so ticks do not move the thumb. With no player yet, the thumb snaps
						// back to 0.
						player.seekTo((int)(segmentDuration * progress / maxProgress + startPosition));
						if(player.isPlaying()){
							cancelProgressTimer();
							player.pause();
						}
					}else
						seekBar.setProgress(0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, playback resumes only if the user state is playing and the thumb is
				// short of the end. Dragging to max leaves the player paused while playing stays
				// true.
				if(playing && seekBar.getProgress() < maxProgress){
					if(!player.isPlaying()){
						player.start();
						startProgressTimer();
					}
				}else {
					cancelProgressTimer();
					if(player != null)
						player.pause();
				}
			}
        	
        });
    }
    
    /**
     * The timer is stopped before the player is released, and the player is set to null so queued
     * progress messages and canResume see no player.
     */
    private void releasePlayer(){
    	if(playBackController != null)
    		playBackController.cancelNotification();
    	cancelProgressTimer();
    	if (this.player != null) {
    		this.player.pause();
    		this.player.stop();
            this.player.release();
            this.player = null;
        }
    }
    
    /**
     * Cancelling first means repeated calls never leave two timers posting. The first tick comes
     * after 100 ms, then one every 100 ms, and each posts only while playing is true.
     */
    private void startProgressTimer(){
    	cancelProgressTimer();
    	progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(playing)
					progressHandler.sendEmptyMessage(progressMessageWhat);
			}
		}, progressIntervalMs, progressIntervalMs);
    }
    
    private void cancelProgressTimer(){
    	if(progressTimer != null){
    		progressTimer.cancel();
    		progressTimer = null;
    	}
    }

    private View playPauseView;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play_pause:
                togglePlayback();
                return;
            default:
                return;
        }
    }

    /**
     * Clears pausedByReceiver so a user toggle resets it; the receiver sets it again after calling
     * this.
     */
    public void togglePlayback() {
    	pausedByReceiver = false;
        if (this.playing) {
        	cancelProgressTimer();
            this.playing = false;
            if (this.player != null) {
                this.player.pause();
            }
            if(this.playBackController != null)
            	this.playBackController.setPlayPauseView(false);
            ARUtil.getInstance().stopAnimation(this.readingAnimationView);
            this.playPauseView.setBackgroundResource(R.drawable.select_btn_continue);
        } else {
            // First play prepares synchronously and then computes segmentDuration. Example with a
            // 30000 ms file and start 2000: an unset end or an end of 40000 gives 28000, and an
            // end of 12000 gives 10000. If the ARUtil seek reports false, the activity finishes.
            if (this.player == null) {
                this.player = new MediaPlayer();
                try {
                    if (!TextUtils.isEmpty(this.audioPath)) {
                        this.player.setDataSource(this.audioPath);
                    }
                    player.setOnCompletionListener(new OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer completionPlayer) {

							ReadThroughActivity.this.cancelProgressTimer();
			                ReadThroughActivity.this.startPlayback();
						}
                    	
                    });
                    this.player.prepare();
                    
                    int duration = this.player.getDuration();
                    //end position may be unset or past the audio's duration
                    if(this.endPosition == -1.0f || this.endPosition > duration)
                    	this.segmentDuration = duration - this.startPosition;
                    else
                    	this.segmentDuration = this.endPosition - this.startPosition;

                    if(!ARUtil.getInstance().seekMediaPlayer(this, this.startPosition, this.endPosition, duration, this.player, 1))
                    	finish();
                    
                    
                   
                } catch (IllegalStateException e) {
                    // On any failure the half-built player is released and nulled, so the next tap
                    // starts over. playing stays false and the button shows the continue image.
                    Log.e("DreamBook", "playOrPauseAudio IllegalStateException error");
                    this.player.release();
                    this.player = null;
                    this.playPauseView.setBackgroundResource(R.drawable.select_btn_continue);
                    return;
                } catch (IOException e) {
                    Log.e("DreamBook", "playOrPauseAudio IOException error");
                    this.player.release();
                    this.player = null;
                    this.playPauseView.setBackgroundResource(R.drawable.select_btn_continue);
                    return;
                } catch (Exception e) {
                    Log.e("DreamBook", "playOrPauseAudio Exception error");
                    this.player.release();
                    this.player = null;
                    this.playPauseView.setBackgroundResource(R.drawable.select_btn_continue);
                    return;
                }
            } else {
                // Later plays resume from wherever the player was paused or seeked to.
                this.player.start();
            }
            if(this.playBackController != null)
            	this.playBackController.setPlayPauseView(true);
            this.playing = true;
            
            // Started after playing is set, since the timer task posts only while playing is true.
            startProgressTimer();

            ARUtil.getInstance().startAnimation(this.readingAnimationView);
            this.playPauseView.setBackgroundResource(R.drawable.select_btn_pause);
        }
    }

    /**
     * initViews must run before the extras are read because the title view is filled from them.
     * The receiver and controller are created before performClick, so the automatic first toggle
     * can update the controller.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_readthrough_layout);
        initViews();
        this.finalBitmap = ((MainApplication) getApplication()).getBitmap();
        String name = null;
        Intent intent = getIntent();
        if (intent != null) {
            this.audioPath = intent.getStringExtra("audioPath");
            this.startPosition = intent.getFloatExtra("play_begin", 0.0f) * 1000; //from seconds to ms
            // The -1 sentinel is left unscaled so the == -1.0f checks elsewhere still hold.
            this.endPosition = intent.getFloatExtra("play_end", -1.0f);
            if(this.endPosition != -1.0f)
            	this.endPosition *= 1000;//from seconds to ms
            
            String readName = intent.getStringExtra("read_name");
            if (!TextUtils.isEmpty(readName)) {
                this.classNameView.setText(readName);
            }
            this.bookPath = intent.getStringExtra("path");
            this.createDate = intent.getStringExtra("createDate");
            
            name = intent.getStringExtra("bookName");
        }
        this.registerControlReceiver();
        this.playBackController = new ReadThroughPlayBack(this, name);
        this.playPauseView.performClick();
    }

    //receives play/pause and stop broadcasts
    private PlayControlReceiver controlReceiver;
    /**
     * Paired with unregisterControlReceiver in onDestroy.
     */
    private void registerControlReceiver() {
    	controlReceiver = new PlayControlReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(String.valueOf("com.syviria.dreambook.musicplayer.action.PLAY_PAUSE"));
		filter.addAction(String.valueOf("com.syviria.dreambook.musicplayer.action.STOP"));
		registerReceiver(controlReceiver, filter);
    }
    private void unregisterControlReceiver(){
    	if(controlReceiver != null)
    		unregisterReceiver(controlReceiver);
    }
    
    /**
     * With fromIntent 1, PLAY_PAUSE pauses when the player is running and marks the pause as
     * receiver-made. It resumes only a pause made that way, so a pause made by the user is not
     * undone. Any other fromIntent value simply toggles. STOP finishes the activity, and onDestroy
     * then releases everything.
     */
    public class PlayControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				int fromIntent = intent.getIntExtra("fromIntent", 0);
				if ("com.syviria.dreambook.musicplayer.action.PLAY_PAUSE".equals(intent.getAction())) {
					if(fromIntent == 1){
						if(isPlayerPlaying()){
							togglePlayback();
							// Set after togglePlayback because togglePlayback clears it.
							pausedByReceiver = true;
						}else if(canResume()
								  && pausedByReceiver)
							togglePlayback();
					}else
						togglePlayback();
				} else if ("com.syviria.dreambook.musicplayer.action.STOP".equals(intent.getAction())) {
					finish();
				}
			}
		}
	}

    private boolean isPlayerPlaying(){
    	return player != null
    		   && player.isPlaying();
    }
    
    /**
     * True when a player exists but the user-level state is paused.
     */
    private boolean canResume(){
    	return player != null
    		   && !playing;
    }
    
    //restarts the segment from its start position
    private void startPlayback(){
		// reset returns the player to idle, so the data source is set and prepared again each
		// loop. playing and the button are left unchanged. Here the seek result is not acted on,
		// and on an exception the error is only logged and no timer is started.
		if(player == null)
			player = new MediaPlayer();
		player.reset();
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				ReadThroughActivity.this.cancelProgressTimer();
				ReadThroughActivity.this.startPlayback();
			}
		});
		try {
			if (!TextUtils.isEmpty(audioPath)) {
				player.setDataSource(audioPath);
			}
			player.prepare();

			ARUtil.getInstance().seekMediaPlayer(this, this.startPosition, this.endPosition, player.getDuration(), player, 1);
			startProgressTimer();
		} catch (IllegalStateException e) {
			Log.e("DreamBook",
					"playOrPauseAudio IllegalStateException error");
		} catch (IOException e) {
			Log.e("DreamBook", "playOrPauseAudio IOException error");
		} catch (Exception e) {
			Log.e("DreamBook", "playOrPauseAudio Exception error");
		}
	}
    
    /**
     * Returns null without a book path or bitmap cache. Paths under APP_ROOT_PATH use the encoded
     * path alone as the disk-cache key; other paths append createDate with its date separators
     * stripped.
     */
    public Bitmap getCoverBitmap() {
        if (TextUtils.isEmpty(this.bookPath) || this.finalBitmap == null) {
            return null;
        }
        Bitmap bitmapFromDiskCache;
        if (this.bookPath.contains(MXRConstant.APP_ROOT_PATH)) {
            bitmapFromDiskCache = this.finalBitmap.getBitmapFromDiskCache(AppUtil.getInstance().encodeUrl(this.bookPath));
        } else {
            bitmapFromDiskCache = this.finalBitmap.getBitmapFromDiskCache(AppUtil.getInstance().encodeUrl(this.bookPath) + ARUtil.getInstance().stripDateSeparators(this.createDate));
        }
        return bitmapFromDiskCache;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meun_speed, menu);
        // Makes group 0 checkable with exclusive checking, so one item is checked at a time.
        // Returning false keeps the menu from being displayed.
        menu.setGroupCheckable(0, true, true);
        return false;
    }

    protected void onDestroy() {
    	// Unregistering first means no further play/pause or stop broadcast reaches a player being
    	// released.
    	this.unregisterControlReceiver();
        releasePlayer();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Whichever item is chosen is checked, then every item falls through to the superclass.
        item.setChecked(true);
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
