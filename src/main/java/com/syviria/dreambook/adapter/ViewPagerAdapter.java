/*
 * Pages through VideoPhotoViews whose media paths are held in a parallel list at the same index.
 * instantiateItem attaches the page and, for any path not ending in .mp4, loads the file into its
 * inner PhotoView through ViewPagerScaleTransformation and attaches the tap listener. Pages with
 * an .mp4 path get neither. getItemPosition reports every page as gone, so notifyDataSetChanged
 * makes the ViewPager destroy and re-create all pages, which reloads their images.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.VideoPhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPagerAdapter extends PagerAdapter {
	// 显示数据的列表
	private List<VideoPhotoView> pageViews;
	//图片地址
	private List<String> paths;
	private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
	private Context context;
	/**
	 * Holds the path of the most recently instantiated page. This is not necessarily the page on
	 * screen, since the pager also creates neighbouring pages.
	 */
	private String currentPath;

	public ViewPagerAdapter(Context context,List<VideoPhotoView> views,
			List<String> paths) {
		this.context = context;
		this.paths = paths;
		this.pageViews = views;
	}

	/**
	 * Paths are always read as local files, and an empty path loads nothing. image_default_error
	 * is shown only as the placeholder while loading.
	 */
	private void loadImage(String imagePath,PhotoView photoView){
		if(!TextUtils.isEmpty(imagePath)){
			File file = new File(imagePath);
			Picasso.with(context).load(file).placeholder(R.drawable.image_default_error).transform(new ViewPagerScaleTransformation()).into(photoView);
		}
	}
	
	public void setPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener photoTapListener) {
		this.photoTapListener = photoTapListener;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override  
	public Object instantiateItem(ViewGroup container, final int position) {
		VideoPhotoView pageView = pageViews.get(position);
		currentPath = paths.get(position);
		container.addView(pageView,ViewGroup.LayoutParams.MATCH_PARENT, 
	            ViewGroup.LayoutParams.MATCH_PARENT);
		PhotoView photoView = pageView.getmPhotoView();
		// Video paths get no image load and no tap listener on the PhotoView.
		if(!currentPath.endsWith(".mp4")) {
			if (!TextUtils.isEmpty(paths.get(position))) {
				loadImage(paths.get(position), photoView);
			}
			// Set on every instantiation, so the listener must be assigned before pages are
			// created if it is to reach them all.
			photoView.setOnPhotoTapListener(this.photoTapListener);
		}
		return pageViews.get(position);
	}  
	
	public int getItemPosition(Object object){
        return POSITION_NONE;
    }
	
	/**
	 * Limits landscape bitmaps by desiredWidth and square or portrait ones by desiredHeight,
	 * keeping the aspect ratio.
	 */
	private class ViewPagerScaleTransformation implements Transformation{

		@Override
		public String key() {
			return "desiredWidth" + " " + "desiredHeight";
		}

		@Override
		public Bitmap transform(Bitmap source) {			
			int desiredWidth = (int)context.getResources().getDimension(R.dimen.login_register_350);
			int desiredHeight = (int)context.getResources().getDimension(R.dimen.login_register_500);
			if(source.getWidth() == 0 || source.getHeight() == 0){
				return source;
			}
			
			if(source.getWidth() > source.getHeight()){
				// A landscape bitmap is kept as is only when its height is strictly below
				// desiredHeight and its width is within desiredWidth.
				if(source.getHeight() < desiredHeight && source.getWidth() <= desiredWidth){
					return source;
				}
				
				double ratio = (double) source.getWidth() / source.getHeight();
				
				int newHeight,newWidth;
				if(source.getWidth() <= desiredWidth){
					newWidth = source.getWidth();
					newHeight = source.getHeight();
				}else{
					newWidth = desiredWidth;
					// For example, with a desired width of 400 px, a 1400×700 source has ratio 2.0
					// and becomes 400×200.
					newHeight = (int)(newWidth / ratio);
				}
				
				if (newWidth == 0 || newHeight == 0) {  
		            return source;  
		        }
				Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);  
		        if (scaled != source) {  
		            source.recycle();  
		        }  
		        return scaled;
			}else{
				// A square or portrait bitmap is kept when its width is strictly below
				// desiredWidth and its height is within desiredHeight.
				if(source.getWidth() < desiredWidth && source.getHeight() <= desiredHeight){
					return source;
				}
				
				double ratio = (double) source.getHeight() / source.getWidth();
				
				int newHeight,newWidth;
				// Within the height bound the size stays the same even if the width exceeds
				// desiredWidth, so createScaledBitmap is called with the original size.
				if(source.getHeight() <= desiredHeight){
					newWidth = source.getWidth();
					newHeight = source.getHeight();
				}else{
					newHeight = desiredHeight;
					// For example, with a desired height of 600 px, a 900×1800 source has ratio
					// 2.0 and becomes 300×600.
					newWidth = (int)(newHeight / ratio);
				}
				
				if (newWidth == 0 || newHeight == 0) {  
		            return source;  
		        }
				Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);  
		        // The source is recycled only when a different bitmap came back, as Picasso
		        // expects of transformations.
		        if (scaled != source) {  
		            source.recycle();  
		        }  
		        return scaled;
			}			
		}
		
	}

}
