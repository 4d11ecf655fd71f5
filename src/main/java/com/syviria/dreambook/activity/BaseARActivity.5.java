package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.VideoViewDialog;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public abstract class BaseARActivity extends AppCompatActivity implements
		View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {

	protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
	protected OnLineReadFragment mOnLineReadFragment = null;
	protected OffLineReadFragment mOffLineReadFragment = null;
	protected String mBookPath = null;
	protected Book mBook = null;
	private HashMap<String, String> mResources = null;
	protected int mCurrentMarkerIndex = 0;
	private Dialog mCurrentDialog = null;
	private String mActionID;
	private int mDefaultButtonSize;
	private MXRConstant.BOOK_MODE_TYPE mBookModeType;
	protected MXRConstant.BOOK_TYPE mBookType;
	protected int mMultiViewCount;
	private int mCurrentViewIndex;
	private MXRConstant.RETURN_TYPE mReturnType;
	private boolean mIsLoadMarkerFromTrain;
	private boolean mHasMarkerWithLogo;// 教学内容中是否含有带有图标的页面
	private int mLastX;
	private int mLastY;
	private int mMoveOffset;
	private boolean mIsBackCamera; //是否是后置相机,默认前置
	private String mCaption;
	private View mCurrentUgcView;
	private boolean isCommonModelType;
	
	// 教学内容打点
	private boolean hasClickHot;

	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
		private boolean running = true;

		public void stop() {
			running = false;
		}
		
		public void triggerAutoFocus() {
			// Focus is never requested in offline reading. The call is posted to the UI thread
			// because this runs on the background thread.
			if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mclCamera.getInstance(BaseARActivity.this).autoFocus();
					}
				});
			}
		}

		public boolean isRunning() {
			return this.running;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Loops until stop() clears running: wait 3 s, focus, wait 5 s, so focus is requested
			// at most once every 8 s. An interrupt is only logged and never ends the loop.
			while (running) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Checked again after the first sleep so a stop() during that wait skips the
				// pending focus.
				if (running) {
					triggerAutoFocus();
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	private int mImagePadding;
	private OperaPopup mOperaPopup;
	private boolean mClickedOperaItem;
	private int statisticsType;

	private class PicFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			// The regex needs the escaped dot. The suffix is the text after the last dot:
			// "a.b.png" gives "png", "abc." gives "abc" because trailing empty parts are dropped,
			// and "." gives an empty array.
			String[] name = filename.split("\\.");
			if (name != null && name.length > 0) {
				String suffix = name[name.length - 1];
				return isPicSupport(suffix);
			} else {
				return false;
			}
		}

	}

	public void MsgShowMultiViewButton(final int count) {
		if (count > 0 && mOnLineReadFragment != null) {
			// One more than Unity reports: count 2 gives 3 views. The index shown starts at 1.
			mMultiViewCount = count + 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnLineReadFragment.setMultiViewVisible(true);
					mCurrentViewIndex = 1;
					mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	public void MsgShowNewEggsTemplates(final String name) {
		if (mOnLineReadFragment != null) {
			// The caption is sent first, so Unity has the title before the templates are shown.
			UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
			UnityPlayer.UnitySendMessage("Game", "ShowNewEggsTemplates", name);
		}
	}

	public void MsgShowOperatinView(final boolean isShow) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOnLineReadFragment != null) {
					if (isShow) {
						mOnLineReadFragment.showOperatinView();
					} else {
						mOnLineReadFragment.hideOperatinView();
					}
				}
			}
		});
	}

	public void MsgShowOrCloseUI(final String name) {
		UnityPlayer.UnitySendMessage("NewCourseWareBook", "ShowOrCloseUI", name);
	}

	public void MsgShowPanoLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPanoLoadingDialog();
			}
		});
	}

	public void MsgShowTrainMarkerLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The return type is recorded before either dialog shows. Dabaike cards and
				// curriculum schedules use the model loading dialog.
				mReturnType = MXRConstant.RETURN_TYPE.SHOW_TRAIN_MARKER;
				if (mBookType != MXRConstant.BOOK_TYPE.CARD_DABAIKE
						&& mBookType != MXRConstant.BOOK_TYPE.CURRICULUM_SCHEDULE) {
					showTrainLoadingDialog();
				} else {
					showModelLoadingDialog();
				}

			}
		});
	}

	public void MsgShowVideo(final String videoPath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty path does nothing. Unity is paused and the prior dialog dismissed
				// before mCurrentDialog is replaced, so only one dialog is tracked.
				if (!TextUtils.isEmpty(videoPath)) {
					ARUtil.getInstance().updateOnlineState(
							BaseARActivity.this, mReadType, true);
					pauseUnity();
					resetState();
					dismissCurrentDialog();
					mCurrentDialog = new VideoViewDialog(BaseARActivity.this,
							videoPath, false);
					mCurrentDialog.show();
				}

			}
		});
	}

	public void MsgShowWaterMark() {
		UnityPlayer.UnitySendMessage("Game", "ShowWaterMark", "");
	}

	public void MsgShowWordRecognitionTip() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	public void MsgStopAllAudio() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetState();
			}
		});
	}

	public void MsgStopAllAudioAnimation() {
		UnityPlayer.UnitySendMessage("Game", "StopAllAudioAnimation", "");
	}

	public void MsgSwitchCamera() {//切换前后摄像头
		if (mOnLineReadFragment != null) {
			UnityPlayer.UnitySendMessage("Game", "MsgFrontCameraSwitch", "");
			// The flag flips only when the message is actually sent, so it stays in step with the
			// camera.
			mIsBackCamera = !mIsBackCamera;
		}
	}

	public void MsgSwitchCamera1() {
		if (mOnLineReadFragment != null) {
			UnityPlayer.UnitySendMessage("Game", "MsgWake_Book", "");
		}
	}

	public void MsgTakeScreenshot(final String name) {
		if (mOnLineReadFragment != null) {
			// For the common model type, only the UI is toggled with "0" and no screenshot is
			// requested.
			if(isCommonModelType){
				MsgShowOrCloseUI("0");
			}else{
				UnityPlayer.UnitySendMessage("Game", "PickerImage", name);
				mOnLineReadFragment.getUnityPlayer().a(name);
			}
		}
	}

	public void MsgTellDrawBooksModeMarker(int ret) {
		if (isHandDrawBook()) {
			// Only hand-drawn books record this. 0 means no logo page and any other value means
			// one exists.
			if (ret == 0) {
				mHasMarkerWithLogo = false;
			} else
				mHasMarkerWithLogo = true;
		}
	}

	public void MsgTrainAndLoadBookMarker() {
		// Set before the request so the marker load can be told apart as coming from training.
		mIsLoadMarkerFromTrain = true;
		UnityPlayer.UnitySendMessage("Game", "LoadBookMarker", genPageJsonObject().toString());
	}

	public void MsgUnityHideGroudHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removed only if present, so repeated hide messages are harmless.
				if (mOperaPopup != null
						&& mOperaPopup
								.containsItem(R.drawable.icon_close_ground)) {
					mOperaPopup.removeItem(R.drawable.icon_close_ground);
					mOperaPopup.refresh();
				}
			}
		});
	}

	public void MsgUnityHideGroudShow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The containsItem check keeps the close-ground item from being added
						// twice. A newly created popup gets the item without a refresh and without
						// setting mClickedOperaItem.
						if (mOperaPopup != null
								&& !mOperaPopup
										.containsItem(R.drawable.icon_close_ground)) {
							mOperaPopup.addItem(new OperaItem(
									getResources().getString(
											R.string.close_ground),
									R.drawable.icon_close_ground));
							mOperaPopup.refresh();
							mClickedOperaItem = true;
						} else if (mOperaPopup == null) {
							initOperaPopup();
							mOperaPopup.addItem(new OperaItem(getResources()
									.getString(R.string.close_ground),
									R.drawable.icon_close_ground));
						}
					}
				});
			}
		});
	}

	public void MsgWhenSwitchOfflineToOnLine() {
		UnityPlayer.UnitySendMessage("Game", "WhenSwitchOfflineToOnLine", "");
	}

	public void MsgWhenSwitchOnLineToOffline() {
		UnityPlayer.UnitySendMessage("Game", "WhenSwitchOnLineToOffline", "");
	}

	public void MsgWordRecognitionToOffline(final int markerIndex) {
		// A negative index is ignored and the read mode stays as it is.
		if (markerIndex >= 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCurrentMarkerIndex = markerIndex;
					mReadType = MXRConstant.READ_TYPE.OFFLINE;
					setTabSelection();
				}
			});
		}
	}

	public void addCustomButton(String pageID, int index) {
		if (mOffLineReadFragment != null) {
			mOffLineReadFragment.addCustomButton(pageID, index);
		}
	}


	public void addReadTime() {
		if (mCurrentUgcView != null) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void addView(final Button3D button) {
		if (button != null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.ugc_layout, null);
			ImageView ugcImageView = (ImageView) view
					.findViewById(R.id.ugc_image);
			ugcImageView.setTag(R.id.tag_parent, view);// 记录按钮的父节点View
			// Square default size. It is replaced only for NEW_BOOK buttons whose bitmap loaded.
			Size size = new Size(mDefaultButtonSize, mDefaultButtonSize);
			if (!button.isCustom() && mResources != null) {
				String bitmapPath = mResources.get(button.getImageID());
				if (!TextUtils.isEmpty(bitmapPath)) {
					Bitmap bitmap = ARUtil.getInstance().loadBitmap(
							bitmapPath);
					if (bitmap != null) {
						ugcImageView.setImageBitmap(bitmap);
						if (mBookModeType == MXRConstant.BOOK_MODE_TYPE.NEW_BOOK) {
							size = getButtonSizeForNewBook(new Size(bitmap
									.getWidth(), bitmap.getHeight()), button
									.getScale());
						}
					} else {
						setUnknowImage(ugcImageView, button);
					}
				} else {
					setUnknowImage(ugcImageView, button);
				}
				// Padding is applied only to buttons with no animation types.
				if (button.getAnimationTypes() == 0) {
					ugcImageView.setPadding(mImagePadding, mImagePadding,
							mImagePadding, mImagePadding);
				}
				ugcImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (button.isCustom()) {
				// The DIY default image appears only while the book is not owned.
				if (button.isDiyDefault() && !BookPackager.isOwnedBook(this, mBook)) { //是DIY默认按钮且不是购买的书才添加此图
					setDIYDefaultImage(button.getActionType(), ugcImageView);
				} else {
					setCustomImage(button.getActionType(), ugcImageView);
				}
			} else {
				ugcImageView.setBackgroundResource(R.drawable.select_btn_default_audio);
			}

			ugcImageView.setTag(button);
			if (isCardOfflineExceptBaike()) {
				if (button.isCustom()) {
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickImageView(button, v);
						}
					});
				} else {
					// Non-custom buttons on offline cards other than Baike use touch handling, so
					// one view handles both taps and page swipes.
					ugcImageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mLastX = (int) event.getRawX();
								mLastY = (int) event.getRawY();
								break;
							case MotionEvent.ACTION_UP:
								int nextX = (int) event.getRawX();
								int nextY = (int) event.getRawY();
								int dx = nextX - mLastX;
								int dy = nextY - mLastY;
								// A tap is a release within mMoveOffset on both axes. With offset
								// 10, dx 4 and dy -6 is a click.
								if (Math.abs(dx) <= mMoveOffset
										&& Math.abs(dy) <= mMoveOffset) {
									// 单击
									clickImageView(button, v);
								} else if (dy > mMoveOffset) {
									// 下滑
									if (dx > 0) {
										// 上一页
										if (mOffLineReadFragment != null) {
											mOffLineReadFragment.flipPrevious();
										}
									} else {
										// 下一页
										if (mOffLineReadFragment != null) {
											mOffLineReadFragment.flipNext();
										}
									}
								} else if (dx > mMoveOffset) {
									// 右滑
									if (mOffLineReadFragment != null) {
										mOffLineReadFragment.flipPrevious();
									}
								} else {
									// 左滑
									if (mOffLineReadFragment != null) {
										mOffLineReadFragment.flipNext();
									}
								}
								break;
							}
							// Returning true consumes every event, so this view never sees a click
							// event and a tap is handled only above.
							return true;
						}
					});
				}
			} else {
				Marker marker = getMarkerByIndex(mCurrentMarkerIndex);
				String resourceFolderPath = mBookPath + "/"
						+ marker.getFolderName();
				BookInfoStore bookInfoStore = new BookInfoStore();
				// For book type "0", buttons whose marker folder is missing are greyed and only
				// show a toast. Comment and website actions are exempt from this.
				if (mBook.getBookType().equals("0")
						&& button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT
						&& button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE
						&& !FileUtils.fileExists(resourceFolderPath)) {
					ColorMatrix colorMatrix = new ColorMatrix();
					// Saturation 0 renders the icon in grayscale.
					colorMatrix.setSaturation(0);
					// 设置灰色
					ugcImageView.setColorFilter(new ColorMatrixColorFilter(
							colorMatrix));
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(BaseARActivity.this,
									R.string.loading_resource,
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					ugcImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickImageView(button, v);
						}
					});
				}
			}
			// The view is attached only in offline reading with the offline fragment present.
			// Otherwise it is built and dropped.
			if (mReadType == MXRConstant.READ_TYPE.OFFLINE
					&& mOffLineReadFragment != null) {
				mOffLineReadFragment.addButtonView(button, ugcImageView, size);
			}

		}
	}

	

	/**
	 * True only when the marker, page, course ID, read-through audio and audio ID all resolve and
	 * the file exists on disk.
	 */
	public boolean canCallReadThrough(Marker marker) {
		if (marker != null && marker.getPage() != null) {
			String courseID = marker.getPage().getCourseID();
			if (!TextUtils.isEmpty(courseID)) {
				ReadThroughAudio readThroughAudio = BookParser
						.getInstance()
						.getReadThroughAudios()
						.get(courseID);
				if (readThroughAudio != null && !TextUtils.isEmpty(readThroughAudio.getAudioID())) {
					String audioPath = BookParser.getInstance()
							.getResourcePaths().get(
									readThroughAudio.getAudioID());
					return FileUtils.fileExists(audioPath);
				}
			}
		}
		return false;
	}

	protected void changeContentView(String marker){
		
	}
	
	protected void changeReadPercent(String uniqueID, final boolean isPlayFinished){
		if(!TextUtils.isEmpty(uniqueID)){
			// Set for any non-empty ID, whether or not the hot point update succeeds.
			hasClickHot = true;
			ARUtil.getInstance().markHotPointRead(this, mBook.getGUID(), uniqueID);
			boolean changeStatusSuccessful = ARUtil.getInstance().updateHotPoint(this, mBook.getGUID(), uniqueID, isPlayFinished);
			// Stars are refreshed on the UI thread only after a successful status change.
			if(changeStatusSuccessful){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setStarState();
					}
				});
			}

		}
	}


	public void clickCustomButton3D(Button3D button, View ugcView3D) {
		if (button != null && ugcView3D != null) {
			// Reset on every click.
			statisticsType = 0;
			switch (button.getActionType()) {
			case DE_ACTION_AUDIO:
				setCurrentAudioView((ImageView) ugcView3D);
				// The last argument identifies the content kind: 2 audio, 3 video, 4 image, 5
				// website, 6 face record. Comments are not tracked.
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 2);
				// Same ownership rule as the DIY default icon.
				if(button.isDiyDefault() && !BookPackager.isOwnedBook(this, mBook)){
					setAudioType(MXRConstant.AUDIO_TYPE.DIY_DEFAULT);
				}else{
					setAudioType(MXRConstant.AUDIO_TYPE.CUSTOM);
				}
				playAudio(button.getUrl(), button.getID());
				break;
			case DE_ACTION_2D_IMAGE:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 4);
				showImage(button.getUrl());
				break;
			case DE_ACTION_WEBSITE:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 5);
				showWebsite(button.getUrl());
				break;
			case DE_ACTION_2D_VIDEO:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 3);
				showVideo(button.getUrl());
				break;
			case DE_ACTION_FACE_RECORD:
				ReadingStatsTracker.getInstance().startUgcHotRead(
						mBook.getGUID(), mActionID, 6);
				playFaceRecordVideo(ugcView3D, button.getUrl());
				break;
			case DE_ACTION_COMMENT:
				mOffLineReadFragment.showComment(ugcView3D, button.getUrl());
				break;
			default:
				break;
			}
		}
	}

}
