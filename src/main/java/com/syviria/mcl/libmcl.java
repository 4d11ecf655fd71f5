package com.syviria.mcl;

import android.app.Activity;

/**
 * Android camera library
 */
public class libmcl {
    /**
     * Created lazily by Init; Release, Start, Stop and Switch expect Init to have run first.
     */
    private mclCamera Cam;
    /**
     * Camera id passed to chageFacing; toggles between 0 and 1.
     */
    private int CamFaceType = 0;

    private int DesiredCamWidth = 0;
    private int DesiredCamHeight = 0;

    private Activity UnityActivity;

    /* Constructor. */
    public libmcl(Activity Act) {
        Log.i(mclConst.LOGTAG, "libmcl Constructor: " + Act);
        UnityActivity = Act;
    }

    /* Returns the supported resolutions reported by mclCamera */
    public String GetSupportedResolutions() {
        Log.i(mclConst.LOGTAG, "libmcl GetSupportedResolutions");
        return mclCamera.GetSupportedResolutions();
    }

    /* Allocate buffers and start the camera with the desired width and height. */
    public void Init(int width, int height) {
        DesiredCamWidth = width;
        DesiredCamHeight = height;

        // Open the camera on the UI thread and wait until that is done.
        Runnable r = new Runnable() {
            public void run() {
                Log.i(mclConst.LOGTAG, "libmcl Init");
                if (Cam == null) {
                    Cam = mclCamera.getInstance(UnityActivity.getApplicationContext());
                }
                Log.i(mclConst.LOGTAG, "libmcl Init: " + Cam);
                Cam.Init(DesiredCamWidth, DesiredCamHeight);

                synchronized(this) {
                    notify();
                }
            }
        };

        // Holding r's lock before posting means run's notify cannot happen until wait has released
        // the lock, so the wake-up is not lost.
        synchronized(r) {
            UnityActivity.runOnUiThread (r);
            try {
                r.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.i(mclConst.LOGTAG, "libmcl Init Done: " + Cam);
    }

    /* Stop previewing and release all resources */
    public void Release() {
        Log.i(mclConst.LOGTAG, "libmcl Release");
        Cam.Release();
    }

    /* Re-init the camera and start rendering the preview */
    public void Start() {
        Log.i(mclConst.LOGTAG, "libmcl Start");
        Cam.Start();
    }

    /* Stop rendering the preview */
    public void Stop() {
        Log.i(mclConst.LOGTAG, "libmcl Stop");
        Cam.Stop();
    }

    /* Switch front/back cameras */
    public void Switch() {
        Log.i(mclConst.LOGTAG, "libmcl Switch");
        // 0 becomes 1 and 1 becomes 0.
        CamFaceType = 1 - CamFaceType;
        Cam.chageFacing(CamFaceType);
    }
}
