/*
 * Draws a non-negative integer as a row of digit bitmaps, one 40 by 76 pixel cell per digit, from
 * left to right. setNumber only stores the value, so a new number shows on the next draw.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.syviria.dreambook.R;

public class NumberDrawable extends Drawable {

    /**
     * Cell size in canvas pixels; each bitmap is scaled to fit its cell.
     */
    private int itemWidth = 40;
    private int itemHeight = 76;
    private int number;
    private Paint paint;
    private Context context;

    public NumberDrawable(Context context, int number){
        this.number=number;
        this.context=context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#dcdddd"));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
    }

    private int getDigitResource(int number){
        // Any value outside 1 to 9 falls back to the zero image.
        int resRcID=R.drawable.number_0;
        switch (number){
            case 1:
                resRcID=R.drawable.number_1;
                break;
            case 2:
                resRcID=R.drawable.number_2;
                break;
            case 3:
                resRcID=R.drawable.number_3;
                break;
            case 4:
                resRcID=R.drawable.number_4;
                break;
            case 5:
                resRcID=R.drawable.number_5;
                break;
            case 6:
                resRcID=R.drawable.number_6;
                break;
            case 7:
                resRcID=R.drawable.number_7;
                break;
            case 8:
                resRcID=R.drawable.number_8;
                break;
            case 9:
                resRcID=R.drawable.number_9;
                break;
        }
        return resRcID;
    }

    public void setNumber(int number){
        this.number=number;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each character is parsed as one digit; a minus sign is not a digit, so number must be
        // zero or more.
        String numberStr = String.valueOf(number);
        for(int i=0;i<numberStr.length();i++) {
            // Each digit's bitmap is decoded from resources again on every draw.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    getDigitResource(Integer.parseInt(numberStr.substring(i,i+1))));
            RectF rect = new RectF();
            // Digit i fills x from 40*i to 40*(i+1): 305 puts the 3 at 0-40, the 0 at 40-80 and
            // the 5 at 80-120.
            rect.set(itemWidth*i,0,itemWidth*(i+1),itemHeight);
            canvas.drawBitmap(bitmap,null,rect,paint);
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
