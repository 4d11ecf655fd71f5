package com.jcodecraeer.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Nine-circle grid whose cells pulse in alpha, each on its own timing.
 */
public class BallGridPulseIndicator extends BaseIndicatorController{
    /**
     * Current alpha of each cell in row-major order (index y*3+x). All cells start fully opaque.
     */
    int[] alphas = new int[]{
            255,255,255,
            255,255,255,
            255,255,255
    };

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animators = new ArrayList<>();

        int[] durations = new int[]{
                960,930,1190,
                1130,1340,940,
                1200,820,1190,
        };

        int[] delays = new int[]{
                360,400,680,
                410,710,-150,
                -120,10,320,
        };

        // Animator i drives alphas[i], which is row i/3, column i%3. Durations and delays differ per
        // cell, so the pulses drift apart.
        for(int i = 0; i < 9; i++){
            final int index = i;
            // Alpha goes 255, then 168, then back to 255 each cycle, forever.
            ValueAnimator animator = ValueAnimator.ofInt(255,168,255);
            animator.setDuration(durations[index]);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setStartDelay(delays[index]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int fromValue = (int) valueAnimator.getAnimatedValue();
                    alphas[index] = fromValue;
                    postInvalidate();
                }
            });
            animator.start();
            animators.add(animator);
        }
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The grid has four 4-px gaps, and cellWidth is used as the radius. With getWidth()=76, the
        // radius is 10 and the centres fall at 14, 38 and 62.
        float cellWidth = (getWidth() - 4 * 4) / 6f;
        float startX = getWidth() / 2 - (cellWidth * 2 + 4);
        float startY = getWidth() / 2 - (cellWidth * 2 + 4);

        for(int y = 0; y < 3; y++) {
            for(int x =0; x < 3; x++){
                // save/restore keeps each translate relative to the untranslated canvas rather
                // than adding up.
                canvas.save();
                float xOfCanvas = cellWidth * 2 * x + startX + x * 4;
                float yOfCanvas = cellWidth * 2 * y + startY + y * 4;
                canvas.translate(xOfCanvas, yOfCanvas);
                paint.setAlpha(alphas[y * 3 + x]);
                canvas.drawCircle(0, 0, cellWidth, paint);
                canvas.restore();
            }
        }
    }
}
