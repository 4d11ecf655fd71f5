/*
 * Lets touches anywhere inside this LinearLayout restart the schedule fragment's navigation timer,
 * at most once per second, while every event still passes on to the children.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;

public class ScheduleLinearLayout extends LinearLayout {
    private final int touchIntervalMs = 1000;
    private long lastTouchTime = 0;
    private CurriculumScheduleReadFragment curriculumFragment;

    public ScheduleLinearLayout(Context context) {
        super(context);
    }

    public ScheduleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long nowTouchTime = System.currentTimeMillis();
        // Fires only when more than 1000 ms have passed since the last firing: touches at 1000,
        // 1500 and 2100 ms fire at 1000 and 2100. The first touch always fires, because
        // lastTouchTime starts at 0. The fragment must be set before any touch arrives, as it is
        // called without a null check.
        if(nowTouchTime-lastTouchTime>touchIntervalMs ) {
            curriculumFragment.startNavigationTimer();
            lastTouchTime = nowTouchTime;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setCurriculumScheduleReadFragment(CurriculumScheduleReadFragment curriculumFragment) {
        this.curriculumFragment = curriculumFragment;
    }
}
