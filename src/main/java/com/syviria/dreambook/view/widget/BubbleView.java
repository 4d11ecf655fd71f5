/*
 * Draws an image shaped as a chat bubble with a small tail on the left or right. setImageDrawable
 * rebuilds the outline path from the drawable's intrinsic size and decides whether the bitmap is
 * painted through a shader. onDraw then fills that path with the bitmap and strokes a 1 px border,
 * and while the loading flag is set it lays a 60% opaque overlay on top. Non-bitmap drawables, and
 * images over 100 dp on both sides, use plain ImageView drawing.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.DensityUtil;

public class BubbleView extends AppCompatImageView {
    private boolean useShader=true;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * 0 puts the tail on the left and 1 on the right; other values leave the path empty after
     * reset, so the shader branch paints nothing.
     */
    private int bubbleType;
    private Context context;
    private Path bubblePath;
    private BitmapShader shader;

    private boolean loading;


    public BubbleView(Context context) {
        super(context);
        fillPaint=new Paint();
        strokePaint=new Paint();
        bubblePath=new Path();
        this.context=context;
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint=new Paint();
        strokePaint=new Paint();
        bubblePath=new Path();
        this.context=context;
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.BubbleView);
        // The defaults are a left bubble that is not loading.
        bubbleType=a.getInteger(R.styleable.BubbleView_bubbleType, 0);
        loading=a.getBoolean(R.styleable.BubbleView_bubbleLoading,false);
        a.recycle();
        // During super(context, attrs) the src drawable is applied before bubblePath and
        // bubbleType are assigned, so the path was skipped then; this call builds it with the
        // loaded bubble type.
        setImageDrawable(getDrawable());




    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable current=getDrawable();
        if (!useShader||(current!=null&&!(current instanceof BitmapDrawable))){
            super.onDraw(canvas);
        }else {
            BitmapDrawable drawable=(BitmapDrawable)current;
            if (drawable!=null)
                shader=new BitmapShader(drawable.getBitmap(), Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            fillPaint.setAlpha(255);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(shader);
            canvas.drawPath(bubblePath,fillPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0xFFe7e7e7);
            strokePaint.setStrokeWidth(1);
            canvas.drawPath(bubblePath,strokePaint);

            if (loading && drawable!=null){
                // 153 of 255 is 60% opacity, so the overlay dims the image without hiding it.
                fillPaint.setAlpha(153);
                // darken the bubble with a translucent blank overlay while loading
                Bitmap fill = Bitmap.createBitmap(drawable.getBitmap().getWidth(),drawable.getBitmap().getHeight(), Bitmap.Config.RGB_565);
                BitmapShader fillShader=new BitmapShader(fill, Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
                fillPaint.setShader(fillShader);
                canvas.drawPath(bubblePath,fillPaint);

            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable!=null&&bubblePath!=null){
            // Half a dip in pixels is the unit for every coordinate below; if it comes out at 2
            // px, a 6-unit corner radius is 12 px.
            int highLightStrokeWidth= DensityUtil.dipToPx(context,0.5f);

            int iw=drawable.getIntrinsicWidth();
            int ih=drawable.getIntrinsicHeight();



            int MAX_SHADER_SIZE=DensityUtil.dipToPx(context,100);
            // Both sides must exceed 100 dp to turn the shader off: a 150 x 80 dp image keeps it,
            // a 150 x 120 dp one does not.
            if (iw>MAX_SHADER_SIZE&&ih>MAX_SHADER_SIZE)
                useShader=false;
            else
                useShader=true;


            bubblePath.reset();
            if (bubbleType==0){//左对齐
                // Tail, in units: an arc of radius 15 centered at (3, 21) rises from (18, 21) to
                // (3, 6), and a half circle of radius 3 curls it up to (3, 0); the body's left
                // edge is therefore x = 18.
                bubblePath.moveTo(18*highLightStrokeWidth,21*highLightStrokeWidth);
                bubblePath.arcTo(new RectF(-12*highLightStrokeWidth,6*highLightStrokeWidth,18*highLightStrokeWidth,36*highLightStrokeWidth),0,-90);
                bubblePath.arcTo(new RectF(0,0,6*highLightStrokeWidth,6*highLightStrokeWidth),90,180);
                // The body runs clockwise with 6-unit corners, and close() joins the last corner,
                // which ends at (18, ih - 6), back to the tail's start.
                bubblePath.lineTo(iw-6*highLightStrokeWidth,0);
                bubblePath.arcTo(new RectF(iw-12*highLightStrokeWidth,0,iw,12*highLightStrokeWidth),-90,90);
                bubblePath.lineTo(iw,ih-6*highLightStrokeWidth);
                bubblePath.arcTo(new RectF(iw-12*highLightStrokeWidth,ih-12*highLightStrokeWidth,iw,ih),0,90);
                bubblePath.lineTo(24*highLightStrokeWidth,ih);
                bubblePath.arcTo(new RectF(18*highLightStrokeWidth,ih-12*highLightStrokeWidth,30*highLightStrokeWidth,ih),90,90);

            }else if (bubbleType==1){//右对齐
                // Mirror image of the left bubble: the body's right edge is iw - 18, and the tail
                // curls from it up to the top-right corner.
                bubblePath.moveTo(0,6*highLightStrokeWidth);
                bubblePath.arcTo(new RectF(0,0,12*highLightStrokeWidth,12*highLightStrokeWidth),180,90);
                bubblePath.lineTo(iw-3*highLightStrokeWidth,0);
                bubblePath.arcTo(new RectF(iw-6*highLightStrokeWidth,0,iw,6*highLightStrokeWidth),-90,180);
                bubblePath.arcTo(new RectF(iw-18*highLightStrokeWidth,6*highLightStrokeWidth,12*highLightStrokeWidth+iw,36*highLightStrokeWidth),-90,-90);
                bubblePath.lineTo(iw-18*highLightStrokeWidth,ih-6*highLightStrokeWidth);
                bubblePath.arcTo(new RectF(iw-30*highLightStrokeWidth,ih-12*highLightStrokeWidth,iw-18*highLightStrokeWidth,ih),0,90);
                bubblePath.lineTo(6*highLightStrokeWidth,ih);
                bubblePath.arcTo(new RectF(0,ih-12*highLightStrokeWidth,12*highLightStrokeWidth,ih),90,90);

            }
            bubblePath.close();

        }
    }
    /**
     * Only stores the flag; the overlay shows or goes away on the next redraw, which this setter
     * does not request.
     */
    public void setmLoading(boolean loading){
        this.loading=loading;
    }
}
