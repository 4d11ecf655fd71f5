/*
 * A Picasso transformation that keeps the top-left square of an image: a 300x200 bitmap becomes
 * 200x200 starting at (0,0).
 */
package com.syviria.dreammoments.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class SquareCropTransformation implements Transformation {
    @Override
    public String key() {
        return "square";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(source, 0, 0, size, size);
        // createBitmap can return the source itself for an image that is already square, and that
        // bitmap must not be recycled.
        if (result != source) {
            source.recycle();
        }
        return result;
    }
}
