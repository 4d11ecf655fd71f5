/*
 * Shows an image in a full-screen transparent dialog, taken from a file path (corrected by the
 * rotation ARUtil reads from it) or from a supplied bitmap. An optional button turns the content
 * in 90° steps using the screen size captured at construction. Every dismissal runs
 * releaseAndClose, which frees path-loaded bitmaps and restores state in the hosting
 * BaseARActivity or BookDetailActivity. Root taps and back presses first report a reading-end
 * event chosen by type.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.util.ARUtil;

import net.tsz.afinal.FinalBitmap;

public class ImageShowDialog2 extends Dialog implements View.OnClickListener {

	private ImageView imageView = null;

	private View rootView = null;

	private String imagePath = null;

	private Context context = null;

	/**
	 * The rotation field holds the angle rotateImage applies on its next call; each call applies
	 * that angle and then advances one step, wrapping from 270 to 0.
	 */
	private enum Rotation {
		DEGREE_0, DEGREE_90, DEGREE_180, DEGREE_270
	};

	private Bitmap bitmap = null;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private Rotation rotation = Rotation.DEGREE_0;

	private boolean rotatable = true;
	
	private FinalBitmap bitmapLoader = null;

	private String imageUrl = null;

	/**
	 * Selects the stats call on close: 0 calls recordUgcHotReadEnd(4), 1 calls
	 * recordHotReadEnd(1), 2 calls recordHotReadEnd(0), and any other value reports nothing.
	 */
	private int type = 0;

	/**
	 * An empty path makes initViews show the given bitmap, and releaseAndClose only drops the
	 * reference without recycling it.
	 */
	public ImageShowDialog2(Context context, Bitmap bitmap, boolean rotatable) {
		this(context, "", rotatable);

		this.bitmap = bitmap;
	}

	public ImageShowDialog2(Context context, String imagePath, boolean rotatable) {
		super(context, R.style.Dialog_Transparent);
		this.context = context;
		this.imagePath = imagePath;
		this.rotatable = rotatable;

		Window window = getWindow();
		
		// The status bar is always translucent; full screen is added only for a BaseARActivity
		// host.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		if (context instanceof BaseARActivity) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Captured once here; later display changes do not update the rotated layout sizes.
		screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();

		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public ImageShowDialog2(Context context, String imagePath) {
		this(context, imagePath, true);
	}
	
	public ImageShowDialog2(Context context, String imagePath, int type) {
		this(context, imagePath, true);
		this.type = type;
	}

	private void initViews() {
		imageView = (ImageView) findViewById(R.id.iv_content);

		rootView = findViewById(R.id.ll_rootview);
		rootView.setOnClickListener(this);

		View rotationView = findViewById(R.id.iv_rotation);
		if (rotatable) {
			rotationView.setOnClickListener(this);
		} else {
			rotationView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(imagePath)) {

			// Path-loaded bitmaps are turned by the angle getImageRotation reports; any value
			// other than 90, 180 or 270 leaves the bitmap as loaded.
			bitmap = ARUtil.getInstance().loadBitmapRgb(imagePath);

			if (bitmap != null) {

				int rotation = ARUtil.getInstance().getImageRotation(imagePath);
				switch (rotation) {
				case 90: {
					bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 90);
					break;
				}
				case 180: {
					bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 180);
					break;
				}
				case 270: {
					bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 270);
					break;
				}
				default:
					break;
				}

				imageView.setImageBitmap(bitmap);
			}

		} else if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (!TextUtils.isEmpty(imageUrl)) {
			bitmapLoader.display(imageView, imageUrl);
		}

		// Back presses, root taps and direct dismiss calls all pass through this listener.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				releaseAndClose();
			}
		});

	}

	private void rotateImage() {

		switch (rotation) {
		case DEGREE_0: {

			rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));

			rootView.setTranslationX(0);
			rootView.setTranslationY(0);

			rootView.setRotation(0);
			rotation = Rotation.DEGREE_90;

			break;
		}
		case DEGREE_90: {

			// On a 1080x1920 screen the box becomes 1920x1080 and is shifted by -420 on x and +420
			// on y, which puts its centre back at the screen centre before it is turned.
			rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));

			rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
			rootView.setTranslationY((screenHeight - screenWidth) / 2);

			rootView.setRotation(90);
			rotation = Rotation.DEGREE_180;

			break;
		}
		case DEGREE_180: {

			rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));

			rootView.setTranslationX(0);
			rootView.setTranslationY(0);

			rootView.setRotation(180);
			rotation = Rotation.DEGREE_270;
			break;
		}
		case DEGREE_270: {

			rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));

			rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
			rootView.setTranslationY((screenHeight - screenWidth) / 2);

			rootView.setRotation(270);
			rotation = Rotation.DEGREE_0;

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only bitmaps this dialog loaded from a path are recycled. The closing dismiss is guarded by
	 * isShowing, so a call from the dismiss listener does not dismiss again.
	 */
	private void releaseAndClose() {

		if (!TextUtils.isEmpty(imagePath)) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		} else {
			bitmap = null;
		}

		if (this.context instanceof BaseARActivity) {
			((BaseARActivity) context).saveHotPointAndReadPercent();
			((BaseARActivity) context).addReadTime();
			((BaseARActivity) context).resetState();
			((BaseARActivity) context).resumeUnity();

			// Word recognition is re-enabled only for online reading.
			if (((BaseARActivity) context).isOnlineRead()) {
				((BaseARActivity) context).MsgEnableWordRecognitionEvent();
			}

		} else if (this.context instanceof BookDetailActivity) {
			((BookDetailActivity) context).releasePreviewEffects();
		}
		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog is cancelable, so the superclass closes it; the reading-end event is recorded
		// after that.
		super.onBackPressed();

		if (type == 0) {
			ReadingStatsTracker.getInstance().recordUgcHotReadEnd(4);
		} else if (type == 1) {
			ReadingStatsTracker.getInstance().recordHotReadEnd(1);
		} else if (type == 2) {
			ReadingStatsTracker.getInstance().recordHotReadEnd(0);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_rotation: {
			rotateImage();
			break;
		}
		case R.id.ll_rootview: {

			if (type == 0) {
				ReadingStatsTracker.getInstance().recordUgcHotReadEnd(4);
			} else if (type == 1) {
				ReadingStatsTracker.getInstance().recordHotReadEnd(1);
			} else if (type == 2) {
				ReadingStatsTracker.getInstance().recordHotReadEnd(0);
			}

			dismiss();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_image_show_layout);
		initViews();
		// Each creation starts the rotation sequence again at 0.
		this.rotation = Rotation.DEGREE_0;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
