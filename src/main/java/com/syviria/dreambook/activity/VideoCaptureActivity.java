/*
 * Records a short video from the device camera to a file and returns that file's path to the
 * calling activity. The nested CameraPreview owns the preview surface and opens, sizes, switches
 * and releases the camera, storing the open instance in the activity's camera field. A press on
 * the shoot button releases the preview camera and hands a freshly opened one to a MediaRecorder.
 * A RecordTimer stops recording after 30 seconds unless the user stops it first. An accelerometer
 * listener keeps the orientation field current so each recording gets a matching rotation hint.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DeviceUtils;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VideoCaptureActivity extends Activity implements SensorEventListener, MediaRecorder.OnErrorListener, View.OnClickListener {

	/**
	 * Result code passed to setResult along with the "name" extra that carries the recorded file
	 * path.
	 */
	private static final int RESULT_CODE_CAPTURE_VEDIO = 1;

	/* 相机一些参数 */
	private SurfaceHolder surfaceHolder;
	/**
	 * The camera currently in use, shared by the preview and the recorder; releaseCamera nulls it
	 * when it releases this same instance.
	 */
	private Camera camera;
	private MediaRecorder recorder;
	/**
	 * True only between a successful recorder.start() and stopRecording; stopRecording does
	 * nothing while this is false.
	 */
	private boolean recording = false;
	/**
	 * Rotation in degrees, updated by onSensorChanged and read by startRecording for the
	 * orientation hint.
	 */
	private int orientation = 90;
	private SensorManager sensorManager;
	/**
	 * Chooses which sensor-to-rotation table onSensorChanged uses; onCreate sets it from
	 * DeviceUtils.isHandset.
	 */
	private boolean reverseOrientation = true;
	/**
	 * Target file, set in onStart from the intent; it is deleted before each recording starts.
	 */
	private String outputPath;
	private Dialog dialog;
	private RecordTimer timer;
	/**
	 * True when the intent supplied a file to re-record; in that mode no result is set and
	 * cancelling keeps the file.
	 */
	private boolean retake = false;
	private long lastClickTime = 0;		// 上一次点击事件的时间

	/* 控件 */
	private View switchButton;
	private View shootButton;
	private Button completeButton;
	private CameraPreview preview;
	private TextView countText;
	private ImageView dotImage;
	private Camera.Size previewSize;
	private Camera.Size pictureSize;

	/**
	 * Returns the supported size whose long side is closest to the screen's long side, considering
	 * only sizes at least 640 on the long side whose aspect ratio is within 0.1 of the screen's.
	 * When isCheckPreviewSize is set and a previewSize already exists, the long side is also
	 * capped at previewSize.height. If nothing qualifies, it falls back to the closest long side
	 * regardless of ratio. Example: on a 1080x1920 screen (ratio 0.5625), 1280x720 differs by 640
	 * and 1920x1080 by 0, so 1920x1080 wins. It returns null only for a null list.
	 */
	private Camera.Size chooseSize(List<Camera.Size> supportedSizes, int screenWidth, int screenHeight,
			boolean isCheckPreviewSize) {
		Camera.Size targetSize = null;
		double minWidth = Math.min(screenWidth, screenHeight);
		double maxWidth = Math.max(screenWidth, screenHeight);
		double scale = minWidth / maxWidth;
		if (supportedSizes != null) {
			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : supportedSizes) {
				double localMinWidth = Math.min(size.width, size.height);
				double localMaxWidth = Math.max(size.width, size.height);
				if (localMaxWidth >= 640 && (!isCheckPreviewSize || previewSize == null || localMaxWidth <= previewSize.height)) {
					if (Math.abs(localMinWidth / localMaxWidth - scale) <= 0.1) {
						if (Math.abs(localMaxWidth - maxWidth) < minDiff) {
							minDiff = Math.abs(localMaxWidth - maxWidth);
							targetSize = size;
						}
					}
				}
			}

			// Fallback pass: ignores the aspect ratio and the 640 minimum.
			if (targetSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : supportedSizes) {
					double localMaxWidth = Math.max(size.width, size.height);
					if (Math.abs(localMaxWidth - maxWidth) < minDiff) {
						minDiff = Math.abs(localMaxWidth - maxWidth);
						targetSize = size;
					}
				}
			}
		}
		return targetSize;
	}

	/**
	 * SurfaceView whose holder callbacks drive the camera's lifecycle. surfaceCreated opens the
	 * camera, surfaceChanged picks sizes and starts the preview, and surfaceDestroyed releases it.
	 */
	class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

		private int cameraId = 0; // 0:后置摄像头， 1:前置摄像头
		private boolean previewing = true;
		private SurfaceHolder holder;

		public CameraPreview(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
		}

		/**
		 * Sets the chosen preview and picture sizes, then resizes this view to the size from
		 * scaleSize. Any failure, such as a size still being null, is logged and the camera is
		 * returned unchanged.
		 */
		private Camera applyParameters(Camera camera) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size mSupportedPreviewSize = scaleSize(camera, previewSize);
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
				camera.setParameters(parameters);
				setLayoutParams(new FrameLayout.LayoutParams(mSupportedPreviewSize.width,
						mSupportedPreviewSize.height, Gravity.CENTER));
			} catch (Exception e) {
				Log.e("DreamBook", "setCameraParams Exception error.");
			}
			return camera;
		}

		/**
		 * Scales the preview size to cover the screen, swapping width and height because the
		 * display is rotated 90 degrees. Example: a 1080x1920 screen at density 3 gives 3240 by
		 * 5760. For a 1920x1080 preview, 3240-1080=2160 is not greater than 5760-1920=3840, so
		 * scale is 5760/1920=3 and the result is 3240x5760.
		 */
		public Camera.Size scaleSize(Camera camera, Camera.Size previewSize) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			float density = dm.density;
			int width = previewSize.width;
			int height = previewSize.height;
			float scaledWidth = w * density;
			float scaledHeight = density * h;
			float scale;
			// scale along the side that leaves the larger gap to the screen
			if (scaledWidth - height > scaledHeight - width) {
				scale = scaledWidth / height;
			} else {
				scale = scaledHeight / width;
			}
			return camera.new Size((int) (height * scale), (int) (scale * width));
		}

		/**
		 * The surface is attached only when previewing is false. startRecording sets previewing to
		 * true first so the camera opens without a display, because the recorder supplies its own
		 * preview surface.
		 */
		public Camera openCamera(SurfaceHolder holder) {
			Camera camera = Camera.open(cameraId);
			camera.setDisplayOrientation(90);
			if (!previewing) {
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					Log.e("DreamBook", "createCamera IOException error.");
					camera.release();
					camera = null;
				}
			}
			return camera;
		}

		public SurfaceHolder getSurfaceHolder() {
			return holder;
		}

		/**
		 * When previewing is false the camera was attached and previewing, so the preview is
		 * stopped before release. Synchronising on the view keeps two release calls from
		 * interleaving.
		 */
		public void releaseCamera(Camera camera) {
			synchronized (this) {
				try {
					if (camera != null) {
						if (!previewing) {
							camera.stopPreview();
							camera.setPreviewCallback(null);
						}
						camera.release();
						if (camera == VideoCaptureActivity.this.camera) {
							VideoCaptureActivity.this.camera = null;
						}
					}
				} catch (Exception e) {
					Log.e("DreamBook", "release Exception error.");
				}
			}
		}

		public void setPreviewing(boolean previewing) {
			this.previewing = previewing;
		}

		public int getCameraId() {
			return cameraId;
		}

		/**
		 * Toggles cameraId between 0 and 1, then reopens, re-parameterises and restarts the
		 * preview on the new camera. Devices with a single camera are left unchanged.
		 */
		public void switchCamera() {
			if (getCameraCount() > 1) {
				cameraId = 1 - cameraId;
				releaseCamera(camera);
				camera = Camera.open(cameraId);
				camera.setDisplayOrientation(90);
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					Log.e("DreamBook", "switchCamera IOException error.");
				}
				applyParameters(camera);
				camera.startPreview();
			}
		}

		public int getCameraCount() {
			return Camera.getNumberOfCameras();
		}

		/**
		 * Reopens the camera with the surface attached and restarts the preview; this is used
		 * after recording stops or fails.
		 */
		public Camera startPreview() {
			setPreviewing(false);
			Camera camera = openCamera(holder);
			applyParameters(camera);
			camera.startPreview();
			return camera;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A tap on the preview requests autofocus and ignores the result.
			if (camera != null) {
				camera.autoFocus(null);
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Now that the size is known, set up the camera sizeParameters
			Camera.Parameters cameraParams = camera.getParameters();
			List<Camera.Size> supportedSizes = cameraParams.getSupportedPreviewSizes();
			if (supportedSizes != null) {
				// Preview size is chosen first so the picture-size pass can be compared against
				// it; the picture pass does not apply the cap.
				previewSize = chooseSize(supportedSizes, width, height, true);
				pictureSize = chooseSize(supportedSizes, width, height, false);
			}
			applyParameters(camera);

			// Important: Call startPreview() to start updating the preview
			// surface.
			camera.startPreview();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			setPreviewing(false);
			camera = openCamera(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			releaseCamera(camera);
		}
	}

	/**
	 * The sequence is fixed: the camera must be unlocked and given to the recorder before the
	 * sources are set, the sources before the format or profile, and everything before prepare and
	 * start. On any failure the recorder and camera are released and recording stays false.
	 */
	private void startRecording() {
		try {
			String path = outputPath;
			if (FileUtils.fileExists(path)) {
				FileUtils.deleteFilePath(path);
			}
			recorder = new MediaRecorder();
			recorder.reset();
			preview.setPreviewing(true);
			camera = preview.openCamera(surfaceHolder);
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Below API 15 explicit format and encoders are set; otherwise the QVGA profile is
			// used if the camera supports it, and the LOW profile if not.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				recorder.setOutputFormat(0);
				recorder.setAudioEncoder(0);
				recorder.setVideoEncoder(0);
			} else {
				CamcorderProfile profile;
				if (CamcorderProfile.hasProfile(preview.getCameraId(), CamcorderProfile.QUALITY_QVGA)) {
					profile = CamcorderProfile.get(preview.getCameraId(), CamcorderProfile.QUALITY_QVGA);
				} else {
					profile = CamcorderProfile.get(preview.getCameraId(), CamcorderProfile.QUALITY_LOW);
				}
				recorder.setProfile(profile);
			}
			recorder.setOutputFile(path);
			recorder.setPreviewDisplay(surfaceHolder.getSurface());
			int hint;
			// For any camera other than id 0, hints of 90 and 270 are swapped, while 0 and 180
			// pass through unchanged.
			if (!(preview.getCameraId() == 0) && orientation == 90) {
				hint = 270;
			} else if (!(preview.getCameraId() == 0) && orientation == 270) {
				hint = 90;
			} else {
				hint = orientation;
			}
			recorder.setOrientationHint(hint);
			recorder.setOnErrorListener(this);
			recorder.prepare();
			recorder.start();
			recording = true;
			timer = new RecordTimer();
			timer.start();
		} catch (Exception e) {
			Log.e("DreamBook", "startRecord Exception error.");
			if (recorder != null) {
				if (recording) {
					recorder.stop();
				}
				recorder.release();
			}
			preview.releaseCamera(camera);
		}
	}

	private void stopRecording() {
		if (recording && recorder != null) {

			recorder.stop();
			recorder.release();
			preview.releaseCamera(camera);
			recorder = null;
			recording = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onClick(View v) {
		// Ignores null views and any click within 3 seconds of the last accepted click. That also
		// means a stop press within 3 seconds of starting a recording is dropped.
		if (v == null || System.currentTimeMillis() - lastClickTime < 3 * 1000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		Intent intent;
		switch (v.getId()) {
			case R.id.btn_camera_cancel:
				ARUtil.getInstance().stopAnimation(shootButton);
				shootButton.setBackgroundResource(R.drawable.btn_shoot);
				if (timer != null && timer.isRunning()) {
					timer.setRunning(false);
					timer.cancel();
				}
				stopRecording();
				// Outside retake mode, the partial file is deleted on a background thread before
				// the activity finishes.
				if (!retake) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							FileUtils.deleteFilePath(outputPath);
						}
					}).start();
				}
				finish();
				break;

			case R.id.iv_camera_switch:
				preview.switchCamera();
				break;

			case R.id.iv_camera_shoot:
				// The preview camera is released before startRecording because startRecording
				// opens its own instance.
				if (!recording) {
					dotImage.setVisibility(View.VISIBLE);
					switchButton.setEnabled(false);
					shootButton.setBackgroundResource(R.drawable.animation_record_video);
					ARUtil.getInstance().startAnimation(shootButton);
					preview.releaseCamera(camera);
					startRecording();
				} else {
					dotImage.setVisibility(View.INVISIBLE);
					switchButton.setEnabled(true);
					ARUtil.getInstance().stopAnimation(shootButton);
					shootButton.setBackgroundResource(R.drawable.select_btn_video_record_stop);
					if (timer != null && timer.isRunning()) {
						timer.setRunning(false);
						timer.cancel();
					}
					stopRecording();
					dialog = AppUtil.getInstance().showToastDialogForMillis(this,
							getString(R.string.take_video_complete_message), 1000);
					// The preview is restarted before finishing; the result is set only when the
					// file really exists.
					camera = preview.startPreview();
					if (!retake) {
						if (!TextUtils.isEmpty(outputPath) && FileUtils.fileExists(outputPath)) {
							intent = new Intent();
							intent.putExtra("name", outputPath);
							setResult(RESULT_CODE_CAPTURE_VEDIO, intent);
						}
					}
					finish();
				}
				break;

			default:
				break;
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_capture_layout);

		FrameLayout cameraView = (FrameLayout) findViewById(R.id.fl_camera_view);

		preview = new CameraPreview(this);
		surfaceHolder = preview.getSurfaceHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		cameraView.addView(preview);
		switchButton = findViewById(R.id.iv_camera_switch);
		shootButton = findViewById(R.id.iv_camera_shoot);
		dotImage = (ImageView) findViewById(R.id.iv_count_dot);
		completeButton = (Button) findViewById(R.id.btn_camera_complete);
		completeButton.setEnabled(false);
		View cancelButton = findViewById(R.id.btn_camera_cancel);
		countText = (TextView) findViewById(R.id.tv_down_count);
		switchButton.setOnClickListener(this);
		shootButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Checks whether the device is a handset and stores the answer in reverseOrientation.
		reverseOrientation = DeviceUtils.isHandset(this);
	}

	@Override
	protected void onDestroy() {
		// If the application reports ready and mclCamera is not working, mclCamera is started
		// again; then any open dialog and the timer are cleaned up and recording is stopped.
		super.onDestroy();
		Application app = getApplication();
		boolean isMAudioRecorderUsable = false;
		if (app instanceof MainApplication) {
			MainApplication mainApp = (MainApplication) app;
			isMAudioRecorderUsable = mainApp.isReady();
		}
		if (isMAudioRecorderUsable && !mclCamera.isCameraWorking()) {
			mclCamera.getInstance(this).Start();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (timer != null && timer.isRunning()) {
			timer.setRunning(false);
			timer.cancel();
		}
		stopRecording();
		// Unregistered here to match the registration made in onCreate.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (timer != null && timer.isRunning()) {
			timer.setRunning(false);
			timer.cancel();
		}
		recorder.stop();
		recorder.release();
		preview.releaseCamera(camera);
		camera = preview.startPreview();
		recorder = null;
		recording = false;
		Toast toast = Toast.makeText(this, getString(R.string.take_video_failure_message), Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onPause() {
		// Pause and resume are reported to the Umeng analytics agent.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		if (reverseOrientation) {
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

	/**
	 * A retake path takes priority over the base path. Otherwise the base path gets a timestamp
	 * and ".mp4" appended, so "/videos/" plus 123 becomes "/videos/123.mp4". That happens only
	 * while outputPath is null, so a restart keeps the same file.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			String videoRetakePath = intent.getStringExtra("vedioRetakePath");
			if (!TextUtils.isEmpty(videoRetakePath)) {
				outputPath = videoRetakePath;
				retake = true;
			} else {
				String path = intent.getStringExtra("path");
				if (path != null && outputPath == null) {
					outputPath = path + System.currentTimeMillis() + ".mp4";
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Counts down 30 seconds in one-second ticks on countText and, if still running, ends the
	 * recording the same way a stop press does. Setting running to false turns onTick and onFinish
	 * into no-ops after a cancel.
	 */
	private class RecordTimer extends CountDownTimer {

		/**
		 * "00" is literal text, and with UTC as the zone the remaining milliseconds format as
		 * minutes and seconds, so 25000 shows "00:00:25".
		 */
		private SimpleDateFormat timeFormat = new SimpleDateFormat("00:mm:ss", Locale.US);
		private Date date = new Date();
		private boolean running = true;

		public RecordTimer() {
			this(30 * 1000, 1000);
		}

		public RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The constructor makes the countdown visible; onFinish hides it again.
			countText.setVisibility(View.VISIBLE);
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void onFinish() {
			if (running) {
				running = false;
				dotImage.setVisibility(View.INVISIBLE);
				switchButton.setEnabled(true);
				completeButton.setEnabled(true);
				completeButton.setBackgroundResource(R.drawable.select_btn_confirm);
				ARUtil.getInstance().stopAnimation(shootButton);
				shootButton.setBackgroundResource(R.drawable.btn_shoot);
				stopRecording();
				dialog = AppUtil.getInstance().showToastDialogForMillis(VideoCaptureActivity.this,
						getString(R.string.take_video_complete_message), 1000);
				camera = preview.startPreview();
				countText.setVisibility(View.GONE);
				if (!retake) {
					if (!TextUtils.isEmpty(outputPath) && FileUtils.fileExists(outputPath)) {
						Intent intent = new Intent();
						intent.putExtra("name", outputPath);
						setResult(RESULT_CODE_CAPTURE_VEDIO, intent);
					}
				}
				finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (running) {
				date.setTime(millisUntilFinished);
				countText.setText(timeFormat.format(date));
			}
		}
	}

}
