/*
 * Shows a fullscreen dialog with two icons, scan and AR, that fly out from the centre with
 * rotation and scaling when it opens, and fly back when it closes. One animator routine serves
 * both directions: the animatingBack flag flips at the end of each run, so the first run after
 * creation plays forward and the next plays in reverse. Closing hides the one-time hint, plays the
 * reverse run and dismisses 500 ms later. Tapping an icon closes the dialog and starts the
 * matching activity after the same delay.
 */
package com.syviria.dreambook.view.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.activity.ShenDengActivity;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Lerp;
import com.syviria.dreambook.util.ScreenUtil;
import com.syviria.dreambook.util.ViewSnapshotCache;

/**
 * 扫码+AR扫书
 */

public class ScanAndArDialog extends ToolbarDialogFragment implements View.OnClickListener{

    /**
     * Static, and assigned in onCreateView; initData, the preference helpers and onClick all read
     * it, so none of them can run before the view is created.
     */
    private static MainManageActivity mainActivity;
    private View rootView;
    private ImageView scanIcon;
    private ImageView arIcon;
    private ImageView cancelIcon;
    private ImageView pointMeView;

    /**
     * Target offsets of the two icons from the centre: index 0 for the scan icon, index 1 for the
     * AR icon.
     */
    private PointF[] orig;

    /**
     * Tapping the cancel icon or the dimmed background closes the dialog. The two icon taps go to
     * onClick.
     */
    private void addListener() {
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        scanIcon.setOnClickListener(this);
        arIcon.setOnClickListener(this);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    /**
     * Builds the icon targets. They sit width/5 left and right of centre and offY above it,
     * because a negative y moves a view up.
     */
    private void initData() {
        orig = new PointF[2];
        float offY = ScreenUtil.convertDimension(mainActivity,mainActivity.getResources().getDimension(R.dimen.login_register_50));
        int width = ScreenUtil.getScreenWidth(mainActivity);
        // The division is integer division. For example, a 1080-wide screen gives x = -216 for
        // scan and 216 for AR.
        orig[0] = new PointF(-width/5,-offY);
        orig[1] = new PointF(width/5,-offY);
    }

    private void findView() {
        scanIcon = (ImageView) rootView.findViewById(R.id.iv_scan);
        arIcon = (ImageView) rootView.findViewById(R.id.iv_ar);
        cancelIcon = (ImageView) rootView.findViewById(R.id.iv_cancel);
        pointMeView = (ImageView) rootView.findViewById(R.id.iv_point_me);
    }


    /**
     * The 500 ms delay gives the 400 ms reverse run time to play before dismiss() removes the
     * views.
     */
    private void closeDialog(){
        if(pointMeView.getVisibility() == View.VISIBLE){
            pointMeView.setVisibility(View.GONE);
        }
        startIconAnimation();
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    /**
     * Maps an animator value from 0 to 100 onto one icon. Rotation goes from -degree to 0. Scale
     * follows scale*value/100. Translation is Lerp.lerpPoint between (0,0) and orig at fraction
     * value/100.
     */
    public void applyForwardTransform(View imageView,float value, PointF orig, float degree, float scale){
        imageView.setRotation(-degree + degree  / 100 * value);
        // Scale is set only while it stays in [0, scale). With scale 2.5 it is 1.0 at value 40,
        // but at value 100 it is left at the last value that was set. Overshoot values above 100
        // are skipped here too.
        if (scale / 100 * value < scale && scale / 100 * value >= 0) {
            imageView.setScaleX(scale / 100 * value);
            imageView.setScaleY(scale / 100 * value);
        }
        // OvershootInterpolator can push the value past 100, which carries the icon beyond orig
        // before it settles.
        if (value >= 0) {
            PointF p1 = new PointF(0, 0);
            PointF pX = Lerp.lerpPoint(p1, orig, value / 100);
            imageView.setTranslationX(pX.x);
            imageView.setTranslationY(pX.y);
        }
    }

    /**
     * Reads the flag that stops the point-me hint from showing again. It is false until
     * markPointMeDismissed has run.
     */
    public boolean isPointMeDismissed(){
        return mainActivity.getSharedPreferences("magic_lamp_data",
                Context.MODE_PRIVATE).getBoolean("notShowPointMe",false);
    }

    public void markPointMeDismissed(){
        SharedPreferences.Editor editor = mainActivity.getSharedPreferences("magic_lamp_data",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("notShowPointMe",true);
        // commit() writes the flag synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Plays the forward mapping backwards by flipping value to 100 - value. Rotation ends at
     * -degree, and the icon moves back toward (0,0).
     */
    public void applyReverseTransform(View imageView,float value, PointF orig, float degree, float scale){
        value = 100 - value;
        imageView.setRotation(-degree + degree  / 100 * value);
        if (scale / 100 * value < scale) {
            // Scale is clamped so it never drops below 1. For example, animator 80 gives value 20
            // and scale 0.5, so the scale is set to 1.
            if (scale / 100 * value >= 1) {
                imageView.setScaleX(scale / 100 * value);
                imageView.setScaleY(scale / 100 * value);
            } else {
                imageView.setScaleX(1);
                imageView.setScaleY(1);
            }
        }
        // Overshoot past 100 makes value negative. In that case the fraction is pinned at 0, which
        // keeps the icon at (0,0). The exact ends, 0 and 100, leave translation unchanged.
        if (value < 100 && value > 0) {
            PointF p1 = new PointF(0, 0);
            PointF pX = Lerp.lerpPoint(p1, orig, value / 100);
            imageView.setTranslationX(pX.x);
            imageView.setTranslationY(pX.y);
        }else if(value < 0){
            PointF p1 = new PointF(0, 0);
            PointF pX = Lerp.lerpPoint(p1, orig, 0);
            imageView.setTranslationX(pX.x);
            imageView.setTranslationY(pX.y);
        }
    }

    /**
     * The hint appears only while this is true and the stored flag has not been set.
     */
    private static boolean showPointMeHint = false;
    /**
     * False means the next run plays forward, and true means it plays in reverse. Only
     * onAnimationEnd changes it.
     */
    private boolean animatingBack = false;
    public void startIconAnimation(){
        final ValueAnimator valueAnims = ValueAnimator.ofFloat(0.0f,100.0f);
        valueAnims.setDuration(400);
        valueAnims.setInterpolator(new OvershootInterpolator());
        valueAnims.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The flag is checked before it is toggled, so the hint can appear only after a
                // forward run. It then marks itself dismissed, so it shows once.
                if(!animatingBack && showPointMeHint && !isPointMeDismissed()){
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pointMeView.setVisibility(View.VISIBLE);
                            markPointMeDismissed();
                        }
                    }, 150);
                }
                animatingBack = !animatingBack;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        valueAnims.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float)animation.getAnimatedValue();
                // Each update moves one icon at once and posts the other icon 150 ms later with
                // the captured value, which staggers the two. Forward moves scan first; reverse
                // moves AR first.
                if(!animatingBack){
                   applyForwardTransform(scanIcon,value,orig[0],-270,2.5f);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                         applyForwardTransform(arIcon,value,orig[1],270,2.5f);
                        }
                    }, 150);
                }else{
                    applyReverseTransform(arIcon,value,orig[1],270,2.5f);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyReverseTransform(scanIcon,value,orig[0],270,2.5f);
                        }
                    }, 150);
                }
            }
        });
        valueAnims.start();
    }

    @Override
    public void onClick(View v) {
        // Starts the close animation before choosing a target, so the new activity opens after the
        // 500 ms delay, when the dismiss is due.
        closeDialog();
        switch (v.getId()){
            case R.id.iv_scan:
                EventTracker.getInstance(mainActivity).trackPressQrCodeScanButton();
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The scan screen opens only when the application reports enabled. It
                        // receives an origin extra and a snapshot of the current content view.
                        if (((MainApplication) mainActivity.getApplication()).isEnabled()) {
                            EventTracker.getInstance(mainActivity).trackGoToScan();
                            Intent intent = new Intent(mainActivity, ScanActivity.class);
                            intent.putExtra("fromwhere", "bookStore");
                            ViewSnapshotCache.getInstance().drawViewToIntent(intent, mainActivity.findViewById(android.R.id.content));
                            mainActivity.startActivity(intent);
                        }
                    }
                },500);
                break;
            case R.id.iv_ar:
                EventTracker.getInstance(mainActivity).trackPressArScanButton();
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentAr = new Intent(mainActivity, ShenDengActivity.class);
                        mainActivity.startActivity(intentAr);
                    }
                },500);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with a fullscreen no-title theme, so the dialog covers the whole screen.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        rootView = inflater.inflate(R.layout.scan_ar_select_popup,container,false);
        // Order matters: mainActivity must be set before initData, views must be found before
        // listeners attach, and orig must exist before the first animation reads it.
        mainActivity = (MainManageActivity) getActivity();
        findView();//初始化View
        initData();
        addListener();
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.scan_ar_bg);
        startIconAnimation();
        return rootView;
    }

}
