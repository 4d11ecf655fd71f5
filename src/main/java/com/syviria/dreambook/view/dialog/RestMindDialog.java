/*
 * Lets the user pick a reminder interval on a four-point slider and stores the choice under the
 * preference key "alarm_time", in seconds. onCreateView removes the dialog title and background,
 * inflates the layout, and wires the close button and the slider. onViewCreated then moves the
 * slider to the saved value. Each slider result writes the matching option back to preferences.
 */
package com.syviria.dreambook.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.view.widget.SetTextSizeView;

/**
 * Description:设置闹钟提醒
 */

public class RestMindDialog extends DialogFragment implements View.OnClickListener, SetTextSizeView.OnPointResultListener {

    private Button closeButton;/* 关闭模态框*/
    private SetTextSizeView seekBar;/*控制提示时间*/
    /**
     * Values in seconds (600, 1200, 1800, 0); the array index equals the slider point index.
     */
    private int[] alarmOptions = new int[]{10 * 60, 20 * 60, 30 * 60, 0 * 60}; // 提醒时间选项

    /**
     * Description:读取已保存的提醒时间并设置滑块位置
     */
    private void restoreAlarmPosition() {
        // When nothing is saved, 600 seconds maps to position 0.
        int defaultValue = 10 * 60;
        int value = PreferenceUtil.getInt(getActivity(), "alarm_time", defaultValue);
        int position = 0;
        // A saved value that matches no option leaves position 0. For example, 1800 gives position
        // 2, while 900 gives 0.
        for (int i = 0; i < alarmOptions.length; i++) {
            if (value == alarmOptions[i]) {
                position = i;
            }
        }
        seekBar.setPosition(position);
    }

    /**
     * Description:储存设置时间
     */
    @Override
    public void onPointResult(int index) {
        // index must be between 0 and 3, or the array lookup throws.
        PreferenceUtil.putInt(getActivity(), "alarm_time", alarmOptions[index]);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, which assigns seekBar.
        restoreAlarmPosition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before the content view exists, as Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_set_reminder_layout, container, false);
        closeButton = (Button) view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        seekBar = (SetTextSizeView) view.findViewById(R.id.setCustomSeekBar);
        seekBar.setOnPointResultListener(this);
        return view;
    }


}
