/*
 * Shows a front-camera preview on a TextureView and records it with microphone audio to a
 * timestamped .mp4 file, which is kept or deleted depending on how the dialog closes. When the
 * texture becomes available, the preview camera is opened and the view is scaled to the preview's
 * aspect ratio. A tap on the mask view releases that camera, reopens it for a MediaRecorder and
 * starts a 60-second RecordTimer; a second tap or the timer's end saves, and a tap on the root or
 * back view discards. The dismiss listener hands a saved file to a hosting BaseARActivity or
 * deletes an unsaved one, then releases the recorder, camera and sensor listener. An accelerometer
 * listener keeps an orientation angle updated.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.DeviceUtils;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.view.widget.OvalProgressBar;

import java.io.IOException;

public class FaceRecordDialog extends Dialog implements Camera.PreviewCallback, SensorEventListener,
        MediaRecorder.OnErrorListener, TextureView.SurfaceTextureListener, View.OnClickListener {
	
	private Context context = null;

	private Camera camera = null;

	/**
	 * Index of the camera findCamera opened last; startRecord uses it to look up the
	 * CamcorderProfile.
	 */
	private int cameraId = 0;

	private MediaRecorder mediaRecorder = null;

	private RecordTimer recordTimer = null;

	private SensorManager sensorManager;

	/* Views */
	private TextureView textureView = null;
	private TextView tipText = null;
	private TextView tipText2 = null;

	private OvalProgressBar progressBar = null;

	/**
	 * Chooses which angle mapping onSensorChanged uses; onCreate sets it from
	 * DeviceUtils.isHandset.
	 */
	private boolean autoRotate = true;

	/**
	 * Last angle derived from the accelerometer, always one of 0, 90, 180 or 270.
	 */
	private int orientation = 90;
	
	/**
	 * When false, openCamera starts the preview and rescales the texture view; startRecord sets it
	 * true so the camera opened for the recorder is only attached to the texture.
	 */
	private boolean fitPreview = true;

	/* Recording Video Path */
	private String outputPath = null;
	
	/**
	 * Read by the dismiss listener: true keeps the file and passes it to the activity, false
	 * deletes it.
	 */
	private boolean saved = false;

	/**
	 * True only between a successful MediaRecorder.start and stopRecordIfRecording or onError.
	 */
	private boolean recording = false;

	private View rootView = null;

	/**
	 * Time of the last accepted click, for the 4-second debounce in onClick.
	 */
	private long lastClickTime = 0;

	/**
	 * The given path is used as a prefix, so "dir/" becomes "dir/" plus the current milliseconds
	 * plus ".mp4"; an empty or null prefix leaves outputPath null.
	 */
	public FaceRecordDialog(Context context, String outputPath) {
		super(context, R.style.AR_Operation_theme);
		this.context = context;
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.setWindowAnimations(R.style.AR_Operation_theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		if (!TextUtils.isEmpty(outputPath)) {
			this.outputPath = outputPath + System.currentTimeMillis() + ".mp4";
		}
	}

	/**
	 * Opens the first camera with the requested facing and stops searching there even if opening
	 * it fails. If nothing was opened, it falls back to camera 0 whenever any camera exists, and
	 * that open is not caught. Only a matched camera gets the 90° display orientation in portrait.
	 */
	private Camera findCamera(int facing) {
		Camera camera = null;
		
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			if (info.facing == facing) {
				try {
					camera = Camera.open(i);
					cameraId = i;
				} catch (Exception e) {
					camera = null;
				}
				break;
			}
		}

		if (camera != null) {
			int displayOrientation = 0;
			int orientation = context.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				displayOrientation = 90;
				camera.setDisplayOrientation(displayOrientation);
			}
		} else {
			if (numberOfCameras > 0) {
				camera = Camera.open(0);
				cameraId = 0;
			}
		}

		return camera;
	}
	
	private void initViews() {
		
        // Root and back taps discard the recording; mask taps start or finish it (see onClick).
        rootView = findViewById(R.id.fl_rootview);
        rootView.setOnClickListener(this);
		
        findViewById(R.id.iv_mask).setOnClickListener(this);
		
		tipText = (TextView) findViewById(R.id.tv_face_tip);
		tipText2 = (TextView) findViewById(R.id.tv_face_tip2);

		progressBar = (OvalProgressBar) findViewById(R.id.oval_progressbar);
		
		textureView = (TextureView) findViewById(R.id.tv_video);

		textureView.setSurfaceTextureListener(this);
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// An unsaved file is deleted on a separate thread so the file work stays off the
				// UI thread.
				if (!saved) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							FileUtils.deleteFilePath(outputPath);
						}
						
					}).start();
				} else {
					
					if (context instanceof BaseARActivity) {
						BaseARActivity arActivity = ((BaseARActivity) context);
						// The saved path is passed with the code 6, which BaseARActivity
						// interprets.
						arActivity.addCustomButton(outputPath, 6);
					}
					
				}
				
				// This runs after both branches, so every dismiss releases the recorder, the
				// camera and the sensor listener.
				stopRecording();
				sensorManager.unregisterListener(FaceRecordDialog.this);
			}
		});
		
		findViewById(R.id.iv_back).setOnClickListener(this);
	}
	
	private void dismissIfShowing() {
		if (isShowing()) {
			dismiss();
		}
	}

	private void releaseCamera() {
		// Locks on the dialog and clears the field, so a second call finds null and does nothing;
		// errors from the camera are only logged.
		synchronized (this) {
			try {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
			} catch (Exception ex) {
				Log.e("DreamBook", "release Exception error.");
			}
		}

	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
				// for example right after start; it is swallowed here.
				mediaRecorder.stop();
			} catch (RuntimeException e) {
			} finally {
				// The recorder is released and the field cleared even when stop throws, so a
				// later release skips this recorder.
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}
	
	/**
	 * The timer is cancelled only while still active, and the recorder is released before the
	 * camera it records from.
	 */
	private void stopRecording() {
		if (recordTimer != null && recordTimer.isActive()) {
			recordTimer.setActive(false);
			recordTimer.cancel();
			recordTimer = null;
		}
		
		releaseRecorder();
		releaseCamera();
	}

	private void startRecord() {
		try {
			
			// A leftover file at the same path is removed before the recorder writes to it.
			if (FileUtils.fileExists(outputPath)) {
				FileUtils.deleteFilePath(outputPath);
			}
			
			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();
			
			// Fit mode makes openCamera skip startPreview and scaling, since the recorder drives
			// this camera.
			setFitPreview(true);
			camera = openCamera(textureView.getSurfaceTexture());

			// Camera.unlock must precede MediaRecorder.setCamera so the recorder can take over the
			// camera.
			camera.unlock();
			
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
			// QVGA is preferred, then time-lapse CIF, then quality 0, which is
			// CamcorderProfile.QUALITY_LOW.
			CamcorderProfile profile = null;
			if (Build.VERSION.SDK_INT >= 15 && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
				profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
			} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF)) {
				profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF);
			} else {
				profile = CamcorderProfile.get(cameraId, 0);
			}
			if (profile != null) {
				mediaRecorder.setProfile(profile);
			}

			mediaRecorder.setOutputFile(outputPath);

			// Portrait recordings carry a 270° orientation hint for playback; landscape carries 0.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mediaRecorder.setOrientationHint(270);
			} else {
				mediaRecorder.setOrientationHint(0);
			}
			
			mediaRecorder.setOnErrorListener(this);
			
			// prepare has to follow all setters, and start has to follow prepare.
			mediaRecorder.prepare();
			
			mediaRecorder.start();
			
			recording = true;
			
			recordTimer = new RecordTimer();
			recordTimer.start();
			
		} catch (Exception ex) {
			Log.e("DreamBook", "startRecord Exception error.");
			
			// Any failure releases whatever was set up; recording stays false and no timer is
			// running.
			stopRecording();
		}

	}
	
	private void stopRecordIfRecording() {
		if (recording) {
			stopRecording();
			recording = false;
		}
	}

	/**
	 * Throws when no camera can be opened; an IOException from setPreviewTexture is ignored and
	 * the camera is still returned. In scaling mode, a 640x480 preview gives hRatio 1.333, and a
	 * portrait view 1080 wide and 1920 high gives vRatio 1.778, so scaleY becomes 1.333 / 1.778 =
	 * 0.75.
	 */
	public Camera openCamera(SurfaceTexture surfaceTexture) {

		camera = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		if (camera == null) {
			throw new RuntimeException("Default camera not available");
		}

		try {

			camera.setPreviewTexture(surfaceTexture);
			
			if (!fitPreview) {
				camera.startPreview();

				Camera.Size size = camera.getParameters().getPreviewSize();

				ViewGroup.LayoutParams lp = textureView.getLayoutParams();

				float vRatio = 0;
				float hRatio = size.width * 1.0f / size.height;

				// Portrait
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					vRatio = lp.height * 1.0f / lp.width;
					textureView.setScaleY(hRatio / vRatio);
				} else {
					vRatio = lp.width * 1.0f / lp.height;
					textureView.setScaleX(hRatio / vRatio);
				}
			}
		
		} catch (IOException ioe) {
		}

		return camera;
	}
	
	public void setFitPreview(boolean fitPreview) {
		this.fitPreview = fitPreview;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onClick(View v) {
		
        if (v == null) {
            return;
        }
		
        // Clicks on any view within 4000 ms of the last accepted one are ignored, for example a
        // tap 3 seconds after starting a recording.
        if (System.currentTimeMillis() - lastClickTime < 4000) {
        	return;
        }
        lastClickTime = System.currentTimeMillis();
		
		switch (v.getId()) {
		case R.id.fl_rootview:
		case R.id.iv_back:
			stopRecordIfRecording();
			saved = false;
			dismissIfShowing();
			break;
		case R.id.iv_mask:
			
			// Disabling the root view's click stops a root tap from discarding while recording.
			// The preview camera is released first so startRecord can open it again for the
			// recorder.
			if (!recording) {
				rootView.setClickable(false);
				tipText.setVisibility(View.GONE);
				tipText2.setVisibility(View.GONE);
				
				releaseCamera();
				
				startRecord();
			} else {
				rootView.setClickable(true);
				stopRecordIfRecording();
				saved = true;
				dismissIfShowing();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_face_record_layout);
		
		initViews();

		// Registered here and unregistered only in the dismiss listener.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Only handsets use the autoRotate mapping.
		autoRotate = DeviceUtils.isHandset(context);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Recording is stopped, but saved is left unchanged, so the file's fate depends on how the
		// dialog is later closed.
		stopRecording();
		recording = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Logger.logDebug("DATA:" + data.length);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Held upright, x is about 0 and y about +9.8, giving 90 on handsets and 0 otherwise;
		// upside down, y is about -9.8, giving 270 or 180.
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];

		if (autoRotate) {
			// About ±5 of gravity's ±10 on x/y selects the edge pointing down. The non-handset
			// mapping is the handset one minus 90°. An x beyond ±10 leaves orientation unchanged.
			if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
				orientation = 270;
			} else if (x <= 5 && x >= -5) {
				orientation = 90;
			} else if (x < -5 && x >= -10) {
				orientation = 180;
			} else if (x <= 10 && x > 5) {
				orientation = 0;
			}
		} else {
			if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
				orientation = 180;
			} else if (x <= 5 && x >= -5) {
				orientation = 0;
			} else if (x < -5 && x >= -10) {
				orientation = 90;
			} else if (x <= 10 && x > 5) {
				orientation = 270;
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Fit mode is turned off so this first opening starts the preview and scales the view.
		setFitPreview(false);
		openCamera(surface);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		
		// Returning true tells TextureView to release the SurfaceTexture itself.
		releaseCamera();
		
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Counts down 60 seconds, ticking once a second; the active flag lets stopRecording cancel it
	 * only once.
	 */
	private class RecordTimer extends CountDownTimer {
		
		private boolean active = true;
		
		public RecordTimer() {
			this(60 * 1000, 1000);
		}

		private RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public boolean isActive() {
			return active;
		}

		@Override
		public void onFinish() {
			// Reaching the full duration counts as a save, so the file is kept and the dialog
			// closes.
			if (active) {
				active = false;
			}
			
			stopRecordIfRecording();
			saved = true;
			dismissIfShowing();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (active && progressBar != null) {
				// The progress is the number of elapsed whole seconds plus one: 59000 ms left
				// gives (60000 - 59000) / 1000 + 1 = 2.
				progressBar.setmProgressInUiThread((int) ((60 * 1000 - millisUntilFinished) / 1000) + 1);
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
