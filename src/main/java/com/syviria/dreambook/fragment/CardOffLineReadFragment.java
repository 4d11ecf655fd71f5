/*
 * Drives offline reading of flash-card books by adapting a normal offline book page to one of four
 * card types, which initViews reads from FlashCardsActivity. The card type picks the reading-log
 * path, the header title, and which footer, balloon and layout views stay visible. It also decides
 * whether toggleFooter and setBalloonMargin defer to the base class, and how the audio icons and
 * the answer area are placed. A change-marker button swaps the page's marker image: a click with
 * no blurImagePath starts the add-image flow, and once a path is set a click undoes it through
 * BookJsonStore.
 */
package com.syviria.dreambook.fragment;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;

/**
 * 翻翻卡类
 */
public class CardOffLineReadFragment extends NormalBookOffLineReadFragment implements View.OnClickListener{
	/**
	 * Reading-log file names; initViews copies one of these into readingLogPath according to the
	 * card type.
	 */
	private final String cognitionLogPath = "/cognition_reading_log.json";
	private final String listenLogPath = "/listen_reading_log.json";
	private final String lookLogPath = "/look_reading_log.json";
	private final String baikeLogPath = "/baike_reading_log.json";
	private ImageView changeMarkerButton = null;
    private View cardAnswerBg = null;
    private ImageView cardAnswerImage = null;
    private View cardAudioAnimBg = null;
    private ImageView cardAudioIcon1 = null;
    private ImageView cardAudioIcon2 = null;
    private ImageView cardAudioIcon3 = null;
    private ImageView cardAudioIcon4 = null;
    /**
     * Icon whose animation playAudioIcon last started; stopAudioIcon restores it and clears this
     * reference, so a second stop does nothing.
     */
    private ImageView currentAudioIcon = null;
    /**
     * Defaults to COGNITION until initViews reads the real type from the activity; toggleFooter,
     * setBalloonMargin, updateCardAnswer and getTopOffset all branch on this field.
     */
    private MXRConstant.CARD_TYPE cardType = MXRConstant.CARD_TYPE.COGNITION;
    
    /**
     * Height of the last params passed to applyLayoutParams, compared with viewHeight in
     * getTopOffset.
     */
    private int layoutHeight = 0;
    /**
     * Set only for COGNITION cards, from a dimension resource; stays zero for the other types,
     * which never read it.
     */
    private int cognitionHeadHeight = 0;

    /**
     * 当前页已换过图时，恢复换图按钮并清除换图
     */
    private void undoMarkerChange(){
        // The button and the switcher are reset only when clearPageUrl returns true for this book
        // id and the current page index; if it returns false nothing on screen changes.
        if (activity instanceof FlashCardsActivity) {
            String bookId = ((FlashCardsActivity) activity).getChangeMarkerPath();
            if (BookJsonStore.getInstance().clearPageUrl(bookId, getCurrentPageIndex())) {
                // Undoes the dimmed, disabled state that disableChangeMarkerButton sets.
                if (!changeMarkerButton.isEnabled()) {
                    changeMarkerButton.setAlpha(1.0f);
                    changeMarkerButton.setEnabled(true);
                }
                // The plain change-marker background shows that the next click will add an image
                // rather than undo one.
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
                resetChangeMarker();
            }
        }
    }
    
    /**
     * 看图识图答案区域布局
     */
    private void layoutLookCard(FlashCardsActivity.ImagePosition item) {
    	// Picks one of four bands by comparing the item's Y2 with 65%, 75% and 85% of the view
    	// height; every band has the same X, width and height and differs only in Y. Example:
    	// w=1000, h=2000, Y2=1400 fails 1400<1300 and passes 1400<1500, so X=75, Y=1372,
    	// width=850, height=246.
    	int w = viewSize.getWidth();
    	int h = viewSize.getHeight();
    	if (null != item) {
			if (item.getY2() < h*0.65) {
				item.setX((int)(w*0.075f));
				item.setY((int)(h*0.593f));
				item.setWidth((int)(w*0.850f));
				item.setHeight((int)(h*0.123f));
			} else if (item.getY2() < h*0.75) {
				item.setX((int)(w*0.075f));
				item.setY((int)(h*0.686f));
				item.setWidth((int)(w*0.850f));
				item.setHeight((int)(h*0.123f));
			} else if (item.getY2() < h*0.85) {
				item.setX((int)(w*0.075f));
				item.setY((int)(h*0.781f));
				item.setWidth((int)(w*0.850f));
				item.setHeight((int)(h*0.123f));
			} else {
				item.setX((int)(w*0.075f));
				item.setY((int)(h*0.875f));
				item.setWidth((int)(w*0.850f));
				item.setHeight((int)(h*0.123f));
			}
		}
    }
    
    /**
     * 按所在象限放置答案区域
     */
    private void layoutCognitionCard(FlashCardsActivity.ImagePosition item) {
    	// Places the answer area in the quadrant holding the item's X2, Y2 point, splitting at
    	// half the width and half the height. Example: w=1000, h=2000, X2=600, Y2=800 is right of
    	// 500 and above 1000, so X=495, Y=446, width=501, height=572. The left and right areas
    	// overlap slightly, because 0.495 is less than 0.501.
    	int w = viewSize.getWidth();
    	int h = viewSize.getHeight();
		if (null != item) {
			if (item.getX2() < w/2) {
				if (item.getY2() < h/2) {
					item.setX((int)(w*0.000f));
					item.setY((int)(h*0.223f));
					item.setWidth((int)(w*0.501f));
					item.setHeight((int)(h*0.286f));
				} else {
					item.setX((int)(w*0.000f));
					item.setY((int)(h*0.564f));
					item.setWidth((int)(w*0.501f));
					item.setHeight((int)(h*0.286f));
				}
			} else {
				if (item.getY2() < h/2) {
					item.setX((int)(w*0.495f));
					item.setY((int)(h*0.223f));
					item.setWidth((int)(w*0.501f));
					item.setHeight((int)(h*0.286f));
				} else {
					item.setX((int)(w*0.495f));
					item.setY((int)(h*0.564f));
					item.setWidth((int)(w*0.501f));
					item.setHeight((int)(h*0.286f));
				}
			}
		}
    }
    
    @Override
	protected void toggleFooter() {
		// Only BAIKE cards let the base class toggle the footer; the other types ignore the
		// toggle.
		switch (cardType) {
		case COGNITION:
			break;
		case LISTEN:
			break;
		case LOOK:
			break;
		case BAIKE:
			super.toggleFooter();
			break;
		default:
			break;
		}
	}
    
    @Override
	protected void setBalloonMargin(int height) {
		// COGNITION and BAIKE keep the base balloon margin; LISTEN and LOOK hide the whole footer
		// instead and ignore height.
		switch (cardType) {
		case COGNITION:
			super.setBalloonMargin(height);
			break;
		case LISTEN:
			footerParent.setVisibility(View.GONE);
			break;
		case LOOK:
			footerParent.setVisibility(View.GONE);
			break;
		case BAIKE:
			super.setBalloonMargin(height);
			break;
		default:
			break;
		}
	}
    
    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

        // The button is made visible here and may be hidden again below for LISTEN and LOOK cards.
        changeMarkerButton = (ImageView) rootView.findViewById(R.id.iv_marker_change);
        changeMarkerButton.setOnClickListener(this);
        changeMarkerButton.setVisibility(View.VISIBLE);
        if (null != shareButton) {
			shareButton.setVisibility(View.GONE);
		}
        String bookName = activity.getBookName();
        // When the book name contains R.string.zhi, the prefix is the text starting one character
        // past its first match, followed by a dash. Otherwise the prefix stays empty and only the
        // card-type title is shown.
        String headName = "";
        if (!TextUtils.isEmpty(bookName)) {
            int index = bookName.indexOf(activity.getString(R.string.zhi));
            if (index >= 0) {
            	headName = bookName.substring(index + 1) + "—";
            }
        }
        // The type must be read before the switch below, which stores the log path and the title
        // for it.
        cardType = ((FlashCardsActivity) activity).getCardType();
        if (activity instanceof FlashCardsActivity) {
            if (null != bookNameView) {
				// The whole switch runs only when bookNameView exists; without it, readingLogPath
				// and cognitionHeadHeight are left unchanged.
				switch (cardType) {
				case COGNITION:
					readingLogPath = cognitionLogPath;
					cognitionHeadHeight = (int)getResources().getDimension(R.dimen.card_cognition_head_height);
					if (null != balloonTexts) {
						balloonTexts.clear();/* 图片默认放再balloon中，隐藏点 */
					}
					bookNameView.setText(headName + getResources().getString(R.string.zhiguan_renzhi)); 
					changeMarkerButton.setVisibility(View.VISIBLE);
					if (null != defaultLayout) {
						defaultLayout.setVisibility(View.GONE);
					}
					if (null != footerView) {
						footerView.setVisibility(View.GONE);
					}
					break;
				// Listen and look cards hide the default, custom and footer views and the
				// change-marker button, leaving only the image page.
				case LISTEN:
					readingLogPath = listenLogPath;
					if (null != balloonTexts) {
						balloonTexts.clear();/* 图片默认放再balloon中，隐藏点 */
					}
					if (null != defaultLayout) {
						defaultLayout.setVisibility(View.GONE);
					}
					if (null != customLayout) {
						customLayout.setVisibility(View.GONE);
					}
					if (null != footerParent) {
						footerParent.setVisibility(View.GONE);
					}
					bookNameView.setText(headName + getResources().getString(R.string.tingsheng_shitu)); 
					changeMarkerButton.setVisibility(View.GONE);
					break;
				case LOOK:
					readingLogPath = lookLogPath;
					if (null != balloonTexts) {
						balloonTexts.clear();/* 图片默认放再balloon中，隐藏点 */
					}
					if (null != defaultLayout) {
						defaultLayout.setVisibility(View.GONE);
					}
					if (null != customLayout) {
						customLayout.setVisibility(View.GONE);
					}
					if (null != footerParent) {
						footerParent.setVisibility(View.GONE);
					}
					bookNameView.setText(headName + getResources().getString(R.string.kantu_shitu)); 
					changeMarkerButton.setVisibility(View.GONE);
					break;
				case BAIKE:
					readingLogPath = baikeLogPath;
					bookNameView.setText(headName + getResources().getString(R.string.baike));
					changeMarkerButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
        }
        
        // Steps shared by all card types: white book background, hidden share balloon, and an
        // answer layer that stays GONE until updateCardAnswer shows it.
        View bookLayout = rootView.findViewById(R.id.fl_normal_book);
        if (null != bookLayout) {
			bookLayout.setBackgroundResource(R.color.white);
		}

        shareBalloon.setVisibility(View.GONE);
        
        cardAnswerBg = rootView.findViewById(R.id.card_answer_bg);
        // Clicks on the answer background reach onClick, which stops the card timer and passes the
        // click to the base class.
        cardAnswerBg.setOnClickListener(this);
        cardAnswerBg.setVisibility(View.GONE);
        cardAnswerImage = (ImageView) rootView.findViewById(R.id.iv_card_answer);
        cardAudioAnimBg = rootView.findViewById(R.id.fl_card_audio_anim_bg);
        cardAudioIcon1 = (ImageView) rootView.findViewById(R.id.iv_card_audio_1);
        cardAudioIcon2 = (ImageView) rootView.findViewById(R.id.iv_card_audio_2);
        cardAudioIcon3 = (ImageView) rootView.findViewById(R.id.iv_card_audio_3);
        cardAudioIcon4 = (ImageView) rootView.findViewById(R.id.iv_card_audio_4);
        
        if (null != spareView) {
			spareView.setVisibility(View.GONE);
		}
        
        if (null != mReadThroughBtn) {
			mReadThroughBtn.setVisibility(View.GONE);
		}
        
        if (null != titleArrow) {
			titleArrow.setVisibility(View.GONE);
		}
        
        if (null != bookNameView) {
        	// The title is display-only here, so clicks on it are switched off.
        	bookNameView.setClickable(false);/** 使无法响应 */
		}
    }

    @Override
    public void applyLayoutParams(FrameLayout.LayoutParams params) {
        super.applyLayoutParams(params);

        // Icon positions are fractions of the page size. For a COGNITION card with w=1000 and
        // h=2000, both icons sit at left 180, with tops 1412 and 1652. LISTEN places four icons on
        // a 2 by 2 grid at left 388 or 886 and top 510 or 1196.
        int w = params.width;
        int h = params.height;
        // Kept for getTopOffset, which compares it with viewHeight.
        layoutHeight = h;
        if (null != cardAudioAnimBg) {/** 放置音频播放动画 */
            cardAudioAnimBg.setLayoutParams(params);
            MXRConstant.CARD_TYPE type = ((FlashCardsActivity) activity).getCardType();
            if ((type == MXRConstant.CARD_TYPE.COGNITION)) {/** 天眼认知卡 */
                FrameLayout.LayoutParams audioParams = (FrameLayout.LayoutParams) cardAudioIcon1
                        .getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.18f);
                audioParams.topMargin = (int) (h * 0.706f);
                cardAudioIcon1.setLayoutParams(audioParams);
                cardAudioIcon1.setVisibility(View.VISIBLE);
                audioParams = (FrameLayout.LayoutParams) cardAudioIcon2.getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.18f);
                audioParams.topMargin = (int) (h * 0.826f);
                cardAudioIcon2.setLayoutParams(audioParams);
                cardAudioIcon2.setVisibility(View.VISIBLE);
            } else if (type == MXRConstant.CARD_TYPE.LISTEN) {/** 听声识图 */
                FrameLayout.LayoutParams audioParams = (FrameLayout.LayoutParams) cardAudioIcon1
                        .getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.388f);
                audioParams.topMargin = (int) (h * 0.255f);
                cardAudioIcon1.setLayoutParams(audioParams);
                cardAudioIcon1.setVisibility(View.VISIBLE);
                audioParams = (FrameLayout.LayoutParams) cardAudioIcon2.getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.886f);
                audioParams.topMargin = (int) (h * 0.255f);
                cardAudioIcon2.setLayoutParams(audioParams);
                cardAudioIcon2.setVisibility(View.VISIBLE);
                audioParams = (FrameLayout.LayoutParams) cardAudioIcon3.getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.388f);
                audioParams.topMargin = (int) (h * 0.598f);
                cardAudioIcon3.setLayoutParams(audioParams);
                cardAudioIcon3.setVisibility(View.VISIBLE);
                audioParams = (FrameLayout.LayoutParams) cardAudioIcon4.getLayoutParams();
                audioParams.leftMargin = (int) (w * 0.886f);
                audioParams.topMargin = (int) (h * 0.598f);
                cardAudioIcon4.setLayoutParams(audioParams);
                cardAudioIcon4.setVisibility(View.VISIBLE);
            }
        }
        
        if (null != mSwitcherContent) {
        	// The switcher content gets the same width and height as the page params.
        	mSwitcherContent.setSize(w, h);
		}
    }

    /**
     * 显示卡片答案
     */
    public void updateCardAnswer(FlashCardsActivity.ImagePosition ap) {
    	// Nothing happens before viewSize is known, since both layout helpers scale from it. LOOK
    	// and LISTEN give the answer image a type-specific background. A null position hides
    	// cardAnswerParent, but the answer background is still shown.
    	if (null != viewSize) {
    		if (null != cardAnswerImage) {
    			if (cardType == MXRConstant.CARD_TYPE.LOOK) {
    				cardAnswerImage.setBackgroundResource(R.drawable.icon_card_look);
    			} else if (cardType == MXRConstant.CARD_TYPE.LISTEN) {
					cardAnswerImage.setBackgroundResource(R.drawable.icon_card_listen);
				}
    			if (null == ap) {
    				cardAnswerParent.setVisibility(View.GONE);
    			} else {
        			cardAnswerParent.setVisibility(View.VISIBLE);
    				if (cardType == MXRConstant.CARD_TYPE.LOOK) {
    					layoutLookCard(ap);
        			} else {
        				layoutCognitionCard(ap);
        			}
        			// Width and height come from the values the layout helper just set, while the
        			// margins use the item's X2 and Y2.
        			FrameLayout.LayoutParams answerParams = (FrameLayout.LayoutParams) cardAnswerImage.getLayoutParams();
        			answerParams.width = ap.getWidth();
        			answerParams.height = ap.getHeight();
        			answerParams.leftMargin = (int) ap.getX2();
        			answerParams.topMargin = (int) ap.getY2();
        			cardAnswerImage.setLayoutParams(answerParams);
				}
			}
			if (null != cardAnswerBg) {
				cardAnswerBg.setVisibility(View.VISIBLE);
			}
		}
    }

    /**
     * Empty paths are ignored. A bitmap that loads is rounded with corner radius 15.0 and set as
     * the switcher's change marker. The button is re-enabled and given its reset background even
     * when the bitmap fails to load, so the next click takes the undo path.
     */
    public void setChangeMarkerPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        blurImagePath = path;
        Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(blurImagePath);
        if (bitmap != null) {
            Bitmap saveBitmap = AppUtil.getInstance().roundCorners(bitmap, 15.0f);
            mSwitcherContent.setChangeMarker(saveBitmap);
        }

        if (!changeMarkerButton.isEnabled()) {
            changeMarkerButton.setAlpha(1.0f);
            changeMarkerButton.setEnabled(true);
        }
        changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker_reset);
    }
    
    /**
     * 隐藏卡片答案层
     */
    public void hideCardAnswer() {
        if (null != cardAnswerBg) {
            cardAnswerBg.setVisibility(View.GONE);
        }
    }

    /**
     * 开启音频动画播放
     */
    public void playAudioIcon(int audioType) {
        // Only indices 0 to 3 are accepted, mapping to icons 1 to 4; out-of-range values return
        // before any state changes. The chosen icon is remembered so stopAudioIcon can restore its
        // idle background.
        if (audioType < 0 || audioType > 3)
            return;
        switch (audioType) {
            case 0:
                currentAudioIcon = cardAudioIcon1;
                break;
            case 1:
                currentAudioIcon = cardAudioIcon2;
                break;
            case 2:
                currentAudioIcon = cardAudioIcon3;
                break;
            case 3:
                currentAudioIcon = cardAudioIcon4;
                break;
            default:
                break;
        }
        currentAudioIcon.setBackgroundResource(R.drawable.animation_card_audio);

        ARUtil.getInstance().startAnimation(currentAudioIcon);
    }

    /**
     * 停止音频动画播放
     */
    public void stopAudioIcon() {
        // Does nothing when no icon is playing.
        if (currentAudioIcon != null) {
            currentAudioIcon.setBackgroundResource(R.drawable.btn_card_audio);
            currentAudioIcon = null;
        }
    }

    @Override
    protected void clearBlurImage() {
        // Rebuilds the marker state for the current page from BookJsonStore, where a stored URL
        // counts only if its file exists. With no usable path, the switcher's second image is
        // cleared and the button shows the add background. Otherwise the button keeps the reset
        // background; no bitmap is loaded here.
        if (activity instanceof FlashCardsActivity) {
            String bookId = ((FlashCardsActivity) activity).getChangeMarkerPath();
            String url = BookJsonStore.getInstance().getPageUrl(bookId, getCurrentPageIndex());
            blurImagePath = url;
            if (!FileUtils.fileExists(blurImagePath)) {/* 图片文件不存在 */
                blurImagePath = null;
            }
            // Re-enables the button if disableChangeMarkerButton had dimmed it.
            if (!changeMarkerButton.isEnabled()) {
                changeMarkerButton.setAlpha(1.0f);
                changeMarkerButton.setEnabled(true);
            }
            if (TextUtils.isEmpty(blurImagePath)) {
                mSwitcherContent.clearSecondImage();
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
            } else {
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker_reset);
            }
        }
    }

    /**
     * 置灰并禁用换图按钮
     */
    public void disableChangeMarkerButton() {
        // Only a visible button is dimmed to 0.3 alpha, disabled and given the add background, so
        // the hidden button on LISTEN and LOOK cards is left untouched.
        if (changeMarkerButton != null && (changeMarkerButton.getVisibility() == View.VISIBLE)) {
            changeMarkerButton.setAlpha(0.3f);
            changeMarkerButton.setEnabled(false);
            changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
        }
    }
    
    @Override
    public void refreshPageView() {
        super.refreshPageView();
        // After each page refresh, the audio animation layer reappears only for COGNITION and
        // LISTEN, the two types whose icons applyLayoutParams positions; clearContainers hides it
        // again.
        MXRConstant.CARD_TYPE type = ((FlashCardsActivity) activity).getCardType();
        if ((type == MXRConstant.CARD_TYPE.COGNITION) || (type == MXRConstant.CARD_TYPE.LISTEN)) {
            if (null != cardAudioAnimBg) {
                cardAudioAnimBg.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected void clearContainers() {
        super.clearContainers();
        if (null != cardAudioAnimBg) {
        	cardAudioAnimBg.setVisibility(View.GONE);
        }
    }
    
    protected void resetChangeMarker() {
        // Clears both the stored path and the shown second image, so the next button click starts
        // the add-image flow.
        blurImagePath = null;
        mSwitcherContent.clearSecondImage();
    }
    
    @Override
    protected int getTopOffset() {
    	// Only COGNITION cards get an offset. When the view is taller than the layout, half the
    	// spare height is the gap at top and bottom, and if the head is taller than that gap the
    	// difference is returned. Example: viewHeight 2000 and layoutHeight 1600 give a gap of
    	// 200, so cognitionHeadHeight 300 yields 100. Every other case returns 0.
    	int topOffset = 0;
		if (cardType == MXRConstant.CARD_TYPE.COGNITION) {
			if (viewHeight > layoutHeight) {
				int peerHeight = (viewHeight - layoutHeight)/2;
				if (cognitionHeadHeight > peerHeight) {
					topOffset = cognitionHeadHeight - peerHeight;
				}
			}
		}
		return topOffset;
    }


    @Override
    public void onClick(View v) {
        if (null != v) {
        	// The card-book timer stops on every click before any other handling, including clicks
        	// on the answer background.
        	if (activity instanceof FlashCardsActivity) {
                ((FlashCardsActivity) activity).stopCardBookTimer();
            }
        	super.onClick(v);
        	switch (v.getId()) {
     		case R.id.iv_marker_change: {/**加图片点击 */
     			// A non-empty blurImagePath means this page already has a replaced image, so the
     			// click undoes it and returns without tracking the press or starting the
     			// animation.
     			if (!TextUtils.isEmpty(blurImagePath)) {
     				undoMarkerChange();/** 当前页面已通过改变图标换过封面 */
     				return;
     			}
     			/** 开始响应显示的策略 */
     			EventTracker.getInstance(activity).trackPressChangeMarker();
     			// Resets the activity state, then plays the change-marker add-image animation.
     			activity.resetState();
     			activity.showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE.CHANGE_MARKER);
     			break;
     		}
     		default:
     			break;
     		}
        }
    }
}
