/*
 * Runs a flash-card reading screen with four card sections. Tapping a section button saves that
 * choice in a per-book reading log, narrows the shared card photos and markers to that section's
 * pages, and adds a new offline read fragment over the section menu. setCardFragment hides buttons
 * for sections that have no course, then reopens the last logged section. In the listen and look
 * sections, answer taps go through playAnswerAudio, which records correct answers in a hot-point
 * file and keeps the tapped image's position; responseAnswerAudio then acts on the correct, wrong
 * or prompt sound by its resource id. A lazily created FlashCardPlayer plays the prompts and runs
 * a timer, which is stopped on back, when leaving a section and on destroy.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.CardOffLineReadFragment;
import com.syviria.dreambook.fragment.CardOnLineReadFragment;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadIndexStore;
import com.syviria.dreambook.view.widget.FlashCardPlayer;

import java.util.List;

public class FlashCardsActivity extends BaseARActivity implements View.OnClickListener{
	
	/**
	 * Appended to the book path to name the reading-log file that keeps the last opened section.
	 */
	private final String READING_LOG_NAME = "/page_reading_log.json";
	/**
	 * Section codes written to and read back from the reading log. readingLogPage maps each code
	 * to a button, so a changed value would reopen a different section for logs saved earlier.
	 */
	private final int COGNITION = 1;
	private final int LISTEN = 2;
	private final int LOOK = 3;
	private final int BAIKE = 4;
	
	// FlashCards四个版块的View
	private View mCognitionView;
	private View mListenView;
	private View mLookView;
	private View mBaikeView;
	
	private View mParentView;
	private View mContentView;

	protected FlashCardPlayer mCardBookView;
	
	/**
	 * Current section, set only by the section clicks in onClick. Several methods return early for
	 * cognition and baike, so only listen and look get answer and prompt handling.
	 */
	private MXRConstant.CARD_TYPE mCardType = MXRConstant.CARD_TYPE.COGNITION;
	
	/**
	 * Set by playAnswerAudio when a correct answer's button id was not yet in the hot-point file.
	 * responseAnswerAudio reads it to choose between adding a hot point and scrolling on.
	 */
	private boolean mIsHotPointAdded = false;
	
	/**
	 * Parent offset and size of the last correctly answered image, passed to the fragment by
	 * showAnswerBG. It is set to null after a wrong answer and recreated on the next correct one.
	 */
	private ImagePosition mImagePosition = new ImagePosition();

	public class ImagePosition {
		private float x = 0;
		private float y = 0;
		private int width = 0;
		private int height = 0;

		public float getX2() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public float getY2() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Low-profile system UI is applied before the layout is set. The two JSON paths are
		// derived after init, from whatever mBookPath holds at that point.
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		window.setAttributes(lp);
		setContentView(R.layout.activity_flashcards_layout);
		init(null);
		mHotPointPath = ARUtil.getInstance().getHotPointJsonPath(mBookPath);
		mChangeMarkerPath = ARUtil.getInstance().getChangeMarkerJsonPath(mBookPath);
	}

	@Override
	protected void init(Intent intent) {
		// The intent argument is ignored; the base init always gets null.
		super.init(null);
		initView();
	}
	
	@Override
	protected void setTabSelection() {
		resetState();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (mReadType) {
		case ONLINE:
			if (mOnLineReadFragment == null) {
				mIsUnityCall = true;
				showLoadingDialog();
				mRootView.setVisibility(View.INVISIBLE);
				mOnLineReadFragment = new CardOnLineReadFragment();
				transaction.add(R.id.content, mOnLineReadFragment);
			} else {
				showOnLineReadFragment(transaction);
			}
			transaction.commitAllowingStateLoss();
			break;
		default:
			showOffLineReadFragment(transaction);
			// The offline commit is posted 500 ms later instead of being made at once.
			mRootView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					transaction.commitAllowingStateLoss();
				}
			}, 500L);
			break;
		}
	}
	
	@Override
	public void hideFragments(FragmentTransaction transaction) {
		// A null transaction means leaving the section: the player is cleared, the offline
		// fragment is removed and set to null, and the section menu is shown again. A non-null
		// transaction only hides both fragments inside it.
		resetState();
		if (transaction == null) {
			stopCardBookTimerAndReset();
			mContentView.setVisibility(View.GONE);
			if (mOffLineReadFragment != null) {
				FragmentTransaction transaction1 = mFragmentManager.beginTransaction();
				transaction1.remove(mOffLineReadFragment);
				transaction1.commitAllowingStateLoss();
				mOffLineReadFragment = null;
			}
			mParentView.setVisibility(View.VISIBLE);
		} else {
			if (mOnLineReadFragment != null) {
				transaction.hide(mOnLineReadFragment);
			}
			if (mOffLineReadFragment != null) {
				transaction.hide(mOffLineReadFragment);
			}
		}
	}

	@Override
	public boolean isNormalBook() {
		return true;
	}

	private void setPhotosByCardType() {
		// Sections map to course indexes 0 to 3, and each is used only if that many courses exist.
		// For example, LOOK with two courses never calls the overload, so mPhotos and mMarkers
		// keep their previous contents.
		switch (mCardType) {
		case COGNITION:
			if (mCardCourses != null && mCardCourses.size() > 0) {
				setPhotosByCardType(mCardCourses.get(0).getPageIndexs());
			}
			break;
		case LISTEN:
			if (mCardCourses != null && mCardCourses.size() > 1) {
				setPhotosByCardType(mCardCourses.get(1).getPageIndexs());
			}
			break;
		case LOOK:
			if (mCardCourses != null && mCardCourses.size() > 2) {
				setPhotosByCardType(mCardCourses.get(2).getPageIndexs());
			}
			break;
		case BAIKE:
			if (mCardCourses != null && mCardCourses.size() > 3) {
				setPhotosByCardType(mCardCourses.get(3).getPageIndexs());
			}
			break;
		default:
			break;
		}
	}
	
	private void setPhotosByCardType(List<Integer> pageIndexs) {
		// Photos keep the order of pageIndexs, and each page takes the first photo whose string
		// page index matches. Example: pages [3,5] and photos "5","3" give [photo 3, photo 5]. A
		// page with no photo is skipped; a photo with no marker makes mMarkers shorter than
		// mPhotos.
		if (mPhotos != null) {
			mPhotos.clear();
		}
		if (mMarkers != null) {
			mMarkers.clear();
		}
		if (pageIndexs != null && pageIndexs.size() > 0) {
			if (mCardPhotos != null && mCardPhotos.size() > 0) {
				for (int i = 0; i < pageIndexs.size(); i++) {
					int pageIndex = pageIndexs.get(i);
					for (int j = 0; j < mCardPhotos.size(); j++) {
						CustomBitmap customBitmap = mCardPhotos.get(j);
						if (customBitmap != null &&
								customBitmap.getPageIndex().equals(String.valueOf(pageIndex))) {
							mPhotos.add(customBitmap);
							Marker marker = getMarkerByPageIndex(pageIndex);
							if (marker != null) {
								mMarkers.add(marker);
							}
							break;
						}
					}
				}
			}
		}
	}
	
	private Marker getMarkerByPageIndex(int pageIndex) {
		// Linear search that returns the first marker on that page, or null.
		if (mCardMarkers != null && mCardMarkers.size() > 0) {
			for (int i = 0; i < mCardMarkers.size(); i++) {
				Marker marker = mCardMarkers.get(i);
				if (marker.getPageIndex() == pageIndex) {
					return marker;
				}
			}
		}
		return null;
	}

	@Override
	public void setPageNavByMarkerIndex(int pageIndex) {
		// Card markers are loaded from BookParser on the first call. The argument is stored as the
		// current marker index.
		if (mCardMarkers == null) {
			mCardMarkers = BookParser.getInstance().getMarkers();
		}
		mCurrentMarkerIndex = pageIndex;
	}

	@Override
	protected void showOnLineReadFragment(FragmentTransaction transaction) {
		mOnLineReadFragment.resetView();
		transaction.show(mOnLineReadFragment);
	}

	@Override
	protected void showOffLineReadFragment(FragmentTransaction transaction) {
		transaction.show(mOffLineReadFragment);
	}
	
	private void initView() {
		mCognitionView = findViewById(R.id.iv_cognition);
		mListenView = findViewById(R.id.iv_listen);
		mLookView = findViewById(R.id.iv_look);
		mBaikeView = findViewById(R.id.iv_baike);
		
		mCognitionView.setOnClickListener(this);
		mListenView.setOnClickListener(this);
		mLookView.setOnClickListener(this);
		mBaikeView.setOnClickListener(this);
		
		View mBackView = findViewById(R.id.iv_back);
		View mShareView = findViewById(R.id.iv_share);
		mBackView.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		
		mContentView = findViewById(R.id.content);
		mContentView.setVisibility(View.GONE);
		mParentView = findViewById(R.id.fl_parent);
		
		if (!TextUtils.isEmpty(getBookName())) {
			TextView tv = (TextView)findViewById(R.id.tv_book_name);
			tv.setText(getBookName());
		}
	}
	
	public void setCardFragment() {
		// Hides the buttons beyond the course count: one course leaves only cognition, two hide
		// look and baike, three hide baike. Four or more courses, or none, keep every button. The
		// logged section is reopened in all cases.
		if (mCardCourses != null) {
			if (mCardCourses.size() > 0) {
				switch (mCardCourses.size()) {
				case 1:
					mListenView.setVisibility(View.INVISIBLE);
					mLookView.setVisibility(View.INVISIBLE);
					mBaikeView.setVisibility(View.INVISIBLE);
					break;
				case 2:
					mLookView.setVisibility(View.INVISIBLE);
					mBaikeView.setVisibility(View.INVISIBLE);
					break;
				case 3:
					mBaikeView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}

		readingLogPage();
	}
	

	private void readingLogPage() {
		// Simulates a click on the saved section's button so the full onClick path runs. A missing
		// or unknown code leaves the menu showing.
		int index = ReadIndexStore.readReadIndex(getBookPath() + READING_LOG_NAME);
		switch (index) {
		case COGNITION:
			mCognitionView.performClick();
			break;
		case LISTEN:
			mListenView.performClick();
			break;
		case LOOK:
			mLookView.performClick();
			break;
		case BAIKE:
			mBaikeView.performClick();
			break;
		default:
			break;
		}
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			// The base class handles the click first. Each section click sets the type, saves its
			// code, plays the background sound and opens the section.
			super.onClick(v);
			switch (v.getId()) {
			case R.id.iv_back: // 点击返回按钮
				stopCardBookTimer();
				finish();
				break;
			case R.id.iv_cognition: // 点击认知卡片
				mCardType = MXRConstant.CARD_TYPE.COGNITION;
				ReadIndexStore.writeReadIndex(getBookPath() + READING_LOG_NAME, COGNITION);
				playAudio(R.raw.card_bg_audio);
				replaceFragment();
				break;
			case R.id.iv_listen: // 点击听听响卡片
				mCardType = MXRConstant.CARD_TYPE.LISTEN;
				ReadIndexStore.writeReadIndex(getBookPath() + READING_LOG_NAME, LISTEN);
				playAudio(R.raw.card_bg_audio);
				replaceFragment();
				break;
			case R.id.iv_look: // 点击看一看卡片
				mCardType = MXRConstant.CARD_TYPE.LOOK;
				ReadIndexStore.writeReadIndex(getBookPath() + READING_LOG_NAME, LOOK);
				playAudio(R.raw.card_bg_audio);
				replaceFragment();
				break;
			case R.id.iv_baike: // 点击百科知识卡片
				mCardType = MXRConstant.CARD_TYPE.BAIKE;
				ReadIndexStore.writeReadIndex(getBookPath() + READING_LOG_NAME, BAIKE);
				playAudio(R.raw.card_bg_audio);
				replaceFragment();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 选中卡片的时候，替换入Fragment
	 */
	private void replaceFragment() {
		// Photos are narrowed before the fragment is created, so the new fragment sees this
		// section's list. A new fragment is added on each click; hideFragments(null) removes it.
		setPhotosByCardType();
		mParentView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		mOffLineReadFragment = new CardOffLineReadFragment();
		if (mOffLineReadFragment != null) {
			transaction.add(R.id.content, mOffLineReadFragment);
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commitAllowingStateLoss();
	}


	@Override
	protected void playAnswerAudio(Button3D button, View view) {
		// Only listen and look react. The timer and current audio stop before the correct or wrong
		// sound plays. The hot-point file is created if needed, and the button id is added once,
		// so answering the same card again leaves mIsHotPointAdded false.
		if (button != null && view != null) {
			switch (mCardType) {
			case LISTEN:
			case LOOK:
				stopCardBookTimer();
				stopAudio(true);
				boolean isAnswer = button.isAnswer();
				if (isAnswer) {
					BookJsonStore.getInstance().createHotPointFile(mHotPointPath);
					mIsHotPointAdded = false;
					if (!BookJsonStore.getInstance().hasAction(mHotPointPath, button.getID())) {
						BookJsonStore.getInstance().addAction(mHotPointPath, button.getID());
						mIsHotPointAdded = true;
					}
					if (mImagePosition == null) {
						mImagePosition = new ImagePosition();
					}
					// The x and y come from the image's parent; width and height come from the
					// image itself.
					mImagePosition.setX(((View)view.getParent()).getX());
					mImagePosition.setY(((View)view.getParent()).getY());
					mImagePosition.setWidth(view.getWidth());
					mImagePosition.setHeight(view.getHeight());
					playAudio(R.raw.correct);
				} else {
					mImagePosition = null;
					playAudio(R.raw.wrong);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void responseAnswerAudio(int resId) {
		// Correct: if a new hot point was recorded, a hot point is added and stars are updated;
		// otherwise the cards scroll right. Wrong: the prompt is replayed. After a listen or look
		// prompt sound, the player advances.
		if (mCardType == MXRConstant.CARD_TYPE.COGNITION || mCardType == MXRConstant.CARD_TYPE.BAIKE) {
			return;
		}
		switch (resId) {
		case R.raw.correct:
			hideAnswerBG();
			if (mIsHotPointAdded) {
				ARUtil.getInstance().addHotPoint(this);
				setStarState();
			} else {
				toRightScroll();
			}
			break;
		case R.raw.wrong:
			hideAnswerBG();
			replayCardBookAudio();
			break;
		case R.raw.card_listen:
		case R.raw.card_look:
			if (mCardBookView != null) {
				mCardBookView.advance();
			}
			break;
		default:
			break;
		}
	}
	
	public void showAnswerBG() {
		if (mOffLineReadFragment != null && mOffLineReadFragment instanceof CardOffLineReadFragment) {
			((CardOffLineReadFragment) mOffLineReadFragment).updateCardAnswer(mImagePosition);
		}
	}
	
	private void hideAnswerBG() {
		if (mOffLineReadFragment != null && mOffLineReadFragment instanceof CardOffLineReadFragment) {
			((CardOffLineReadFragment) mOffLineReadFragment).hideCardAnswer();
		}
	}
	
	public void setTrackEventAudio(Audio audio) {
		// Handles only track-event audio in listen and look. A new player is created without
		// replay; a different audio is started with false, unlike playTrackEventAudio, which
		// passes true.
		if (mCardType == MXRConstant.CARD_TYPE.COGNITION || mCardType == MXRConstant.CARD_TYPE.BAIKE) {
			return;
		}
		if (audio.isFromTrackEvent()) {
			if (mCardBookView != null) {
				if (mCardBookView.getAudio() != audio) {
					mCardBookView.start(audio, false);
				}
			} else {
				mCardBookView = new FlashCardPlayer(this, audio);
			}
		}
	}
	
	@Override
	protected boolean playTrackEventAudio(Audio audio) {
		if (mCardType != MXRConstant.CARD_TYPE.COGNITION && mCardType != MXRConstant.CARD_TYPE.BAIKE) {
			if (audio.isFromTrackEvent()) {
				if (mCardBookView == null) {
					mCardBookView = new FlashCardPlayer(this, audio);
					mCardBookView.replay();
				} else {
					if (mCardBookView.getAudio() == audio) {
						mCardBookView.advance();
					} else {
						mCardBookView.start(audio, true);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public MXRConstant.CARD_TYPE getCardType() {
		return mCardType;
	}
	
	public void stopCardBookTimer() {
		if (mCardBookView != null) {
			mCardBookView.cancelTimer();
		}
	}
	
	private void stopCardBookTimerAndReset() {
		// The player is cleared before its timer is cancelled. The instance is kept for reuse.
		if (mCardBookView != null) {
			mCardBookView.clear();
			mCardBookView.cancelTimer();
		}
	}
	
	private void replayCardBookAudio() {
		if (mCardBookView != null) {
			mCardBookView.playCardPrompt();
		}
	}
	
	@Override
	protected boolean isPlayCardAnim(Button3D button) {
		if (button != null) {
			switch (mCardType) {
			case COGNITION:
				playCognitionCardAnim(button.getPosition().getZ());
				return false;
			case LISTEN:
				playListenCardAnim(button.getPosition().getX(), button.getPosition().getZ());
				return false;
			case BAIKE:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	private void playCognitionCardAnim(float z) {
		if (mOffLineReadFragment != null) {
			// Only z above 0 animates: z below 0.5 lights icon 0, otherwise icon 1. Example: z 0.7
			// gives icon 1, and z 0 gives none.
			if (z > 0) {
				if (z < 0.5f) {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(0);
				} else {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(1);
				}
			}
		}
	}
	
	private void playListenCardAnim(float x, float z) {
		if (mOffLineReadFragment != null) {
			// The icon is picked by the sign of x and z: negative x with positive z gives 2,
			// negative x otherwise 0, non-negative x with positive z gives 3, and otherwise 1.
			// Example: x -0.2, z 0.4 gives 2.
			if (x < 0) {
				if (z > 0) {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(2);
				} else {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(0);
				}
			} else {
				if (z > 0) {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(3);
				} else {
					((CardOffLineReadFragment)mOffLineReadFragment).playAudioIcon(1);
				}
			}
		}
	}
	
	@Override
	public void stopPlayCardAnim(boolean isAuto) {
		if (mOffLineReadFragment != null) {
			// Icons are stopped only for cognition and listen. With isAuto, the card prompt is
			// replayed afterwards.
			if (mCardType == MXRConstant.CARD_TYPE.COGNITION || mCardType == MXRConstant.CARD_TYPE.LISTEN) {
				((CardOffLineReadFragment)mOffLineReadFragment).stopAudioIcon();
				if (isAuto) {
					replayCardBookAudio();
				}
			}
		}
	}

	private String mHotPointPath;
	
	private String mChangeMarkerPath;

	public String getChangeMarkerPath() {
		return mChangeMarkerPath;
	}

	@Override
	protected void changeContentView(String path) {
		// The change-marker file is created if needed. The fragment's current index is mapped to a
		// marker page, and the new image path is saved for that page. The fragment is updated only
		// if the save reports success.
		BookJsonStore.getInstance().createChangeMarkerFile(mChangeMarkerPath);
		if (mOffLineReadFragment != null) {
			int markerPageIndex = getMarkerPageIndexByMarkerIndex(mOffLineReadFragment.getCurrentIndex());
			boolean result = BookJsonStore.getInstance().setPageUrl(mChangeMarkerPath, markerPageIndex, path);
			if (result && mOffLineReadFragment instanceof CardOffLineReadFragment) {
				((CardOffLineReadFragment) mOffLineReadFragment).setChangeMarkerPath(path);
			}
		}
	}

	@Override
	public boolean stopContinueReadIfNeeded() {
		// While continue-reading is active, the offline fragment's hints are reset and true is
		// returned.
		if (isContinueReading()) {
			mOffLineReadFragment.resetHints();
			return true;
		}
		return false;
	}

	public void changeContentView(Bitmap bmp) {
		// Saves the bitmap at quality 100 over the blur image path, but only if that file already
		// exists. The bitmap is recycled, so callers must not use it afterwards. The path is then
		// recorded through changeContentView(String).
		if (bmp != null && mOffLineReadFragment != null) {
			String path = mOffLineReadFragment.getBlurImagePath();
			if (!TextUtils.isEmpty(path)) {
				if (FileUtils.fileExists(path)) {
					ARUtil.getInstance().savePictureWithQuality(path, bmp, 100);
					if (bmp != null) {
						bmp.recycle();
					}
					changeContentView(path);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Player playback and timer are stopped before the base teardown.
		stopCardBookTimerAndReset();
		super.onDestroy();
	};
}
