/*
 * Shows an array of image URLs in a pager and lets the user save the current image as a PNG into a
 * LetterImages folder. The page the caller opened with grows out of the caller's rectangle
 * (targetX, targetY, width, height) when the dialog opens. Tapping that page shrinks and fades it
 * back into the rectangle before closing. readArguments must run first because both animations
 * scale by the screen size it reads. Pages are plain PhotoViews tagged with their index, and the
 * adapter receives both the views and the URLs.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LetterImageViewPagerAdapter;
import com.syviria.dreambook.constant.MXRConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

public class LetterImageShowDialog extends DialogFragment implements ViewPager.OnPageChangeListener,
	uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	private Context context;
	private ViewPager viewPager;
	private TextView pageNumber;
	private PhotoView[] photoViews;
	private String[] urls;
	private int initPosition;
	private int width, height;
	private int targetX, targetY;
	private int screenWidth, screenHeight;

	private void readArguments() {
		// Missing ints default to 0, so with no width or height the close animation shrinks the
		// image to nothing and the open animation grows it from nothing.
		Bundle bundle = getArguments();
		urls = bundle.getStringArray("urls");
		initPosition = bundle.getInt("initPosition", 0);
		targetX = bundle.getInt("targetX", 0);
		targetY = bundle.getInt("targetY", 0);
		width = bundle.getInt("width", 0);
		height = bundle.getInt("height", 0);
		// Needs context from onAttach, because the screen size comes from the host activity's
		// window.
		Window window = ((Activity) context).getWindow();
		screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * 方法描述: 保存图片至本地的操作
	 */
	public void saveBitmap(Bitmap bitmap, String bitName) {
		FileOutputStream fos = null;
		// Only the last folder level is created by mkdir, so MXRConstant.IMAGE_ROOT_PATH itself
		// must already exist.
		File fileFolder = new File(MXRConstant.IMAGE_ROOT_PATH + "LetterImages");
		if (!fileFolder.exists()) {
			fileFolder.mkdir();// 如果文件夹还未存在，为其创建一个
		}
		File file = new File(fileFolder.getAbsolutePath() + File.separator + bitName);
		try {
			fos = new FileOutputStream(file);
			if (fos != null) {
				// PNG is lossless, so the quality value 85 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
				fos.flush();
				Toast.makeText(context,
					context.getResources().getString(R.string.picture_has_save) +
						fileFolder.getAbsolutePath() + File.separator +
						context.getResources().getString(R.string.file_message),
					Toast.LENGTH_SHORT).show();

				// The media scan broadcast makes the saved file visible to gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			Toast.makeText(context, context.getResources().getString(R.string.save_failure),
				Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + urls.length);
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		// Only the page that was opened first animates back. With a 1080x1920 screen, width 270
		// and height 480, it scales to 0.25 in both axes and fades out over 600 ms, pivoting at
		// targetX/1080 and targetY/1920 of its own size. Any other page closes at once.
		if ((Integer) view.getTag() == initPosition) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(600);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, (float) width / screenWidth, 1,
				(float) height / screenHeight, Animation.RELATIVE_TO_SELF, targetX / (float) screenWidth,
				Animation.RELATIVE_TO_SELF, targetY / (float) screenHeight);
			scaleAnimation.setDuration(600);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(alphaAnimation);
			set.addAnimation(scaleAnimation);
			// Keeping the end state stops the image from flashing back to full size before dismiss
			// runs in onAnimationEnd.
			set.setFillAfter(true);
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dismiss();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			view.startAnimation(set);
		} else {
			dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses a black theme without a title bar; unlike ImageShowDialog it is not fullscreen.
		setStyle(0, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		readArguments();
		View view = LayoutInflater.from(context).inflate(R.layout.fragment_letter_image_show_dialog, null);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		pageNumber = (TextView) view.findViewById(R.id.tv_page_number);
		// A null URL array leaves the pager empty and the dialog shows no pages.
		if (urls != null) {
			photoViews = new PhotoView[urls.length];
			for (int i = 0; i < photoViews.length; i++) {
				PhotoView photoView = new PhotoView(context);
				photoViews[i] = photoView;
				photoView.setTag(i);
			}
			pageNumber.setText((initPosition + 1) + "/" + urls.length);
			view.findViewById(R.id.tv_save_image).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int currentIndex = viewPager.getCurrentItem();
					// The file name is the last "/"-separated part of the current URL. The
					// drawable is cast to BitmapDrawable, so the page must already hold a loaded
					// bitmap.
					String[] titles = urls[currentIndex].split("/");
					String title = titles[titles.length - 1];
					Bitmap bitmap = ((BitmapDrawable) photoViews[currentIndex].getDrawable()).getBitmap();
					saveBitmap(bitmap, title);
				}
			});
			// 拦截底部栏的点击，避免传递到下层
			view.findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			// Mirror of the close animation: the opened page fades in and grows from the caller's
			// rectangle to full size over 600 ms, around the same pivot.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(600);
			ScaleAnimation scaleAnimation = new ScaleAnimation((float) width / screenWidth, 1,
				(float) height / screenHeight, 1, Animation.RELATIVE_TO_SELF, targetX / (float) screenWidth,
				Animation.RELATIVE_TO_SELF, targetY / (float) screenHeight);
			scaleAnimation.setDuration(600);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(alphaAnimation);
			set.addAnimation(scaleAnimation);
			photoViews[initPosition].startAnimation(set);
			LetterImageViewPagerAdapter adapter = new LetterImageViewPagerAdapter(context, photoViews, urls);
			adapter.setPhotoTapListener(this);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(initPosition);
			viewPager.setOnPageChangeListener(this);
		}
		return view;
	}
}
