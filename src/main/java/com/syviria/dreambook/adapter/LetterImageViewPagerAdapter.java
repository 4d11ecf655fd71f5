/*
 * Pages through a fixed set of pre-built PhotoViews, each paired with the image path at the same
 * index. instantiateItem loads an image only into a PhotoView that has no drawable yet, so a page
 * that was removed and shown again keeps its picture. It then attaches the view and the current
 * tap listener. Remote and local images both pass through PhotoScaleTransformation, which shrinks
 * large bitmaps before Picasso hands them to the view.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class LetterImageViewPagerAdapter extends PagerAdapter{
	
	private Context context;
	private PhotoView[] photoViews;
	private String[] imagePaths;
	private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
	
	/**
	 * imagePaths needs at least as many entries as photoViews, since getCount uses the view array
	 * and each path is read at the same index.
	 */
	public LetterImageViewPagerAdapter(Context context,PhotoView[] photoViews,String[] imagePaths){
		this.context = context;
		this.photoViews = photoViews;
		this.imagePaths = imagePaths;
	}
	
	private void loadImage(String imagePath,PhotoView photoView){
		// A path containing http: or https: is loaded as a URL in RGB_565, which uses two bytes
		// per pixel and has no alpha; any other path is treated as a local file.
		if(imagePath.contains("http:") || imagePath.contains("https:")){
			
			Picasso.with(context).load(imagePath).config(Bitmap.Config.RGB_565).error(R.drawable.mis_default_error).transform(new PhotoScaleTransformation()).into(photoView);
		}else{
			File file = new File(imagePath);
			
			Picasso.with(context).load(file).error(R.drawable.mis_default_error).transform(new PhotoScaleTransformation()).into(photoView);
		}
	}

	public void setPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener photoTapListener) {
		this.photoTapListener = photoTapListener;
	}


	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view from the container; it stays in photoViews with its drawable,
        // ready for reuse.
        container.removeView((View) object);  
    }

    @Override
    public int getCount() {
        return photoViews.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {  
    	if(photoViews[position].getDrawable() == null){
    		loadImage(imagePaths[position], photoViews[position]);
    	}
		container.addView(photoViews[position],ViewGroup.LayoutParams.MATCH_PARENT, 
	            ViewGroup.LayoutParams.MATCH_PARENT);

		// The listener is applied on each instantiation, so a listener set through
		// setPhotoTapListener reaches only pages created after that call.
		photoViews[position].setOnPhotoTapListener(photoTapListener);
    	return photoViews[position];
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Shrinks a bitmap that exceeds either desired bound, keeping its aspect ratio: landscape
	 * images are limited by width, while square and portrait ones are limited by height.
	 */
	private class PhotoScaleTransformation implements Transformation{

		@Override
		public String key() {
			return "desiredWidth" + " " + "desiredHeight";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			int desiredWidth = (int)context.getResources().getDimension(R.dimen.login_register_530);
			int desiredHeight = (int)context.getResources().getDimension(R.dimen.login_register_1200);
			// A zero dimension would make the ratio divide by zero, so such a bitmap is returned
			// as is.
			if(source.getWidth() == 0 || source.getHeight() == 0){
				return source;
			}
			if(source.getHeight() <= desiredHeight && source.getWidth() <= desiredWidth){
				return source;
			}
			
			if(source.getWidth() > source.getHeight()){
				double ratio = (double) source.getWidth() / source.getHeight();
				
				int newHeight,newWidth;
				if(source.getWidth() <= desiredWidth){
					newWidth = source.getWidth();
					newHeight = source.getHeight();
				}else{
					// For example, with a desired width of 500 px, a 2000×1000 source has ratio
					// 2.0 and becomes 500×250.
					newWidth = desiredWidth;
					newHeight = (int)(newWidth / ratio);
				}
				
				if (newWidth == 0 || newHeight == 0) {  
		            return source;  
		        }
				Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);  
		        // Picasso expects a transformation that returns a new bitmap to recycle the
		        // source. When createScaledBitmap hands back the source itself, it must not be
		        // recycled.
		        if (scaled != source) {  
		            source.recycle();  
		        }  
		        return scaled;
			}else{
				double ratio = (double) source.getHeight() / source.getWidth();
				
				int newHeight,newWidth;
				if(source.getHeight() <= desiredHeight){
					newWidth = source.getWidth();
					newHeight = source.getHeight();
				}else{
					newHeight = desiredHeight;
					newWidth = (int)(newHeight / ratio);
				}
				
				if (newWidth == 0 || newHeight == 0) {  
		            return source;  
		        }
				Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);  
		        if (scaled != source) {  
		            source.recycle();  
		        }  
		        return scaled;
			}			
		}
		
	}
}
