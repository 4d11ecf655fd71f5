/*
 * TextureView that can fit its measured size to a width:height ratio inside the space offered,
 * shrinking one side and keeping the other; with no ratio it takes the offered size.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if(ratioWidth != 0 && ratioHeight != 0){
            // The side that would overflow is shrunk. For 4:3 in 1080×1920, 4·1920/3 = 2560
            // exceeds 1080, so the size becomes 1080×(3·1080/4) = 1080×810; integer division
            // truncates.
            if(width < ratioWidth*height/ratioHeight){
                setMeasuredDimension(width,ratioHeight*width/ratioWidth);
            }else{
                setMeasuredDimension(ratioWidth*height/ratioHeight,height);
            }
        }else {
            setMeasuredDimension(width, height);
        }
    }

}
