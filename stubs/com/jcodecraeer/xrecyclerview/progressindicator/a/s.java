package com.jcodecraeer.xrecyclerview.progressindicator.a;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the base of XRecyclerView's progress indicators (the members its indicator e
 * uses): an indicator draws itself into a target view and animates through the animators it
 * starts in a().
 */
public abstract class s {

    private View target;

    public void setTarget(View target) {
        this.target = target;
    }

    /** Creates and starts the indicator's animators. */
    public abstract List<Animator> a();

    /** Draws the indicator's current frame. */
    public abstract void a(Canvas canvas, Paint paint);

    /** Width of the target view. */
    public int c() {
        return target == null ? 0 : target.getWidth();
    }

    /** Redraws the target view. */
    public void e() {
        if (target != null) {
            target.postInvalidate();
        }
    }
}
