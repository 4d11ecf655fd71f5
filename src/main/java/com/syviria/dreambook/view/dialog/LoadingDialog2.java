/*
 * Shows a loading dialog in one of two modes. With no frame paths, it shows an indeterminate
 * MaterialProgressBar. With a ';'-separated list of image paths, it hides the bar, stretches an
 * image view to fill its parent with centre cropping, and lets a CoverSlideshow cycle the frames
 * in it. The slideshow starts in initViews and is stopped by the dismiss listener. The dialog
 * closes on back but not on outside touches.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.CoverSlideshow;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class LoadingDialog2 extends Dialog {

    private Context context = null;

    private MaterialProgressBar progressBar;
    
    private ImageView loadingImage = null;
    
    private CoverSlideshow frameLoader = null;
    
    private int screenWidth = 0;
    
    private int screenHeight = 0;
    
    /**
     * Frame paths separated by ';', for example "a.png;b.png"; null or empty selects progress-bar
     * mode.
     */
    private String framePaths = null;
    
    private int unusedCount = 0;
    
    public LoadingDialog2(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        
        window.setWindowAnimations(R.style.Model_Dialog_Transparent);
        
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.context = context;
    }
    
    public LoadingDialog2(Context context, String framePaths) {
        this(context);
        
        this.framePaths = framePaths;
    }

    private void initViews() {
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        progressBar = (MaterialProgressBar) findViewById(R.id.mpb_load);
        
        if (!TextUtils.isEmpty(framePaths)) {
            loadingImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            
            // The cast requires the image's parent to supply RelativeLayout params; width and
            // height are switched to MATCH_PARENT so the frames fill the wait area.
            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) loadingImage.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            
            ((ViewGroup) findViewById(R.id.rl_wait)).updateViewLayout(loadingImage, params);
            
            loadingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // "a.png;b.png;" splits into two paths, because String.split drops trailing empty
            // strings.
            String[] paths = framePaths.split(";");
            List<ImageView> imageViews = new ArrayList<ImageView>();
            imageViews.add(loadingImage);
            
            frameLoader = new CoverSlideshow(imageViews, paths);
            frameLoader.start();
            
        } else {
            loadingImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_model_loading_layout);
        initViews();
        // The listener is set after initViews; in progress-bar mode frameLoader is still null,
        // hence the check.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (frameLoader != null) {
                    frameLoader.stop();
                }
            }
        });
    }

}
