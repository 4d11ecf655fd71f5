/*
 * A horizontal row of five heart images that shows a rating in half steps and, when the
 * interactive attribute is set, lets a touch choose a whole number. setGrade rebuilds the row on
 * every call, then fills whole hearts and a half heart for any fraction. A touch maps its x to a
 * count, stores it in fillStars, redraws, and notifies the listener on release.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;

/**
 * 用于显示界面上的star的count
 */
public class StarView extends LinearLayout {
    public interface OnFinishGradeListener {
        public void onGradeFinished();
    }

    private Context context = null;
    /**
     * Updated only by touch; calling setGrade from code leaves it unchanged.
     */
    private int fillStars = 0;

    private boolean interactive = false;
    private int starWidth = 0;
    private int starHeight = 0;
    private int starSpacing = 0;
    private OnFinishGradeListener finishListener = null;

    /**
     * Sizes and spacing stay 0 here, so stars built through this constructor get zero-size layout
     * parameters.
     */
    public StarView(Context context) {
        super(context);
        this.context = context;
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        int sw = (int) getResources().getDimension(R.dimen.login_register_13);
        int sh = (int) getResources().getDimension(R.dimen.login_register_13);
        int sp = context.getResources().getDimensionPixelSize(R.dimen.login_register_3);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.starView);
        this.starSpacing = (int) a.getDimension(R.styleable.starView_starSpacing, sp);
        this.starWidth = (int) a.getDimension(R.styleable.starView_starWidth, sw);
        this.starHeight = (int) a.getDimension(R.styleable.starView_starHeight, sh);
        this.interactive = a.getBoolean(R.styleable.starView_starInteractive, false);

        a.recycle();
    }

    /**
     * Removes earlier hearts first so repeated calls do not keep adding rows.
     */
    private void buildStars(Context context) {
        if (getChildCount() != 0) {
            removeAllViews();
        }
        LayoutParams p = new LayoutParams(starWidth, starHeight);
        p.setMargins(starSpacing, 0, starSpacing, 0);
        p.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                p.setMargins(0, 0, starSpacing, 0);
            } else if (i == 4) {
                p.setMargins(starSpacing, 0, 0, 0);
            }
            ImageView star = new ImageView(context);
            star.setLayoutParams(p);
            star.setImageResource(R.drawable.icon_heart_empty);
            addView(star);
        }
    }

    public void setGrade(Context context, float n) {
        buildStars(context);
        // Values above 5 are capped so at most five hearts are filled.
        if (n > 5.0) {
            n = 5;
        }
        // A fractional grade puts a half heart at index floor(n): 3.5 gives full hearts at 0 to 2
        // and a half heart at 3.
        if (n < Math.ceil(n)) {
            ImageView star = (ImageView) getChildAt((int) Math.floor(n));
            if (star != null) {
                star.setImageResource(R.drawable.icon_heart_half);
            }
        }
        for (int i = 0; i < Math.floor(n); i++) {
            ImageView star = (ImageView) getChildAt(i);
            star.setImageResource(R.drawable.icon_heart_fill);
        }
    }

    public int getFillStars() {
        return fillStars;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                int viewWidth = this.getWidth();
                // Scales the x fraction to the 0 to 5 range and rounds it: x 130 in a 200px view
                // gives 3.25, which becomes 3. A touch past the right edge can exceed 5, and
                // setGrade caps only what is drawn.
                fillStars = Math.round(x / viewWidth * 5);
                setGrade(context, fillStars);
                break;
            case MotionEvent.ACTION_UP:
                if (finishListener != null) {
                    finishListener.onGradeFinished();
                }
                break;
            default:
                break;
        }
        // Consumes interactive touches so move and up events keep arriving.
        return true;
    }

    public void setOnFinishGradeListener(OnFinishGradeListener l) {
        finishListener = l;
    }
}
