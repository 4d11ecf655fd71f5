/*
 * Decodes the default_pic image once, rounds its corners with the book_item_bg_radius dimension,
 * and hands that one Drawable to every caller of the shared instance.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syviria.dreambook.R;

public class DefaultCoverHolder {
    private static DefaultCoverHolder instance;
    private Drawable defaultCoverDrawable;
    private RoundCornerTransform roundCornerTransform;

    /**
     * getDimension gives the radius in pixels as a float, which is truncated to int. The
     * constructor is public, so constructing directly decodes a separate copy outside the shared
     * instance.
     */
    public DefaultCoverHolder(Context context) {
        roundCornerTransform = new RoundCornerTransform((int) context.getResources().getDimension(R.dimen.book_item_bg_radius));
        Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
        Bitmap roundedBitmap = roundCornerTransform.transform(defaultBitmap);
        defaultCoverDrawable = new BitmapDrawable(context.getResources(), roundedBitmap);
    }

    /**
     * The context is used only on the first call; contexts passed later are ignored.
     */
    public static DefaultCoverHolder getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCoverHolder(context);
        }
        return instance;
    }

    /**
     * Every caller gets the same Drawable object, so changing its bounds or alpha affects every
     * place that shows it.
     */
    public Drawable getDefaultCover() {
        return defaultCoverDrawable;
    }
}
