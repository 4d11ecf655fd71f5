package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.syviria.dreambook.R;

import java.io.File;

/**
 * Draws a book cover: the cover picture cropped to the bounds, the title near the top and the
 * author near the bottom. Text sizes are laid out for a cover of the given size in dp and scale
 * with the bounds, so the same drawable works for the shelf thumbnail and a full-size bitmap.
 */
public class BookCoverDrawable extends Drawable {

    private static final float DEFAULT_WIDTH_DP = 102.0F;
    private static final float DEFAULT_HEIGHT_DP = 142.0F;

    private Context context;
    private float designWidth;
    private float designHeight;
    private String title = "";
    private String author = "";
    private boolean roundCorners = true;
    private String coverPath;
    private Bitmap coverBitmap;
    private Paint bitmapPaint;
    private Paint titlePaint;
    private Paint authorPaint;
    private Paint shadePaint;
    private RectF rect = new RectF();

    public BookCoverDrawable(Context context) {
        this(context, DEFAULT_WIDTH_DP, DEFAULT_HEIGHT_DP);
    }

    /**
     * width and height are the cover size in dp that the text layout is designed for.
     */
    public BookCoverDrawable(Context context, float width, float height) {
        this.context = context;
        designWidth = dpToPx(width);
        designHeight = dpToPx(height);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        authorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        authorPaint.setColor(Color.WHITE);
        authorPaint.setTextAlign(Paint.Align.CENTER);
        // A translucent band behind the text keeps it readable on light pictures.
        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setColor(0x66000000);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setAuthor(String author) {
        this.author = author == null ? "" : author;
    }

    public void setRoundCorners(boolean roundCorners) {
        this.roundCorners = roundCorners;
    }

    /**
     * Loads the picture at path as the cover. The same path is not decoded twice; a null, empty
     * or missing file gives the default cover.
     */
    public void loadCover(String path) {
        if (coverBitmap != null && TextUtils.equals(path, coverPath)) {
            return;
        }
        reloadCover(path);
    }

    /**
     * Decodes the file again even when the path is unchanged, for a file that was overwritten in
     * place, such as a new camera picture.
     */
    public void reloadCover(String path) {
        coverPath = path;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            bitmap = decodeScaled(path);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_shelf_cover);
        }
        coverBitmap = bitmap;
        if (coverBitmap != null) {
            bitmapPaint.setShader(new BitmapShader(coverBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            bitmapPaint.setShader(null);
        }
        invalidateSelf();
    }

    /**
     * Samples the picture down to about twice the design size, which is enough for the largest
     * bitmap the callers draw.
     */
    private Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= designWidth * 2 && options.outHeight / (sample * 2) >= designHeight * 2) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        rect.set(bounds);
        float scale = bounds.width() / designWidth;
        float radius = roundCorners ? dpToPx(4) * scale : 0;

        if (coverBitmap != null) {
            // Centre crop: the picture fills the bounds and the overflow is cut off.
            Matrix matrix = new Matrix();
            float bitmapScale = Math.max(bounds.width() / (float) coverBitmap.getWidth(),
                    bounds.height() / (float) coverBitmap.getHeight());
            matrix.setScale(bitmapScale, bitmapScale);
            matrix.postTranslate(bounds.left + (bounds.width() - coverBitmap.getWidth() * bitmapScale) / 2,
                    bounds.top + (bounds.height() - coverBitmap.getHeight() * bitmapScale) / 2);
            bitmapPaint.getShader().setLocalMatrix(matrix);
            canvas.drawRoundRect(rect, radius, radius, bitmapPaint);
        }

        titlePaint.setTextSize(dpToPx(13) * scale);
        authorPaint.setTextSize(dpToPx(9) * scale);
        float centerX = bounds.exactCenterX();
        if (!TextUtils.isEmpty(title)) {
            float bandTop = bounds.top + bounds.height() * 0.12F;
            float bandBottom = bandTop + titlePaint.getTextSize() * 1.8F;
            canvas.drawRect(bounds.left, bandTop, bounds.right, bandBottom, shadePaint);
            Paint.FontMetrics fm = titlePaint.getFontMetrics();
            float baseline = (bandTop + bandBottom) / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(ellipsize(title, titlePaint, bounds.width() * 0.9F), centerX, baseline, titlePaint);
        }
        if (!TextUtils.isEmpty(author)) {
            Paint.FontMetrics fm = authorPaint.getFontMetrics();
            float baseline = bounds.bottom - bounds.height() * 0.08F - fm.descent;
            canvas.drawText(ellipsize(author, authorPaint, bounds.width() * 0.9F), centerX, baseline, authorPaint);
        }
    }

    private String ellipsize(String text, Paint paint, float maxWidth) {
        return TextUtils.ellipsize(text, new android.text.TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) designWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) designHeight;
    }

    /**
     * Opaque only when square corners are drawn over a picture without alpha.
     */
    @Override
    public int getOpacity() {
        if (!roundCorners && coverBitmap != null && !coverBitmap.hasAlpha()) {
            return PixelFormat.OPAQUE;
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        titlePaint.setAlpha(alpha);
        authorPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
