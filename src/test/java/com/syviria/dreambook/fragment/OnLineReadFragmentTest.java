package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.mcl.libmcl;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnLineReadFragmentTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    static Fragment shown(MXRARActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** The camera scans pages for the engine, a photo of the scene goes to the book's album. */
    @Test
    public void scanningTracksPagesAndTakesPhotosOfTheScene() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        final MXRARActivity reader = AppRun.openBook(main.get(),
                AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        reader.MsgRemoveGameLoadingView();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOnLineReadFragment, 8000));
        Fragment scan = shown(reader);

        // The engine opens the camera through the app's camera library, from its own thread.
        final libmcl camera = new libmcl(reader);
        Thread engine = new Thread(() -> {
            camera.Init(640, 480);
            camera.Start();
        });
        engine.start();
        assertTrue(AppRun.runUntil(() -> !engine.isAlive(), 5000));
        assertTrue(mclCamera.isCameraWorking());

        // The engine recognises page 3, then the reader takes a photo: the app asks the engine for the picture,
        // the engine writes it and reports it done, and the app keeps a copy in the book's album.
        reader.MsgSetCurMarkerIndex(2);
        final File album = new File(MXRConstant.SCREEN_SHOT_PATH + "The Lighthouse Cat");
        final java.util.Set<String> photos = new java.util.HashSet<String>();
        if (album.list() != null) {
            photos.addAll(java.util.Arrays.asList(album.list()));
        }
        final int before = photos.size();
        UnityPlayer.sentMessages.clear();
        scan.getView().findViewById(R.id.iv_record).performClick();
        AppRun.runFor(500);
        String[] pick = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("PickerImage", pick[1]);
        Bitmap scene = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(pick[2])) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reader.MsgOnFinishCapture();
        assertTrue(AppRun.runUntil(() -> album.list() != null && album.list().length == before + 1, 5000));
        java.util.List<String> added = new java.util.ArrayList<String>(java.util.Arrays.asList(album.list()));
        added.removeAll(photos);
        assertTrue(added.get(0).matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(AppRun.runUntil(() -> scan.getView().findViewById(R.id.iv_has_album).getVisibility() == View.VISIBLE, 3000));

        // Back to reading on paper: the camera is let go and the pages open where the scan was.
        scan.getView().findViewById(R.id.iv_ar_offline).performClick();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOffLineReadFragment, 5000));
        assertTrue(AppRun.runUntil(() -> ((NormalBookOffLineReadFragment) shown(reader)).getCurrentPageIndex() == 3, 3000));
        assertTrue(!mclCamera.isCameraWorking());
    }

    /** A camera with no preview size as large as the engine asks for is reported failed and let go, not left open at 0x0. */
    @Test
    public void cameraWithoutTheAskedSizeIsReleased() {
        mclCamera.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).Init(8000, 6000);
        assertTrue(!mclCamera.isCameraWorking());
    }

    /** The engine may report the picture done before the app's worker starts waiting for it: the photo is still kept. */
    @Test
    public void aPhotoReportedDoneBeforeTheAppWaitsIsStillKept() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        final MXRARActivity reader = AppRun.openBook(main.get(),
                AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        reader.MsgRemoveGameLoadingView();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOnLineReadFragment, 8000));
        final File album = new File(MXRConstant.SCREEN_SHOT_PATH + "The Lighthouse Cat");
        final int before = album.list() == null ? 0 : album.list().length;
        Bitmap scene = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        new File(MXRConstant.SHARED_PICTURE).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(MXRConstant.SHARED_PICTURE)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reader.MsgOnFinishCapture();
        reader.responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO);
        assertTrue(AppRun.runUntil(() -> album.list() != null && album.list().length == before + 1, 5000));
    }

    /** On a device that could record, the stand-in recorder cannot: the reader is told, and nothing records. */
    @Test
    public void videoRecordingIsRefusedWithoutARecorder() throws Exception {
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        final MXRARActivity reader = AppRun.openBook(main.get(),
                AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        reader.MsgRemoveGameLoadingView();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOnLineReadFragment, 8000));
        View footer = shown(reader).getView().findViewById(R.id.footer_view);
        // A swipe to the left on the footer picks video.
        long t = android.os.SystemClock.uptimeMillis();
        footer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 50, 0));
        footer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 300, 50, 0));
        footer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 200, 50, 0));
        AppRun.runFor(600);
        shown(reader).getView().findViewById(R.id.iv_record).performClick();
        assertTrue(AppRun.runUntil(() -> reader.getString(R.string.record_video_not_support)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 3000));
    }
}
