package com.syviria.dreambook.view.widget;

/**
 * Told when a row of a SwipeListView has been swiped open or closed again.
 */
public interface SwipeListViewListener {

    void onOpened(int position);

    void onClosed(int position);
}
