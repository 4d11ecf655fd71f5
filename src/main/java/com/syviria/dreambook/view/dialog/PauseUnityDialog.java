/*
 * A non-cancelable dialog shown while the panoramic Unity game is paused. It counts down the
 * remaining seconds from its arguments. Each timer tick resizes the image view to fit the digits
 * and redraws the number through a NumberDrawable. When the timer finishes, it resumes the host
 * PanoramaSafetyActivity's Unity player and dismisses itself. The timer is cancelled when the view
 * is destroyed, which stops a late onFinish from resuming or dismissing.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PanoramaSafetyActivity;
import com.syviria.dreambook.view.widget.NumberDrawable;

/**
 * 全景游戏暂停时dialog
 */

public class PauseUnityDialog extends DialogFragment {

    private NumberDrawable countdownDrawable;
    private ImageView countdownView;
    private RemainTimeTimer remainTimeTimer;

    public static PauseUnityDialog newInstance(int remainTime) {
        PauseUnityDialog pauseUnityDialog = new PauseUnityDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("remain_time", remainTime);
        pauseUnityDialog.setArguments(bundle);
        return pauseUnityDialog;
    }


    private void updateCountdown(int number) {
        String numberString = String.valueOf(number);
        // Width is 40 px per digit with a fixed height of 76; for example, 12 gives a width of 80.
        int width = numberString.length() * 40;
        FrameLayout.LayoutParams countdownParams = (FrameLayout.LayoutParams) countdownView.getLayoutParams();
        countdownParams.width = width;
        countdownParams.height = 76;
        countdownView.setLayoutParams(countdownParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Pause_Unity_Style);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pause_unity, container, false);
        countdownView = (ImageView) view.findViewById(R.id.iv_remain_time);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // One extra second means remain_time 5 runs 6000 ms. The first tick sees about 5999 ms and
        // shows 5, not 4.
        remainTimeTimer = new RemainTimeTimer((bundle.getInt("remain_time") + 1) * 1000, 1000);//多加一秒
        countdownDrawable = new NumberDrawable(getContext(), bundle.getInt("remain_time"));
        remainTimeTimer.start();
    }

    @Override
    public void onDestroyView() {
        if (remainTimeTimer != null) {
            remainTimeTimer.cancel();
            remainTimeTimer = null;
        }
        super.onDestroyView();
    }

    private class RemainTimeTimer extends CountDownTimer {

        public RemainTimeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ((PanoramaSafetyActivity) getContext()).getUnityPlayer().resume();
            dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division; 3400 ms gives 3.
            int number = (int) millisUntilFinished / 1000;
            updateCountdown(number);
            countdownDrawable.setNumber(number);
            countdownDrawable.invalidateSelf();
            countdownView.setBackgroundDrawable(countdownDrawable);
        }
    }
}
