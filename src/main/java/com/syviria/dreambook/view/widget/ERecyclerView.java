/*
 * On every touch event, walks up its ancestors and asks each one not to intercept. The walk stops
 * at the first ViewPager and does not call it; at the top of the tree it stops at the first parent
 * that is null.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class ERecyclerView extends RecyclerView
{

    public ERecyclerView(Context context)
    {
        super(context);
    }

    public ERecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ERecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        ViewParent vp = this;
        while((vp = vp.getParent()) != null && !(vp instanceof ViewPager)) {
            vp.requestDisallowInterceptTouchEvent(true);
        }

        return super.dispatchTouchEvent(ev);
    }

}
