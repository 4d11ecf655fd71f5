package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 九宫格里的一张图：按下时变暗，松开或移出后恢复。
 */
public class GridImageView extends AppCompatImageView {

    public GridImageView(Context context) {
        super(context);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setPressedShade(boolean pressed) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        if (pressed) {
            drawable.mutate().setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
        } else {
            drawable.mutate().clearColorFilter();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressedShade(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0
                        || event.getX() > getWidth() || event.getY() > getHeight()) {
                    setPressedShade(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressedShade(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
