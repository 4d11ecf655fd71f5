/*
 * Wraps an Android AudioTrack that plays streamed PCM written from a byte buffer handed out by
 * getBuffer. The constructor calls the native callback setup. initAudio creates and starts the
 * track once and sizes the buffer, and fillBuffer or fillBufferOfSize write that buffer to the
 * track. Pause and resume act only while a track exists. deinitAudio stops, releases and drops
 * both the track and the buffer, so a later initAudio builds them anew.
 */
package com.syviria.mml;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioThread {
  /**
   * Native hook called from the constructor; its result is ignored.
   */
  private native int nativeAudioInitJavaCallbacks();
  private AudioTrack mAudio;
  private byte []mAudioBuffer;

  public AudioThread(Activity activity) {
    Log.i(mmlConst.LOGTAG, "AudioThread Constructor: Inside AudioThread");
    mAudio = null;
    mAudioBuffer = null;
    this.nativeAudioInitJavaCallbacks();
  }

  public int initAudioThread() {
    return 1;
  }


  // initAudio() creates the Android AudioTrack object.
  public int initAudio(int bitRate, int channels, int format, int minSize) {
    Log.i(mmlConst.LOGTAG, "AudioThread Constructor: Inside initAudio");
    if(mAudio == null) {
      int channelSetting;
      int formatSetting;
      // Any channel count other than 1 selects stereo, and any format other than 1 selects 8-bit
      // PCM.
      if (channels == 1) {
        channelSetting = AudioFormat.CHANNEL_OUT_MONO;
      } else {
        channelSetting = AudioFormat.CHANNEL_OUT_STEREO;
      }

      if (format == 1) {
        formatSetting = AudioFormat.ENCODING_PCM_16BIT;
      } else {
        formatSetting = AudioFormat.ENCODING_PCM_8BIT;
      }

      // The buffer uses the larger of the platform minimum and the caller's minSize; e.g. a
      // platform minimum of 3528 and a request of 4096 gives 4096.
      int size = AudioTrack.getMinBufferSize(bitRate,
                                             channelSetting,
                                             formatSetting);
      if(size > minSize)
        minSize = size;

      Log.i(mmlConst.LOGTAG, "Minimum Buffer Size:" + size);
      Log.i(mmlConst.LOGTAG, "AudioTrack BufferSize:" + minSize);

      // Minimum Buffer size to be set
      mAudioBuffer = new byte[minSize];

      mAudio = new AudioTrack(AudioManager.STREAM_MUSIC,
                              bitRate, channelSetting, formatSetting,
                              minSize, AudioTrack.MODE_STREAM);
      mAudio.play();
    }
    // Repeated calls keep the existing track and buffer and return the buffer length, ignoring the
    // new arguments.
    return mAudioBuffer.length;
  }

  /**
   * Returns 1 even when no track existed.
   */
  public int deinitAudio() {
    Log.i(mmlConst.LOGTAG, "Inside deinitAudio");
    if (mAudio != null) {
      mAudio.stop();
      mAudio.release();
      mAudio = null;
    }
    mAudioBuffer = null;
    return 1;
  }

  /**
   * Returns 1 if a track was paused, or 0 if none exists.
   */
  public int pauseAudioPlayback() {
    Log.i(mmlConst.LOGTAG, "Inside pauseAudioPlayback");
    if (mAudio != null) {
      mAudio.pause();
      return 1;
    }

    return 0;
  }

  public int resumeAudioPlayback() {
    Log.i(mmlConst.LOGTAG, "Inside resumeAudioPlayback");
    if (mAudio != null) {
      mAudio.play();
      return 1;
    }

    return 0;
  }

  // getBuffer() returns the array of java bytes that are the output samples.
  public byte[] getBuffer()
  {
    return mAudioBuffer;
  }

  // fillBuffer() writes the current buffer to the AudioTrack and always returns one.
  public int fillBuffer()
  {

    if(mAudio != null && mAudioBuffer != null) {
      mAudio.write(mAudioBuffer, 0, mAudioBuffer.length);
    }

    return 1;
  }

  /**
   * Writes at most the buffer length; e.g. size 5000 with a 4096-byte buffer writes 4096. Returns
   * 1 whether or not anything was written.
   */
  public int fillBufferOfSize(int size)
  {

    if(mAudio != null && mAudioBuffer != null) {
      int arraySize = size;
      if(arraySize >= mAudioBuffer.length)
        arraySize = mAudioBuffer.length;

      mAudio.write(mAudioBuffer, 0, arraySize);
    }

    return 1;
  }
}
