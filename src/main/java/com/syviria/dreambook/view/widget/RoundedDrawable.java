package com.syviria.dreambook.view.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * Draws a bitmap through a shader so it can be clipped to rounded corners or an oval, placed by an
 * ImageView scale type, tiled, and given a border. RoundedImageView wraps its image and background
 * in it; the setters return this drawable so they can be chained.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final RectF bitmapRect = new RectF();
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Path path = new Path();
    /**
     * Corner radii as Path wants them: x and y for top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] radii = new float[8];

    private boolean oval = false;
    private float borderWidth = 0;
    private ColorStateList borderColors = ColorStateList.valueOf(0xFF000000);
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private Shader.TileMode tileModeX = Shader.TileMode.CLAMP;
    private Shader.TileMode tileModeY = Shader.TileMode.CLAMP;
    private boolean rebuildShader = true;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColors.getColorForState(getState(), 0xFF000000));
    }

    /**
     * Null for a null bitmap.
     */
    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    /**
     * A RoundedDrawable is returned as it is; each layer of a LayerDrawable is wrapped in place;
     * anything else is drawn into a bitmap first. A drawable that cannot be drawn into a bitmap is
     * returned unchanged.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable.mutate();
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        Bitmap bitmap = drawableToBitmap(drawable);
        return bitmap == null ? drawable : new RoundedDrawable(bitmap);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
            return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a plain colour, become a 2x2 bitmap that the shader
        // stretches.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            Log.w("RoundedDrawable", "Failed to create bitmap from drawable!", e);
            return null;
        }
    }

    public RoundedDrawable setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(borderWidth);
        updateShaderMatrix();
        return this;
    }

    public RoundedDrawable setBorderColor(ColorStateList colors) {
        borderColors = colors != null ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColors.getColorForState(getState(), 0xFF000000));
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    /**
     * A null mode, as an unknown XML value gives, counts as CLAMP.
     */
    public RoundedDrawable setTileModeX(Shader.TileMode tileModeX) {
        tileModeX = tileModeX == null ? Shader.TileMode.CLAMP : tileModeX;
        if (this.tileModeX != tileModeX) {
            this.tileModeX = tileModeX;
            rebuildShader = true;
            updateShaderMatrix();
        }
        return this;
    }

    public RoundedDrawable setTileModeY(Shader.TileMode tileModeY) {
        tileModeY = tileModeY == null ? Shader.TileMode.CLAMP : tileModeY;
        if (this.tileModeY != tileModeY) {
            this.tileModeY = tileModeY;
            rebuildShader = true;
            updateShaderMatrix();
        }
        return this;
    }

    public RoundedDrawable setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii[0] = radii[1] = Math.max(topLeft, 0);
        radii[2] = radii[3] = Math.max(topRight, 0);
        radii[4] = radii[5] = Math.max(bottomRight, 0);
        radii[6] = radii[7] = Math.max(bottomLeft, 0);
        invalidateSelf();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix();
    }

    /**
     * Works out where the bitmap goes inside the bounds, less the border, for the scale type.
     * Tiled bitmaps ignore the scale type and repeat from the top-left corner.
     */
    private void updateShaderMatrix() {
        RectF area = new RectF(getBounds());
        area.inset(borderWidth, borderWidth);
        shaderMatrix.reset();
        if (tileModeX != Shader.TileMode.CLAMP || tileModeY != Shader.TileMode.CLAMP) {
            shaderMatrix.setTranslate(area.left, area.top);
            drawableRect.set(area);
        } else {
            switch (scaleType) {
                case CENTER:
                    shaderMatrix.setTranslate((int) (area.left + (area.width() - bitmapWidth) * 0.5f + 0.5f),
                            (int) (area.top + (area.height() - bitmapHeight) * 0.5f + 0.5f));
                    drawableRect.set(bitmapRect);
                    shaderMatrix.mapRect(drawableRect);
                    if (!drawableRect.intersect(area)) {
                        drawableRect.setEmpty();
                    }
                    break;
                case CENTER_CROP: {
                    float scale = Math.max(area.width() / bitmapWidth, area.height() / bitmapHeight);
                    shaderMatrix.setScale(scale, scale);
                    shaderMatrix.postTranslate(area.left + (area.width() - bitmapWidth * scale) * 0.5f,
                            area.top + (area.height() - bitmapHeight * scale) * 0.5f);
                    drawableRect.set(area);
                    break;
                }
                case CENTER_INSIDE: {
                    float scale = Math.min(1.0f, Math.min(area.width() / bitmapWidth, area.height() / bitmapHeight));
                    shaderMatrix.setScale(scale, scale);
                    shaderMatrix.postTranslate(area.left + (area.width() - bitmapWidth * scale) * 0.5f,
                            area.top + (area.height() - bitmapHeight * scale) * 0.5f);
                    drawableRect.set(bitmapRect);
                    shaderMatrix.mapRect(drawableRect);
                    break;
                }
                case FIT_XY:
                    shaderMatrix.setRectToRect(bitmapRect, area, Matrix.ScaleToFit.FILL);
                    drawableRect.set(area);
                    break;
                case FIT_START:
                case FIT_END:
                case FIT_CENTER: {
                    Matrix.ScaleToFit fit = scaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                            : scaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
                    shaderMatrix.setRectToRect(bitmapRect, area, fit);
                    drawableRect.set(bitmapRect);
                    shaderMatrix.mapRect(drawableRect);
                    break;
                }
                default:
                    // MATRIX: the bitmap at its own size from the top-left corner.
                    shaderMatrix.setTranslate(area.left, area.top);
                    drawableRect.set(bitmapRect);
                    shaderMatrix.mapRect(drawableRect);
                    if (!drawableRect.intersect(area)) {
                        drawableRect.setEmpty();
                    }
                    break;
            }
        }
        borderRect.set(drawableRect);
        borderRect.inset(-borderWidth / 2, -borderWidth / 2);
        rebuildShader = true;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (rebuildShader) {
            BitmapShader shader = new BitmapShader(bitmap, tileModeX, tileModeY);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            rebuildShader = false;
        }
        boolean drawBorder = borderWidth > 0 && borderPaint.getColor() != 0;
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (drawBorder) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            path.reset();
            path.addRoundRect(drawableRect, radii, Path.Direction.CW);
            canvas.drawPath(path, bitmapPaint);
            if (drawBorder) {
                path.reset();
                path.addRoundRect(borderRect, radii, Path.Direction.CW);
                canvas.drawPath(path, borderPaint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = borderColors.getColorForState(state, 0);
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return super.onStateChange(state);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }
}
