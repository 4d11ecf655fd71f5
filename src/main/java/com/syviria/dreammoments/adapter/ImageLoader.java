/*
 * Base class for putting grid images of any data type T into views. Subclasses must supply
 * displayImage and may override onBindImage, which does nothing by default. createImageView
 * returns a center-cropped GridImageView.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.syviria.dreammoments.view.widget.GridImageView;

import java.util.List;

public abstract class ImageLoader<T> {

    /**
     * Create image view object
     */
    public ImageView createImageView(Context context){
        GridImageView imageView = new GridImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Config image view properties
     */
    public void onBindImage(Context context, int index, List<T> data, ImageView imageView){

    }

    /**
     * Display image
     */
    public abstract void displayImage(Context context, ImageView imageView, T data);
}
