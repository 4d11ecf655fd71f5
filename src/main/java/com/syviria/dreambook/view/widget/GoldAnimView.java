/*
 * Plays the coin sound and moves a coin image from the screen center toward a star icon, then
 * spins it and hides the overlay. showGoldAnim recenters the coin and, after a post, starts the
 * sound and the animation. startGoldAnim builds the move and spin from centers that initViews
 * captured after layout, and resetGoldView undoes the changes when the animation ends or is
 * cancelled. The scrollRight flag set by showGoldAnim carries over into resetGoldView, where it
 * triggers a page turn on the activity.
 */
package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.ARUtil;

/**
 * 播放金币音效，显示和隐藏金币移动动画
 * 
 */
public class GoldAnimView {
	
	private ImageView goldImage = null;
	private int goldCenterX = 0;
	private int goldCenterY = 0;
	private int stubCenterX = 0;
	private int stubCenterY = 0;
	private View stubView = null;
	private BaseARActivity activity = null;
	private View rootView = null;
	private int starIconWidth = 0;
	private int goldAnimWidth = 0;
	private int margin3 = 0;
	private int margin22 = 0;
	private boolean scrollRight = false;
	
	public GoldAnimView(BaseARActivity activity, View rootView) {
		this.activity = activity;
		this.rootView = rootView;
		starIconWidth = (int) this.activity.getResources().getDimension(R.dimen.star_icon_width);
		goldAnimWidth = (int) this.activity.getResources().getDimension(R.dimen.gold_anim_width);
		margin3 = (int) this.activity.getResources().getDimension(R.dimen.login_register_3);
		margin22 = (int) this.activity.getResources().getDimension(R.dimen.login_register_22);
		initViews();
	}
	
	/**
	 * 初始化展示界面
	 */
	private void initViews() {
		if (rootView != null) {
			stubView = rootView.findViewById(R.id.iv_stub);
			goldImage = (ImageView) rootView.findViewById(R.id.iv_gold_anim);
			goldImage.setBackgroundResource(R.drawable.translate_anim_1);
			// Posted so the positions are read after the views have been laid out.
			goldImage.post(new Runnable() {
				@Override
				public void run() {
					// Each center adds half the icon size to the view's top-left position.
					stubCenterX = (int) stubView.getX() + starIconWidth / 2;
					stubCenterY = (int) stubView.getY() + starIconWidth / 2;
					goldCenterX = (int) goldImage.getX() + goldAnimWidth / 2;
					goldCenterY = (int) goldImage.getY() + goldAnimWidth / 2;
				}
			});
		}
	}
	
	/**
	 * 移动动画
	 * @param view 移动的view
	 */
	private void startGoldAnim(ImageView view) {
		PropertyValuesHolder moveToHolder;
		PropertyValuesHolder translationXHolder;
		if (activity.isLandscape()) {
			int tempX = 0;
			// In landscape the two coin center values are swapped when needed so goldCenterX is
			// never smaller than goldCenterY.
			if (goldCenterX < goldCenterY) {
				tempX = goldCenterX;
				goldCenterX = goldCenterY;
				goldCenterY = tempX;
			}
			// Landscape moves by fixed amounts: a small left shift, and an upward shift of
			// goldCenterY plus margin22 minus half the coin size.
			translationXHolder = PropertyValuesHolder.ofFloat("translationX", 0, -margin3);
			moveToHolder = PropertyValuesHolder.ofFloat("translationY", 0, -(goldCenterY + margin22 -
                    goldAnimWidth / 2));
		} else {
			int tempX = 0;
			// In portrait the swap goes the other way, so goldCenterX is never larger than
			// goldCenterY.
			if (goldCenterX > goldCenterY) {
				tempX = goldCenterX;
				goldCenterX = goldCenterY;
				goldCenterY = tempX;
			}
			// Portrait moves the coin by the center difference: a stub center of (500, 100) and a
			// coin center of (300, 700) give a shift of (200, -600).
			translationXHolder = PropertyValuesHolder.ofFloat("translationX", 0, stubCenterX - goldCenterX);
			moveToHolder = PropertyValuesHolder.ofFloat("translationY", 0, stubCenterY - goldCenterY);
		}
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, moveToHolder, translationXHolder)
				.setDuration(800);
		ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(view, "rotationY", 0, 360).setDuration(800);
		AnimatorSet animatorSet = new AnimatorSet();
		// The 360-degree spin starts only after the 800 ms move, so the whole sequence takes 1600
		// ms.
		animatorSet.play(rotationAnimator).after(animator);
		animatorSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// The coin becomes visible only when the set starts.
				goldImage.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// End and cancel both reset, so the overlay is hidden even if the animation is cut
				// short.
				resetGoldView();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				resetGoldView();
			}
		});
		animatorSet.start();
	}
	
	/**
	 * 重置ImageView
	 */
	private void resetGoldView() {
		if (rootView != null) {
			goldImage.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) goldImage.getLayoutParams();
			// Gravity goes back to center so the next showGoldAnim starts from the same place.
			params.gravity = Gravity.CENTER;
			goldImage.setLayoutParams(params);
			rootView.setVisibility(View.GONE);
			if (activity != null) {
				activity.stopResourceAudio();
			}
		}
		// Checked outside the root-view test, so a requested page turn still happens without a
		// root view.
		if (scrollRight) {
			activity.toRightScroll();
		}
	}
	
	/**
	 * 展示金币动画
	 * @param scrollRight true 动画结束后向右翻页
	 */
	public void showGoldAnim(boolean scrollRight) {
		this.scrollRight = scrollRight;
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) goldImage.getLayoutParams();
			if (params.gravity != Gravity.CENTER) {
				params.gravity = Gravity.CENTER;
				goldImage.setLayoutParams(params);
			}
			// Sets the first frame before the post; the runnable then swaps in the animation
			// drawable.
			goldImage.setBackgroundResource(R.drawable.translate_anim_1);
			ImageView view = goldImage;
			// Posting lets the visibility and gravity changes take effect before the sound and
			// motion begin.
			view.post(new Runnable() {
				@Override
				public void run() {
					activity.playAudio(R.raw.gold);
					goldImage.setBackgroundResource(R.drawable.animation_scroll_volume);
					startGoldAnim(goldImage);
					ARUtil.getInstance().startAnimation(goldImage);
				}
			});
		}
	}
	
}
