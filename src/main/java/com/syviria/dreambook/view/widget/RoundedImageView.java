/*
 * Shows an image, and optionally its background, through RoundedImageView's RoundedDrawable
 * wrappers, which carry corner radii, a border, an oval flag, tile modes and a scale type. The
 * settings are read from XML attributes when the view is inflated, or changed later through
 * setters. Most setters store the new value, call updateImageDrawable and updateBackground, and
 * then invalidate. Both update methods end in applyScaleType, which pushes every current setting
 * into the wrapped drawables. Each image entry point wraps its drawable before handing it to the
 * superclass. The background is wrapped only when the riv_mutate_background attribute has set
 * drawBackground.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syviria.dreambook.R;

public class RoundedImageView
        extends AppCompatImageView {

    public static final Shader.TileMode defaultTileMode = Shader.TileMode.CLAMP;

    /**
     * Indexed by the integer value of the android:scaleType attribute, so its order must match
     * that attribute's values: 0 gives MATRIX and 6 gives CENTER_CROP.
     */
    private static final ImageView.ScaleType[] SCALE_TYPES = {ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE};

    /**
     * Corner radii in pixels, stored as top-left, top-right, bottom-right, bottom-left. The
     * constructor and setCornerRadii both write in this order, and applyScaleType passes the radii
     * on in it.
     */
    private final float[] cornerRadii = {0.0F, 0.0F, 0.0F, 0.0F};
    private Drawable backgroundDrawable;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private float borderWidth = 0.0F;
    private ColorFilter colorFilter = null;
    /**
     * colorFilterApplied and needsMutate become true only in setColorFilter; until then
     * applyColorFilterToImage leaves the image untouched.
     */
    private boolean colorFilterApplied = false;
    /**
     * Set only from riv_mutate_background; while it is false, updateBackground does nothing and
     * backgrounds reach the superclass unwrapped.
     */
    private boolean drawBackground = false;
    private Drawable imageDrawable;
    /**
     * Last image resource id loaded, which setImageResource uses to skip a repeat. It is reset to
     * 0 when a load fails or when an image is set another way.
     */
    private int imageResId;
    private boolean pressColorFilter;
    private boolean needsMutate = false;
    private boolean oval = false;
    private ImageView.ScaleType scaleType;
    private Shader.TileMode tileModeX = defaultTileMode;
    private Shader.TileMode tileModeY = defaultTileMode;
    /**
     * Last background resource id loaded, used by setBackgroundResource in the same way as
     * imageResId.
     */
    private int backgroundResId;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);

        // -1 marks an absent attribute, which falls back to FIT_CENTER.
        int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // -1 marks each radius as not given, so an explicit 0 still counts as set.
        float cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius, -1);
        cornerRadii[0] = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius_top_left, -1);
        cornerRadii[1] = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius_top_right, -1);
        cornerRadii[2] = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius_bottom_right, -1);
        cornerRadii[3] = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius_bottom_left, -1);

        // Per-corner attributes win: if any of them is given, the missing ones become 0 and
        // riv_corner_radius is ignored. For example, only top_left = 8px gives {8, 0, 0, 0}, only
        // riv_corner_radius = 12px gives {12, 12, 12, 12}, and nothing at all gives all zeros.
        boolean any = false;
        int len = this.cornerRadii.length;
        for (int i = 0; i < len; i++) {
            if (this.cornerRadii[i] < 0.0F) {
                this.cornerRadii[i] = 0.0F;
            } else {
                any = true;
            }
        }
        if (!any) {
            if (cornerRadius < 0.0F) {
                cornerRadius = 0.0F;
            }
            len = this.cornerRadii.length;
            for (int i = 0; i < len; i++) {
                this.cornerRadii[i] = cornerRadius;
            }
        }
        // Negative values, including the -1 that marks an absent attribute, collapse to no border.
        this.borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_border_width, -1);
        if (this.borderWidth < 0.0F) {
            this.borderWidth = 0.0F;
        }
        this.borderColors = a.getColorStateList(R.styleable.RoundedImageView_riv_border_color);
        if (this.borderColors == null) {
            this.borderColors = ColorStateList.valueOf(Color.BLACK);
        }
        this.drawBackground = a.getBoolean(R.styleable.RoundedImageView_riv_mutate_background, false);
        this.oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        this.pressColorFilter = a.getBoolean(R.styleable.RoundedImageView_riv_press_filter, false);

        // -2 marks an absent attribute. riv_tile_mode sets both axes first, and the axis-specific
        // attributes then override it: tile_mode 1 with tile_mode_y 2 gives X REPEAT and Y MIRROR.
        int tileMode = a.getInt(R.styleable.RoundedImageView_riv_tile_mode, -2);
        if (tileMode != -2) {
            setTileModeX(parseTileMode(tileMode));
            setTileModeY(parseTileMode(tileMode));
        }
        tileMode = a.getInt(R.styleable.RoundedImageView_riv_tile_mode_x, -2);
        if (tileMode != -2) {
            setTileModeX(parseTileMode(tileMode));
        }
        tileMode = a.getInt(R.styleable.RoundedImageView_riv_tile_mode_y, -2);
        if (tileMode != -2) {
            setTileModeY(parseTileMode(tileMode));
        }
        // Pushes the parsed settings into whatever drawables the view already holds. The
        // background is rewrapped and handed back to the superclass only when drawBackground is
        // set.
        updateImageDrawable();
        updateBackground(true);
        if (this.drawBackground) {
            super.setBackgroundDrawable(this.backgroundDrawable);
        }
        a.recycle();
    }

    /**
     * Maps the attribute values 0, 1 and 2 to CLAMP, REPEAT and MIRROR; any other value yields
     * null.
     */
    private static Shader.TileMode parseTileMode(int tileMode) {
        Shader.TileMode mode;

        switch (tileMode) {
            case 0:
                mode = Shader.TileMode.CLAMP;
                break;
            case 1:
                mode = Shader.TileMode.REPEAT;
                break;
            case 2:
                mode = Shader.TileMode.MIRROR;
                break;
            default:
                mode = null;

        }

        return mode;
    }

    /**
     * Loads imageResId through Resources and wraps the result with RoundedDrawable.fromDrawable;
     * returns null when the view has no Resources.
     */
    private Drawable loadImageResource() {
        Drawable drawable = null;
        Resources r = getResources();
        if (r != null) {
            if (this.imageResId != 0) {
                try {
                    drawable = r.getDrawable(this.imageResId);
                } catch (Exception e) {
                    Log.w("RoundedImageView", "Unable to find resource: " + this.imageResId, e);


                    // Clearing the id lets a later setImageResource with the same id try again
                    // instead of being skipped as a repeat.
                    this.imageResId = 0;
                }
            }
            drawable = RoundedDrawable.fromDrawable(drawable);
        }
        return drawable;
    }

    /**
     * Pushes scale type, border width and colors, the oval flag, tile modes and corner radii into
     * a RoundedDrawable, then reapplies any pending color filter to the image. A LayerDrawable is
     * walked layer by layer with the same scale type, so nested rounded layers get the settings
     * too; any other drawable type is left as it is.
     */
    private void applyScaleType(Drawable drawable, ImageView.ScaleType scaleType) {
        if (drawable != null) {
            if ((drawable instanceof RoundedDrawable)) {
                ((RoundedDrawable) drawable).setScaleType(scaleType).setBorderWidth(this.borderWidth).setBorderColor(this.borderColors)
                        .setOval(this.oval).setTileModeX(this.tileModeX).setTileModeY(this.tileModeY);
                if (this.cornerRadii != null) {
                    ((RoundedDrawable) drawable).setCornerRadii(this.cornerRadii[0], this.cornerRadii[1], this.cornerRadii[2], this.cornerRadii[3]);
                }
                applyColorFilterToImage();
            } else if ((drawable instanceof LayerDrawable)) {
                LayerDrawable ld = (LayerDrawable) drawable;
                int num = ld.getNumberOfLayers();
                for (int i = 0; i < num; i++) {
                    applyScaleType(ld.getDrawable(i), scaleType);
                }
            }
        }
    }

    /**
     * With force, the current background is first wrapped again by fromDrawable, which is needed
     * after a new background arrives; without it, only the settings are reapplied. The background
     * always uses FIT_XY, whatever the image's scale type.
     */
    private void updateBackground(boolean force) {
        if (this.drawBackground) {
            if (force) {
                this.backgroundDrawable = RoundedDrawable.fromDrawable(this.backgroundDrawable);
            }
            applyScaleType(this.backgroundDrawable, ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Mirrors loadImageResource for backgroundResId, including clearing the id on failure so that
     * the same id can be retried.
     */
    private Drawable loadBackgroundResource() {
        Drawable drawable = null;

        Resources r = getResources();
        if (r != null) {
            if (this.backgroundResId != 0) {
                try {
                    drawable = r.getDrawable(this.backgroundResId);

                } catch (Exception e) {
                    Log.w("RoundedImageView", "Unable to find resource: " + this.backgroundResId, e);


                    this.backgroundResId = 0;
                }
            }
            drawable = RoundedDrawable.fromDrawable(drawable);
        }

        return drawable;
    }

    private void updateImageDrawable() {
        applyScaleType(this.imageDrawable, this.scaleType);
    }

    /**
     * mutate gives the image its own drawable state, so the filter does not spread to other users
     * of the same resource. The filter itself is set only once setColorFilter has run.
     */
    private void applyColorFilterToImage() {
        if ((this.imageDrawable != null) && (this.needsMutate)) {

            this.imageDrawable = this.imageDrawable.mutate();
            if (this.colorFilterApplied) {
                this.imageDrawable.setColorFilter(this.colorFilter);
            }
        }
    }

    /**
     * Parameters arrive as top-left, top-right, bottom-left, bottom-right, while storage is
     * top-left, top-right, bottom-right, bottom-left, hence the crossed indices 3 and 2 below. An
     * unchanged set returns early, without refreshing or redrawing.
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        if ((this.cornerRadii[0] == topLeft) && (this.cornerRadii[1] == topRight) && (this.cornerRadii[2] == bottomRight) &&
                (this.cornerRadii[3] == bottomLeft)) {
            return;
        }
        this.cornerRadii[0] = topLeft;
        this.cornerRadii[1] = topRight;
        this.cornerRadii[3] = bottomLeft;
        this.cornerRadii[2] = bottomRight;

        updateImageDrawable();
        updateBackground(false);
        invalidate();
    }

    /**
     * Redraws on every drawable state change, such as pressed or focused, so that state-dependent
     * drawing is brought up to date.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Returns the list's default color, not the color for the current state.
     */
    public int getBorderColor() {
        return this.borderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return this.borderColors;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }

    public float getCornerRadius() {
        return getMaxCornerRadius();
    }

    /**
     * Largest of the four radii: {4, 10, 0, 2} gives 10, and all zeros give 0.
     */
    public float getMaxCornerRadius() {
        float maxRadius = 0.0F;
        for (float r : this.cornerRadii) {
            maxRadius = Math.max(r, maxRadius);
        }
        return maxRadius;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return this.scaleType;
    }

    public Shader.TileMode getTileModeX() {
        return this.tileModeX;
    }

    public Shader.TileMode getTileModeY() {
        return this.tileModeY;
    }


    /**
     * With pressColorFilter set, the image gets a MULTIPLY filter on ACTION_DOWN, which is
     * cleared on ACTION_UP or ACTION_CANCEL. The event always reaches super, so clicks still
     * work.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Drawable drawable1 = getDrawable();
                if (drawable1 != null) {
                    if (this.pressColorFilter) {
                        // mutate keeps the gray MULTIPLY tint on this view's drawable rather than
                        // on every drawable that shares its state.
                        drawable1.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Drawable drawable2 = getDrawable();
                if (drawable2 != null) {
                    if (this.pressColorFilter) {
                        drawable2.mutate().clearColorFilter();
                    }
                }
                break;

        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackground(Drawable background) {
        // Routing through setBackgroundDrawable gives every background path the same wrapping.
        setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is kept as a ColorDrawable so that it can be wrapped and rounded like any
        // other background.
        this.backgroundDrawable = new ColorDrawable(color);
        setBackgroundDrawable(this.backgroundDrawable);
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        // Stores the new background, wraps it when drawBackground is set, and then gives the
        // wrapped drawable to the superclass.
        this.backgroundDrawable = background;
        updateBackground(true);
        super.setBackgroundDrawable(this.backgroundDrawable);
    }

    @Override
    public void setBackgroundResource(int backgroundResId) {
        // Ignored when the id equals the last one loaded.
        if (this.backgroundResId != backgroundResId) {
            this.backgroundResId = backgroundResId;
            this.backgroundDrawable = loadBackgroundResource();
            setBackgroundDrawable(this.backgroundDrawable);
        }
    }

    public void setBorderColor(int color) {
        setBorderColor(ColorStateList.valueOf(color));
    }

    public void setBorderColor(ColorStateList colors) {
        // A null argument never equals the current list, so it passes this check and is replaced
        // by opaque black. Only a visible border, with width above 0, triggers a redraw.
        if (!this.borderColors.equals(colors)) {
            this.borderColors = (colors != null ? colors : ColorStateList.valueOf(Color.BLACK));
            updateImageDrawable();
            updateBackground(false);
            if (this.borderWidth > 0.0F) {
                invalidate();
            }
        }
    }

    public void setBorderWidth(float width) {
        if (this.borderWidth != width) {
            this.borderWidth = width;
            updateImageDrawable();
            updateBackground(false);
            invalidate();
        }
    }

    /**
     * Any int argument selects this overload and is taken as a dimension resource id; pixel widths
     * must be passed as a float to reach the other overload.
     */
    public void setBorderWidth(int resId) {
        setBorderWidth(getResources().getDimension(resId));
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Filters are compared by reference, so an equal but distinct filter object still counts
        // as a change. The flags set here make every later applyScaleType reapply the filter.
        if (this.colorFilter != cf) {
            this.colorFilter = cf;
            this.colorFilterApplied = true;
            this.needsMutate = true;
            applyColorFilterToImage();
            invalidate();
        }
    }

    public void setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    public void setCornerRadiusDimen(int resId) {
        // getDimension converts the resource to pixels before all four corners are set to it.
        float radius = getResources().getDimension(resId);
        setCornerRadii(radius, radius, radius, radius);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Clearing imageResId means that a later setImageResource with the previous id loads it
        // again instead of being skipped.
        this.imageResId = 0;
        this.imageDrawable = RoundedDrawable.fromBitmap(bitmap);
        updateImageDrawable();
        super.setImageDrawable(this.imageDrawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        this.imageResId = 0;

        this.imageDrawable = RoundedDrawable.fromDrawable(drawable);
        updateImageDrawable();
        super.setImageDrawable(this.imageDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Ignored when the id equals the last one loaded.
        if (this.imageResId != resId) {
            this.imageResId = resId;
            this.imageDrawable = loadImageResource();
            updateImageDrawable();
            super.setImageDrawable(this.imageDrawable);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // The superclass resolves the URI to a drawable; passing that drawable back through
        // setImageDrawable wraps it like any other image.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    public void setOval(boolean oval) {
        // Refreshes and redraws even when the flag has not changed.
        this.oval = oval;
        updateImageDrawable();
        updateBackground(false);
        invalidate();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        assert (scaleType != null);

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            // Every type except MATRIX gives the superclass FIT_XY, so its drawable fills the
            // view. The requested type stays in the field and reaches the RoundedDrawable through
            // applyScaleType. MATRIX goes to the superclass unchanged.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:

                    super.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
            }

            updateImageDrawable();
            updateBackground(false);
            invalidate();
        }
    }

    /**
     * Tile modes reach the drawables only through applyScaleType, so each change reapplies every
     * setting.
     */
    public void setTileModeX(Shader.TileMode tileModeX) {
        if (this.tileModeX != tileModeX) {
            this.tileModeX = tileModeX;
            updateImageDrawable();
            updateBackground(false);
            invalidate();
        }
    }

    /**
     * Same refresh sequence as setTileModeX, for the vertical axis.
     */
    public void setTileModeY(Shader.TileMode tileModeY) {
        if (this.tileModeY != tileModeY) {
            this.tileModeY = tileModeY;
            updateImageDrawable();
            updateBackground(false);
            invalidate();
        }
    }
}
