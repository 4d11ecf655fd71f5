/*
 * Holds a photo view and a video surface in one frame, with a start button and a cover image, for
 * an image dialog. Its MediaPlayer follows the surface's life: surfaceCreated sets the uri,
 * prepares and seeks to the saved position, and surfaceDestroyed saves the position and releases
 * the player. Playback itself is started by the dialog once the start button is pressed, and
 * clicks on the video toggle the dialog's toolbar.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.dialog.ImageShowDialog;

import uk.co.senab.photoview.PhotoView;

public class VideoPhotoView extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener {

    private Context context;

    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    private MediaPlayer mediaPlayer;
    private PhotoView photoView;
    private ImageView mainStartView;
    private ImageView topView;

    private Uri uri;
    private ImageShowDialog dialog;
    //当前视频播放的位置
    private int currentPosition;

    /**
     * Without a uri, setmUri must be called before the surface is created for the video to load.
     */
    public VideoPhotoView(Context context,ImageShowDialog dialog) {
        super(context);
        this.context=context;
        this.dialog=dialog;
        initViews();
    }

    public VideoPhotoView(Context context,ImageShowDialog dialog,Uri uri) {
        super(context);
        this.context=context;
        this.dialog=dialog;
        this.uri=uri;
        initViews();
    }

    private void initViews(){
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Inflated with no parent and then added at match-parent size, so the layout fills this
        // frame.
        View v =  View.inflate(getContext(),R.layout.photo_view_layout,null);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        this.addView(v);
        surfaceView = (SurfaceView) findViewById(R.id.vv_content);
        photoView = (PhotoView) findViewById(R.id.my_photo_view);
        mainStartView = (ImageView) findViewById(R.id.main_start_play);
        topView = (ImageView) findViewById(R.id.top_view);
        surfaceView.setOnClickListener(this);
        mainStartView.setOnClickListener(this);
        surfaceHolder =surfaceView.getHolder();
        // Registering the callback ties player setup and teardown to the surface lifecycle.
        surfaceHolder.addCallback(this);

    }

    public void pausePlayback(){
        if(mediaPlayer != null&&mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            // Seeking to 0 after pausing means the next start plays from the beginning.
            mediaPlayer.seekTo(0);
        }

    }

    public void stopPlayback(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            // A later surfaceCreated builds a new player, so stopping here does not block playback
            // on the next surface.
            mediaPlayer =null;
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public ImageView getmMainStartView() {
        return mainStartView;
    }

    public MediaPlayer getmMediaPlayer() {
        return mediaPlayer;
    }

    public PhotoView getmPhotoView() {
        return photoView;
    }

    public SurfaceView getmSurfaceView() {
        return surfaceView;
    }

    public ImageView getmTopView() {
        return topView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vv_content:
                dialog.toggleToolbar();
                break;
            case R.id.main_start_play:
                surfaceView.setVisibility(View.VISIBLE);
                // The cover image is hidden and the surface shown before the dialog starts
                // playback.
                topView.setVisibility(View.GONE);
                dialog.playCurrentVideo();
                break;
        }
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setmImageShowDialog(ImageShowDialog imageShowDialog){
        this.dialog = imageShowDialog;
    }

    public void setmSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setmTopView(ImageView topView) {
        this.topView = topView;
    }

    public void setmUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player released by stopPlayback or surfaceDestroyed is replaced here, and the dialog
        // attaches its completion listener to the new one.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            dialog.setCompletionListener(mediaPlayer);
        }
        try {
            // reset allows a new data source on a player that was used before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context,uri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepare();
            // Resumes from the position saved when the last surface was destroyed; the player is
            // prepared but not started here.
            mediaPlayer.seekTo(currentPosition);

        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mediaPlayer != null){
            // The position is saved before release so the next surfaceCreated can resume from it.
            currentPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer =null;
        }

    }

}
