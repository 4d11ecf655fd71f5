package com.syviria.dreambook.bus;

import android.content.Context;
import android.widget.ImageView;

import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.StringUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.tsz.afinal.utils.Utils;

/**
 * Wraps the global Picasso singleton. init must run first, because every other call uses the
 * stored context.
 */
public class ImageLoader {

	private static ImageLoader instance;
	private Context context;
	
	public static ImageLoader getInstance() {
	    if (null == instance) {
	        instance = new ImageLoader();
	    }
	    return instance;
	}
	
	/**
	 * Picasso accepts a singleton only once and only before Picasso.with has created one. Call
	 * this once, before any image load.
	 */
	public void init(Context context) {
	    this.context = context;        
		String cacheDiskPath = Utils.getDiskCacheDir(context, "PicassoCache").getAbsolutePath();
		File cacheDir = new File(cacheDiskPath);
		OkHttpDownloader downloader = new OkHttpDownloader(cacheDir);
		 
		Picasso picasso = new Picasso.Builder(context)
		.downloader(downloader)
		.build();
		
		Picasso.setSingletonInstance(picasso);
	}
	
	public void cancel(ImageView target) {
	    Picasso.with(context).cancelRequest(target);
	}
	
    public void load(String url, ImageView target) {
        // A null URL makes Picasso show the placeholder, while an empty string would make it
        // throw.
        if (StringUtil.isEmpty(url)) {
            url = null;
        }
        Picasso.with(context).load(url)
            .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
            .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
            .into(target, new FallbackCallback(url, target));
    }

	// On a failed load, retries from the offline cache only
	private class FallbackCallback extends Callback.EmptyCallback {

		private String url;
		private ImageView target;

		public FallbackCallback(String url, ImageView target) {
			this.url = url;
			this.target = target;
		}

		/**
		 * Retries once from the disk cache only. This retry has no callback, so a second failure
		 * ends with the error drawable.
		 */
		@Override
		public void onError() {
			Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
                .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
			    .into(target);
		}
	}
}
