/*
 * Feeds banner images to a Gallery and makes it appear to loop whenever there is more than one
 * banner. The constructor takes the shared image loader from the application and a placeholder
 * bitmap from the hosting activity. getCount reports a huge length, and getItem and getView fold
 * each position back onto the list with a modulo, so scrolling keeps cycling through the same
 * banners. Each view loads its banner's encoded URL through the loader, passing the placeholder
 * for both of the loader's fallback bitmaps.
 */
package com.syviria.dreambook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.util.AppUtil;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 轮播器适配器
 */
public class BannerAdapter extends BaseAdapter {

    private Context context = null;
    private FinalBitmap bitmapLoader = null;// 网络资源加载类
    /**
     * Captured once from the list size here, so banners added to or removed from the list later
     * are not seen by getCount or by the modulo in getItem and getView.
     */
    private int count = 0;
    private List<PressBanner> banners = null;
    private Bitmap loadingBitmap = null;

    public BannerAdapter(List<PressBanner> bannerURLs, Context context) {
        this.context = context;
        this.banners = bannerURLs;
        count = bannerURLs.size();
        // 获取网络资源加载类对象
        bitmapLoader = ((MainApplication) this.context
                .getApplicationContext()).getBitmap();
        // The context must be a MainManageActivity whose application is a MainApplication,
        // otherwise these casts throw ClassCastException.
        loadingBitmap = ((MainManageActivity) (this.context))
                .getBannerBitmap();
    }

    /**
     * With 0 or 1 banner the real count is returned, so the Gallery cannot scroll past a single
     * image; with 2 or more it reports Integer.MAX_VALUE so the user can keep swiping in one
     * direction.
     */
    @Override
    public int getCount() {
        // 轮播支持，当只有一张图片时，不轮播
        return (count <= 1) ? count : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int i) {
        // Maps the virtual position back onto the list, e.g. with 3 banners position 7 gives 7 % 3
        // = 1, the second banner.
        return banners.get(i % count);
    }

    @Override
    public long getItemId(int i) {
        // The id is the virtual position itself, not the wrapped list index.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The view is inflated with a null root, so it gets no layout params from a parent; they
        // are set by hand once, and recycled views keep them.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.banner_item, null);
            // 设置单个item的长宽
            Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                    Gallery.LayoutParams.MATCH_PARENT);
            convertView.setLayoutParams(params);
        }
        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.gallery_image);
        // Skipping the load when the list is empty avoids a modulo by zero below.
        if (count != 0) {
            String url = AppUtil.getInstance().encodeUrl(
                    banners.get(i % count).getBannerURL());
            bitmapLoader.display(imageView, url, this.loadingBitmap,
                    this.loadingBitmap);
        }
        return convertView;
    }

}
