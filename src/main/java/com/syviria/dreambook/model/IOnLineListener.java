/*
 * Hooks to drive online timers and to set up, enable or track the online view.
 */
package com.syviria.dreambook.model;

public interface IOnLineListener {
    public void startNavigationTimer();
    public void stopOnLineTimer();
    public void initOnLineView();
    public void setOnLineTrackState(boolean enable);
    public void setOnLineViewEnable(boolean enable);
}
