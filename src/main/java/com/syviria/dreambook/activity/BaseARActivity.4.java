package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.CurriculumManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.OperaPopup;
import com.syviria.dreambook.view.dialog.ProgressLoadingDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Base for AR reading screens that links Unity to the native views. Methods that touch views post
 * through runOnUiThread so Unity can call them from any thread. Methods that only send Unity
 * messages run on the calling thread.
 */
public abstract class BaseARActivity extends AppCompatActivity implements android.view.View.OnClickListener, ARInterface, OperaPopup.OperaItemClickListener {
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;
    protected ArrayList<Marker> mMarkers = null;
    protected Book mBook = null;
    protected int mCurrentMarkerIndex = 0;
    private boolean mIsIntelCPU;
    private Size mMarkerSize;
    protected MXRConstant.MODEL_TYPE mModelType;
    private String mModelPath;

	private String mCommonModelPath;
	private boolean mIsFirstAudio;
	private boolean mSuperColorEgg;
    public boolean mIsSetCurMarkerFromUnity;
    protected int mMultiViewCount;
    private int mCurrentViewIndex;
    private double mZvertical;

    /**
     * Every message to the Unity scene goes to this GameObject unless another name is given. The
     * baike reset uses the same name written out.
     */
    public static final String UNITY_GAME_OBJECT = "Game"; // 统一的Unity脚本GameObject名称
    private boolean mIsLoadMarkerFromTrain;
    private boolean mHasMarkerWithLogo;
    private String mCaption;
    protected int mLockedPageIndex;
    private boolean mHasModel;
    private boolean isCommonModelType;
    private String modelType;
    private String mCameraBackground;
    private boolean canShakeActionInvoke;
    private boolean isSpcBook;
    public int mCustomBookScanList;
    private String mLinkedResources;
    private String mShowStyle;

    /**
     * Background loop that keeps asking the camera to refocus until stop() is called.
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
        private boolean running;

        public AutoFocusTask() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop waits 3 s, focuses, then waits 5 s, so a focus call comes about every 8 s.
            // stop() only clears the flag, so the loop can take up to a full cycle to end. An
            // interrupt is logged and the loop carries on.
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is checked again after the first wait so that a stop() during that wait
                // skips the focus call.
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

        public void triggerAutoFocus() {
            // Autofocus is only asked for when not reading offline. The camera call is posted to
            // the UI thread.
            if (BaseARActivity.this.mReadType != MXRConstant.READ_TYPE.OFFLINE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mclCamera.getInstance(BaseARActivity.this).autoFocus();
                    }
                });
            }
        }

        public boolean isRunning() {
            return running;
        }
    }
    
    /**
     * 接受4D扫描结果
     */
    public void MsgSetCurMarkerIndex(final int index) {
        // A non-negative index means a marker is tracked. A negative index means nothing is
        // tracked or tracking was lost.
        if (index >= 0) {
            // This counter is raised on the calling thread, before the UI work is posted, once for
            // each tracked result.
            if (isSpcBook) {
                ++mCustomBookScanList;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 有扫描结果后，隐藏扫描中效果
                    setViewInTracked();
                    // Navigation only happens when the marker changes. The exception is the first
                    // result, which clears mIsFirstAudio so it forces navigation just once.
                    if (mCurrentMarkerIndex != index || mIsFirstAudio) {
                    	mIsFirstAudio = false;
                        mHasModel = false;
                        // This is set before navigating so the page change is known to come from
                        // Unity.
                        mIsSetCurMarkerFromUnity = true;
                        dismisOperaPopup();
                        setPageNavByMarkerIndex(index);
                    }
                }
            });
        } else {
            // 没有扫描结果，或者扫描结果已经消失，显示扫描中效果
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewInUnTracked();
                }
            });
        }
    }
    
    /**
     * 通知原生，准备加载模型
     */
    public void MsgShowModelLoadingView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showModelLoadingDialog();
            }
        });
    }

    public void MsgShowGuideUITip() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowGuideUITip", "");
        }
    }

    /**
     * 通知原生加载完毕
     */
    public void MsgRemoveModelLoadingView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // mHasModel is only set for the fragment types checked here; other types leave it
                // unchanged.
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setShareViewsVisible(true);
                }
                if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment || mOnLineReadFragment instanceof ColorEggBookOnLineReadFragment) {
                	mHasModel = true;
                }
                // Game models hide the head views instead of showing the operation view.
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    // 不显示分享界面
                    MsgHideHeadViews();
                } else {
                	mOnLineReadFragment.showOperatinView();
                }
                mOnLineReadFragment.setShareViewEnabled(true);

                // 重置模型参数
                resetModelType();
                // 移除加载页面
                dismissCurrentDialog();
                
                dismisOperaPopup();
            }
        });
    }

    public void MsgRemoveTrainMarkerLoading() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setShareViewsVisible(true);
                }
                if (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                        || mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    mHasModel = true;
                }
                mOnLineReadFragment.showOperatinView();
                mOnLineReadFragment.setShareViewEnabled(true);
                dismissCurrentDialog();
            }
        });
    }

    public void MsgRemoveGameLoadingView() {
        // The application is marked ready on the calling thread, before anything is posted, and
        // only if it is not ready yet.
        if (getApplication() instanceof MainApplication && !((MainApplication) getApplication()).isReady()) {
            ((MainApplication) getApplication()).markReady();
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    // A pending progress dialog is completed before Unity start-up continues.
                    if (mCurrentDialog != null && mCurrentDialog instanceof ProgressLoadingDialog) {
                        ((ProgressLoadingDialog) mCurrentDialog).completeLoading();
                    }
                    // The first call finishes Unity start-up. Later calls close the dialog and may
                    // show the AR hint. The start index is the offline page only when a 4D model
                    // was clicked and the offline fragment exists; otherwise it is 0.
                    if (!mOnLineReadFragment.isUnityCallSucceed()) {
                        int index = isClickModel4D() && mOffLineReadFragment != null
                                ? mOffLineReadFragment.getCurrentIndex() : 0;
                        mOnLineReadFragment.initUnitySucceed(isClickModel4D(), index);
                    } else {
                        dismissCurrentDialog();
                        if (mIsLoadMarkerFromTrain) {
                            showARHintView(true, true);
                            MsgShowGuideUITip();
                            // The train-loading flag is used up here, so the guide tip for that
                            // case shows once.
                            mIsLoadMarkerFromTrain = false;
                        } else if (isHandDrawBook() && mReadType == MXRConstant.READ_TYPE.ONLINE
                                && !mHasMarkerWithLogo) {
                            showARHintView(true, false);
                            MsgShowGuideUITip();
                        }
                    }
                }
            }
        });
    }

    public void MsgRemoveCWModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    public void MsgRemoveWordRecognitionTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    /**
     * 显示或隐藏在线活动按钮
     */
    public void MsgShowAndHideOnLineButtons(int msg) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowAndHideOnLineButtons", String.valueOf(msg));
    }

    /**
     * 显示或隐藏自定义按钮
     */
    public void MsgShowAndHideCustomButtons(int msg) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowAndHideCustomButtons", String.valueOf(msg));
    }

    public void MsgEnableWordRecognitionEvent() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "EnableWordRecognitionEvent", "");
        }
    }

    public float MsgGetMarkerSizeRatio() {
        // This is width over height in float. For example, 800x600 gives about 1.333. A zero
        // height gives Infinity or NaN rather than an exception. mMarkerSize must be set first.
        return mMarkerSize.getWidth() * 1.0f / (mMarkerSize.getHeight() * 1.0f);
    }

    /**
     * 在线游戏加载mark
     */
    public void MsgOnLineAndLoadBookMarker() {
        /*
         * 传递Json字符串
         */
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "LoadBookMarker", genPageJsonObject().toString());

        // Orientation is always reported as "Portrait".
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetOfflineOritation", "Portrait");
    }

    /**
     * 设置百科音频播放
     */
    public void MsgPlayBaiKeAudio(int msg) {
        // Negative values are ignored. The cast requires the online fragment to be a
        // Card4DRocketOnlineReadFragment.
        if (msg >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Card4DRocketOnlineReadFragment) mOnLineReadFragment).playMarkerAudio(false);
                }
            });
        }
    }

    /**
     * 显示4D课件详情
     */
    public void MsgShow4DModelDetailEvent(BaseAction action) {
        if (action != null && !TextUtils.isEmpty(action.getID())) {
            MsgChangeReadPercent(action.getID());
        }
        if (mOnLineReadFragment != null) {
        	// An empty modelType sends the full 4D detail sequence. "1" shows courseware templates
        	// and "0" shows egg templates. Any other value, null included, sends nothing. The game
        	// flags are sent before ShowFourDModelDetailEvent.
        	if ("".equals(modelType)) {
        		ARUtil.getInstance().updateReadCount(BaseARActivity.this, mReadType);
        		if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "IsGameTypeModel", "");
        			if (StringUtil.isNotEmpty(mLinkedResources)) {
        				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "SetGameLinkModelID", mLinkedResources);
        			}
        			if (StringUtil.isNotEmpty(mShowStyle)) {
        				UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "SetGameShowType", mShowStyle);
        			}
        		}
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetBookGUID", genPageJsonObject().toString());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgIsNewBook", BookParser.getInstance().getEnvironment().getCard4DType());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgReturnShowTipType", BookParser.getInstance().getEnvironment().getExistModel());
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowFourDModelDetailEvent", mModelPath);
        		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgGetOfflineOritation", "Portrait");
        		// A camera background of "0" turns the camera background on and any other value
        		// turns it off. mCameraBackground must not be null here.
        		if (mCameraBackground.equals("0")) {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgOpenCamBg", "");
        		} else {
        			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MsgCloseCamBg", "");
        		}
        	} else if ("1".equals(modelType)) {
        		MsgShow4DCourseWareTemplates(mModelPath);
        	} else if ("0".equals(modelType)) {
        		MsgShowNewEggsTemplates(mModelPath);
        	}
        }
    }

    public void MsgShow4DCourseWareTemplates(String msg) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "GetCWTitleName", mCaption);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "Show4DCourseWareTemplates", msg);
        }
    }

    public void MsgHideGuideTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.hideARHintView();
                }
            }
        });
    }

    public void MsgGoToActiveView() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBookActivationDialog(getString(R.string.need_activate_message));
                }
            });
        }
    }

    public void MsgIsNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtil.getInstance().showCustomToast(BaseARActivity.this, getString(R.string.no_marker), 50);
            }
        });
    }

    public void MsgHideHeadViews() {
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).hideArViews();
                    }
                });
            }
        }
    }

    public void MsgShowHeadViews() {
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).showArViews();
                    }
                });
            }
        }
    }

    public void MsgSetDownloadMarkerIndex(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).setDownloadMarkerIndex(index);
                }
            }
        });
    }

    public void MsgSetHeadFooterVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    Log.i("Test", "MsgSetHeadFooterVisibility" + visible);
                    mOnLineReadFragment.setOnlineHeadVisibility(isCommonModelType, visible);
                }
            }
        });
    }

    public void MsgShowAnserView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    ((CurriculumScheduleReadFragment) mOnLineReadFragment).showAnswerButton();
                }
            }
        });
    }

    public void MsgSetLandscapeScanUIVisible() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A model is marked as loaded before the switch action is added.
                mHasModel = true;
                addSwitchAction();
            }
        });
    }

    public void MsgShow360Secne() {
        UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowPanoramaEvent", getPanoramaPath());
    }

    public void MsgHideWaterMark() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HideWaterMark", "");
    }

    /**
     * 获取UserAcceleration
     */
    public double MsgGetUserAcceleration() {
        // This divides by negative standard gravity, giving g units with the sign flipped. For
        // example, -9.80665 becomes 1.0 and 4.9 becomes about -0.5.
        return mZvertical / (-9.80665);
    }

    public void MsgLeaveOnLineGame() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "LeaveOnLineGame", "");
    }

    public void MsgResetDrawBookWhenClickButton() {
        if (mOnLineReadFragment != null) {
            showLoadingDialog();
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetDrawBookWhenClickButton", "");
        }
    }

    public void MsgResetYaoyiyao() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "resetYaoyiyao", "");
    }

    public void MsgRestartScan() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "unlockCollBack", "");
        }
    }
    
    public boolean MsgIsSuperColorEggs() {
    	return mSuperColorEgg;
    }
    
    public int MsgIfActiveThisBook() {
    	// A book with exactly one marker always reports as active (1), whatever its activation
    	// state. Otherwise the result is 0 for an inactive book and 1 for an active one.
    	if(mMarkers != null && mMarkers.size() == 1) {
    		return 1;
    	}
    	if(isBookInactive()) {
    		return 0;
    	} else {
    		return 1;
    	}
    }

    public boolean MsgIsMarkerNotExist(int index) {
        // The book must exist in the database for this GUID, or the call fails before any check.
        return isContainPressID(DatabaseHelper.getInstance(this).findBookByGuid(getBookGuid()).getDeletedPageNos(),
                getMarkerIDByIndex(index));
    }

    public void MsgIsNewCwScreenShotMode(boolean isCommonModelType) {
        // This sets the mode used by MsgGetCommonPath and by the head visibility and reset calls.
        this.isCommonModelType = isCommonModelType;
        Log.i("Test", "isCommonModelType:" + isCommonModelType);
    }
    
    public int MsgGetRandomModelPathIndex() {
    	Environment environment = BookParser.getInstance().getEnvironment();
    	ArrayList<Marker> markers = BookParser.getInstance().getMarkers();
    	// Switching "1" picks a random index below the marker count. "2" uses the curriculum scan
    	// index. Any other value uses the daily random number minus one. The switching value must
    	// not be null.
    	if(environment.getModelSwitching().equals("1")) {
    		return AppUtil.getInstance().randomInt(mBook.getGUID(), markers.size());
    	} else if(environment.getModelSwitching().equals("2")) {
    	    return CurriculumManager.getInstance().getScanIndex2(this, getGUID());
    	}else {
    		return AppUtil.getInstance().getDailyRandomNumber(mBook.getGUID()) - 1;
    		
    	}
    	
    }

    public String MsgGetResStoreRootPath() {
        return MXRConstant.APP_ROOT_PATH + "DreamCommon";
    }

    public String MsgGetCommonPath() {
        // Returns the empty string, never null, when not in common model mode or when no path is
        // set.
        if (isCommonModelType && !TextUtils.isEmpty(mCommonModelPath)) {
			return MXRConstant.COMMON_PATH + mCommonModelPath;
		}
        return "";
    }
    
    /**
     * 重置扫码提醒UI的显示和隐藏
     */
    public void MsgResetLandScapeScanUI() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "resetLandScapeScanUI", "");
    }
    
    public void MsgModelColliderTouchEvent(final String modelItemId, final String inputId) {
        if (!TextUtils.isEmpty(modelItemId) && !TextUtils.isEmpty(inputId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clickModel3DOnline(modelItemId, inputId);
                }
            });
        }
    }
    
    public void MsgResetBaikeIndex() {
        UnityPlayer.UnitySendMessage("Game", "ResetBaikeIndex", "");
    }
	
	public void MsgMultiViewSwitchEvent(){
		// Unity receives the index from before the increment, while the fragment text shows the
		// value after it. The runnable reads the field when it runs, so a quick second switch can
		// change it first. Nothing happens when there are no extra views or when reading offline.
		if (mOnLineReadFragment != null && mReadType != MXRConstant.READ_TYPE.OFFLINE && mMultiViewCount > 0) {
			
			addMultiViewIndex();
			
			//change model
			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "MultiViewSwitchEvent", String.valueOf(mCurrentViewIndex));
			
			// The index is only increased after Unity is told about the current view.
			mCurrentViewIndex++;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

    public boolean MsgNeedUnLockBook() {
        int scanIndex = CurriculumManager.getInstance().getScanIndex2(this, getGUID());
        // A locked page index of -1 means nothing is locked. Otherwise the dialog opens once the
        // scan index reaches one below the locked index. For example, with a locked index of 5,
        // scan index 4 or higher shows the unlock dialog and returns true.
        if (mLockedPageIndex != -1 && scanIndex >= mLockedPageIndex - 1) {
            showUnlockDialog();
            return true;
        }
        return false;
    }
     
    public void MsgResetModelPosAndScale() {
        if (mOnLineReadFragment != null) {
            if(!isCommonModelType){
                // Normal models reset through the "Game" object. Common courseware models reset
                // through the "NewCourseWareBook" object instead.
                UnityLayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetModelPosAndScale", "");
            } else {
                UnityPlayer.UnitySendMessage("NewCourseWareBook", "KnowledgePointReset", "");
            }
        }
    }
    public void MsgOnFinishCapture() {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
            if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer() != null) {
                mOnLineReadFragment.getUnityPlayer().notifyCapture();
            }
        }
    }

    /**
     * 是否要关闭4D模型的抗锯齿，英特尔显卡
     */
    public boolean MsgNeedCloseAntiAliasing() {
        return mIsIntelCPU;
    }

    public void MsgIsScanMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.setOnlineHeadVisibility(false, true);
                }
            }
        });
    }
    
    /**
     * This holds the dialog shown at the moment; the Unity callbacks close it when loading ends.
     */
    private Dialog mCurrentDialog = null;

    public void MsgResetParameterWhenBack() {
        // After going back, shake actions are disabled and no model counts as loaded until Unity
        // reports one again.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ResetParameterWhenBack", "");
        canShakeActionInvoke = false;
        mHasModel = false;
        dismisOperaPopup();
    }

    /**
     * 文件过滤类
     */
    private class PicFileFilter implements FilenameFilter {
        /**
         * 检查文件名是否符合过滤规则
         */
        public boolean accept(File dir, String filename) {
            // The text after the last dot is used as the type, so "a.b.png" gives "png". A name
            // without a dot is checked as a whole. Trailing empty parts are dropped by split, so
            // "x." gives "x".
            String[] t = filename.split("\\.");
            if (t != null && t.length > 0) {
                String type = t[t.length - 1];
                if (isPicSupport(type)) {
                    return true;
                }
            }
            return false;
        }
    }

}
