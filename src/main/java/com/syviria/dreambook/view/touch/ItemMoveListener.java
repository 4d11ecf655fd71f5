package com.syviria.dreambook.view.touch;

/**
 * The adapter side of drag to reorder: moves rows in its list while a drag runs and stores the
 * order when it ends.
 */
public interface ItemMoveListener {

    /**
     * Returns true if the row was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called once when a drag that moved rows is released.
     */
    void onDragEnd();

    void onItemSwiped(int position);
}
