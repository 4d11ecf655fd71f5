/*
 * Shows a stepped slider whose positions map by index to alarmOptions. The chosen value is stored
 * under the "alarm_time" preference, and each time the screen resumes the slider moves back to the
 * stored value.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.view.widget.SetTextSizeView;

/**
 * @pakage com.syviria.dreambook.activity
 */
public class SetReminderActivity extends ToolbarActivity implements SetTextSizeView.OnPointResultListener {
    // 提醒的时间点
    private int[] alarmOptions =  {600, 1200, 1800, 0};
    private SetTextSizeView seekBar;

    private void initSeekBar() {

        seekBar = (SetTextSizeView) findViewById(R.id.setCustomSeekBar);
        seekBar.setOnPointResultListener(this);

    }

    /**
     * 恢复时间点位置
     */
    private void restorePosition() {
        // The loop keeps the last matching index. A stored value that is not in alarmOptions
        // leaves position at 0, which is also where the default 600 lands.
        int alarm = PreferenceUtil.getInt(this, "alarm_time", 600);
        int position = 0;
        for (int i = 0; i < alarmOptions.length; i++) {
            if (alarm == alarmOptions[i]) {
                position = i;
            }
        }
        seekBar.setPosition(position);
    }


    /**
     * 滑动选择后的回调
     */
    @Override
    public void onPointResult(int result) {
        // result indexes alarmOptions directly, so the view must report positions 0 to 3.
        PreferenceUtil.putInt(SetReminderActivity.this, "alarm_time", alarmOptions[result]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder_layout);
        EventTracker.getInstance(this).trackTimeSetting();
        initSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restorePosition();
    }
}
