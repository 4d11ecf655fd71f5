/*
 * Draws a square scanning frame and darkens everything around it with four mask rectangles. The
 * frame's left, top and size come from XML attributes, together with an optional image drawn at
 * the frame's top-left corner and the mask color. The mask is laid out against the display width
 * and height captured once in the constructor, not against the view's own size.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.syviria.dreambook.R;

public class ScannerView extends View {

    private int frameLeft;
    private int frameTop;
    private int frameSize;

    private int imageResId;

    private int maskColor;

    private Paint paint;
    private int screenWidth;
    private int screenHeight;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerView, defStyleAttr, 0);

        int n = a.getIndexCount();

        // Only attributes that were given a value are visited. An omitted frame attribute
        // therefore stays 0 rather than taking the 260dp fallback, and an omitted maskColor stays
        // 0, which is fully transparent.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.ScannerView_frameLeft:
                    frameLeft = a.getDimensionPixelSize(attr,
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 260, getResources()
                                            .getDisplayMetrics()));
                    break;
                case R.styleable.ScannerView_frameTop:
                    frameTop = a.getDimensionPixelSize(attr,
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 260, getResources()
                                            .getDisplayMetrics()));
                    break;
                case R.styleable.ScannerView_frameSize:
                    frameSize = a.getDimensionPixelSize(attr,
                            (int)TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 260, getResources()
                                            .getDisplayMetrics()));
                    break;
                case R.styleable.ScannerView_frameImage:
                    imageResId = a.getResourceId(attr, 0);
                    break;
                case R.styleable.ScannerView_maskColor:
                    maskColor = a.getColor(attr, getResources().getColor(
                            R.color.black_trans));
                    break;
            }
        }

        a.recycle();

        paint = new Paint();
        // The display size is read once here, and the mask extends to these values on every draw.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Without an image, drawing transparent with the default paint leaves the frame showing
        // whatever lies beneath. With an image, the bitmap is decoded from the resource and drawn
        // at its own size, with its top-left corner at the frame corner.
        if (imageResId == 0) {
            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(frameLeft, frameTop, frameLeft + frameSize, frameTop + frameSize, paint);

        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);
            canvas.drawBitmap(bitmap, frameLeft, frameTop, new Paint());
        }

        // The four rectangles meet the frame edges without overlapping. For example, frameLeft
        // 100, frameTop 200 and frameSize 300 leave a hole from (100, 200) to (400, 500): the top
        // band covers y 0 to 200, the side bands cover y 200 to 500 left of x 100 and right of x
        // 400, and the bottom band starts at y 500.
        paint.setColor(maskColor);

        // 绘制遮盖层，上下左右
        canvas.drawRect(0, 0, screenWidth, frameTop, paint);// top
        canvas.drawRect(0, frameTop, frameLeft, frameTop + frameSize, paint);// left
        canvas.drawRect(frameLeft + frameSize, frameTop, screenWidth, frameTop + frameSize,
                paint);// right
        canvas.drawRect(0, frameTop + frameSize, screenWidth, screenHeight, paint);// bottom
    }
}
