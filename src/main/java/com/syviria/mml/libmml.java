/*
 * Builds an AudioThread on construction, which sets up the native audio callbacks; it is kept in a
 * static field, so each construction replaces the shared instance.
 */
package com.syviria.mml;

import android.app.Activity;
import android.util.Log;

public class libmml {
  private Activity UnityActivity;
  private static AudioThread mAudioThread = null;

  public libmml(Activity activity)
  {
      Log.i(mmlConst.LOGTAG, "libmml Constructor: " + activity);
      UnityActivity = activity;

      mAudioThread = new AudioThread(UnityActivity);
      mAudioThread.initAudioThread();
      Log.i(mmlConst.LOGTAG, "libmml Constructor: Audio thread initialized");
  }
}
