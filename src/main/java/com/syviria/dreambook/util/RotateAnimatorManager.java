/*
 * Keeps one endlessly repeating wobble animation for each attached view and starts, stops or
 * removes them one at a time or all together. activeAnimators maps each attached view to its
 * animator. animatorList records the animators that have been started, and hasActive reports
 * whether that list is non-empty. A view must be attached before startView, detach or
 * isViewAnimating, since those calls look up its animator. stopAll ends animators but leaves them
 * listed, so resumeAll can restart them; removeAll and detach end them and drop them from the
 * list.
 */
package com.syviria.dreambook.util;

import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RotateAnimatorManager {

    private ArrayList<ObjectAnimator> animatorList = new ArrayList<ObjectAnimator>();
    private HashMap<View, ObjectAnimator> activeAnimators = new HashMap<View, ObjectAnimator>();

    public boolean hasActive() {
        return !this.animatorList.isEmpty();
    }

    private ObjectAnimator createRotateAnimator(View view) {
        // The 21 keyframes swing 0, 30, 0, -30 degrees five times and end at 0; 3000 ms over 20
        // intervals with a linear interpolator gives 150 ms per 30-degree step.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", 0.0F, 30F, 0.0F, -30F, 0.0F, 30F, 0.0F, -30F, 0.0F, 30F, 0.0F, -30F, 0.0F, 30F, 0.0F, -30F, 0.0F, 30F, 0.0F, -30F, 0.0F);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(3000L);
        // Repeats until end() is called.
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        return rotation;
    }

    private void removeAnimator(ObjectAnimator animator) {
        // removeAll with a singleton drops every copy of the animator. This is needed because
        // startAnimator appends on each call, so starting a view twice leaves two entries.
        this.animatorList.removeAll(Collections.singleton(animator));
        // end() jumps to the last keyframe, leaving the view at 0 degrees rather than mid-swing.
        if (animator.isStarted() || animator.isRunning()) {
            animator.end();
        }
    }

    public void startAll() {
        for (Map.Entry<View, ObjectAnimator> viewObjectAnimatorEntry : this.activeAnimators.entrySet()) {
            final ObjectAnimator animator = viewObjectAnimatorEntry.getValue();
            startAnimator(animator);
        }
    }

    private void startAnimator(ObjectAnimator animator) {
        // The animator is appended even when it is already running; this list decides which
        // animators resumeAll may restart.
        this.animatorList.add(animator);
        // The guard keeps a running swing from restarting at its first keyframe.
        if (!animator.isStarted() && !animator.isRunning()) {
            animator.start();
        }

    }

    public void attach(View view) {
        final ObjectAnimator animator = this.createRotateAnimator(view);
        // Attaching the same view again replaces its mapping; the earlier animator is not ended
        // here.
        this.activeAnimators.put(view, animator);
    }

    public void resumeAll() {
        // Touches only animators started earlier through startAll or startView; views that are
        // attached but were never started stay still.
        for (final ObjectAnimator animator : animatorList) {
            resumeIfIdle(animator);
        }
    }

    // In case not started
    private void resumeIfIdle(ObjectAnimator animator) {
        if (!animator.isStarted() && !animator.isRunning()) {
            animator.start();
        }
    }

    public void detach(View view) {
        final ObjectAnimator animator = this.activeAnimators.get(view);
        removeAnimator(animator);
        this.activeAnimators.remove(view);
    }

    public void stopAll() {
        for (Map.Entry<View, ObjectAnimator> viewObjectAnimatorEntry : this.activeAnimators.entrySet()) {
            final ObjectAnimator animator = viewObjectAnimatorEntry.getValue();
            stopAnimator(animator);
        }
    }

    private void stopAnimator(ObjectAnimator animator) {
        // Ending an animator does not remove it from animatorList, so hasActive stays true and
        // resumeAll can restart it.
        if (animator.isStarted() || animator.isRunning()) {
            animator.end();
        }

    }

    public void startView(View view) {
        final ObjectAnimator animator = this.activeAnimators.get(view);
        this.startAnimator(animator);
    }

    public void removeAll() {
        for (Map.Entry<View, ObjectAnimator> viewObjectAnimatorEntry : this.activeAnimators.entrySet()) {
            final ObjectAnimator animator = viewObjectAnimatorEntry.getValue();
            removeAnimator(animator);
        }
        // Also drops list entries that are no longer in the map, such as an animator replaced by
        // attaching its view twice.
        this.animatorList.clear();
    }

    public boolean isViewAnimating(View view) {
        final ObjectAnimator animator = this.activeAnimators.get(view);
        return animator.isStarted() || animator.isRunning();
    }

    public void clear() {
        removeAll();
        // After this call, every view must be attached again before startView, detach or
        // isViewAnimating is used.
        this.activeAnimators.clear();
    }
}
