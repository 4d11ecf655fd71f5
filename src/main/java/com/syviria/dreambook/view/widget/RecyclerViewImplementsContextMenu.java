/*
 * Makes a long-pressed RecyclerView item report its adapter position and item id as context-menu
 * info. showContextMenuForChild stores them in menuInfo before delegating, and getContextMenuInfo
 * hands that object to the menu framework, so menu callbacks can cast the info to ContextMenuInfo.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class RecyclerViewImplementsContextMenu extends RecyclerView {

	public RecyclerViewImplementsContextMenu(Context context) {
		super(context);
	}

	public RecyclerViewImplementsContextMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewImplementsContextMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private ContextMenuInfo menuInfo;

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildPosition(originalView);
        // A child with no adapter position (negative) shows no menu, and menuInfo keeps the
        // previous press.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            menuInfo = new ContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    public static class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public ContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public final int position;
        public final long id;
    }

}
