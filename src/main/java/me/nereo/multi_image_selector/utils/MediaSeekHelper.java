/*
 * Checks a requested seek range for a MediaPlayer and, when the range is valid, seeks to its start
 * so that playback begins once the seek completes. An invalid range shows an error toast instead,
 * with the text chosen by media type. getInstance hands out one lazily created shared instance.
 */
package me.nereo.multi_image_selector.utils;

import android.content.Context;
import android.media.MediaPlayer;

import me.nereo.multi_image_selector.AppResources;

public class MediaSeekHelper {

    private static MediaSeekHelper instance = null;

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized  MediaSeekHelper getInstance() {
        if (instance == null){
            instance = new MediaSeekHelper();
        }

        return  instance;
    }

    /**
     * Returns true only when seekTo was issued. An endSeekPosition of -1 means there is no end
     * bound, so the start is checked only against duration. Otherwise the start must be strictly
     * below the end: start 5000 with end 3000, or 3000 with 3000, gives a toast and false. The
     * start is cast to int for seekTo, which takes milliseconds.
     */
    public boolean trySeek(Context context, float startSeekPosition, float endSeekPosition,float duration, MediaPlayer mediaPlayer,int mediaType) {
        boolean canSeek = false;

        // Set before any seek so playback starts once this seek lands; it removes itself then, so
        // later seeks from the seek bar leave play and pause to the caller.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(null);
                mp.start();
            }
        });

        if (endSeekPosition == -1) {
            if (startSeekPosition > duration) {
                // A mediaType of 1 picks the audio error text; any other value picks the video
                // text.
                if (mediaType == 1){
                    ToastUtils.getInstance().showToast(context,context.getResources().getString(AppResources.string.mis_audio_error),2000);
                } else {
                    ToastUtils.getInstance().showToast(context,context.getResources().getString(AppResources.string.mis_vedio_error),2000);
                }
            } else {
                canSeek = true;
                mediaPlayer.seekTo((int) startSeekPosition);
            }
        } else if (startSeekPosition >= endSeekPosition) {
            if (mediaType == 1){
                ToastUtils.getInstance().showToast(context,context.getResources().getString(AppResources.string.mis_audio_error),2000);
            } else {
                ToastUtils.getInstance().showToast(context,context.getResources().getString(AppResources.string.mis_vedio_error),2000);
            }
        } else {
            canSeek = true;
            mediaPlayer.seekTo((int) startSeekPosition);
        }

        return canSeek;

    }
}
