/*
 * Linear interpolation: lerp maps ratio 0 to minValue and 1 to maxValue, and lerpPoint applies it
 * to x and y separately.
 */
package com.syviria.dreambook.util;

import android.graphics.PointF;

public class Lerp {
    /**
     * E.g. ratio 0.25 from 10 to 20 gives 10 + 10 × 0.25 = 12.5; ratios outside 0–1 extrapolate.
     */
    public static float lerp(float ratio, Number minValue, Number maxValue) {
        return minValue.floatValue() + (maxValue.floatValue()
                - minValue.floatValue()) * ratio;
    }

    public static PointF lerpPoint(PointF source, PointF target, float ratio) {
        return new PointF(lerp(ratio, source.x, target.x), lerp(ratio, source.y,
                target.y));
    }

}
