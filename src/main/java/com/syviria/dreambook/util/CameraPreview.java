/*
 * Shows a live camera preview on a SurfaceView that registers itself for its own surface
 * callbacks. When the surface is created, the camera is attached to it. When the surface size
 * changes, the preview is stopped, rotated 90 degrees, given the frame and focus callbacks, sized
 * to the closest supported preview size, and restarted with autofocus.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder previewHolder;
    private Camera camera;

	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	/**
	 * First picks among sizes whose long side is at least 640 and whose short/long ratio is within
	 * 0.1 of the view's, preferring the long side nearest the view's. For a 1080x1920 view (ratio
	 * 0.5625), 1920x1080 has a difference of 0 and beats 1280x720 at 640. If nothing passes, it
	 * picks on long side alone. A null list yields null.
	 */
	private Size getBestPreviewSize(List<Size> sizes, int width, int height)
    {
    	int minSize = Math.min(width , height);
    	int maxSize = Math.max(width , height);
    	double targetRatio = ((double)minSize)/maxSize;
    	final double ASPECT_TOLERANCE = 0.1;
        if (sizes == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
        	int sizeMin = Math.min(size.width , size.height);
        	int sizeMax = Math.max(size.width , size.height);
        	if (sizeMax < 640)
        		continue;
        	double ratio = ((double)sizeMin)/sizeMax;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(sizeMax - maxSize) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(sizeMax - maxSize);
            }
        }
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
            	int sizeMax = Math.max(size.width , size.height);
                if (Math.abs(sizeMax - maxSize) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(sizeMax - maxSize);
                }
            }
        }
        return optimalSize;
    }
	
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Does nothing until a surface exists.
        if (previewHolder.getSurface() == null){
            return;
        }

        try {
            // Stopping first lets the settings below be changed. An error, such as no preview
            // running yet, is ignored.
            camera.stopPreview();
        } catch (Exception e){
        }

        try {
        	// The rotation is fixed at 90 degrees and does not depend on the device orientation.
        	camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallback(previewCallback);

            Camera.Parameters parameters = camera.getParameters();
            // A null size from getBestPreviewSize throws here, and the error is only logged, so no
            // preview starts.
            Size previewSize = getBestPreviewSize(parameters.getSupportedPreviewSizes() , getWidth() , getHeight());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
            camera.startPreview();
            // Autofocus is requested after the preview starts, and once for each surface change.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e){
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }

    public CameraPreview(Context context, Camera camera,PreviewCallback previewCb,AutoFocusCallback autoFocusCb) {
        super(context);

        this.camera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        previewHolder = getHolder();
        previewHolder.addCallback(this);
        // Sets the deprecated push-buffer surface type.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e){
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
