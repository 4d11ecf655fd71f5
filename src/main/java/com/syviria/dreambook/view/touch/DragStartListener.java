package com.syviria.dreambook.view.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Asked to start dragging a row, usually by handing it to an ItemTouchHelper.
 */
public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
