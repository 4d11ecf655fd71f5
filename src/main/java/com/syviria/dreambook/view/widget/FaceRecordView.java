/*
 * Shows a video inside an oval overlay next to a 3D model, with zoom-in and zoom-out animations
 * around it. The constructor reads sizes and loads both animator sets, then wires the TextureView,
 * the mask click and the player's completion to the same stop path. showFaceRecordAt places and
 * zooms the overlay, playVideo prepares and starts the shared MediaPlayer on the Surface made in
 * onSurfaceTextureAvailable, and stopVideo hides everything. The playing flag guards stopVideo so
 * only a started video is stopped, and release frees the player and the Surface.
 */
package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.model.Size;

/**
 * 在3D模型旁展示视频的界面
 * 
 */
public class FaceRecordView implements TextureView.SurfaceTextureListener, View.OnClickListener {
	
	private View rootView = null;
	private TextureView videoView = null;
	private View faceRecordLayout = null;
	/**
	 * True between a successful playVideo and the next stopVideo; stopVideo does nothing while it
	 * is false.
	 */
	private boolean playing = false;
	private Context context = null;
	private int model3dSize = 0;
	private Size size = null;
	private int ovalFaceWidth = 0;
	private int ovalFaceHeight = 0;
	private AnimatorSet zoomInAnimator = null;
	private AnimatorSet zoomOutAnimator = null;
	private MediaPlayer mediaPlayer = null;
	private Surface videoSurface = null;
	private int rotation = 0;
	
	public FaceRecordView(final Context context, View rootView, Size size) {
		this.context = context;
		this.rootView = rootView;
		this.size = size;
		model3dSize = (int) this.context.getResources().getDimension(R.dimen.model_3d_normal);
		ovalFaceWidth = (int) this.context.getResources().getDimension(R.dimen.oval_face_width);
		ovalFaceHeight = (int) this.context.getResources().getDimension(R.dimen.oval_face_height);
		zoomInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.anim.face_record_zoomin);
		zoomOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.anim.face_record_zoomout);
		initViews();
	}
	
	/**
	 * 初始展示界面
	 */
	private void initViews() {
		// Without a root view nothing is created, so mediaPlayer, videoView and faceRecordLayout
		// stay null.
		if (rootView != null) {
			mediaPlayer = new MediaPlayer();
			videoView = (TextureView) rootView.findViewById(R.id.vv_video);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When hosted by BaseARActivity the activity decides how to stop, passing true
					// for a zoom-out; otherwise the overlay is hidden at once without animation.
					if (context instanceof BaseARActivity) {
						((BaseARActivity) context).stopFaceRecordVideoIfNeeded(true);
					} else {
						stopVideo(false);
					}
				}
			});
			videoView.setSurfaceTextureListener(this);
			rootView.findViewById(R.id.iv_mask).setOnClickListener(this);
			faceRecordLayout = rootView.findViewById(R.id.fl_face_record);
			// Both animator sets act on the overlay container, not on the TextureView itself.
			zoomInAnimator.setTarget(faceRecordLayout);
			zoomOutAnimator.setTarget(faceRecordLayout);
		}
	}
	
	/**
	 * 展示界面
	 * @param posX x坐标
	 * @param posY y坐标
	 */
	public void showFaceRecordAt(float posX, float posY) {
		if (faceRecordLayout != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) faceRecordLayout.getLayoutParams();
			// Centers the oval on the model's center: with posX 100, a model size of 200 and an
			// oval width of 120, left is 100 + 100 - 60 = 140.
			int srcLeft = (int) posX + model3dSize / 2 - ovalFaceWidth / 2;
			int srcTop = (int) posY + model3dSize / 2 - ovalFaceHeight / 2;
			int srcRight = (int) posX + model3dSize / 2 + ovalFaceWidth / 2;
			int srcBottom = (int) posY + model3dSize / 2 + ovalFaceHeight / 2;
			params.leftMargin = srcLeft;
			params.topMargin = srcTop;
			// Negative margins are clamped to 0 so the overlay never starts above or to the left
			// of the parent's edge.
			if(srcLeft < 0) params.leftMargin = 0;
			if (srcTop < 0) params.topMargin = 0;
			faceRecordLayout.setLayoutParams(params);
			zoomInAnimator.start();
		}
	}
	
	/**
	 * 播放视频
	 * @param path
	 */
	public void playVideo(String path) {
		if (!TextUtils.isEmpty(path) && videoView != null) {
			// With a single value, the animator runs from the layout's current rotation to the
			// rotation field.
			ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(faceRecordLayout, "rotation", rotation);
			rotationAnimator.start();
			videoView.setVisibility(View.VISIBLE);
			try {
				// reset returns the shared player to its idle state so a new source can be set
				// after an earlier play or stop.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(context, Uri.parse(path), null);
				// prepare blocks until the source is ready, so the video size read below is known.
				mediaPlayer.prepare();
				int width = mediaPlayer.getVideoWidth();
				int height = mediaPlayer.getVideoHeight();
				ViewGroup.LayoutParams params = videoView.getLayoutParams();
				float viewWidth = params.width;
				float viewHeight = params.height;
				// A zero size means the video size is not known, so no scaling is applied.
				if (width != 0 && height != 0) {
					int configOrientation = context.getResources().getConfiguration().orientation;
					if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
						// Scales the height so the view's aspect matches the video: a 300x400 view
						// with a 640x480 video gives 0.75 / 1.333 = 0.5625.
						videoView.setScaleY(viewWidth * 1.0f / viewHeight / (width * 1.0f / height));
					} else {
						// In landscape the width is scaled instead, by the video aspect divided by
						// the view aspect.
						videoView.setScaleX(width * 1.0f / height / (viewWidth * 1.0f / viewHeight));
					}
				}
				mediaPlayer.start();
				playing = true;
			} catch (Exception e) {
				// Any failure while loading hides the whole overlay, and playing stays false.
				Log.e("DreamBook", "FaceRecordView playVideo error.");
				videoView.setVisibility(View.GONE);
				rootView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 停止视频
	 * @param isZoomOut 是否播放缩小动画
	 */
	public void stopVideo(final boolean isZoomOut) {
		if (playing) {
			if (videoView != null) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				videoView.setVisibility(View.GONE);
				playing = false;
			}
			// With zoom-out the root is hidden only when the animation ends or is cancelled;
			// otherwise it is hidden immediately.
			if(isZoomOut){
                zoomOutAnimator.start();
                // Clears the listener from any earlier stop so callbacks do not pile up on the
                // reused animator set.
                zoomOutAnimator.removeAllListeners();
                zoomOutAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    	// Reading stats are recorded only on a completed zoom-out, not on cancel
                    	// or on an immediate hide.
                    	ReadingStatsTracker.getInstance().recordUgcHotReadEnd(6);
                        rootView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        rootView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
			}else{
                rootView.setVisibility(View.GONE);
			}

		}
	}
	
	/**
	 * 释放播放器和视频Surface
	 */
	public void release() {
		if (mediaPlayer != null) {
			// Nulling the references keeps a second release call from releasing them again.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (videoSurface != null) {
			videoSurface.release();
			videoSurface = null;
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.iv_mask:
					// Same stop path as video completion.
					if (context instanceof BaseARActivity) {
						((BaseARActivity) context).stopFaceRecordVideoIfNeeded(true);
					} else {
						stopVideo(false);
					}
					break;
			}
		}
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Wraps the TextureView's texture in a Surface and hands it to the player as its video
		// output.
		videoSurface = new Surface(surface);
		mediaPlayer.setSurface(videoSurface);
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
}
