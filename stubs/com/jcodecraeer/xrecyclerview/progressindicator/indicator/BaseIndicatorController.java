package com.jcodecraeer.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the base of XRecyclerView's progress indicators (the members its indicator
 * BallGridPulseIndicator uses): an indicator draws itself into a target view and animates
 * through the animators it starts in createAnimation().
 */
public abstract class BaseIndicatorController {

    private View target;

    public void setTarget(View target) {
        this.target = target;
    }

    /** Creates and starts the indicator's animators. */
    public abstract List<Animator> createAnimation();

    /** Draws the indicator's current frame. */
    public abstract void draw(Canvas canvas, Paint paint);

    /** Width of the target view. */
    public int getWidth() {
        return target == null ? 0 : target.getWidth();
    }

    /** Redraws the target view. */
    public void postInvalidate() {
        if (target != null) {
            target.postInvalidate();
        }
    }
}
