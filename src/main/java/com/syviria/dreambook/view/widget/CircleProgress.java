/*
 * Shows a circular download control that displays a download, wait, pause or go-read icon, or, in
 * state 2, a progress arc. XML attributes are loaded into a CircleAttribute holder whose paints
 * and bounds onDraw uses, and onSizeChanged recomputes those bounds. The icon set is picked once
 * from the hosting activity. The progress layout depends on whether the view has a background:
 * with one it draws a background circle, a percentage label and an arc; without one it shows the
 * downloading icon with an arc around it. ProgressAnimator can raise the main progress one unit
 * per timer tick through a Handler.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.activity.MainManageActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgress extends AppCompatImageView {

    private int subProgress;

    private int maxProgress;// 最大刻度

    /**
     * -1 and -2 show the download icon, 0 wait, 1 pause, 2 progress and 3 go-read; other values
     * draw only what the superclass draws.
     */
    private int stateType = -1;

    private Context context = null;
    private Bitmap downloadIcon = null;
    private Bitmap downloadingIcon = null;
    private Bitmap waitIcon = null;
    private Bitmap pauseIcon = null;
    private Bitmap goReadIcon = null;
    private RectF arcBounds = null;
    private int strokeWidth = 0;


    /**
     * A float so that setProgress can carry fractional values; setMainProgress clamps to
     * 0..maxProgress, while setProgress stores the value as given.
     */
    private float mainProgress;


    private int textColor;
    private int textSize;

    private ProgressAnimator animator;
    private CircleAttribute circleAttribute;

    public CircleProgress(Context context) {
        super(context);
        this.init(context);
    }
    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        // init must run first because it creates circleAttribute, which the lines below configure,
        // and it sets maxProgress to 100 before the attribute overrides it.
        this.init(context);

        // 自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        maxProgress = array.getInteger(R.styleable.CircleProgressBar_circleMax, 100);
        boolean filled = array.getBoolean(R.styleable.CircleProgressBar_circleFill, true);
        // The paints were built in init while strokeWidth was still 0, so this width reaches them
        // only through setBorderWidth below, which runs only for unfilled circles.
        strokeWidth = (int)array.getDimension(R.styleable.CircleProgressBar_circleStrokeWidth, 10);

        circleAttribute.setFilled(filled);

        textSize = (int)array.getDimension(R.styleable.CircleProgressBar_circleTextSize, 18);
        // textColor has to be read before setProgressColor is called below, because that method
        // also copies textColor into the text paint.
        textColor = array.getColor(R.styleable.CircleProgressBar_circleTextColor, context.getResources().getColor(R.color.white));

        circleAttribute.textPaint.setTextSize(textSize);
        if(!filled) {
            circleAttribute.setBorderWidth(strokeWidth);
        }

        int backgroundColor = array.getColor(R.styleable.CircleProgressBar_circleBackgroundColor, 0xFFffffff);
        circleAttribute.setBackgroundColor(backgroundColor);

        int progressColor = array.getColor(R.styleable.CircleProgressBar_circleProgressColor, 0xFFffcc00);
        circleAttribute.setProgressColor(progressColor);

        // A non-zero inset makes updateBounds ignore padding and shrink the circle by this amount
        // on every side.
        circleAttribute.inset = array.getDimension(R.styleable.CircleProgressBar_circleInset, 0);




        array.recycle();
    }

    private void init(Context context) {
        this.context = context;
        circleAttribute = new CircleAttribute();
        animator = new ProgressAnimator();
        maxProgress = 100;

        // The icon set depends only on the context the view is created with: BooksActivity gets
        // the plain icons, and any other context gets the blue ones.
        if (this.context instanceof BooksActivity) {
            downloadIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_download);
            downloadingIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_downloading);
            pauseIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_pause);
            waitIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_wait);
            goReadIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_go_read);

        } else {

            downloadIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_download_blue);
            downloadingIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_downloading_blue);
            pauseIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_pause_blue);
            waitIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_wait_blue);
            goReadIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_go_read_blue);
        }
    }

    public CircleAttribute getCircleAttribute() {
        return circleAttribute;
    }






    public synchronized float getMainProgress() {
        return mainProgress;
    }

    public synchronized int getSubProgress() {
        return subProgress;
    }
    private Drawable backgroundDrawable;
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        Paint paint=circleAttribute.textPaint;
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm=paint.getFontMetrics();
        float fontTotalHeight=fm.bottom-fm.top;
        // Baseline that centers the text vertically: with height 100, top -20 and bottom 5, the
        // text box is 25 high and y = 100 - 37.5 - 5 = 57.5, so the glyphs span 37.5 to 62.5
        // around the middle.
        float y=getHeight()-(getHeight()-fontTotalHeight)/2-fm.bottom;

        float cwidth=getWidth();
        float mainPercent=mainProgress/maxProgress;
        // Arc length in degrees: 25 of 100 gives 90, drawn clockwise from startAngle -90, that is,
        // from twelve to three o'clock.
        float sweepAngle = 360.0f*mainPercent;

        if(stateType == 2) {
            // The background layout needs both a background drawable and one of these four
            // activities; a view with a background in any other activity draws nothing extra in
            // state 2.
            if((context instanceof MainManageActivity || context instanceof BookDetailActivity || context instanceof BooksActivity || context instanceof EditBooksActivity) && null != backgroundDrawable) {
                canvas.drawArc(circleAttribute.bounds, 0, 360, circleAttribute.filled, circleAttribute.backgroundPaint);
                if(context instanceof MainManageActivity || context instanceof BooksActivity || context instanceof EditBooksActivity){
                    if (mainPercent<1) {
                        // Below 100% the label keeps one decimal, so 0.456 becomes 45.6%; at full
                        // progress it prints a whole number, 100%.
                        canvas.drawText( String.format("%.1f",mainPercent*100)+"%", cwidth/2, y, paint);

                    }else {


                        canvas.drawText((int) (mainPercent * 100) + "%", cwidth / 2, y, paint);
                    }
                }else {
                    // BookDetailActivity always gets the whole-number label, so 45.6% shows as
                    // 45%.
                    canvas.drawText((int) (mainPercent * 100) + "%", cwidth / 2, y, paint);
                }
                canvas.drawArc(circleAttribute.bounds, circleAttribute.startAngle, sweepAngle, circleAttribute.filled, circleAttribute.progressPaint);
            }else if (null == backgroundDrawable) {
                // Without a background the downloading icon fills the view, and the arc uses
                // arcBounds, which sits a full stroke width inside the padded edge.
                setImageBitmap(downloadingIcon);
                canvas.drawArc(arcBounds, circleAttribute.startAngle, sweepAngle, circleAttribute.filled, circleAttribute.progressPaint);
            }

        }else if(stateType == 1) {
            setImageBitmap(pauseIcon);
        }else if(stateType == -1 || stateType == -2) {
            setImageBitmap(downloadIcon);
        }else if(stateType == 3) {
            setImageBitmap(goReadIcon);
        }else if(stateType == 0) {
            setImageBitmap(waitIcon);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Kept for onDraw, which chooses its layout by whether a background exists.
        backgroundDrawable = this.getBackground();
        int size = widthSize;

        if (null != backgroundDrawable) {
            // The view asks for a square: its side is the background's minimum width when there is
            // one, otherwise the spec width, and resolveSize fits that side into each spec.
            size = backgroundDrawable.getMinimumWidth();
            int maxHeight = backgroundDrawable.getMinimumHeight();
        }
        setMeasuredDimension(View.resolveSize(size,widthMeasureSpec), View.resolveSize(size,heightMeasureSpec));
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w,h,oldw,oldh);
        // Bounds depend on the final size, padding and stroke width, so they are recomputed
        // whenever the size changes.
        circleAttribute.updateBounds(w,h);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the animator's timer thread, which the constructor started.
        animator.timer.cancel();
    }

    /**
     * Clamped to 0..maxProgress, so with max 100, -5 becomes 0 and 130 becomes 100; stateType is
     * left alone, so the arc shows only once state 2 is set.
     */
    public synchronized void setMainProgress(int count) {
        mainProgress = count;
        if(mainProgress < 0) {
            mainProgress = 0;
        }
        if(mainProgress > maxProgress) {
            mainProgress = maxProgress;
        }
        this.invalidate();
    }

    public void setPaintColor(int color) {
        circleAttribute.setProgressColor(color);
    }

    public synchronized void setProgress(float count) {
        // Switches the view into progress mode as a side effect, so callers need not set state 2
        // separately.
        stateType = 2;
        this.mainProgress = count;
        this.invalidate();
    }

    public synchronized void setStateType(int type) {
        this.stateType = type;
        this.invalidate();
    }

    public synchronized void setSubProgress(int count) {
        this.subProgress = count;
        if(this.subProgress < 0) {
            this.subProgress = 0;
        }
        if(this.subProgress > maxProgress) {
            this.subProgress = maxProgress;
        }
        this.invalidate();
    }



    /**
     * Holds the paints, geometry and start angle that onDraw uses; as an inner class it reads the
     * outer strokeWidth and textColor as they are at the moment each method runs.
     */
    public  class CircleAttribute {
        public RectF bounds = new RectF();
        public boolean filled = true;//是否填充
        public float inset = 0;//边界
        public Paint progressPaint;
        public Paint textPaint;
        public Paint backgroundPaint;
        public int startAngle = -90;//开始角度
        public int color = 0xFFFFCC00;//进度条颜色

        public CircleAttribute() {
            this.progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setColor(this.color);

            this.textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);

            this.backgroundPaint = new Paint();
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setStrokeWidth(strokeWidth);
            // Default background color, which the attribute constructor replaces with
            // circleBackgroundColor.
            backgroundPaint.setColor(Color.argb(150,222,219,219));

        }

        public void setBorderWidth(float width) {
            progressPaint.setStrokeWidth(width);
            textPaint.setTextSize(textSize);
            backgroundPaint.setStrokeWidth(width);

        }

        public void setFilled(boolean value){
            filled = value;
            // Filled circles draw as solid pie wedges through drawArc's useCenter, while unfilled
            // ones draw only the rim at the width given to setBorderWidth.
            if (value) {
                progressPaint.setStyle(Paint.Style.FILL);
                backgroundPaint.setStyle(Paint.Style.FILL);

            } else {
                progressPaint.setStyle(Paint.Style.STROKE);
                this.backgroundPaint.setStyle(Paint.Style.STROKE);

            }
        }

        public void setProgressColor(int color) {
            this.progressPaint.setColor(color);
            this.textPaint.setColor(textColor);
        }

        public void setBackgroundColor(int color) {
            this.backgroundPaint.setColor(color);

        }


        /**
         * Bounds are inset half a stroke so that a stroked rim stays inside the view, and
         * arcBounds a full stroke: for a 100 x 100 view with stroke 10, inset 0 and no padding,
         * bounds become (5, 5, 95, 95) and arcBounds (10, 10, 90, 90).
         */
        public void updateBounds(int width, int height) {
            if (inset != 0) {
                bounds.set(strokeWidth / 2 + inset, strokeWidth / 2 + inset, width - strokeWidth / 2 - inset, height - strokeWidth / 2 - inset);
                arcBounds = new RectF(getLeft(), getTop(), getRight(), getBottom());
                arcBounds.set(strokeWidth + inset, strokeWidth + inset, width - strokeWidth - inset, height
                        - strokeWidth - inset);

            } else
            {
                int startX = getPaddingLeft();
                int endX = getPaddingRight();
                int startY = getPaddingTop();
                int endY = getPaddingBottom();
                bounds.set(startX + strokeWidth/2, startY + strokeWidth/2, width-endX-strokeWidth/2, height-endY-strokeWidth/2);
                if (arcBounds == null) {
                    arcBounds = new RectF();
                }
                arcBounds.set(startX + strokeWidth, startY + strokeWidth, width-endX-strokeWidth, height-endY-strokeWidth);
            }
        }
    }

    /**
     * Steps the main progress up one unit per message 16. The timer task only posts that message,
     * so setMainProgress runs on the looper of the thread that created the Handler, not on the
     * timer thread.
     */
    class ProgressAnimator {
        public boolean running = false;
        public Timer timer = new Timer();
        public float currentProgress = 0.0f;
        public int finalProgress = 0;
        public int period = 50;

        public Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 16: {
                        if(running) {
                            // One unit per tick: from 0 with max 100, the hundredth message
                            // reaches 100 and calls stop().
                            currentProgress += 1.0f;
                            int value = (int)currentProgress;
                            setMainProgress(value);

                            if(currentProgress >= maxProgress) {
                                stop();
                            }
                        }
                    }
                    break;
                    default:
                        break;

                }
            }
        };

        public AnimationTask task;



        public synchronized void stop() {
            if(running) {
                running = false;
                // maxProgress is replaced by finalProgress before the last value is clamped, so
                // with currentProgress 100 and finalProgress 80 the view shows 80.
                maxProgress = finalProgress;
                setMainProgress((int)currentProgress);
                if(task != null) {
                    task.cancel();
                    task = null;
                }
            }
        }

        class AnimationTask extends TimerTask {
            ProgressAnimator owner;

            /**
             * owner must be set before the task runs, since run posts through owner's handler.
             */
            public void run() {
                Message message = owner.handler.obtainMessage(16);
                owner.handler.sendMessage(message);
            }
        }
    }
}
