/*
 * Rounds the four corners of an image view by drawing it offscreen and erasing the corners. draw
 * renders the normal view into a bitmap of the view's size, cuts out each corner region outside a
 * quarter ellipse with a DST_OUT paint, and copies the result onto the real canvas. The horizontal
 * and vertical radii come from the roundWidth and roundHeight attributes, or default to 10dp each.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.syviria.dreambook.R;

/**
 * 圆角图片
 *  使用PorterDuffXfermode可以有效的解决这样的问题：当绘制的图片有alpha值的话，我们自己画个mask混合上去，还是会导致叠加的alpha与原图的alpha产生叠加。
 *  (DST_OUT)是只取源图像在目标图像上不相交的部分，也就是目标图像被挖空了(alpha也就不会叠加了，即alpha之前也可以取)
 * */


public class RoundAngleImageView extends AppCompatImageView {
    // 图片边框弧形半径
    private int cornerRadiusX = 10;
    /**
     * Starts as 10 in dp units; initAttributes replaces both radii with pixel values, so it has to
     * run only once per instance.
     */
    private int cornerRadiusY = 10;

    // 剪切用画笔
    private Paint clipPaint;
    private Paint maskPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttributes(context,null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context,attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context,attrs);
    }

    /**
     * 初始化属性配置以及相关对象
     * @param context
     */
    private void initAttributes(Context context,AttributeSet attrs) {
        if(attrs!=null){
            TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);//载入属性文件
            // The fallback here scales 10 by density, like the no-attrs path (density 3 gives 30px).
            float dpi=context.getResources().getDisplayMetrics().density;
            // Each attribute falls back on its own, so setting only roundWidth keeps a 10dp
            // vertical radius.
            int cornerRadius_x=a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth,(int) (cornerRadiusX*dpi));
            int cornerRadius_y=a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight,(int) (cornerRadiusY*dpi));
            cornerRadiusX=cornerRadius_x;
            cornerRadiusY=cornerRadius_y;
            a.recycle();//回收
        }else {
            // 默认弧形半径
            float dpi=context.getResources().getDisplayMetrics().density;
            // At density 3, 10 becomes 30px.
            cornerRadiusX = (int) (cornerRadiusX*dpi);
            cornerRadiusY = (int) (cornerRadiusY*dpi);
        }

        clipPaint = new Paint();
        clipPaint.setColor(0xFFFFFFFF);
        clipPaint.setAntiAlias(true);
        // DST_OUT keeps the destination scaled by one minus the source alpha, so this opaque paint
        // clears every pixel it covers; its colour has no effect.
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        maskPaint = new Paint();
        // 绘制缓存位图时不使用混合模式
        maskPaint.setXfermode(null);
    }

    /**
     * 绘制左上角部分
     *
     * @param canvas
     *            原画布
     */
    private void drawTopLeftCorner(Canvas canvas) {
        // The wedge runs from (0, ry) up to the corner, across to (rx, 0), then back along a
        // quarter of a 2rx by 2ry ellipse, enclosing only the area outside the curve; with rx = ry
        // = 30 that is the part of the 30x30 corner square beyond the arc.
        Path clipPath = new Path();
        // 扣1/4  左上角
        clipPath.moveTo(0, cornerRadiusY);
        clipPath.lineTo(0, 0);
        clipPath.lineTo(cornerRadiusX, 0);
        // Sweeping -90 degrees from the top of the ellipse goes counter-clockwise to its left
        // point, where the path started.
        clipPath.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2),
                -90, -90);
        clipPath.close();
        canvas.drawPath(clipPath, clipPaint);
    }

    /**
     * 绘制左下角部分
     *
     * @param canvas
     *            原画布
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path clipPath = new Path();
        clipPath.moveTo(0, getHeight() - cornerRadiusY);
        clipPath.lineTo(0, getHeight());
        clipPath.lineTo(cornerRadiusX, getHeight());
        // Starting at the ellipse's bottom (90 degrees) and sweeping to its left side ends at (0,
        // height - ry).
        clipPath.arcTo(new RectF(0, getHeight() - cornerRadiusY * 2, cornerRadiusX * 2
                + 0, getHeight()), 90, 90);
        clipPath.close();
        canvas.drawPath(clipPath, clipPaint);
    }

    /**
     * 绘制右下角部分
     *
     * @param canvas
     *            原画布
     */
    private void drawBottomRightCorner(Canvas canvas) {
        Path clipPath = new Path();

        clipPath.moveTo(getWidth() - cornerRadiusX, getHeight());
        clipPath.lineTo(getWidth(), getHeight());
        clipPath.lineTo(getWidth(), getHeight() - cornerRadiusY);
        clipPath.arcTo(new RectF(getWidth() - cornerRadiusX * 2, getHeight()
                - cornerRadiusY * 2, getWidth(), getHeight()), 0, 90);
        clipPath.close();
        canvas.drawPath(clipPath, clipPaint);
    }

    /**
     * 绘制右上角部分
     *
     * @param canvas
     *            原画布
     */
    private void drawTopRightCorner(Canvas canvas) {
        Path clipPath = new Path();

        clipPath.moveTo(getWidth(), cornerRadiusY);
        clipPath.lineTo(getWidth(), 0);
        clipPath.lineTo(getWidth() - cornerRadiusX, 0);
        // From the ellipse's top point the sweep runs clockwise to its right side, ending at
        // (width, ry).
        clipPath.arcTo(new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(),
                cornerRadiusY * 2 + 0), -90, 90);
        clipPath.close();
        canvas.drawPath(clipPath, clipPaint);
    }


    @Override
    public void draw(Canvas canvas) {
        //用于缓存控件的绘制结果
        if (this.getWidth() <= 0 || this.getHeight() <= 0) {
            // Bitmap.createBitmap rejects a zero width or height, so an unsized view is drawn
            // without rounding.
            super.draw(canvas);
            return;
        }
        // ARGB_8888 keeps an alpha channel, so erased corners stay transparent.
        Bitmap createBitmap = Bitmap.createBitmap(this.getWidth(),this.getHeight(), Bitmap.Config.ARGB_8888);
        // 缓冲区
        Canvas canvas2 = new Canvas(createBitmap);
        // Draws the background and image into the offscreen canvas, where erasing cannot affect
        // what lies beneath the view.
        super.draw(canvas2);

        drawTopLeftCorner(canvas2);
        drawTopRightCorner(canvas2);
        drawBottomLeftCorner(canvas2);
        drawBottomRightCorner(canvas2);

        // With no transfer mode the bitmap is drawn over existing content, so the parent shows
        // through the corners.
        canvas.drawBitmap(createBitmap,0,0,maskPaint);
        // A new bitmap is allocated and freed on every draw.
        createBitmap.recycle();
    }
}
