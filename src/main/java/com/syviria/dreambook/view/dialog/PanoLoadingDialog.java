/*
 * Full-screen transparent loading dialog that, when given image paths, runs a CoverSlideshow over
 * two stacked ImageViews while it is shown. The slideshow starts in onCreate once the layout
 * exists and is stopped when the dialog is dismissed.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.CoverSlideshow;

import java.util.ArrayList;
import java.util.List;

public class PanoLoadingDialog extends Dialog {

    private int frameIndex = 0;
    private int frameCount = 0;
    private int frameDelay = 0;


    private int loopCount = -1;
    private CoverSlideshow animator;
    private ImageView firstImage;
    private ImageView secondImage;
    private String imageList;

    public PanoLoadingDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);

        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.setWindowAnimations(R.style.Model_Dialog_Transparent);

        // Back can cancel the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public PanoLoadingDialog(Context context, String imageList) {
        this(context);
        this.imageList = imageList;
    }

    private void initAnimation() {
        firstImage = (ImageView) findViewById(R.id.iv_panoloading);
        secondImage = (ImageView) findViewById(R.id.iv_panoloadingcopy);
        // Only the two-argument constructor sets imageList; without it no slideshow runs.
        if (imageList == null) {
            return;
        }
        // Paths are separated by semicolons, and String.split drops trailing empty entries, so
        // "a.jpg;b.jpg;" gives two paths.
        String[] images = imageList.split(";");
        List<ImageView> imageViews = new ArrayList<ImageView>();
        imageViews.add(firstImage);
        imageViews.add(secondImage);
        animator = new CoverSlideshow(imageViews, images);
        animator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAnimation, because its findViewById calls depend on
        // it.
        setContentView(R.layout.dialog_pano_loading_layout);
        initAnimation();
        // The slideshow stops whether the dialog is cancelled or dismissed; with no image list
        // there is nothing to stop.
        setOnDismissListener(new OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                if(animator != null) {
                    animator.stop();
                }
            }
        });
    }
}
