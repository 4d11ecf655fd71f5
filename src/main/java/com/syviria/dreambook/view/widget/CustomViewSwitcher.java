/*
 * Flips between two flash-card frames, each holding a first image (iv_first_content) and a second
 * overlay image (iv_second_content). showImages and setImageResource fill the hidden frame and
 * then switch to it; setChangeMarker and clearSecondImage change only the overlay of the visible
 * frame. The overlay is sized only after setSize has been called, and each ImageView is sized
 * once, tracked by its tag. The offsets are fractions of the stored size that depend on the card
 * type of a FlashCardsActivity host.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Size;

public class CustomViewSwitcher extends ViewSwitcher {
	private Context context = null;
	private Size size = null;

	public CustomViewSwitcher(Context context) {
		this(context, null);
	}

	public CustomViewSwitcher(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		this.context = context;
	}

	/**
	 * The tag is set to true even when the host is not a FlashCardsActivity and nothing changed,
	 * so an image is never sized twice. For example, with width 600, height 1000 and a COGNITION
	 * card: top margin 218, width and height 442 (600 × 0.738 = 442.8, truncated). Other card
	 * types get a top margin of 192.
	 */
	private void setSecondImageLayout(ImageView ivSecondContent) {
		if (ivSecondContent != null && ivSecondContent.getTag() == null) {
			LayoutParams layoutParams = null;

			if (context instanceof FlashCardsActivity) {
				if (((FlashCardsActivity) context).getCardType() == MXRConstant.CARD_TYPE.COGNITION) {
					// The cast needs the image's params to be FrameLayout params, the LayoutParams
					// type this switcher inherits.
					layoutParams = (LayoutParams) ivSecondContent
							.getLayoutParams();
					layoutParams.topMargin = (int) (size.getHeight() * 0.218f);
					layoutParams.width = (int) (size.getWidth() * 0.738f);
					layoutParams.height = (int) (size.getWidth() * 0.738f);
				} else {
					layoutParams = (LayoutParams) ivSecondContent
							.getLayoutParams();
					layoutParams.topMargin = (int) (size.getHeight() * 0.192f);
					layoutParams.width = (int) (size.getWidth() * 0.738f);
					layoutParams.height = (int) (size.getWidth() * 0.738f);
				}
			}

			if (layoutParams != null) {
				ivSecondContent.setLayoutParams(layoutParams);
			}

			ivSecondContent.setTag(true);
		}
	}

	/**
	 * <p>
	 * Description: 设置次图为透明,即第二张图显示为空白
	 * </p>
	 */
	public void clearSecondImage() {
		// Does nothing if no frame is shown yet. Otherwise the overlay shows the alpha drawable.
		ViewGroup frameLayout = (ViewGroup) this.getCurrentView();
		if (frameLayout != null) {
			ImageView ivSecondContent = ((ImageView) frameLayout
					.findViewById(R.id.iv_second_content));
			ivSecondContent.setImageResource(R.drawable.alpha);
		}
	}

	public void setSize(int width, int height) {
		// The Size object is created on the first call and reused afterwards. Only later overlay
		// sizing sees new values, and only for ImageViews not already tagged.
		if (size == null) {
			size = new Size();
		}

		size.setWidth(width);
		size.setHeight(height);
	}

	/**
	 * Only the first image of the hidden frame changes; its overlay keeps whatever it held before
	 * the switch.
	 */
	public void setImageResource(int resId) {
		ViewGroup frameLayout = (ViewGroup) this.getNextView();

		((ImageView) frameLayout.findViewById(R.id.iv_first_content))
				.setImageResource(resId);

		showNext();
	}

	public void setChangeMarker(Bitmap bitmap) {
		ViewGroup frameLayout = (ViewGroup) this.getCurrentView();

		// A null bitmap leaves the visible overlay unchanged.
		if (bitmap != null) {
			ImageView ivSecondContent = ((ImageView) frameLayout
					.findViewById(R.id.iv_second_content));
			ivSecondContent.setImageBitmap(bitmap);

			if (size != null) {
				setSecondImageLayout(ivSecondContent);
			}
		}
	}

	/**
	 * Both images are made visible. A null first bitmap keeps the old front image, but a null
	 * second bitmap resets the overlay to the alpha drawable.
	 */
	public void showImages(Bitmap firstBitmap, Bitmap secondBitmap) {
		ViewGroup frameLayout = (ViewGroup) this.getNextView();
		ImageView frontImageView = (ImageView) frameLayout
				.findViewById(R.id.iv_first_content);
		ImageView backImageView = (ImageView) frameLayout
				.findViewById(R.id.iv_second_content);
		backImageView.setVisibility(VISIBLE);
		frontImageView.setVisibility(VISIBLE);
		if (firstBitmap != null) {
			frontImageView.setImageBitmap(firstBitmap);
		}

		if (secondBitmap != null) {
			backImageView.setImageBitmap(secondBitmap);
		} else {
			backImageView.setImageResource(R.drawable.alpha);
		}
		if (size != null) {
			setSecondImageLayout(backImageView);
		}
		showNext();
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(CustomViewSwitcher.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(CustomViewSwitcher.class.getName());
	}
}
