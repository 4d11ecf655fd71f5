/*
 * Operations a host screen supplies to action objects: audio playback control, showing and hiding
 * images, videos, websites and models, adding 3D buttons, and querying model state.
 */
package com.syviria.dreambook.model;

public interface ARInterface {
    void playAudio(Audio audio);

    void stopAudio(boolean immediately);

    void pauseAudio();

    void restartAudio();

    void showImage(Image2D image2D);

    void hideImage(Image2D image2D);

    void showVideo(Video2D video2D);

    void hideVideo(Video2D video2D);

    void showWebsite(Website website);

    void hideWebsite(Website website);

    void showModel(BaseModel model);

    void hideModel(BaseModel model);

    void addView(Button3D button3D);

    boolean isShowModel();

    Model3D getModel3D();
}
