/*
 * Hosts the AR reading screen: a Unity render layer placed in mRootView, a strip of page
 * thumbnails, an album thumbnail taken from the book's screenshot folder, and a chain of one-time
 * help overlays. onAttach must run first, because every other method goes through mContext, the
 * hosting BaseARActivity. onCreateView then builds the Unity layer, binds the views, fills the
 * thumbnail strip and registers this fragment as the camera listener. Later, initUnitySucceed
 * reveals the scene and picks the start page. Thumbnail taps, button clicks and Unity callbacks
 * are forwarded to the activity, and instanceof checks on subclasses switch the help, mark and
 * reading-time behaviour.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aipai.recnow.RecNow;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.view.dialog.ImageShowDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mcl.IMXRCameraListener;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class OnLineReadFragment extends Fragment 
							implements OnClickListener, IMXRCameraListener
{
	/**
	 * Assigned in onAttach by casting the host activity, so it is null before attachment.
	 */
	protected BaseARActivity mContext = null;
	
	private UnityLayer mUnityPlayer = null;

	/**
	 * Time of the last accepted onClick, used for an 800 ms debounce shared by all buttons handled
	 * there.
	 */
	private long mClickTime = 0;
	/**
	 * Milliseconds that initUnitySucceed waits before running its UI work.
	 */
	private final int LOADING_DELAY = 100;
	
	// AR模式的顶部布局
	protected View mARHeadView = null;
	/**
	 * Bottom operation bar; showOperatinView shows it, while hideOperatinView and
	 * setOnlineHeadVisibility hide it.
	 */
	protected View mARBottomView = null;
	protected boolean mFlag = true;

	// 多视角
	protected Button mMultiView = null;
	
	// 复位
	protected View mFuWeiView = null;
	
	// 复位的帮助
	protected View mFuWeiHelpView = null;
	
	// 相册的帮助
	protected View mAlbumHelpView = null;
	
	protected ViewGroup mRootView = null;
	
	// 第一次进来
	protected boolean mFirstAccess = true;
	
	// 拍照
	protected View mShareView = null;
	
	// 相机
	protected View mCameraView = null;
	
	// 相册
	protected ImageView mAlbumView = null;
	
	// 相册有图片
	protected ImageView mHasAlbumView = null;
	
	// home键之后 没有点击书本
	protected boolean mIsHiddenOrPause = false;
	
	// Unity回调是否初始化完成
	protected boolean mIsUnityCallSucceed = false;
	
	// 每页图片的高
	private int mPhotoHeight = 0;
	
	// 每页图片的间距宽
	private int mPhotoDividerWidth = 0;
	
	// 第一个图片的宽
	protected int mPhotosHSVPerWidth = 0;
	/**
	 * Position in mPhotos of the selected thumbnail, or -1 if none; clickDefaultButton3D ignores a
	 * tap on the position already held here.
	 */
	protected int mCurrentImageIndex = -1;
	
	// 当前选中的照片的页码View
	protected TextView mCurrentPhotoView = null;
	
	/**
	 * Set through setIOnLineListener; each use below checks it for null first.
	 */
	private IOnLineListener mIOnLineListener = null;
	
	// 照片
	protected List<CustomBitmap> mPhotos = null;
	
	// 照片列表ViewGroup
	protected LinearLayout mPhotosLL = null;
	/**
	 * stopTimer cancels this timer and clears it, so calling stopTimer twice is harmless.
	 */
	protected Timer mNavTimer = null;
	
	// 是否显示AR操作界面
	public boolean isModelShowing = false;
	/**
	 * Set when initUnitySucceed switches to the 360 scene; while true, the guide tip and head view
	 * are not shown.
	 */
	private boolean isPanorama = false;

	/**
	 * Time of the last accepted thumbnail tap, for a separate 1000 ms throttle independent of
	 * mClickTime.
	 */
	private long mCurrentTime=0;

	/**
	 * Page number whose reading time ReadingStatsTracker is timing; -1 means no page has been
	 * started.
	 */
	public int mCurrentPageIndex = -1;
	
	public OnLineReadFragment()
	{
		super();
	}

	/**
	 * Turns a media file name into a sortable number by removing the underscore, e.g.
	 * ".../12345678_901234.jpg" with end ".jpg" gives 12345678901234. Callers pass only names
	 * already checked by isValidIdFormat and by extension.
	 */
	private void addMaxTimeToList(List<Long> times,String path,String end){
		String mKeyString = path.substring(path.lastIndexOf("/")+1,path.length());
		String mTempString = mKeyString.substring(0,mKeyString.indexOf(end));
		Long mLongKey = Long.parseLong(mTempString.substring(0,mTempString.indexOf("_"))+mTempString.substring(mTempString.indexOf("_")+1,mTempString.length()));
		times.add(mLongKey);
	}
	
	/**
	 * Builds one thumbnail item, scaled to the fixed strip height with its aspect ratio kept. For
	 * example, mPhotoHeight 120 and a 200x100 bitmap give a ratio of 1.2 and a width of 240, and
	 * the item is 240 plus mPhotoDividerWidth wide.
	 */
	@SuppressLint("InflateParams") 
	private View createImageView(CustomBitmap cbitmap)
	{
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.online_photo_item, null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_photo_content);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_photo_selected);
		
		/**
		 * Card4D火箭模式、课程表模式才显示enable为false的样式
		 * 火箭模式默认主页为enable，其他都默认为enable状态
		 */
		if ((this instanceof Card4DRocketOnlineReadFragment) || (this instanceof CurriculumScheduleReadFragment))
		{
			ImageView markIV = (ImageView) convertView.findViewById(R.id.iv_mark_bg);
			// The mark view carries the marker index as its tag, like the image view below.
			markIV.setTag(cbitmap.getMarkerIndex());
			// The mark shows only for pages not yet marked in BookJsonStore; in Card4D mode page
			// "1" never shows it, and in curriculum mode every unmarked page can.
			if (!BookJsonStore.getInstance().isMarked(mContext.getGUID(), cbitmap.getPageIndex()) && (((this instanceof Card4DRocketOnlineReadFragment) && !"1".equals(cbitmap.getPageIndex())) || this instanceof CurriculumScheduleReadFragment))
			{
				markIV.setVisibility(View.VISIBLE);
			}
			markIV.setOnClickListener(this);
		}
		
		tv.setText(cbitmap.getPageIndex());
		Bitmap b = cbitmap.getBitmap();
		
		if (b != null)
		{
			// Float division keeps the scale ratio from truncating to 0 or 1.
			float perHeight = mPhotoHeight / (float) b.getHeight();
			int width = (int) (perHeight * b.getWidth());
			// Only the first decoded thumbnail sets this width; later ones leave it alone.
			if (mPhotosHSVPerWidth == 0)
			{
				// 第一个图片的宽
				mPhotosHSVPerWidth = width;
			}
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width + mPhotoDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(fl);
			iv.setImageBitmap(b);
		}
		
		//使用setTag(fragment markerIndex，markerIndex从0开始)的原因，通过markerId去获取的markerIndex，
		//markerIndex有可能是-1
		iv.setTag(cbitmap.getMarkerIndex());
		iv.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Math.abs lets a tap through even when the clock has moved backwards since the
				// last tap.
				if(Math.abs(System.currentTimeMillis() - mCurrentTime) >= 1000){
					mCurrentTime = System.currentTimeMillis(); 
					String tag = v.getTag().toString();
					// A tag of -1 fails this test because '-' is not a digit, so thumbnails
					// without a marker ignore taps.
					if (TextUtils.isDigitsOnly(tag))
					{
						//这里必须使用索引index，而不是v.getTag(index,markerIndex)
						if (mPhotos != null && mPhotos.size() > 0)
						{
							// Linear search for the list position holding this marker index; if
							// none matches, position ends equal to the list size and the call
							// below is skipped.
							int position = 0;
							int markerIndex = Integer.parseInt(tag);
							for(CustomBitmap cbitmap : mPhotos)
							{	
								if (cbitmap.getMarkerIndex() == markerIndex)
								{
									break;
								}
								position++;
							}
							
							if(position < mPhotos.size()){
								// Passes the position in mPhotos, not the marker index.
								clickDefaultButton3D(position);
							}
						}
					}
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Collects numeric keys from every validly named .jpg or .mp4 in the folder, picks the
	 * largest, and loads that file: a decoded image, or a frame from the video. It returns null if
	 * no name qualifies or decoding fails. mPathPrefix comes from the last file scanned, which
	 * works because all files share one folder.
	 */
	private Bitmap getFirstBitmap(List<Long> mKeyList,File[] mFiles){
		String mPathPrefix = null;
		for (File file : mFiles) {
			String bPath = file.getAbsolutePath();
			mPathPrefix = bPath.substring(0, bPath.lastIndexOf("/")+1);
			String mStr = bPath.substring(bPath.lastIndexOf("/")+1, bPath.length());
			// Drops the last four characters, which is the ".jpg" or ".mp4" extension.
			String mStrKey = mStr.substring(0, mStr.length()-4);
			if(AppUtil.getInstance().isValidIdFormat(mStrKey)){
				// 判断 是视频 还是 图片
				if(bPath.endsWith(".jpg")){
					addMaxTimeToList(mKeyList,bPath,".jpg");
				}else if(bPath.endsWith(".mp4")){
					addMaxTimeToList(mKeyList,bPath,".mp4");
				}
			}
		}
		if(mKeyList.size() != 0){
			// 得到最大的时间
			String mMaxKey = String.valueOf(Collections.max(mKeyList));
			// Puts the underscore back after the first 8 digits, e.g. 12345678000002 becomes
			// "12345678_000002", to match the file name.
			String mMaxTime = mMaxKey.substring(0, 8)+"_"+mMaxKey.substring(8, mMaxKey.length());
			for (File mFile2 : mFiles) {
				String mPath2 = mFile2.getAbsolutePath();
				// The first file in listing order that contains the key decides whether the image
				// or the video path is used.
				if(mPath2.endsWith(".jpg") && mPath2.contains(mMaxTime)){
					// 显示图片 
					String mMaxPath = mPathPrefix+mMaxTime+".jpg";
					return BitmapFactory.decodeFile(mMaxPath);
				}else if(mPath2.endsWith(".mp4") && mPath2.contains(mMaxTime)){
					// 显示视频第一帧  
					String mMeidaPath = mPathPrefix+mMaxTime+".mp4";
					MediaMetadataRetriever mMRetriever = new MediaMetadataRetriever();
					try {
						mMRetriever.setDataSource(mMeidaPath);
						// The no-argument getFrameAtTime lets the retriever choose the frame to
						// return.
						return mMRetriever.getFrameAtTime();
					} finally {
						try {
							mMRetriever.release();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * mRootView must already be set, since the Unity view is added to it; the hide_status_bar
	 * setting defaults to true and gles_mode to 1.
	 */
	private void initARView(){
		mUnityPlayer = new UnityLayer(mContext);
		
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		boolean bUseForAR = false; 

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, bUseForAR);
		
		View playerView = mUnityPlayer.getView();
		mRootView.addView(playerView);
		playerView.requestFocus();
		
		// Reports window focus to the Unity layer right after its view is attached.
		mUnityPlayer.windowFocusChanged(true);
		
		// The RecNow recorder is initialised only on ARMv7 devices.
		if (ARUtil.getInstance().isArmV7Device())
		{
			initRecNow();
		}
	}
	
	private void initRecNow(){
		// The init result is not checked; recording setup continues regardless.
		RecNow.initializeWithApplication(mContext.getApplication(), new RecNow.OnInitListener() {
			
			public void onInit(int result) {
			}
	     });
	}
	
	/**
	 * 初始化view
	 */
	@SuppressLint("InflateParams") 
	private void initView() {

		// The listener builds its own views before the shared ones below are bound.
		if (mIOnLineListener != null)
		{
			mIOnLineListener.initOnLineView();
		}
		
		mAlbumView = (ImageView) mRootView.findViewById(R.id.iv_album);
		mHasAlbumView = (ImageView) mRootView.findViewById(R.id.iv_has_album);
		mHasAlbumView.setOnClickListener(this);
		
		mCameraView = mRootView.findViewById(R.id.iv_camera);
		mShareView = mRootView.findViewById(R.id.iv_share);
		// Share and camera clicks go to the activity; the other buttons here come to this
		// fragment's onClick.
		mShareView.setOnClickListener(mContext);
		
		// Card版需要显示右边拍照按钮
		if (this instanceof Card4DRocketOnlineReadFragment)
		{
			mCameraView.setVisibility(View.VISIBLE);
		}
		
		mCameraView.setOnClickListener(mContext);
		
		mMultiView = (Button) mRootView.findViewById(R.id.btn_multi_view);
		mMultiView.setOnClickListener(this);
		// Stays hidden until setMultiViewText or setMultiViewVisible reveals it.
		mMultiView.setVisibility(View.GONE);
		
		mFuWeiView = mRootView.findViewById(R.id.iv_fuwei);
		mFuWeiView.setOnClickListener(this);
		
		mFuWeiHelpView = mRootView.findViewById(R.id.iv_fuwei_help);
		mAlbumHelpView = mRootView.findViewById(R.id.iv_album_help);
		mFuWeiHelpView.setOnClickListener(this);
		mAlbumHelpView.setOnClickListener(this);

		mARHeadView = mRootView.findViewById(R.id.fl_ar_head);

		mARBottomView = (View) mRootView.findViewById(R.id.ll_footer_view);
		
		mARHeadView.setVisibility(View.VISIBLE);
		
		// Per-book screenshot folder; a folder just created is empty, so the album thumbnail is
		// loaded only when the folder already existed.
		File desFile = new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName());
		
		if (!TextUtils.isEmpty(mContext.getBookName()))
		{
			ARUtil.getInstance().setUserDir(mContext, mContext.getBookName());
		}
		
		if (!desFile.exists())
		{
			desFile.mkdirs();
		}
		else
		{
			getNewestBitmap(desFile);
		}
	}
	
	/**
	 * Ignores repeated taps on the current thumbnail; otherwise it resets the activity state,
	 * highlights the new page and asks the activity to show its default 3D content. The base
	 * setPageNavByMarkerIndex always returns true.
	 */
	protected void clickDefaultButton3D(int cPhotoIndex)
	{
		if (mCurrentImageIndex != cPhotoIndex)
		{
			mCurrentImageIndex = cPhotoIndex;
			
			mContext.resetState();
			boolean isStartPlayTrigger = setPageNavByMarkerIndex(mCurrentImageIndex);
			
			if (isStartPlayTrigger)
			{		
				if (mMultiView != null)
				{
					mMultiView.setVisibility(View.GONE);
				}
			
				mContext.clickDefaultButton3D(mCurrentImageIndex);
			}		
		}
	}
	
	/**
	 * 获取最新的图片
	 * @param desFile
	 */
	public void getNewestBitmap(File desFile)
	{
		// 默认第一张图片
        Bitmap bp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_album);
        
        // Filled by getFirstBitmap with one key per qualifying file.
        List<Long> mKeyList = new ArrayList<Long>();
        // listFiles returns null when the path is not a readable directory, which leads to the
        // placeholder branch.
        File[] mFiles = desFile.listFiles();
        
        // Nothing changes before initView has bound mAlbumView.
        if(mAlbumView != null){
        	if(mFiles != null){
        		// 如果有相册 
        		bp = getFirstBitmap(mKeyList,mFiles);
        		// A found thumbnail replaces the placeholder; when nothing decodes, the
        		// placeholder is shown and made non-clickable.
        		if(bp != null){
        			mAlbumView.setVisibility(View.GONE);
            		mHasAlbumView.setVisibility(View.VISIBLE);
            		mHasAlbumView.setImageBitmap(bp);
            		mAlbumView.setClickable(true);
        		}else{
        			mAlbumView.setVisibility(View.VISIBLE);
        			mHasAlbumView.setVisibility(View.GONE);
        			mAlbumView.setClickable(false);
        		}
        	}else{
        		// 如果没有相册 设置默认图片，线上和离线都一样
        		mAlbumView.setVisibility(View.VISIBLE);
        		mHasAlbumView.setVisibility(View.GONE);
        		mAlbumView.setClickable(false);
        	}
        }
	}

	/**
	 * Null until onCreateView has run initARView.
	 */
	public UnityLayer getUnityPlayer()
	{
		return mUnityPlayer;
	}
	
	public void hideARHintView()
	{
		
	}
	
	/**
	 * Also clears isModelShowing, the reverse of showOperatinView.
	 */
	public void hideOperatinView()
	{
		mARBottomView.setVisibility(View.GONE);
		isModelShowing = false;
	}
	
	/**
	 * Marks Unity as ready at once, but posts the UI work on mRootView to run on the UI thread
	 * after LOADING_DELAY. If Unity already holds a page (isInited), that marker is restored and
	 * its detail shown. Otherwise curriculum mode re-highlights the current page, and other modes
	 * enter the 360 scene or close the dialog. MsgActiveStartPage is sent on every path.
	 */
	public void initUnitySucceed(final boolean isInited, final int markerIndex)
	{
		mIsUnityCallSucceed = true;
		
		mRootView.postDelayed(new Runnable()
		{		
			public void run()
			{
				// 有360场景时不dismiss掉dialog
				if (!mContext.has360SceneAction)
				{
					mContext.dismissCurrentDialog();
				}
				// rootView下的3D模型需要显示
				mContext.getRootView().setVisibility(View.VISIBLE);
				mRootView.setVisibility(View.VISIBLE);
				
				// 手绘书加载Unity初始化成功 加载手绘书提示
				if(mContext.isHandDrawBook()){
					mContext.showARHintView(true, false);
				}
				
				if (isInited)
				{
					mCurrentImageIndex = markerIndex;
					mContext.setPageNavByMarkerIndex(mCurrentImageIndex);
					mContext.MsgShow4DModelDetailEvent(null);
				}
				else
				{
					if (OnLineReadFragment.this instanceof CurriculumScheduleReadFragment)
					{	
						// 课程表模式
						setPageNavByMarkerIndex(mCurrentImageIndex);

						((CurriculumScheduleReadFragment) OnLineReadFragment.this).checkUnlockProgress();
					}
					else
					{
						boolean canGo360Scene = mContext.canGo360Scene;

						if (canGo360Scene)
						{
							mContext.MsgShow360Secne();
							isPanorama  = true;
						}
						else
						{
							mContext.dismissCurrentDialog();
						}
					}
				}
				
				// 视图切换的模式不是3时显示引导提示
				Environment mEnvironment = BookParser.getInstance().getEnvironment();
				// The guide tip is skipped in the 360 scene and when the model switching mode is
				// "3".
				if(!isPanorama && !mEnvironment.getModelSwitching().equals("3")){
					mContext.MsgShowGuideUITip();
				}
				
				if (!isPanorama)
				{
					setARHeadViewVisible(true,false);
				}
				mContext.MsgActiveStartPage();
			}
		}, LOADING_DELAY);  
	}
	
	public boolean isUnityCallSucceed()
	{
		return mIsUnityCallSucceed;
	}
	
	/**
	 * Rebuilds mPhotos from the activity; thumbnails are added only when mPhotosLL is set, and
	 * entries with page index "-1" are left out.
	 */
	public void loadImages()
	{
		mPhotos = mContext.getPhotos();
	
		if ((mPhotosLL != null) && (mPhotos != null) && (mPhotos.size() > 0))
		{
			for (int i = 0, n = mPhotos.size(); i < n; i++)
			{
				CustomBitmap cbitmap = mPhotos.get(i);
				if (!"-1".equals(cbitmap.getPageIndex()))
				{
					mPhotosLL.addView(createImageView(cbitmap));
				}
				
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Throws ClassCastException if the host activity is not a BaseARActivity.
		mContext = (BaseARActivity) activity;
	}
	
	public void onCameraOpenCompleted()
	{
		
	}

	public void onCameraOpenFailed(String error)
	{
		// Acts only while attached and not reading offline; the listener is cleared first so no
		// more camera callbacks arrive before the dialog opens.
		if( isAdded() && !(mContext.getReadType() == MXRConstant.READ_TYPE.OFFLINE)){
			// 已静止的相机不应有回调
			mclCamera.getInstance(mContext).setListener(null);
			mContext.showCameraOpenFailedDialog();
		}
	}
	
	public void onClick(View v)
	{
		if (v != null)
		{
			// The timestamp is updated even for ids matched by no case, so any click blocks the
			// next one for 800 ms.
			if(System.currentTimeMillis() - mClickTime < 800){
				return;
			}
			mClickTime = System.currentTimeMillis();
			switch (v.getId())
			{
				case R.id.btn_multi_view:
					mContext.MsgMultiViewSwitchEvent();
					break;
				case R.id.iv_has_album:
					// 弹出相册
					ArrayList<String> mFiles = AppUtils.listMediaFiles(MXRConstant.SCREEN_SHOT_PATH+mContext.getBookName());
					// The album dialog opens only if the screenshot folder holds media files. Its
					// dismiss callback reloads the newest thumbnail.
					if(mFiles.size()>0){
						ImageShowDialog imgDialog = new ImageShowDialog();
						imgDialog.setDismissCallback(new ImageShowDialog.DismissCallback(){
							@Override
							public void onDismissed() {
								// 刷新相册图片
								getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH+mContext.getBookName()));
							}
							
						});
						Bundle mBundle = new Bundle();
						mBundle.putStringArrayList("image_url", mFiles);
						imgDialog.setArguments(mBundle);
						imgDialog.show(mContext.getFragmentManager(), "imageDialog");
					}
					break;
				case R.id.iv_fuwei:
					// 点击复位按钮
					mContext.MsgResetModelPosAndScale();
					break;
				case R.id.iv_album_help:
					
					// 相册操作帮助
					mAlbumHelpView.setVisibility(View.GONE);
					// Help chain: closing the album help shows the reset help once, then the
					// persisted default flag is cleared.
					if(ARUtil.getInstance().isDefaultFlagSet(mContext)){
						ARUtil.getInstance().saveDefaultFlag(mContext, false);
						mFuWeiHelpView.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.iv_fuwei_help:
					// 复位操作帮助
					mFuWeiHelpView.setVisibility(View.GONE);
					// Closing the reset help shows one subclass-specific left help, only while the
					// online-left flag is still set, and then clears it.
					if (this instanceof CurriculumScheduleReadFragment)
					{
						if(ARUtil.getInstance().isOnlineLeft(mContext)){
							ARUtil.getInstance().saveOnlineLeft(mContext, false);
							((CurriculumScheduleReadFragment)OnLineReadFragment.this).showHelp();
						}
					}
					else if (this instanceof Card4DRocketOnlineReadFragment)
					{
						if (ARUtil.getInstance().isOnlineLeft(mContext))
						{
							ARUtil.getInstance().saveOnlineLeft(mContext, false);
							((Card4DRocketOnlineReadFragment) OnLineReadFragment.this).showLeftHelp();
						}
					}
					else if (this instanceof HandDrawBookOnLineReadFragment)
					{
						if (ARUtil.getInstance().isOnlineLeft(mContext))
						{
							ARUtil.getInstance().saveOnlineLeft(mContext, false);
							((HandDrawBookOnLineReadFragment) OnLineReadFragment.this).showLeftHelp();
						}
					}
					break;
				case R.id.iv_mark_bg:
					if (this instanceof Card4DRocketOnlineReadFragment)
					{
						// Prompt type "0" and "1" pick different toasts; any other value shows
						// nothing.
						String promptType = BookParser.getInstance().getEnvironment().getPromptType();

						if ("0".equals(promptType))// 扫描录入
						{
							//扫描激活码所有看书
							mContext.showToastDialog(getString(R.string.need_scan_activate_message), 2000);
						}
						else if ("1".equals(promptType))//扫描图案
						{
							mContext.showToastDialog(getString(R.string.need_scan_pattern), 2000);
						}
					}
					else if (this instanceof CurriculumScheduleReadFragment)
					{
						// 课程表模式
						((CurriculumScheduleReadFragment) OnLineReadFragment.this).showCollectTip();
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container, nothing is built, and mUnityPlayer and the views stay null.
		if (container == null)
		{
			return null;
		}
		
		// These sizes must be read before loadImages, since createImageView scales each thumbnail
		// with them.
		mPhotoHeight = (int) mContext.getResources().getDimension(R.dimen.hsv_photos_height_new);
		mPhotoDividerWidth = (int) mContext.getResources().getDimension(R.dimen.hsv_photos_divider_width);
		
		// Order matters: the Unity view enters mRootView first, initView then binds views that
		// loadImages and getNewestBitmap rely on.
		initARView();		
		initView();
		loadImages();
		
		// Marker loading is skipped while a 360 scene action is pending.
		if (!mContext.has360SceneAction)
		{
			mContext.MsgOnLineAndLoadBookMarker();
		}
		
		mContext.setStarState();
		
		// 是否是第一次进来，不然点击时候，可能发生dlg多层错误
		mFirstAccess = true;
		
		// Registers this fragment so onCameraOpenFailed and the other camera callbacks reach it.
		mclCamera.getInstance(mContext).setListener(this);
		mContext.enableCameraAutoFocus(true);
		// isUnityCallSucceed reports false until Unity calls initUnitySucceed.
		mIsUnityCallSucceed = false;
		
		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		// Autofocus is switched off before the view is torn down.
		mContext.enableCameraAutoFocus(false);
		
		super.onDestroyView();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// Hiding pauses Unity and frees a working camera; showing resumes Unity and restarts the
		// camera, except when reading offline.
		if (hidden)
		{
			mIsHiddenOrPause = true;
			
			mUnityPlayer.pause();
			
			// 如果相机被占用，立即释放
			if (mclCamera.isCameraWorking())
			{
				mclCamera.getInstance(mContext).Release();
			}
		}
		else
		{
			mIsHiddenOrPause = false;
			
			mUnityPlayer.resume();

			if (!mclCamera.isCameraWorking())
			{
				if (!(mContext.getReadType() == MXRConstant.READ_TYPE.OFFLINE)){
					//打开相机
					mclCamera.getInstance(mContext).Start();
				}
			}
			
			// After a 4D model click, sharing is enabled and the online views are disabled only
			// for an offline 4D click; otherwise the online views are enabled.
			if (mContext.isClickModel4D())
			{
				setShareViewEnabled(true);
				
				if (mIOnLineListener != null)
				{
					
					if (mContext.isOffLine4DClick())
					{
						mIOnLineListener.setOnLineViewEnable(false);
					}
					else
					{
						mIOnLineListener.setOnLineViewEnable(true);
					}
				}
			}
			else
			{
				if (mIOnLineListener != null)
				{
					mIOnLineListener.setOnLineViewEnable(true);
				}
			}
		}
		
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onPause()
	{
		mIsHiddenOrPause = true;
		
		// Unity is paused and resumed here only in online reading.
		if ((mUnityPlayer != null)  && mContext.isOnlineRead())
		{
			mUnityPlayer.pause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		mIsHiddenOrPause = false;
		if ((mUnityPlayer != null) && mContext.isOnlineRead())
		{
			mUnityPlayer.resume();
		}

		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Only stops the listener's online timer; mIsUnityCallSucceed is left as it is.
	 */
	public void resetUnityCallSucceed()
	{	
		// 停止在线计时
		if (mIOnLineListener != null)
		{
			mIOnLineListener.stopOnLineTimer();
		}
	}
	
	public void resetView()
	{
		setShareViewEnabled(false);
	}
	
	public void setARHeadView()
	{
	}
	
	public void setARHeadViewVisible(boolean visible, boolean showGuideTip)
	{	
	}

	public void setARHintView(Bitmap render, boolean isShow,boolean isNeedAnim){
	}
	
	public void setIOnLineListener(IOnLineListener importSDK)
	{
		mIOnLineListener = importSDK;
	}
	
	public void setImageIndex4Active()
	{
	}
	
	public void setImageIndex4Inactive()
	{
	}
	
	/**
	 * Fills the string resource with the pose count and shows the button if it is hidden.
	 */
	public void setMultiViewText(int poses)
	{
		if (mMultiView != null)
		{			
			mMultiView.setText(getString(R.string.multi_view_message, poses));
			
			if (mMultiView.getVisibility() != View.VISIBLE)
			{
				mMultiView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setMultiViewVisible(boolean visible)
	{		
		if (mMultiView != null)
		{
			if (visible)
			{
				mMultiView.setVisibility(View.VISIBLE);
			}
			else
			{
				mMultiView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * home主页显示autoHide操作
	 * @param home
	 */
	public void setOnlineHeadVisibility(boolean home, boolean isAnimaTion)
	{
		// With animation, the head hides on the home page and shows elsewhere; without it, the
		// head is always hidden. The bottom bar hides in every case.
		if(isAnimaTion){
			if(home){
				mARHeadView.setVisibility(View.GONE);
			}else{
				mARHeadView.setVisibility(View.VISIBLE);
			}
		}else{
			mARHeadView.setVisibility(View.GONE);
		}
		mARBottomView.setVisibility(View.GONE);

	}
	
	/**
	 * 置应页面初始信息
	 */
	public void setPageNav(int currentIndex, ArrayList<Integer> pageIndexs)
	{
		// Times reading per page for each subclass; a negative index does nothing. For a change
		// from page 3 to page 5, the timing for 3 is ended and timing for 5 starts. Curriculum and
		// Card4D only start timing on the book's first entry and clear that flag; colour-egg books
		// start timing page 1 on each call.
		if (currentIndex >= 0)
		{
			if (this instanceof HandDrawBookOnLineReadFragment)
			{
				if ((mCurrentPageIndex != pageIndexs.get(currentIndex)) && (mCurrentPageIndex != -1))
				{
					ReadingStatsTracker.getInstance().recordReadTimeEnd(mContext.getGUID());
				}
				
				if (mCurrentPageIndex != pageIndexs.get(currentIndex))
				{
					ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), pageIndexs.get(currentIndex));
				
					mCurrentPageIndex = pageIndexs.get(currentIndex);
				}	
			}	
			else if (this instanceof CurriculumScheduleReadFragment)
			{
				if (AppUtil.getInstance().isBookFirstIn(mContext))
				{
					ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), pageIndexs.get(currentIndex));
						
					AppUtil.getInstance().saveBookFirstIn(mContext, false);
				}
				else
				{
					if (mCurrentPageIndex != pageIndexs.get(currentIndex))
					{
						ReadingStatsTracker.getInstance().recordReadTimeEnd(mContext.getGUID());
						
						ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), pageIndexs.get(currentIndex));
					}
				}
				
				mCurrentPageIndex = pageIndexs.get(currentIndex);
			}	
			else if (this instanceof Card4DRocketOnlineReadFragment)
			{
				
				if (AppUtil.getInstance().isBookFirstIn(mContext))
				{
					ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), pageIndexs.get(currentIndex));
						
					AppUtil.getInstance().saveBookFirstIn(mContext, false);
				}
				else
				{
					if (mCurrentPageIndex != pageIndexs.get(currentIndex))
					{
						ReadingStatsTracker.getInstance().recordReadTimeEnd(mContext.getGUID());
						
						ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), pageIndexs.get(currentIndex));
					}
				}
				
				mCurrentPageIndex = pageIndexs.get(currentIndex);
			}
			else if (this instanceof ColorEggBookOnLineReadFragment)
			{
				ReadingStatsTracker.getInstance().startReadTime(mContext.getGUID(), 1);
			}
		}
	}
	
	/**
	 * In landscape the strip is reversed, so with 5 photos marker 1 maps to child 3. The old
	 * highlight is cleared and the new one set. getChildAt returns null for an index out of range,
	 * which skips the highlight. The activity is told of the page in every case.
	 */
	protected boolean setPageNavByMarkerIndex(int markerIndex)
	{
		if (mPhotosLL != null)
		{
			int index = markerIndex;

			if (mContext.isLandscape())
			{
				index = mPhotos.size() - markerIndex - 1;
			}

			ViewGroup vp = (ViewGroup) mPhotosLL.getChildAt(index);
		
			if (mCurrentPhotoView != null)
			{
				mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
				View lineFrame = ((ViewGroup)mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame);
				lineFrame.setVisibility(View.GONE);
			}
			
			if (vp != null && vp.getChildCount() > 0)
			{	
				mCurrentPhotoView = (TextView) vp.findViewById(R.id.tv_photo_selected);
				mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
				View lineFrame = vp.findViewById(R.id.iv_line_frame);
				lineFrame.setVisibility(View.VISIBLE);
			}
		}
		
		mContext.setPageNavByMarkerIndex(markerIndex);
		
		return true;
	}
	
	/**
	 * Disabled sharing is shown at 30% opacity.
	 */
	public void setShareViewEnabled(boolean enable)
	{
		if (mShareView != null)
		{
			if (enable)
			{
				mShareView.setAlpha(1f);
				mShareView.setEnabled(true);
			}
			else
			{
				mShareView.setAlpha(0.3f);
				mShareView.setEnabled(false);
			}
		}
	}
	
	/**
	 * The first call after onCreateView closes the loading dialog once; both states keep sharing
	 * enabled and pass the state to the listener.
	 */
	public void setTrackState(boolean detectState)
	{	
		if (mFirstAccess)
		{
			mFirstAccess = false;
			
			mContext.dismissCurrentDialog();
		}
		
		if (detectState)
		{
			if (mIOnLineListener != null)
			{
				mIOnLineListener.setOnLineTrackState(true);
			}
			
			setShareViewEnabled(true);
		}
		else
		{
			if (mIOnLineListener != null)
			{
				mIOnLineListener.setOnLineTrackState(false);
			}
			
			setShareViewEnabled(true);
		}
	}

	/**
	 * Shows the album help overlay. NormalBookOnLineReadFragment shows its own instead.
	 */
	public void showAlbumGuide() {
		mAlbumHelpView.setVisibility(View.VISIBLE);
	}

	/**
	 * 展示AR操作界面
	 */
	public void showOperatinView(){
		// Shows the bottom bar, then runs one-time guides driven by persisted flags: first scan,
		// first entry, then album help.
		if(mARBottomView != null){
			mARBottomView.setVisibility(View.VISIBLE);
			
			if(!ARUtil.getInstance().isAlbum(mContext) && !ARUtil.getInstance().isOnlineLeft(mContext) && ARUtil.getInstance().isOnlineScan(mContext)){
				
				// 初次扫描
				ARUtil.getInstance().saveOnlineScan(mContext, false);
				if(this instanceof HandDrawBookOnLineReadFragment){
					((HandDrawBookOnLineReadFragment) this).showScanHelp();
					((HandDrawBookOnLineReadFragment) this).showAlbumGuide();
				}
			}
			
			if(!ARUtil.getInstance().isAlbum(mContext) && ARUtil.getInstance().isOnlineLeft(mContext)){
				
				// 第一次进入
				ARUtil.getInstance().saveOnlineLeft(mContext, false);
				if(this instanceof HandDrawBookOnLineReadFragment){
					((HandDrawBookOnLineReadFragment) this).showLeftHelp();
					((HandDrawBookOnLineReadFragment) this).showAlbumGuide();
				}else if(this instanceof Card4DRocketOnlineReadFragment){
					((Card4DRocketOnlineReadFragment) this).showLeftHelp();
					((Card4DRocketOnlineReadFragment) this).showAlbumGuide();
				}
			}
			
			if(ARUtil.getInstance().isAlbum(mContext)){
				ARUtil.getInstance().saveIsAlbum(mContext, false);
				
				if(this instanceof Card4DRocketOnlineReadFragment){
					((Card4DRocketOnlineReadFragment) this).showAlbumGuide();
					
				}else if(this instanceof HandDrawBookOnLineReadFragment){
					((HandDrawBookOnLineReadFragment) this).showAlbumGuide();
				}else if (this instanceof CurriculumScheduleReadFragment)
				{
					((CurriculumScheduleReadFragment) this).showAlbumGuide();
				}
				else if (this instanceof NormalBookOnLineReadFragment)
				{
					// The normal-book path hides the shared overlays and returns early, so
					// isModelShowing is not set on that path.
					mAlbumHelpView.setVisibility(View.GONE);
					mFuWeiHelpView.setVisibility(View.GONE);
					((NormalBookOnLineReadFragment)this).showAlbumGuide();
					
					return;
				}
				// 显示完新手指导后，再显示相册指导
				mAlbumHelpView.post(new Runnable() {
					
					@Override
					public void run() {
						mAlbumHelpView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		// Set even when mARBottomView is null.
		isModelShowing=true;
	}
	
	public void stopRecordVideo()
	{
	}
	
	public void stopTimer()
	{
		if (mNavTimer != null)
		{
			mNavTimer.cancel();
			mNavTimer = null;
		}
	}
}
