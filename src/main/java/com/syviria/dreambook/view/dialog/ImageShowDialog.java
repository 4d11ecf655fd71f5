/*
 * Shows a full-screen pager of local files taken from the "image_url" argument list. Each path
 * ending in ".mp4" becomes a video page with a preview frame and a play control, and every other
 * path becomes a zoomable photo page. onCreateView builds one VideoPhotoView per path in the same
 * order as imagePaths, and deletion removes the same index from both lists so they stay aligned.
 * Page changes, the floating play button, completion listeners and delete confirmation all share
 * the paused, currentIndex and playPosition fields. On dismissal the players are released and the
 * host is notified.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.ViewPagerAdapter;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.view.widget.VideoPhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageShowDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
		uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	private ViewPager viewPager;
	private ImageView backView, guideView, shareView, deleteView, videoStopView;
	private TextView pageNumber;
	private List<String> imagePaths;
	private Context context;
	private int currentPage;
	private ViewPagerAdapter adapter;
	private List<VideoPhotoView> photoViews;
	/**
	 * Whether the toolbar and bottom bar are shown; both are always flipped together.
	 */
	private boolean toolbarVisible = true;
	private RelativeLayout bottomBar;
	private Toolbar toolbar;
	private AppCompatActivity activity;
	private DismissCallback dismissCallback;
	/**
	 * Time of the last accepted click, used by onClick to drop clicks that arrive within 800 ms of
	 * it.
	 */
	private long lastClickTime;
	/**
	 * True while the current video is not playing; while it is false the pager swallows every
	 * touch, so the user cannot swipe away from a playing video.
	 */
	private boolean paused = true;
	private VideoPhotoView currentView;
	/**
	 * Index of the page last reported by onPageSelected; it starts at 0, matching the initial
	 * setCurrentItem(0).
	 */
	private int currentIndex;
	private int playPosition;
	private SharedPreferences prefs;
	/**
	 * Lets the host react once the dialog is gone; onDismiss calls it after the media players are
	 * released.
	 */
	public interface DismissCallback {
		public void onDismissed();
	}

	/**
	 * 暂停某页视频
	 * 
	 * @param index
	 */
	private void pauseVideoAt(int index) {
		// Out-of-range indexes are ignored, so onPageSelected can pass position + 1 and position -
		// 1 at the first and last page without its own bounds checks.
		if (index >= 0 && index < imagePaths.size()) {
			currentView = photoViews.get(index);
			// Only video pages are paused; image pages are left as they are.
			if (imagePaths.get(index).endsWith(".mp4")) {
				playPosition = 0;
				currentView.pausePlayback();
			}
		}
	}

	/**
	 * 初始化Toolbar
	 */
	private void initToolbar(View view) {
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		// The toolbar becomes the host activity's action bar, so onAttach must already have set
		// activity; title, up arrow and navigation icon are then cleared so only the layout's own
		// controls show.
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		toolbar.setTitle(null);
		toolbar.setNavigationIcon(null);
	}

	private boolean getPrefBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * 读取bundle中存的图片地址
	 */
	private void readArguments() {
		imagePaths = new ArrayList<>();
		// Starts empty and is filled in onCreateView, one view per path, in the same order as
		// imagePaths.
		photoViews = new ArrayList<>();
		Bundle args = getArguments();
		imagePaths = args.getStringArrayList("image_url");
	}

	/**
	 * 绑定点击事件
	 */
	private void bindClicks() {
		shareView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		backView.setOnClickListener(this);
		videoStopView.setOnClickListener(this);
	}

	/**
	 * 删除当前图片
	 */
	private void deleteCurrent() {
		// The page to delete is read from the pager itself, not from currentIndex.
		int position = viewPager.getCurrentItem();
		String imagePath = imagePaths.get(position);
		// An empty path skips the whole deletion, leaving both lists and the pager unchanged.
		if (!TextUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			if (file.exists()) {
				file.delete();
			}
			// Both lists lose the same index, which keeps each view paired with its path for the
			// adapter.
			imagePaths.remove(position);
			photoViews.remove(position);
			if (imagePaths.size() > 0) {
				adapter.notifyDataSetChanged();
				// Picks the page to show next. With 3 pages and position 2 deleted, 2 > 1, so it
				// moves to the new last page 1; deleting position 0 stays on 0; deleting position
				// 1 of 3 moves back to 0.
				int newSelectPosition = 0;
				if (position > photoViews.size() - 1) {
					newSelectPosition = photoViews.size() - 1;
				} else if (position == 0) {
					newSelectPosition = 0;
				} else {
					newSelectPosition = position - 1;
				}
				viewPager.setCurrentItem(newSelectPosition);
				// The floating button is hidden, and if the page now shown is a video, its start
				// overlay and preview frame are shown again so it looks unplayed.
				hidePlayButton();
				if (imagePaths.get(newSelectPosition).endsWith(".mp4")) {
					photoViews.get(newSelectPosition).getmMainStartView()
							.setVisibility(View.VISIBLE);
					photoViews.get(newSelectPosition).getmTopView()
							.setVisibility(View.VISIBLE);
				}
				pageNumber.setText((viewPager.getCurrentItem() + 1) + "/"
						+ imagePaths.size());
			} else {
				// Deleting the only remaining item closes the dialog, which goes through
				// onDismiss.
				dismiss();
			}
		}
	}

	/**
	 * 确认删除
	 */
	private void confirmDelete() {
		// Asks before deleting. On confirm, the current page's playback is stopped and the play
		// state is reset before deleteCurrent removes the page. On cancel, only the prompt closes.
		DialogFactory.buildDefaultDialog(context).getBuilder()
				.content(R.string.str_delete_content2)
				.positiveText(R.string.str_delete_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						photoViews.get(currentIndex).stopPlayback();
						paused = true;
						playPosition = 0;
						hidePlayButton();
						deleteCurrent();
					}
				}).negativeText(R.string.str_delete_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 播放或暂停多媒体
	 */
	private void toggleVideo() {
		// Flips the page at currentIndex between playing and paused and swaps the button icon
		// between stop_now and start_play. The preview frame (top view) is hidden while playing so
		// the video shows through, and it is restored on pause.
		if (paused) {
			paused = false;
			photoViews.get(currentIndex).getmMediaPlayer().start();

			videoStopView.setImageResource(R.drawable.stop_now);
			videoStopView.setVisibility(View.VISIBLE);
			photoViews.get(currentIndex).getmTopView().setVisibility(View.GONE);
		} else {
			paused = true;
			photoViews.get(currentIndex).getmMediaPlayer().pause();

			videoStopView.setImageResource(R.drawable.start_play);
			videoStopView.setVisibility(View.VISIBLE);
			photoViews.get(currentIndex).getmTopView()
					.setVisibility(View.VISIBLE);
		}
	}

	/** 释放播放器 */
	private void releaseMediaPlayer() {
		// The current page's player is paused and stopped before it is released; every other
		// page's player is released directly. The size check skips the current page when every
		// item has been deleted.
		if (imagePaths.size() > 0 && null != photoViews.get(currentIndex)
				&& null != photoViews.get(currentIndex).getmMediaPlayer()) {
			photoViews.get(currentIndex).getmMediaPlayer().pause();
			photoViews.get(currentIndex).getmMediaPlayer().stop();
			photoViews.get(currentIndex).getmMediaPlayer().release();
			photoViews.get(currentIndex).getmMediaPlayer();
		}
		for (int i = 0; i < photoViews.size(); i++) {
			if (i != currentIndex && null != photoViews.get(i)
					&& null != photoViews.get(i).getmMediaPlayer()) {
				photoViews.get(i).getmMediaPlayer().release();
			}
		}
	}

	/**
	 * Always starts the current page's video, unlike toggleVideo, which checks paused first; it
	 * also hides the start overlay and the preview frame.
	 */
	public void playCurrentVideo() {
		paused = false;
		photoViews.get(currentIndex).getmMediaPlayer().start();
		videoStopView.setImageResource(R.drawable.stop_now);
		videoStopView.setVisibility(View.VISIBLE);
		photoViews.get(currentIndex).getmMainStartView().setVisibility(View.GONE);
		photoViews.get(currentIndex).getmTopView().setVisibility(View.GONE);
	}

	public void setCompletionListener(MediaPlayer player) {
		// Same handling as the listener installed in onCreateView: when playback ends, the player
		// rewinds to 0, the state becomes paused and the button shows start_play so the video can
		// be replayed.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				paused = true;
				mp.seekTo(0);
				playPosition = 0;
				videoStopView.setImageResource(R.drawable.start_play);
				videoStopView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {

		// A single tap on a photo toggles both bars, exactly as toggleToolbar does.
		if (toolbarVisible) {
			toolbar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			toolbarVisible = false;
		} else {
			toolbar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			toolbarVisible = true;
		}
	}

	public void setDismissCallback(DismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	/**
	 * 切换Toolbar显示
	 */
	public void toggleToolbar() {
		if (toolbarVisible) {
			toolbar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			toolbarVisible = false;
		} else {
			toolbar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			toolbarVisible = true;
		}
	}

	public void showPlayButton() {
		// Acts only once the page's start overlay is gone, for example after playCurrentVideo hid
		// it; then the floating button returns with the start_play icon.
		if (photoViews.get(currentIndex).getmMainStartView().getVisibility() == View.GONE) {
			videoStopView.setVisibility(View.VISIBLE);
			videoStopView.setImageResource(R.drawable.start_play);
			photoViews.get(currentIndex).getmTopView().setVisibility(View.GONE);
		}
	}

	public void hidePlayButton() {
		videoStopView.setVisibility(View.GONE);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an AppCompatActivity or the cast throws ClassCastException; initToolbar
		// and onDismiss both use it.
		this.context = activity;
		this.activity = (AppCompatActivity) activity;
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Resets play state for the newly selected page. Video pages show their start overlay and
		// preview frame, image pages hide them, and the neighbours on both sides are paused so a
		// video that was scrolled away from stops.
		currentIndex = position;
		playPosition = 0;
		paused = true;
		hidePlayButton();
		currentView = photoViews.get(position);
		if (imagePaths.get(currentIndex).endsWith(".mp4")) {
			currentView.getmMainStartView().setVisibility(View.VISIBLE);
			currentView.getmTopView().setVisibility(View.VISIBLE);
		} else {
			currentView.getmMainStartView().setVisibility(View.GONE);
			currentView.getmTopView().setVisibility(View.GONE);
		}

		pauseVideoAt(position + 1);
		pauseVideoAt(position - 1);
		pageNumber
				.setText((viewPager.getCurrentItem() + 1) + "/" + imagePaths.size());
	}

	@Override
	public void onClick(View view) {
		// Clicks that come less than 800 ms after the last accepted one are dropped; for example,
		// a second tap 500 ms later returns here without acting.
		long dur = System.currentTimeMillis() - lastClickTime;
		if (dur >= 800L) {
			lastClickTime = System.currentTimeMillis();
		} else {
			return;
		}
		if (view != null) {
			switch (view.getId()) {
			case R.id.iv_dialog_share_main:
				// share
				int currentIndex = viewPager.getCurrentItem();
				String path = imagePaths.get(currentIndex);
				// Sharing only happens in a BaseARActivity host; it passes type 2 for ".mp4" paths
				// and 1 for anything else.
				if(context instanceof BaseARActivity){
					if(path.endsWith(".mp4")){
						((BaseARActivity) context).goCustomShareSDKActivity(2, path);
					}else{
						((BaseARActivity) context).goCustomShareSDKActivity(1, path);
					}
				}
				break;
			case R.id.iv_dialog_delete_main:
				confirmDelete();
				break;
			case R.id.video_stop_view:
				toggleVideo();
				break;
			case R.id.iv_back:
				dismiss();
				break;
			case R.id.iv_guide:
				guideView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses a black fullscreen theme with no title bar, so the pager fills the screen.
		setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		readArguments();

		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_show_image, null);
		guideView = (ImageView) view.findViewById(R.id.iv_guide);
		guideView.setOnClickListener(this);
		// The guide overlay is shown only on the first opening. The flag is written as soon as the
		// guide is shown, so every later opening hides it.
		prefs = context.getSharedPreferences("share_guide", Context.MODE_PRIVATE);
		if (getPrefBoolean("isShowGuide")) {//已经使用指引过
			guideView.setVisibility(View.GONE);
		} else {//还没提示过
			guideView.setVisibility(View.VISIBLE);
			prefs.edit().putBoolean("isShowGuide", true).commit();
		}
		viewPager = (ViewPager) view.findViewById(R.id.iv_viewPager);
		pageNumber = (TextView) view.findViewById(R.id.tv_number);
		shareView = (ImageView) view.findViewById(R.id.iv_dialog_share_main);
		deleteView = (ImageView) view.findViewById(R.id.iv_dialog_delete_main);
		backView = (ImageView) view.findViewById(R.id.iv_back);
		videoStopView = (ImageView) view.findViewById(R.id.video_stop_view);
		bottomBar = (RelativeLayout) view
				.findViewById(R.id.rl_shareAnddelete_bottom);
		initToolbar(view);
		bindClicks();

		// Builds one page per path; each page is tagged with its index.
		if (imagePaths.size() > 0) {
			for (int i = 0; i < imagePaths.size(); i++) {

				VideoPhotoView imageView;

				if (imagePaths.get(i).endsWith(".mp4")) {
					Uri uri = Uri.parse(imagePaths.get(i));

					imageView = new VideoPhotoView(context, this, uri);
					imageView.setmUri(uri);
					// Video pages keep the video surface invisible and show the start overlay
					// until playback begins.
					imageView.getmSurfaceView().setVisibility(View.INVISIBLE);
					imageView.getmMainStartView().setVisibility(View.VISIBLE);
					imageView.getmMediaPlayer().setOnCompletionListener(
							new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									paused = true;
									mp.seekTo(0);
									playPosition = 0;
									videoStopView
											.setImageResource(R.drawable.start_play);
									videoStopView.setVisibility(View.VISIBLE);
								}
							});
					// 提取视频的一帧作为预览
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					media.setDataSource(imagePaths.get(i));
					Bitmap bitmap = media.getFrameAtTime();
					try {
						media.release();
					} catch (Exception e) {
					}
					imageView.getmTopView().setImageBitmap(bitmap);

				} else {
					imageView = new VideoPhotoView(context, this);
				}

				photoViews.add(imageView);

				if (imagePaths.get(i).endsWith(".mp4")) {
					imageView.getmPhotoView().setVisibility(View.GONE);
				} else {
					imageView.getmSurfaceView().setVisibility(View.GONE);
					PhotoView photoView = imageView.getmPhotoView();
					photoView.setVisibility(View.VISIBLE);
					// Photos fill the page with center crop rather than being letterboxed.
					photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}

				imageView.setTag(i);
			}
		}

		adapter = new ViewPagerAdapter(context, photoViews, imagePaths);
		viewPager.setAdapter(adapter);
		adapter.setPhotoTapListener(this);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
		// Returning true consumes the touch, so swiping is blocked only while a video plays.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!paused) {
					return true;
				} else {
					return false;
				}

			}
		});

		currentPage = viewPager.getCurrentItem();
		pageNumber.setText((currentPage + 1) + "/" + imagePaths.size());
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Players are released before the host is told, so the callback never runs while a page's
		// player is still active.
		releaseMediaPlayer();
		if (dismissCallback != null) {
			dismissCallback.onDismissed();
		}
		// Puts the host window back into fullscreen after the dialog's window goes away.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the dialog comes back and the current player is not playing, a video page shows the
		// play button again and is marked paused.
		MediaPlayer player = photoViews.get(currentIndex).getmMediaPlayer();
		if (player == null || !player.isPlaying()) {
			hidePlayButton();
			if (imagePaths.get(currentIndex).endsWith(".mp4")) {
				showPlayButton();
				paused = true;
				playPosition = photoViews.get(currentIndex).getCurrentPosition();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
