/*
 * Loading dialog with a spinning icon and a percentage that a Timer advances by itself until
 * complete sets it to 100. The Timer runs only while the dialog is started, and each tick posts
 * its update to the UI thread, so the context must be an Activity.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义加载进度对话框<br>
 */
public class ProgressLoadingDialog extends Dialog {

    private Context context;
    private Timer timer;
    private TextView numberText;
    private View loadingIcon;
    private int progress;

    private void setProgress(int num) {
        // Until the views exist nothing is stored, so progress keeps its last shown value.
        if(numberText != null) {
            numberText.setText(String.valueOf(num));
            progress = num;
        }
    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        timer = new Timer();
        // The first tick comes after 500 ms, then one every 500 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Starting from 0, ticks add 5 up to 95. The next tick sees a value
                            // above 90 and cancels the timer, so only complete reaches 100.
                            int progress = getProgress();
                            if(progress <= 90) {
                                setProgress(progress + 5);
                            } else {
                                stopTimer();
                            }
                        }
                    });
                }
            }
        }, 500, 500);
    }

    protected ProgressLoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initViews() {
        numberText = (TextView) findViewById(R.id.tv_num);
        loadingIcon = findViewById(R.id.iv_loading_mun);
        loadingIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotateloading));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_loading_layout);
        initViews();
        startTimer();
    }

    @Override protected void onStart() {
        super.onStart();
        // onCreate has already started a timer before the first onStart, so this only restarts one
        // that onStop cancelled.
        if(timer == null) {
            startTimer();
        }
    }

    @Override protected void onStop() {
        stopTimer();
        super.onStop();
    }

    private int getProgress() {
        return progress;
    }

    /**
     * 完成加载<br>
     * 将进度设为100，此后Timer不再增加进度并被取消
     */
    public void complete() {
        setProgress(100);
    }
}
