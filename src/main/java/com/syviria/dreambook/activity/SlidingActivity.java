/*
 * Wraps whatever layout a subclass passes to setContentView(int) inside a swipe-to-close
 * container, and finishes the screen with no transition once a slide reaches full offset. Behind
 * the content sits a preview image. It shows a cached bitmap looked up by the "bitmap_id" intent
 * extra, or a translucent drawable when that extra is empty. On Lollipop and later an optional
 * colored strip, as tall as the status bar, is drawn above the content. translucentStatusEnabled
 * is read only inside setContentView, so a subclass must set it before that call.
 */
package com.syviria.dreambook.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.view.widget.SlidingLayout;

public class SlidingActivity extends AppCompatActivity implements SlidingLayout.SlidingListener {
    protected boolean contentSet = false;
    protected SlidingLayout slidingLayout;
    private ImageView previewImage;
    private float previewOffset;
    protected View statusBarView;
    protected boolean translucentStatusEnabled = true;

    @Override
    public void onSliding(View view, float slideOffset) {

        // Only a full offset of 1 or more does anything; offsets at or below 0, and those between
        // 0 and 1, fall through without effect.
        if (slideOffset <= 0) {
        } else if (slideOffset < 1) {
        } else {
            finish();
            overridePendingTransition(0, 0);//不设置切换效果
        }
    }

    @Override
    protected void onDestroy() {
        contentSet = false;
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {

        // The requested layout is not set directly. The shared sliding shell is installed first,
        // and the subclass layout is inflated into its content_view frame further down, so
        // findViewById reaches views of both afterwards.
        super.setContentView(R.layout.slide_layout);
        contentSet = true;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        LayoutInflater mInflater = LayoutInflater.from(this);

        // One third of the screen width, negated: a display 1080 pixels wide gives -360.
        previewOffset = dm.widthPixels * (-1.0f / 3);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_view);

        //coverStatusBar
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);

        statusBarView = new View(this);
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP && translucentStatusEnabled) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ARUtil.getInstance().getStatusBarHeight(this));
            // The content is pushed down by the same status bar height, so the colored strip and
            // the content do not overlap. With the flag off, or below Lollipop, the margin stays 0
            // and no strip is added.
            flp.topMargin = ARUtil.getInstance().getStatusBarHeight(this);
            statusBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            frameLayout.addView(statusBarView, lp1);
        }
        frameLayout.setBackgroundColor(getResources().getColor(R.color.text_color));
        // Inflated with a null parent, so the layout root's own layout params are dropped and flp
        // is used instead: full size, bottom gravity.
        frameLayout.addView(mInflater.inflate(layoutResID, null), flp);

        //add slide listener
        slidingLayout = (SlidingLayout) findViewById(R.id.slide_layout);
        slidingLayout.setShadowResource(R.drawable.sliding_back_shadow);
        slidingLayout.setSlidingListener(this);

        String viewId = getIntent().getStringExtra("bitmap_id");
        // An empty or absent id skips the cache and falls back to the translucent background. A
        // non-empty id whose bitmap is not in the cache leaves the preview image unset.
        if (!TextUtils.isEmpty(viewId)) {
            Bitmap bitmap = ViewSnapshotCache.getInstance().getBitmap(viewId);
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap);
            }
        } else {
            // setBackground exists only from Jelly Bean on; older releases go through
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                previewImage.setBackground(getResources().getDrawable(R.drawable.translucent_background_model));
            } else {
                previewImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.translucent_background_model));
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }
}
