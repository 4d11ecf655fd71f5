package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.syviria.dreambook.R;

import java.io.IOException;

/**
 * 通过调用 initPlayer() 方法，初始化 mediaPlayer 并加载 R.raw.beep
 * 然后调用 play() 方法播放
 */
public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String LOG_TAG = BeepPlayer.class.getSimpleName();

    private final Activity activity;
    private MediaPlayer player;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        this.player = null;
        initPlayer();
    }

    /**
     * Returns null if the raw resource cannot be loaded. play() then does nothing.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
        try {
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor can be closed once setDataSource has returned.
            file.close();
            player.setVolume(0.2f, 0.2f);
            player.prepare();
        } catch (IOException e) {
            Log.w(LOG_TAG, e);
            player = null;
        }
        return player;
    }

    public synchronized void initPlayer() {
        if (player == null) {
            // The volume keys then adjust the music stream, which the beep plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            player = createPlayer(activity);
        }
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public synchronized void play() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Rewinds so the next play starts from the beginning without preparing again.
        player.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            activity.finish();
        } else {
            player.release();
            this.player = null;
            initPlayer();
        }
        return true;
    }
}
