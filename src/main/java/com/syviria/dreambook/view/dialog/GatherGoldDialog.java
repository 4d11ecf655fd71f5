/*
 * Shows a transparent dialog that the user cannot dismiss, runs the ARUtil animation on an image,
 * plays the gold sound once and toasts an optional message, then closes itself after 1.5 seconds.
 * The media player is released when playback completes, when starting it fails, or when the
 * delayed close runs, whichever happens first. stopSound clears the field, so any later call does
 * nothing.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;

public class GatherGoldDialog extends Dialog {

    private Context context = null;
    
    private MediaPlayer player = null;
    
    protected ImageView gatherImage;
    
    private String message = null;
    
    public GatherGoldDialog(Context context, String message) {
        super(context, R.style.Model_Dialog_Transparent);
        this.context = context;
        this.message = message;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    
    private void initViews() {
        gatherImage = (ImageView) findViewById(R.id.iv_gather);
        ARUtil.getInstance().startAnimation(gatherImage);
        
        // MediaPlayer.create returns null on failure, in which case no sound plays and nothing
        // needs releasing.
        playSound(R.raw.gold);
        
        if (!TextUtils.isEmpty(message)) {
        	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        
        // The close is timed from the image view, not the sound; a sound still playing after 1500
        // ms is stopped by dismissAfterAnimation.
        gatherImage.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissAfterAnimation();
            }
            
        }, 1500);
    }
    
    private void playSound(int music) {
        player = MediaPlayer.create(context, music);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    stopSound();
                }

            });

            try {
                player.setLooping(false);
                player.setVolume(0.8f, 0.8f);
                player.start();
            } catch (Exception ex) {
                stopSound();
            }
        }
    }
    
    private void stopSound() {
        if (player != null) {
            // The player is stopped and released, then the field is cleared so the completion,
            // error and dismissal paths do not release it twice.
            player.pause();
            player.stop();
            player.release();
            player = null;
        }
    }
    
    private void dismissAfterAnimation() {
        stopSound();
        if (isShowing()) {
            dismiss();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gather_gold_layout);
        initViews();
    }

}
