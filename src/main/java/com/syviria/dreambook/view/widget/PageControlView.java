package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of dots under a banner gallery, one per banner, with the current one highlighted. The
 * gallery's positions may run past the banner count; they are mapped back with a modulo.
 */
@SuppressWarnings("deprecation")
public class PageControlView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private int count = 0;

    public PageControlView(Context context) {
        super(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds count dots and follows the gallery's selection. Callers remove old dots first.
     */
    public void bindGallery(Gallery gallery, int count) {
        this.count = count;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
        gallery.setOnItemSelectedListener(this);
        select(gallery.getSelectedItemPosition());
    }

    private void select(int position) {
        if (count <= 0) {
            return;
        }
        int current = ((position % count) + count) % count;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
            ((ImageView) getChildAt(i)).setImageDrawable(dot);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        select(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
