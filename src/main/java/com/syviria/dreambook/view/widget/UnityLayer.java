/*
 * UnityPlayer view that turns a Unity screenshot into a watermarked photo, saves it and then acts
 * on it according to the share type. takeScreenshot stores the name, the request id and the type,
 * then asks the host activity to capture. processPhoto starts a thread that waits on lock until
 * notifyCapture sets captured; it then decodes the file, adds the watermark, saves the result and
 * has the media scanner index it. After that it either uploads the photo for sharing or shows a
 * toast. Because captured persists until consumed, a notifyCapture that arrives before
 * processPhoto lets the next processPhoto go on at once.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.net.ServiceHub;
import com.unity3d.player.UnityPlayer;

public class UnityLayer extends UnityPlayer {

	private String photoName = null;
	private Context hostContext = null;
	private MXRConstant.UNITY_SHARE_TYPE shareType = MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO;
	private int shareRequestId = 0;
	private Object lock = new Object();
	private boolean captured = false;

	public UnityLayer(ContextWrapper contextWrapper) {
		super(contextWrapper);
		hostContext = contextWrapper;
	}

	// 将水印图绘制到原图右下角
	private Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
		// Returns null when either bitmap is missing. Otherwise it returns a new ARGB copy of bmp1
		// with bmp2's bottom-right corner 20px from the right and 10px from the bottom: a 1000×800
		// photo and a 100×50 mark put the mark at (880, 740).
		if (bmp1 == null || bmp2 == null) {
			return null;
		}
		int bmp1w = bmp1.getWidth();
		int bmp1h = bmp1.getHeight();
		int bmp2w = bmp2.getWidth();
		int bmp2h = bmp2.getHeight();

		Bitmap bmpOut = Bitmap.createBitmap(bmp1w, bmp1h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmpOut);

		canvas.drawBitmap(bmp1, 0, 0, null);
		canvas.drawBitmap(bmp2, bmp1w - bmp2w - 20, bmp1h - bmp2h - 10, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmpOut;
	}

	public void notifyCapture() {
		synchronized (lock) {
			captured = true;
			lock.notify();
		}
	}

	// 等待截图完成后处理照片
	public void processPhoto(final String photoPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					try {
						while (!captured) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, and processing goes on with whatever
						// file is at photoPath.
						e.printStackTrace();
					}
					captured = false;
				}

				Bitmap bmpWatermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
				Bitmap bmp = BitmapFactory.decodeFile(photoPath);
				Bitmap source = overlayBitmap(bmp, bmpWatermark);
				// If the overlay returned null, the photo without the mark is used. If the photo
				// itself failed to decode, nothing is saved.
				if (source == null) {
					source = bmp;
				}

				// photoName comes from takeScreenshot; when it is null or empty, the photo is not
				// saved or shared.
				if (source != null && !TextUtils.isEmpty(photoName)) {
					ARUtil.getInstance().savePicture(photoName, source);
					String imgLocalPath = ARUtil.getInstance().getImageFilePath(); // 本地存储路径
					// The picture is written twice: once by name, and once at quality 80 to the
					// path from ARUtil, which is the path handed to the media scanner.
					ARUtil.getInstance().savePictureWithQuality(imgLocalPath, source, 80); // 存储
					MediaScannerConnection.scanFile(hostContext, new String[] { imgLocalPath }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							});
					if (shareType == MXRConstant.UNITY_SHARE_TYPE.SHOW_PHOTO) {

					} else if (shareType == MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO_SHARE) {
						// The upload runs on this worker thread. The request id is passed back to
						// the activity whether or not a URL came back.
						String shareUrl = ServiceHub.getInstance().uploadScreenshot(
								AppUtil.getInstance().bitmapToBase64(source));
						if (!TextUtils.isEmpty(shareUrl)) {
							Log.i("URL", shareUrl);
							ARUtil.getInstance().saveScreenShotsUrl(hostContext, shareUrl);
						}
						if (hostContext instanceof BaseARActivity) {
							((BaseARActivity) hostContext).responseShareSDK(shareRequestId);
						}
					} else {
						if (hostContext instanceof BaseARActivity) {
							((BaseARActivity) hostContext).showCustomToast();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * The fields are set before the capture request so that processPhoto sees them. hostContext
	 * must be a BaseARActivity here, or the cast throws ClassCastException.
	 */
	public void takeScreenshot(String photoName, int shareRequestId, MXRConstant.UNITY_SHARE_TYPE shareType) {
		this.shareRequestId = shareRequestId;
		this.photoName = photoName;
		this.shareType = shareType;
		((BaseARActivity) hostContext).MsgTakeScreenshot(photoName);
	}
}
