package com.syviria.mcl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syviria.mclswig.mcl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton camera wrapper. The surface callbacks drive Init, Start and Release, and preview
 * frames are forwarded to mcl. Camera, texture and flags are static, so all instances share them.
 */
public class mclCamera extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static mclCamera myMCLCamera = null;
    private SurfaceHolder mHolder;

    private static Camera mCamera = null;

    private byte[][] camData = null;
    private int camDataBufferID = 0;

    private mclSize CamSizeDesired = new mclSize();
    private mclSize CamSizeActual = new mclSize();

    private static int width = 640, height = 480;
    private static SurfaceTexture Tex;

    /**
     * Guards mCamera and its setup. It is reentrant, so Start may call Init and chageFacing may
     * call Start while holding it.
     */
    private static Object sLock = new Object();//保护临界区的线程锁

    // Set to true once it's OK to call for autofocus
    private static boolean mIsReadyForAutoFocus = false;
    // True once a camera reporting the auto focus mode has been opened.
    private static boolean mCanSupportAutoFocus = false;
    private static IMXRCameraListener camListener = null;
    
    /* Private constructor -- initialize logging and preview */
    private mclCamera(Context context) {
        super(context);
        Log.i(mclConst.LOGTAG, "CamLayer");

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public static String GetSupportedResolutions() {
        Log.i(mclConst.LOGTAG, "CamLayer GetSupportedResolutions");
        return "test";
    }

    // 返回该类的实例
    public static mclCamera getInstance(Context context) {
        // Later context arguments are ignored while an instance exists. Release clears it, so the
        // next call builds a new one.
        if (myMCLCamera == null) {
            myMCLCamera = new mclCamera(context);
        }
        return myMCLCamera;
    }

    /**
     * Return if the camera is working
     * @return true if a camera is open
     */
    public static boolean isCameraWorking() {
        synchronized (sLock) {
            return mCamera == null ? false : true;
        }
    }

    /**
     * Any open camera is closed first, since the same camera cannot be opened twice. On an open or
     * texture failure the listener gets the message and everything is released.
     */
    public void Init(int width, int height) {
        Log.i(mclConst.LOGTAG, "CamLayer Init");
        synchronized (sLock) {
            // Release camera if it's already inited
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }

            // These set the static fields, which Start reuses when it has to reopen.
            this.width = width;
            this.height = height;
            CamSizeDesired.Set(width, height);

            // Init camera
            try {
                mCamera = Camera.open(0);       // Open camera id 0
            }
            catch (RuntimeException e) {
                // Fire the camera failed message
                if (camListener != null) {
                    camListener.onCameraOpenFailed(e.getMessage());
                }

                // Release the camera and return -- can't go any further
                Release();
                return;
            }

            if (mCamera != null) {
                // Attach a surface texture for the preview on API 14 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        // The texture only serves as the preview target; frames arrive through the
                        // buffer callback.
                        Tex = new SurfaceTexture(-1);
                        mCamera.setPreviewTexture(Tex);
                    } catch (IOException ioe) {
                        // Fire the camera failed message
                        if (camListener != null) {
                            camListener.onCameraOpenFailed(ioe.getMessage());
                        }

                        // Release the camera and return -- can't go any further
                        Release();
                        return;
                    }
                }

                // Stays 0x0 if no supported size is at least as large as desired.
                if (!pickPreviewSize()) {
                    return;
                }

                Log.i(mclConst.LOGTAG, "CamLayer Desired Size: " + CamSizeDesired.Width + "x" + CamSizeDesired.Height);
                // Each buffer below holds Width*Height*2 bytes, e.g. 640x480 gives 614400.
                Log.i(mclConst.LOGTAG, "CamLayer Actual Size: " + CamSizeActual.Width + "x" + CamSizeActual.Height);

                // Two preview buffers, used alternately
                camData = new byte[2][CamSizeActual.Width*CamSizeActual.Height*2];

                Camera.Parameters p = mCamera.getParameters(); // get preview parameters
                p.setPreviewSize(CamSizeActual.Width, CamSizeActual.Height); // set preview size
                   // Once set, the shown code never clears this flag, even after switching
                   // cameras.
                   if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                       mCanSupportAutoFocus = true;
                   }
                    mCamera.setParameters(p);

                // Only one buffer is queued at a time; onPreviewFrame queues the other.
                mCamera.addCallbackBuffer(camData[camDataBufferID]);
                mCamera.setPreviewCallbackWithBuffer(this);
            }
        }
    }

    /**
     * Picks the supported size that is no smaller than Desired in either dimension and has the
     * least squared distance. For Desired 640x480, 800x600 scores 160²+120²=40000, 1280x720 scores
     * 467200, and 320x240 is excluded, so 800x600 wins. Ties keep the earlier entry. An empty list
     * or no qualifying size returns 0x0. A 0x0 request accepts every size and picks the smallest.
     */
    public mclSize InitGetBestCameraDimemsions(mclSize Desired)
    {
        mclSize MinSize = new mclSize();

        // Find all the supported camera resolutions, which are specific to each device
        Camera.Parameters CamParams = mCamera.getParameters();
        List<Camera.Size> CamSizeList = CamParams.getSupportedPreviewSizes();

        // Iterate over the list of camera sizes to find the best one
        int MinDistance = Integer.MAX_VALUE;
        int MinIndex = -1;
        ArrayList<Integer> MinDistances = new ArrayList<Integer>(CamSizeList.size());

        for (int i = 0; i < CamSizeList.size(); i += 1)
        {
            // MAX_VALUE marks sizes too small to qualify.
            MinDistances.add(Integer.MAX_VALUE);

            // Calculate the distance from the desired size
            if (
                (CamSizeList.get(i).width >= Desired.Width) &&
                (CamSizeList.get(i).height >= Desired.Height)
            )
            {
                int XDelta = (CamSizeList.get(i).width - Desired.Width);
                int YDelta = (CamSizeList.get(i).height - Desired.Height);
                MinDistances.set(i, (XDelta*XDelta) + (YDelta*YDelta));
            }
        }

        for (int i = 0; i < CamSizeList.size(); i += 1)
        {
            if (MinDistances.get(i) < MinDistance)
            {
                MinDistance = MinDistances.get(i);
                MinIndex = i;
            }
        }

        // The index and distance must be valid
        if ((MinIndex >= 0) && (MinDistances.get(MinIndex) < Integer.MAX_VALUE))
        {
            MinSize.Set(CamSizeList.get(MinIndex).width, CamSizeList.get(MinIndex).height);
        }

        else
        {
            Log.i(mclConst.LOGTAG, "CamLayer Could Not Find Suitable Camera Size");
        }

        return MinSize;
    }

    /**
     * Does nothing to the camera when none is open. Clears the singleton so getInstance makes a
     * new instance.
     */
    public void Release() {
        Log.i(mclConst.LOGTAG, "CamLayer Release");
        mIsReadyForAutoFocus = false;
        synchronized (sLock) {
            try {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);

                    // Release the surface texture too
                    if ((Tex != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                        Tex.release();
                    }
                    Tex = null;

                    // Release the camera
                    mCamera.release();
                    mCamera = null;
                    myMCLCamera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens with the last requested size when no camera is open. The completion callback fires
     * on every successful start, including each surface change.
     */
    public void Start() {
        Log.i(mclConst.LOGTAG, "CamLayer Start");
        synchronized (sLock) {
            if (mCamera != null) {
                mCamera.startPreview();
            }
            else {
                Init(width, height);
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            }

            if (mCamera != null) {
                mIsReadyForAutoFocus = true;
                if (camListener != null) {
                    camListener.onCameraOpenCompleted();
                }
            }
        }
    }

    /**
     * Keeps the camera open; Start resumes it without reopening.
     */
    public void Stop() {
        Log.i(mclConst.LOGTAG, "CamLayer Stop");
        mIsReadyForAutoFocus = false;
        synchronized (sLock) {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        }
    }

    // Start autofocus for the current camera (if it exists)
    public void autoFocus() {
        // Autofocus only runs between a successful Start and the next Stop, Release or switch, and
        // only if the auto focus mode was reported.
        synchronized (sLock) {
            if (mCamera == null) return;
            if (!mCanSupportAutoFocus || !mIsReadyForAutoFocus) return;
            mCamera.autoFocus(null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] imageData, Camera camera) {
        mcl.mclTransferCamImg(CamSizeActual.Width, CamSizeActual.Height, CamSizeDesired.Width, CamSizeDesired.Height, imageData);

        int videoWidth = CamSizeActual.Width;
        int videoHeight = CamSizeActual.Height;

        // Hand the other buffer back to the camera
        camDataBufferID = (camDataBufferID + 1) & 1;
        // The index alternates 0,1,0,... via &1, so the two buffers take turns.
        mCamera.addCallbackBuffer(camData[camDataBufferID]);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(mclConst.LOGTAG, "CamLayer surfaceChanged");
        Start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(mclConst.LOGTAG, "CamLayer surfaceCreated");
        // Before any Init the desired size is 0x0, so the smallest supported size is chosen.
        Init(CamSizeDesired.Width, CamSizeDesired.Height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(mclConst.LOGTAG, "CamLayer surfaceDestroyed");
        Release();
    }

    /**
     * Picks the preview size for CamSizeDesired. With none large enough, fires the camera failed
     * message and releases the camera, as it can't go any further.
     */
    private boolean pickPreviewSize() {
        CamSizeActual = InitGetBestCameraDimemsions(CamSizeDesired);
        if ((CamSizeActual.Width == 0) || (CamSizeActual.Height == 0)) {
            if (camListener != null) {
                camListener.onCameraOpenFailed("CamLayer Could Not Find Suitable Camera Size");
            }
            Release();
            return false;
        }
        return true;
    }

    /**
     * facing is used directly as a camera id. The preview size is recomputed for the new camera
     * from the last requested size.
     */
    public void chageFacing(int facing) {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
        mIsReadyForAutoFocus = false;
        synchronized (sLock) {
            Log.i("mxr", "chageFacing called.............");
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);

                // Release the surface texture too
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Tex.release();
                }

                // Release the camera
                mCamera.release();
                mCamera = null;
            }


            mCamera = Camera.open(facing);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Tex = new SurfaceTexture(1);
                    mCamera.setPreviewTexture(Tex);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (mCamera != null) {
                if (!pickPreviewSize()) {
                    return;
                }
                Log.i(mclConst.LOGTAG, "CamLayer Desired Size: " + CamSizeDesired.Width + "x" + CamSizeDesired.Height);
                Log.i(mclConst.LOGTAG, "CamLayer Actual Size: " + CamSizeActual.Width + "x" + CamSizeActual.Height);

                // Two preview buffers, used alternately
                /* imageY: CamSizeActual.Width * CamSizeActual.Height bytes */
                /* imageU: (CamSizeActual.Width/2) * (CamSizeActual.Height/2) bytes */
                /* imageV: (CamSizeActual.Width/2) * (CamSizeActual.Height/2) bytes */
                camData = new byte[2][CamSizeActual.Width * CamSizeActual.Height * 3 / 2];

                // Buffers here hold Width*Height*3/2 bytes, e.g. 640x480 gives 460800.
                Camera.Parameters p = mCamera.getParameters(); // get preview parameters
                p.setPreviewSize(CamSizeActual.Width, CamSizeActual.Height); // set preview size
                mCamera.setParameters(p);
                mCamera.addCallbackBuffer(camData[camDataBufferID]);
                mCamera.setPreviewCallbackWithBuffer(this);
            }

            // Restarts preview and fires the completion callback for the new camera.
            Start();
        }
    }

    /**
     * Returns the first back-facing camera id, or -1 if there is none or the API level is below 9.
     */
    public int findBackCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            //for every camera check
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
        }
        return cameraId;
    }

    /**
     * Same as findBackCamera, but for the front-facing camera.
     */
    public int findFrontCamera() {
        int cameraId = -1;
        //Search for the front facing camera
        //get the number of cameras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            //for every camera check
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }
        return cameraId;
    }

    public int hasFrontCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // True if any camera reports front facing.
            return findFrontCamera() >= 0 ? 1 : 0;
        } else return 0;
    }

    public mclSize getActualCameraSize() {
        return CamSizeActual;
    }

    public void setListener(IMXRCameraListener listener) {
        camListener = listener;
    }
}
