/*
 * Holds one shared SoundPool limited to a single stream, created lazily in getInstance. loadSound
 * keeps only the latest sound ID, so each load replaces the previous one.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
    private static SoundPlayer instance = null;
    private static SoundPool soundPool = null;
    private int soundId = -1;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        }
        return instance;
    }

    public void loadSound(Context context, int resId) {
        soundId = soundPool.load(context, resId, 1);
    }

    public SoundPool getSoundPool () {
        return soundPool;
    }

    public void playSound() {
        // soundId stays -1 until loadSound runs; play uses full volume on both channels and loop
        // 0, so it plays once.
        if (soundId != -1)
            soundPool.play(soundId,
                    1, 1, 1, 0, 1);
    }
}
