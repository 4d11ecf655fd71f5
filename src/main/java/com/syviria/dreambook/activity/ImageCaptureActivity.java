/*
 * Runs a camera screen that opens a camera of a chosen facing, shows it in a CameraPreview inside
 * a frame, and lets the user take a photo, switch between back and front cameras, or cancel.
 * onCreate opens the back camera first; if none opens, the activity finishes before buttons, the
 * sensor or the file path are set up. Accelerometer readings keep the orientation field current,
 * and cameraFacing, filePath and orientation are exposed through public getters. filePath comes
 * from the intent, either as a retake path or as a directory prefix plus a timestamped name.
 * finishWithResult hands a new photo's path back to the caller, and onDestroy releases the camera,
 * unregisters the sensor and may start mclCamera again.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DeviceUtils;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.CameraPreview;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ImageCaptureActivity extends Activity implements SensorEventListener, View.OnClickListener {

    /**
     * Set when the intent carries imageRetakePath; finishWithResult then sets no result, so the
     * caller gets no "name" extra for a retake.
     */
    private boolean isRetake = false;
    //Buttons
    private Button completeButton;
    //Camera Config
    private boolean autoRotate = true;
    /**
     * Holds a Camera.CameraInfo facing constant, set to back in onCreate and toggled by
     * switchCamera.
     */
    private int cameraFacing;
    /**
     * Degrees, only ever 0, 90, 180 or 270 as written by onSensorChanged; 90 until the first
     * matching reading arrives.
     */
    private int orientation = 90;

    //Camera preview
    private String filePath;
    private SensorManager sensorManager;
    private Camera camera;
    private CameraPreview cameraPreview;
    private Dialog progressDialog;
    /**
     * Time of the last accepted click; onClick drops any click within 800 ms of it.
     */
    private long lastClickTime = 0;

    private FrameLayout previewContainer;

    /**
     * Takes the photo only when focusing succeeds; a failed focus takes no photo and the user must
     * tap again.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                cameraPreview.takePhoto();
            }
        }
    };

    /**
     * Scans camera ids and opens the first one whose facing matches. It returns null when no
     * camera matches or when Camera.open throws, since the exception is swallowed. The preview is
     * turned 90 degrees for portrait display.
     */
    private Camera openCamera(int facing) {
        Camera camera = null;

        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(i);
                } catch (Exception e) {
                }
                // The loop stops at the first matching id even if opening it failed, so a later
                // camera with the same facing is never tried.
                break;
            }
        }

        if (camera != null) {
            camera.setDisplayOrientation(90);
        }

        return camera;
    }

    /**
     * The complete button starts disabled; the switch and take views and the cancel button all
     * route to onClick.
     */
    private void initButtons() {
        View backToBooksButton = findViewById(R.id.iv_camera_switch);
        View backToBooksButton1 = findViewById(R.id.iv_camera_take);
        completeButton = (Button) findViewById(R.id.btn_camera_complete);
        completeButton.setEnabled(false);
        View cancelButton = findViewById(R.id.btn_camera_cancel);
        backToBooksButton.setOnClickListener(this);
        backToBooksButton1.setOnClickListener(this);

        completeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 设置view
     */
    private void setupPreview() {
        // Each call builds a new preview bound to the current camera and replaces the old one, so
        // after a switch no preview is left tied to a released camera.
        cameraPreview = new CameraPreview(this, camera);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
    }

    /**
     * The old camera is stopped and released before the other facing is opened. The field is not
     * nulled here, but it is overwritten by openCamera right after. If the new facing can't be
     * opened, the activity finishes.
     */
    private synchronized void switchCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        camera = openCamera(cameraFacing);

        if (camera == null) {
            finish();
        } else {
            setupPreview();
        }
    }

    /**
     * Also clears the preview callback and nulls the field, so a second call does nothing.
     * Exceptions are only logged.
     */
    private synchronized void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Log.e("DreamBook", "release Exception error.");
        }
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets RESULT_FIRST_USER with the path under "name" only for a new capture with a non-empty
     * path; otherwise it finishes without setting any result here.
     */
    public void finishWithResult() {
        if (!isRetake && !TextUtils.isEmpty(filePath)) {
            Intent data = new Intent();
            data.putExtra("name", filePath);
            this.setResult(Activity.RESULT_FIRST_USER, data);
        }
        finish();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View view) {
        // Null views and clicks within 800 ms are dropped; lastClickTime moves only when a click
        // is accepted.
        if (view == null || System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.iv_camera_switch:
                switchCamera();
                break;
            case R.id.iv_camera_take:
                // If continuous-picture focus is supported, the photo is taken at once. Otherwise,
                // if auto focus is supported, it focuses first and shoots in autoFocusCallback. If
                // neither is supported, it shoots at once.
                List<String> focusModes = camera.getParameters().getSupportedFocusModes();
                if (cameraPreview != null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        // 现在是连续对焦模式
                        cameraPreview.takePhoto();
                    } else {
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            camera.autoFocus(autoFocusCallback);
                        } else {
                            cameraPreview.takePhoto();
                        }
                    }
                }
                // Kept in a field so onDestroy can dismiss it if it is still showing.
                progressDialog = AppUtil.getInstance().showToastDialogForMillis(this, getString(R.string.take_image_complete_message), 1000);
                break;

            case R.id.btn_camera_cancel: {
                // The file at filePath is deleted on a background thread, so finish is not held up
                // by file I/O.
                if (cameraPreview.isTaken()) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFilePath(filePath);
                        }
                    }).start();
                }
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_capture_layout);

        previewContainer = (FrameLayout) findViewById(R.id.fl_camera_view);

        // Set facing
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

        // Open the default i.e. the first rear facing camera.
        camera = openCamera(cameraFacing);
        // On this path initButtons, the sensor and filePath are never set, which is why onDestroy
        // checks sensorManager for null.
        if (camera == null) {
            finish();
        } else {
            // Create our Preview view and set it as the content of our activity.
            initButtons();
            setupPreview();

            // Orientation
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registered at normal rate and unregistered in onDestroy.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            // Only handsets use the first orientation mapping in onSensorChanged.
            autoRotate = DeviceUtils.isHandset(this);

            // A retake path is used as given. Otherwise "path" is treated as a prefix: "/x/" at
            // time 12345 gives "/x/12345.jpg".
            Intent intent = getIntent();
            if (intent != null) {
                String imageRetakePath = intent.getStringExtra("imageRetakePath");
                if (!TextUtils.isEmpty(imageRetakePath)) {
                    filePath = imageRetakePath;
                    isRetake = true;
                } else {
                    String intent_path = intent.getStringExtra("path");
                    if (!TextUtils.isEmpty(intent_path)) {
                        filePath = intent_path + System.currentTimeMillis() + ".jpg";
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The camera is released before the superclass teardown runs.
        releaseCamera();

        super.onDestroy();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // mclCamera is started again only when the application is a MainApplication reporting
        // ready and mclCamera.isCameraWorking returns false.
        boolean isReady = false;
        if (getApplication() instanceof MainApplication) {
            isReady = ((MainApplication) getApplication()).isReady();
        }
        if (isReady) {
            if (!mclCamera.isCameraWorking()) {
                mclCamera camera = mclCamera.getInstance(this);
                camera.Start();
            }
        }
        // Dismissed so the dialog doesn't outlive the destroyed activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        // Analytics pause and resume calls are paired with the lifecycle.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * Maps gravity along x and y (about ±9.8 m/s²) to an orientation, using ±5 as the quadrant
     * boundaries. The handset values are the other devices' values turned by 90 degrees. For example,
     * upright (x≈0, y≈9.8) gives 90 on a handset and 0 on other devices. Readings outside every range
     * leave orientation unchanged.
     */
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];

        if (autoRotate) {
            // This check for a strongly negative y comes before the general |x| <= 5 branch.
            // Reversed, 270 (or 180 on other devices) could never be reached; for example, x=0 and
            // y=-9 gives 270 on a handset.
            if (x <= 5f && x >= -5f && y < -5f && y >= -10f) {
                orientation = 270;
            } else if (x <= 5f && x >= -5f) {
                orientation = 90;
            } else if (x < -5f && x >= -10f) {
                orientation = 180;
            } else if (x <= 10f && x > 5f) {
                orientation = 0;
            }
        } else {
            if (x <= 5f && x >= -5f && y < -5f && y >= -10f) {
                orientation = 180;
            } else if (x <= 5f && x >= -5f) {
                orientation = 0;
            } else if (x < -5f && x >= -10f) {
                orientation = 90;
            } else if (x <= 10f && x > 5f) {
                orientation = 270;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
