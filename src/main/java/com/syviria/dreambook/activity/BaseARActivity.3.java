package com.syviria.dreambook.activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.MXRConstant.ACTION_TYPE;
import com.syviria.dreambook.constant.MXRConstant.BOOK_TYPE;
import com.syviria.dreambook.constant.MXRConstant.IMAGE_ANIM_TYPE;
import com.syviria.dreambook.constant.MXRConstant.READ_TYPE;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.TrainLoadingDialog;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base screen for AR reading. It switches between an online fragment (Unity camera view) and an
 * offline fragment according to mReadType, and handles calls coming from the Unity side through
 * the Msg* methods.
 */
public abstract class BaseARActivity extends AppCompatActivity implements
		View.OnClickListener,  ARInterface, OperaPopup.OperaItemClickListener {
	protected READ_TYPE mReadType = READ_TYPE.OFFLINE;//是线上还是线下阅读。绘本和涂色均需区分在线与离线
	/**
	 * 离线界面、在线界面和涂色界面都会有返回时的操作，故抽象为OriginalReadType方便区分
	 */
	public READ_TYPE mOriginalReadType = READ_TYPE.OFFLINE;
	protected OnLineReadFragment mOnLineReadFragment = null;
	protected OffLineReadFragment mOffLineReadFragment = null;
	protected List<CustomBitmap> mPhotos = null;//DIY图片集合
	protected ArrayList<Marker> mMarkers = null;// 所有的marker
	protected String mBookPath = null;
	protected Book mBook = null;
	private Dialog mCurrentDialog = null;

	private boolean canShakeActionInvoke;
	protected View mRootView;
	protected MXRConstant.BOOK_TYPE mBookType;
	private BookActivation mBookActivation;
	private String mResourceParentPath;
	private BookInfoStore mMxrFileListManager;
	private Timer mTimer;
	/**
	 * 锁页的 序号
	 * */
	protected int mLockedPageIndex;
	private IMAGE_ANIM_TYPE mImageAnimType;
	private int statisticsType;// 用于统计点击来源，0是正常点击
	private ReceiveColorEggListener mReceiveColorEggListener;
	public boolean has360SceneAction;

	private Handler mHandler;

	private boolean isCommonModelType;

	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
		private boolean running = true;

		@Override
		protected Void doInBackground(Void... params) {
			return runFocusLoop(params);
		}

		/**
		 * Each pass sleeps 3 s, focuses, then sleeps 5 s, so focus fires about every 8 s. running
		 * is checked again after the first sleep, so a stop() during that wait skips the focus. An
		 * interrupt only cuts a sleep short and never ends the loop.
		 */
		protected Void runFocusLoop(Void... params) {
			while (running) {
				try {
					Thread.sleep(3000); // wait 3 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (running) {
					triggerAutoFocus();
				}
				try {
					Thread.sleep(5000); // wait 5 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public void stop() {
			running = false;
		}

		/**
		 * Offline reading shows no camera, so nothing is focused. autoFocus is posted to the UI
		 * thread because this runs on the task's background thread.
		 */
		public void triggerAutoFocus() {
			if (mReadType != READ_TYPE.OFFLINE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mclCamera.getInstance(BaseARActivity.this)
								.autoFocus();
					}
				});
			}
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * 过滤图片格式
	 * 
	 */
	private class PicFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			boolean acceptFlag = false;
			// The type is the text after the last dot. "a.png" gives "png"; a name with no dot is
			// checked whole; "." splits to an empty array and is rejected.
			String[] tmpStr = filename.split("\\.");
			if (tmpStr != null && tmpStr.length > 0) {
				String tmpType = tmpStr[tmpStr.length - 1];
				acceptFlag = isPicSupport(tmpType);
			}
			return acceptFlag;
		}
	}

	/**
	 * 处理选取的本地图片：更换封面或添加DIY页。
	 */
	private void responseFromLocalPicture(Uri uriData) {
		if (uriData != null) {

			String filePath = ARUtil.getInstance().getRealPathFromUri(this,
					uriData);
			if (TextUtils.isEmpty(filePath)) {

				showToastDialog(getString(R.string.resource_path_not_found));
				return;
			}
			// The suffix test is case-sensitive and does not need a dot. The copy is named with
			// the current millis plus an extension, for example 1234567890123.jpg.
			if (filePath.endsWith("jpg") || filePath.endsWith("png")
					|| filePath.endsWith("jpeg")) {
				String type = filePath.endsWith("jpg") ? ".jpg" : ".png";
				type = System.currentTimeMillis() + type;
				String dstPath = null;
				// The destination folder depends on mImageAnimType. It must be set before the
				// picture comes back.
				if (mImageAnimType == IMAGE_ANIM_TYPE.ADD_DIY) {
					dstPath = getBookPath() + MXRConstant.MARKERS_NAME
							+ File.separator + type;
				} else if (mImageAnimType == IMAGE_ANIM_TYPE.ADD_IMAGE) {
					dstPath = mResourceParentPath + type;
				} else {
					dstPath = ARUtil.getInstance().getCustomMarkerDir(
							mBookPath)
							+ type;
				}
				// Any failure, including the copy itself, is only logged. The user gets no
				// message, and a file already copied stays in place.
				try {
					FileUtils.copyFile(filePath, dstPath);
					switch (mImageAnimType) {
					case CHANGE_MARKER:
						// The blur path is set before cropping. clipImage is the fallback when the
						// system crop is not available.
						if (mOffLineReadFragment != null) {
							mOffLineReadFragment.setBlurImagePath(dstPath);
						}
						boolean supported = ARUtil.getInstance()
								.cropImageIfSupported(this, Uri.fromFile(new File(dstPath)));
						if (!supported) {
							clipImage(dstPath);
						}
						break;
					case ADD_IMAGE:
						break;
					case ADD_DIY:
						String classifyPath = getBookPath() + MXRConstant.MARKER_CONFIG_PATH;
						// Only a DIY offline fragment takes added pages. Otherwise the copied file
						// is left unused.
						if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment) {
							boolean cancelHidden = ((DIYBookOffLineReadFragment) mOffLineReadFragment)
									.cancelHideTimer();
							// When cancelHideTimer returns true, a new page is inserted after the
							// current one; otherwise the current page image is replaced. The JSON
							// is updated before getTotalAddedNum so the count includes this page.
							// The image is clipped before the thumbnail is decoded so the
							// thumbnail matches the stored file.
							if (cancelHidden) {
								// 更新JSON page
								BookJsonStore.getInstance().addPageMarker(classifyPath, dstPath,
										mOffLineReadFragment.getCurrentIndex() + 1);
								int totalNum = BookJsonStore.getInstance().getTotalAddedNum(
										classifyPath);
								//更新首页布局
								clipImageBySize(dstPath);
								Bitmap smallBitmap = ARUtil.getInstance().decodeSmallBitmap(dstPath);
								CustomBitmap customBitmap = new CustomBitmap(
										mOffLineReadFragment.getCurrentIndex() + 1, String.valueOf(totalNum), smallBitmap);
								mPhotos.add(customBitmap);
								setPageMarkers();
								// 更新 阅读Adapter
								((DIYBookOffLineReadFragment) mOffLineReadFragment).addPage(customBitmap);
							} else {
								// 返回更新
								clipImageBySize(dstPath);
								((DIYBookOffLineReadFragment) mOffLineReadFragment).updatePageImage(
										classifyPath, dstPath, false);
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("DreamBook", "onActivityResult Exception3 error.");
				}
			} else {
				showToastDialog(getResources().getString(R.string.choose_picture));
			}

		}
	}

	/**
	 * 重置 notTip 提示标记
	 */
	private void saveSharedPreferences() {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously.
		SharedPreferences settings = this.getSharedPreferences("ecnu", 0);
		SharedPreferences.Editor sharedata = settings.edit();
		if (sharedata != null) {
			sharedata.putBoolean("notTip", false);
			sharedata.commit();
		}
	}


	/**
	 * 根据绘本类型设置 mBookType 与 mReadType
	 * 
	 */

	private void setBookType() {
		mMxrFileListManager = new BookInfoStore();
		// Book type codes: "1" hand-drawn, "4" colour egg, "103" card encyclopedia, "106"
		// curriculum schedule (all online); "5" and "200" are offline. An activation state of 0
		// means active. Without an activation record the book counts as inactive until
		// checkBookActivatedState runs.
		if (("1").equals(mBook.getBookType())) {// 1手绘
			if (mBookActivation != null) {
				int activatState = mBookActivation.getActivatState();
				if (activatState == 0) {
					mBookType = BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
				} else {
					mBookType = BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
				}
			} else {
				mBookType = BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
				checkBookActivatedState();
			}
			mReadType = READ_TYPE.ONLINE;
		} else if (("4").equals(mBook.getBookType())) {// 4彩蛋
			mBookType = BOOK_TYPE.COLOR_EGG_BOOK;
			mReadType = READ_TYPE.ONLINE;
		} else if (("5").equals(mBook.getBookType())) {
			mBookType = BOOK_TYPE.NORMAL_BOOK;
			mReadType = READ_TYPE.OFFLINE;
		} else if (("103").equals(mBook.getBookType())) {// 103是卡牌百科版
			mBookType = BOOK_TYPE.CARD_DABAIKE;
			mReadType = READ_TYPE.ONLINE;
		}else if (("106").equals(mBook.getBookType())) {// 106是课程表
			mBookType = BOOK_TYPE.CURRICULUM_SCHEDULE;
			mReadType = READ_TYPE.ONLINE;
		} else if (("200").equals(mBook.getBookType())) {
			mBookType = BOOK_TYPE.DIY_BOOK;
			mReadType = READ_TYPE.OFFLINE;
		} else {// 普通绘本
			mBookType = BOOK_TYPE.NORMAL_BOOK;

			switch (mMxrFileListManager.getReadType(mBook)) {
			case OFFLINE:
				mReadType = READ_TYPE.OFFLINE;
				break;
			case ONLINE:
				mReadType = READ_TYPE.ONLINE;
				break;
			case UN_KOWN:
				// When the stored read type is unknown, only press ID "1" reads online.
				if (!("1").equals(mBook.getPressID())) {
					mReadType = READ_TYPE.OFFLINE;
				} else {
					mReadType = READ_TYPE.ONLINE;
				}
				break;
			default:
				break;
			}

		}
		// Copied last so the back handling can return to the mode chosen here, even after
		// mReadType changes later.
		mOriginalReadType = mReadType;
	}

	/**
	 * 自定义交互类型设置按钮图片
	 * @param type
	 * @param imgButton
	 */
	private void setCustomImage(ACTION_TYPE type, ImageView imgButton) {
		switch (type) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_link);
			break;
		case DE_ACTION_FACE_RECORD:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_face_record);
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_comment);
			break;
		case DE_ACTION_3D_MODEL:
		case DE_ACTION_3D_BUTTON:
		case UN_KNOW:
			imgButton.setBackgroundResource(R.drawable.select_btn_custom_audio);
			break;
		default:
			break;
		}
	}
	
	/**
	 * DIY 默认图片
	 */
	private void setDIYDefaultImage(ACTION_TYPE type, ImageView imgButton) {
		switch (type) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setImageResource(R.drawable.select_btn_default_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_link);
			break;
		case DE_ACTION_FACE_RECORD:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_face_record);
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_comment);
			break;
		case DE_ACTION_3D_MODEL:
		case DE_ACTION_3D_BUTTON:
		case UN_KNOW:
			imgButton.setBackgroundResource(R.drawable.btn_default_audio);
			break;
		default:
			break;
		}
	}
	
	private void setIsContinueReading(boolean isDeletable) {
		if (mReadType == READ_TYPE.OFFLINE) {
			if (mOffLineReadFragment != null) {
				if (mOffLineReadFragment instanceof NormalBookOffLineReadFragment) {
					NormalBookOffLineReadFragment fragment = (NormalBookOffLineReadFragment) mOffLineReadFragment;
					fragment.setContinueReading(isDeletable);
				}
			}
		}

	}

	/**
	 * 锁定页获取
	 */
	private void setLockPageIndex() {
		// DIY books, activated books and active hand-drawn books have no locked page. In all other
		// cases the lock needs a stored locked marker ID and a book not activated in
		// BookActivationDao. The first marker with that ID gives the page index.
		if (mBookType == BOOK_TYPE.DIY_BOOK
				|| (mBookActivation != null && mBookActivation.getActivatState() == 0)
				|| mBookType == BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK) {
			mLockedPageIndex = -1;
			return;
		}
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
		String lockedMarkerId = databaseHelper.findLockedPage(getGUID());
		if(!TextUtils.isEmpty(lockedMarkerId)){
			if(!BookActivationDao.getInstance().isBookActivated(this,getGUID())){
				if (mMarkers!= null && mMarkers.size() > 0) {
					for(int i = 0; i < mMarkers.size(); i++) {
						Marker marker = mMarkers.get(i);
						if (marker != null){
							if(lockedMarkerId.equals(marker.getMarkerID())){
								mLockedPageIndex = marker.getPageIndex();
								break;
							}
						}
					}
				}
			}
		}

	}
	
	
	
	private void setUnknowImage(ImageView imgButton, Button3D button3d) {
		if (imgButton == null || button3d == null) {
			return;
		}
		switch (button3d.getActionType()) {
		case DE_ACTION_2D_IMAGE:
			imgButton.setImageResource(R.drawable.select_btn_default_image);
			break;
		case DE_ACTION_2D_VIDEO:
			imgButton.setImageResource(R.drawable.select_btn_default_video);
			break;
		case DE_ACTION_AUDIO:
			imgButton.setImageResource(R.drawable.select_btn_default_audio);
			break;
		case DE_ACTION_WEBSITE:
			imgButton.setImageResource(R.drawable.select_btn_default_link);
			break;
		case DE_ACTION_FACE_RECORD:
			break;
		case DE_ACTION_COMMENT:
			imgButton.setBackgroundResource(R.drawable.select_btn_default_comment);
			break;
		case DE_ACTION_3D_MODEL:
			imgButton.setImageResource(R.drawable.select_btn_default_model);
			break;
		case UN_KNOW:
			break;
		default:
			break;
		}

	}

	/**
	 * 设置为已被追踪状态
	 * 
	 * @param isSuccess
	 */
	private void setView4TrackedRelation(boolean isSuccess) {
		// Offline reading has no tracking view, so the result is ignored there.
		switch (mReadType) {
		case OFFLINE:
			break;
		case ONLINE:
		case ONLINE_PAINT:
			if (mOnLineReadFragment != null) {
				mOnLineReadFragment.setTrackState(isSuccess);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 本次使用的绘本内存不足提示
	 */
	private void showBookNotEnoughMemDialog() {
		dismissCurrentDialog();
		// The flag is shared between the dialog and the callback. After the callback's own
		// handling, the online fragment always opens.
		final AtomicBoolean cancelBtnClicked = new AtomicBoolean();
		MaterialDialog notEnoughMemoryDialog = DialogFactory
				.buildNotEnoughBookDialog(this, cancelBtnClicked);
		MemoryNotEnoughCallback.SubMemoryNotEnoughCallback callback = new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(
				this, cancelBtnClicked) {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				super.onClick(dialog, which);
				goOnlineFragment();
			}
		};
		notEnoughMemoryDialog.b().a(callback);
		notEnoughMemoryDialog.show();
	}
	
	//根据资源路径，显示图片
	private void showImage(String filePath) {
		if (!FileUtils.fileExists(filePath)
				|| TextUtils.isEmpty(filePath))
			return;
		// The order matters: the current dialog is dismissed and Unity is paused before the viewer
		// opens. Only one dialog is held in mCurrentDialog at a time.
		ARUtil.getInstance().recordReadState(this,mReadType, true);
		dismissCurrentDialog();
		pauseUnity();
		resetState();
		// statisticsType is passed on, so callers set it before calling this.
		mCurrentDialog = new ImageShowDialog2(this, filePath, statisticsType);
		mCurrentDialog.show();
	}
	
	/**
	 * 显示加载中对话框
	 */
	private void showTrainLoadingDialog() {
		dismissCurrentDialog();
		mCurrentDialog = new TrainLoadingDialog(this);
		mCurrentDialog.show();
	}
	
	private void startTimer(){
		// Stopping first keeps at most one timer alive. Message 4 is sent every 100 ms after a 100
		// ms start, from the timer thread to mHandler.
		stopTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(4);
			}
		}, 100, 100);
	}
	
	/**
	 * 在线界面停止所有的声音动画
	 */
	private void stopAllAudioAnimation() {
		// Runs only for ONLINE, not ONLINE_PAINT. The if guards only the postDelayed call, and the
		// stop happens 300 ms later.
		if (mReadType == READ_TYPE.ONLINE && mOnLineReadFragment != null)
		mRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				MsgStopAllAudioAnimation();
			}
		}, 300);
	}
	
	private void stopTimer(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * 
	 * @param typeId 0 video, 1 audio, 3 website, 4 image，其余为 UN_KNOW
	 */
	private String switchTypeByTypeId(int typeId) {
		// Type IDs match MsgBtnClick. 2 and any other value give "UN_KNOW".
		String type = "UN_KNOW";
		switch (typeId) {
		case 0:
			type = "video";
			break;
		case 1:
			type = "audio";
			break;
		case 3:
			type = "website";
			break;
		case 4:
			type = "image";
			break;
		default:
			break;
		}
		return type;
	}
	

	private void unRegisterColorEggListener(){
		if (mReceiveColorEggListener != null) {
			unregisterReceiver(mReceiveColorEggListener);
		}
	}
	
	public void MsgActiveResetButton() {
		canShakeActionInvoke = true;
	}

	public void MsgActiveStartPage() {
		if (mOnLineReadFragment == null) {
			return;
		}
		// Tells Unity which page index is locked. MsgActiveSucceed sends -1 to clear it. Both do
		// nothing without an online fragment.
		UnityPlayer.UnitySendMessage("Game",
				"SetBookLockIndex", String.valueOf(mLockedPageIndex));
	}

	public void MsgActiveSucceed() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"SetBookLockIndex", String.valueOf(-1));
	}


	public void MsgBaiKeBookEnableTrack() {
		if (mOnLineReadFragment == null || mReadType != READ_TYPE.ONLINE) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookEnableTrack", "");
	}

	public void MsgBaiKeBookModelMarkerChanged(int nType) {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookModelMarkerChanged", String.valueOf(nType));
	}

	public void MsgBaiKeBookOtherMarkerChanged(int nType) {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"BaiKeBookOtherMarkerChanged", String.valueOf(nType));
	}

	public void MsgBtnClick(final int boolTypeId, final String name,
			final String mediaPath, final float hTouch, final float kTouch) {
		// A non-empty mediaPath wins over name. Video, audio and image paths are relative to
		// mBookPath, and missing files are ignored. Website paths are passed as they are. Type 2
		// does nothing.
		if (!TextUtils.isEmpty(mediaPath)) {
			runOnUiThread(new Runnable() {// 优化耗时
				@Override
				public void run() {
					// 统计
					statisticsType = 0;
					String filePath;
					switch (boolTypeId) {
					case 0:
						filePath = mBookPath + mediaPath;
						if (FileUtils.fileExists(filePath)) {
							showVideo(filePath);
						}
						break;
					case 1:
						filePath = mBookPath + mediaPath;

						if (FileUtils.fileExists(filePath)) {
							playAudio(filePath, name);
						}

						break;
					case 3:
						showWebsite(mediaPath);
						break;
					case 4:
						filePath = mBookPath + mediaPath;
						if (FileUtils.fileExists(filePath)) {
							showImage(filePath);
						}
						break;
					default:
						break;
					}
				}
			});
		} else if (!TextUtils.isEmpty(name)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clickDefaultButton3DOnline(name, boolTypeId);
				}
			});
		}
	}

	public void MsgCanDoScreenShot() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"PickerImage", MXRConstant.SHARED_PICTURE);
		// The shared picture name goes to Unity and then to the player before the UI is toggled
		// with "1".
		mOnLineReadFragment.getUnityPlayer().a(MXRConstant.SHARED_PICTURE);
		MsgShowOrCloseUI("1");
	}

	public void MsgChangeNavBarClickIndex(int nIndex) {

	}

	public void MsgChangeReadPercent(String percent) {
		if (!TextUtils.isEmpty(percent)) {
			changeReadPercent(percent, false);
		}
	}

	public void MsgChangeToLandScape() {
		UnityPlayer.UnitySendMessage("Game",
				"MsgChangeToLandScape", "");
	}

	public void MsgChangeToPortrait() {
		UnityPlayer.UnitySendMessage("Game",
				"MsgChangeToPortrait", "");
	}

	public int MsgCheckFolderIsDownloadedAtIndex(int ipageIndex) {
		// The index must map to a marker, because the result is used without a null check. Returns
		// 1 if the page folder exists, else 0.
		Marker marker = getMarkerByIndex(ipageIndex);
		final String filePath = getBookPath() + File.separator
				+ marker.getFolderName();
		new BookInfoStore();
		boolean isFolderExist = FileUtils.fileExists(filePath);
		int isFolderDownload = 0;
		if (isFolderExist) {
			isFolderDownload = 1;
		} else {
			isFolderDownload = 0;
		}
		return isFolderDownload;
	}

	public void MsgClickBackBtnWhenCustomBooksMode() {
		if (mOnLineReadFragment == null) {
			return;
		}
		// A normal book goes back to offline reading on the UI thread. Any other online fragment
		// closes the activity.
		if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((NormalBookOnLineReadFragment) mOnLineReadFragment).goOffline();

				}
			});
		} else {
			finish();
		}
	}

	public void MsgClickScreenEvent() {
		if (mReadType != READ_TYPE.OFFLINE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The field is read again inside the runnable because it can change before
					// this runs.
					if (mOnLineReadFragment != null) {// 可能异步导致为空
						if (!has360SceneAction && !isCommonModelType) {// 360全景模式下不调用--点击不隐藏悬浮按钮
							mOnLineReadFragment.setARHeadView();
						}
						// The navigation bar is hidden only when no UI flags are set at all.
						if (mRootView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {// hide底部导航条
							mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				}
			});
		}
	}

	public void MsgDestroy4DModel() {
		if (mOnLineReadFragment == null) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"DestroyFourDModel", "");
	}

	public void MsgDisActiveResetButton() {
		canShakeActionInvoke = false;
	}

	public void MsgEnableTrackWhenGame() {
		if (mOnLineReadFragment == null || mReadType != READ_TYPE.ONLINE) {
			return;
		}
		UnityPlayer.UnitySendMessage("Game",
				"EnableTrackWhenGame", "");
	}
}
