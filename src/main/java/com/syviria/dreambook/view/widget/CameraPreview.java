package com.syviria.dreambook.view.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syviria.dreambook.activity.ImageCaptureActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Live preview for ImageCaptureActivity. takePhoto shoots a picture, turns it upright for the way
 * the device was held, writes it as JPEG to the activity's file path and hands the result back
 * through finishWithResult.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private ImageCaptureActivity activity;
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * True while a picture is being taken or saved, so a second tap cannot start another one.
     */
    private boolean taking = false;
    /**
     * True once a picture has been written to the file path.
     */
    private boolean taken = false;

    public CameraPreview(ImageCaptureActivity activity, Camera camera) {
        super(activity);
        this.activity = activity;
        this.camera = camera;
        holder = getHolder();
        holder.addCallback(this);
    }

    public boolean isTaken() {
        return taken;
    }

    public void takePhoto() {
        if (camera == null || taking) {
            return;
        }
        taking = true;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean saved = savePicture(data);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    taking = false;
                                    if (saved) {
                                        taken = true;
                                        activity.finishWithResult();
                                    } else {
                                        restartPreview();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            taking = false;
            Log.e("DreamBook", "takePicture Exception error.");
        }
    }

    /**
     * The sensor delivers the picture in its own orientation. It is turned by the sensor angle
     * plus the device angle (minus it for the front camera, whose picture is also mirrored).
     */
    private boolean savePicture(byte[] data) {
        String path = activity.getFilePath();
        if (data == null || TextUtils.isEmpty(path)) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return false;
        }
        int facing = activity.getCameraFacing();
        int sensor = getSensorOrientation(facing);
        Matrix matrix = new Matrix();
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postRotate((sensor - activity.getOrientation() + 360) % 360);
            matrix.postScale(-1, 1);
        } else {
            matrix.postRotate((sensor + activity.getOrientation()) % 360);
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("DreamBook", "savePicture IOException error.");
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }

    private int getSensorOrientation(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return info.orientation;
            }
        }
        return 90;
    }

    private void restartPreview() {
        try {
            camera.startPreview();
        } catch (Exception e) {
            Log.e("DreamBook", "startPreview Exception error.");
        }
    }

    /**
     * Picks the supported size whose aspect ratio is closest to the view's, preferring the larger
     * one on a tie. The sizes are landscape, so the view is compared turned on its side.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty() || width == 0 || height == 0) {
            return null;
        }
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - target);
            if (diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e("DreamBook", "surfaceCreated Exception error.");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("DreamBook", "surfaceChanged Exception error.");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops and releases the camera itself.
    }
}
