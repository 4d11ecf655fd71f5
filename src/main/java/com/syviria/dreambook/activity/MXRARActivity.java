/*
 * Hosts the AR reading screen and swaps between an offline and an online reading fragment
 * depending on mReadType and mBookType, both held in the base activity. setTabSelection hides both
 * fragments and then shows the one the read type calls for, creating it once by book type and
 * reusing it afterwards. Msg* methods push their work onto the UI thread through runOnUiThread.
 * They switch back to offline reading or record the current marker. onActivityResult refreshes a
 * DIY book's cover, name and author after the upload or cover-edit screens return.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.EcnuBookOffLineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.ReadIndexStore;

public class MXRARActivity extends BaseARActivity {

    /**
     * Request codes that onActivityResult matches on return.
     */
    public static final int UP_LOAD = 100;
    public static final int UPDATE_BOOKCOVER = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case UP_LOAD:
                        // A type of 0 keeps the reader open and refreshes the DIY cover and title.
                        // Any other type closes the reader.
                        int type = data.getIntExtra("type", 0);
                        if (type == 0) {
                            if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment) {
                                ((DIYBookOffLineReadFragment) mOffLineReadFragment).updatePageImage("", getDiyBookCoverPath(), true);
                                String bookName = data.getStringExtra("bookName");
                                ((DIYBookOffLineReadFragment) mOffLineReadFragment).showBookName(bookName);
                            }

                        } else {
                            finish();
                        }
                        break;
                    case UPDATE_BOOKCOVER:
                        if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment && data != null) {
                            // The cover is redrawn only when it changed, but the name and author
                            // are always refreshed.
                            if (data.getBooleanExtra("isAlterCover", false)) {
                                ((DIYBookOffLineReadFragment) mOffLineReadFragment).updatePageImage("", getDiyBookCoverPath(), true);
                            }
                            String bookName = data.getStringExtra("bookName");
                            String bookAuthor = data.getStringExtra("bookAuthor");
                            ((DIYBookOffLineReadFragment) mOffLineReadFragment).showBookName(bookName);
                            setBookName(bookName);
                            setAuthorName(bookAuthor);
                        }
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 淡化系统栏
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        window.setAttributes(params);

        setContentView(R.layout.activity_ar_layout);
        // onCreate passes null while onNewIntent passes the new intent to the same init.
        init(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        init(intent);
    }

    @Override
    protected void setTabSelection() {
        resetState();
        final FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragments(transaction);
        // Any read type other than ONLINE falls through to the offline path.
        switch (mReadType) {
            default:
                // mIsOrientation is the wanted orientation, with true meaning landscape. When it
                // differs from the current one, the orientation request and the commit run
                // together after 200 ms. Otherwise the commit waits 500 ms. Because the commit is
                // delayed, commitAllowingStateLoss is used so it does not throw if the activity
                // state has been saved in between.
                if (isLandscape() != mIsOrientation) {
                    showOffLineReadFragment(transaction);
                    mRootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsOrientation) {
                                MXRARActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                MXRARActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            transaction.commitAllowingStateLoss();
                        }
                    }, 200);
                } else {
                    showOffLineReadFragment(transaction);
                    mRootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transaction.commitAllowingStateLoss();
                        }
                    }, 500);
                }

                break;
            case ONLINE:
                // Online reading is forced to portrait when the book asked for landscape.
                if (mIsOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // The first time online reading is shown, the root view is hidden and a loading
                // dialog shown while the fragment is added. mIsUnityCall is set so a later switch
                // back to offline sends MsgWhenSwitchOnLineToOffline.
                if (mOnLineReadFragment == null) {
                    mIsUnityCall = true;
                    showLoadingDialog();
                    mRootView.setVisibility(View.INVISIBLE);
                    showOnLineReadFragment(transaction);
                } else {
                    mOnLineReadFragment.resetView();
                    // When the fragment already exists and isClickModel4D is false, it either
                    // reloads the book marker or, if has360SceneAction is set, goes to the 360
                    // scene and clears canGo360Scene.
                    if (!isClickModel4D()) {
                        mOnLineReadFragment.resetUnityCallSucceed();
                        showLoadingDialog();
                        if (!has360SceneAction) {
                            MsgOnLineAndLoadBookMarker();
                        } else {
                            MsgHideHeadViews();
                            MsgShow360Secne();
                            canGo360Scene = false;
                        }
                    }
                    transaction.show(mOnLineReadFragment);
                }
                transaction.commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void setPageNavByMarkerIndex(int index) {
        if (mMarkers == null) {
            mMarkers = BookParser.getInstance().getMarkers();
        }
        mCurrentMarkerIndex = index;
        if (mCurrentMarkerIndex < mMarkers.size() && mCurrentMarkerIndex >= 0) {
            Marker marker = mMarkers.get(mCurrentMarkerIndex);
            int pageIndex;
            if (marker.getPage() != null) {
                pageIndex = marker.getPage().getPageIndex();
                setPageNavByPageIndex(pageIndex);
            }
        }
    }

    @Override
    protected void showOffLineReadFragment(FragmentTransaction transaction) {
        // Several book types share NormalBookOffLineReadFragment. A new fragment is added to
        // R.id.content, while an existing one is first moved to mCurrentMarkerIndex and then
        // shown.
        if (mOffLineReadFragment == null) {
            switch (mBookType) {
                case NORMAL_BOOK:
                    mOffLineReadFragment = new NormalBookOffLineReadFragment();
                    break;
                case ECNU_BOOK:
                    mOffLineReadFragment = new EcnuBookOffLineReadFragment();
                    break;
                case DIY_BOOK:
                    mOffLineReadFragment = new DIYBookOffLineReadFragment();
                    break;
                case HAND_DRAW_ACTIVE_BOOK:
                case HAND_DRAW_INACTIVE_BOOK:
                    mOffLineReadFragment = new NormalBookOffLineReadFragment();
                    break;
                case CARD_DABAIKE:
                    mOffLineReadFragment = new NormalBookOffLineReadFragment();
                    break;
                case COLOR_EGG_BOOK:
                    mOffLineReadFragment = new NormalBookOffLineReadFragment();
                    break;
            }
            // When the current marker came from mIsSetCurMarkerFromUnity, it is written to
            // reading_log.json under the book path before the new fragment is added.
            if (mIsSetCurMarkerFromUnity) {
                ReadIndexStore.writeReadIndex(getBookPath() + "/reading_log.json", mCurrentMarkerIndex);
            }

            transaction.add(R.id.content, mOffLineReadFragment);
        } else {
            mOffLineReadFragment.setCurrentIndex(mCurrentMarkerIndex);
            transaction.show(mOffLineReadFragment);
        }
        if (mIsUnityCall) {
            MsgWhenSwitchOnLineToOffline();
        }
        // Leaving online reading stops the online fragment's timer, hides its multi-view when
        // mMultiViewCount is positive, and stops audio.
        if (mOnLineReadFragment != null) {
            mOnLineReadFragment.stopTimer();
            if (mMultiViewCount > 0) {
                mOnLineReadFragment.setMultiViewVisible(false);
            }
            stopAudio(true);
        }
    }

    @Override
    protected void showOnLineReadFragment(FragmentTransaction transaction) {
        // Only creates and adds the fragment the first time. For CURRICULUM_SCHEDULE, mMarkers
        // must already be set, since its size is passed in. Showing an existing fragment is left
        // to setTabSelection.
        if (mOnLineReadFragment == null) {
            switch (mBookType) {
                case NORMAL_BOOK:
                case ECNU_BOOK:
                    mOnLineReadFragment = new NormalBookOnLineReadFragment();
                    break;
                case HAND_DRAW_ACTIVE_BOOK:
                case HAND_DRAW_INACTIVE_BOOK:
                    mOnLineReadFragment = new HandDrawBookOnLineReadFragment();
                    break;
                case CARD_DABAIKE:
                    mOnLineReadFragment = new Card4DRocketOnlineReadFragment();
                    break;
                case COLOR_EGG_BOOK:
                    mOnLineReadFragment = new ColorEggBookOnLineReadFragment();
                    break;
                case CURRICULUM_SCHEDULE:
                    mOnLineReadFragment = CurriculumScheduleReadFragment.newInstance(this.mBook.getGUID(), mMarkers.size());
                    break;
            }
            transaction.add(R.id.content, mOnLineReadFragment);
        }
    }

    public void MsgUnityBackStartBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forces offline mode and rebuilds the fragment selection on the UI thread.
                mReadType = MXRConstant.READ_TYPE.OFFLINE;
                setTabSelection();
            }
        });
    }

    public void MsgDismissNavigationBar() {
        //no oper
    }

    public void MsgChangePage(final String markerID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unknown marker ID resets the index to 0, the first marker.
                mCurrentMarkerIndex = getIndexByMarkerID(markerID);
            }
        });
    }

    /**
     * Linear search returning the first marker whose ID equals markerID, or 0 when none does.
     * mMarkers must be non-null.
     */
    private int getIndexByMarkerID(String markerID) {
        int size = mMarkers.size();
        for (int i = 0; i < size; i++) {
            if (markerID.equals(mMarkers.get(i).getMarkerID())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void hideFragments(FragmentTransaction transaction) {
        // Both fragments are hidden so that only the one shown afterwards in the same transaction
        // stays visible.
        if (mOnLineReadFragment != null) {
            transaction.hide(mOnLineReadFragment);
        }
        if (mOffLineReadFragment != null) {
            transaction.hide(mOffLineReadFragment);
        }
    }
}
