package com.syviria.dreambook.view.touch;

/**
 * A view holder that shows when it is picked up for a drag and when it is put down again.
 */
public interface ItemStateListener {

    void onItemSelected();

    void onItemCleared();
}
