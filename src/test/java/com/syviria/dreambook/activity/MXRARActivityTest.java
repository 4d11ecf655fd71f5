package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class MXRARActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String STARS = "C7D6E5F4A3B2419081726354AABBCCDD";

    static Fragment shown(MXRARActivity reader) {
        Fragment f = reader.getSupportFragmentManager().findFragmentById(R.id.content);
        return f != null && f.isVisible() ? f : null;
    }

    /** Opens The Lighthouse Cat from the shelf and waits for its offline pages. */
    static MXRARActivity openLighthouse() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 1, "");
        final MXRARActivity reader = AppRun.openBook(main.get(), book, MXRARActivity.class).get();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOffLineReadFragment, 8000));
        return reader;
    }

    @Test
    public void offlineBookOpensOnItsPages() throws Exception {
        final MXRARActivity reader = openLighthouse();
        assertEquals(3, reader.getPhotos().size());
        assertEquals("The Lighthouse Cat",
                ((TextView) shown(reader).getView().findViewById(R.id.tv_book_name)).getText().toString());
        // A photo taken on page 1 is saved in page 1's folder.
        reader.findViewById(R.id.btn_image_actual).performClick();
        String path = AppRun.nextStarted(ImageCaptureActivity.class).getStringExtra("path");
        assertTrue(path, path.endsWith("/m1/"));
    }

    /** A voice note cancelled before its recording begins never starts the recorder afterwards. */
    @Test
    public void cancelledVoiceNoteNeverRecords() throws Exception {
        final MXRARActivity reader = openLighthouse();
        reader.showAudioCaptureDialog(reader.getFilesDir() + "/note_");
        final android.app.Dialog note = ShadowDialog.getLatestDialog();
        // cancelled just after the ding, while the recording is about to begin by itself
        assertTrue(AppRun.runUntil(() -> note.findViewById(R.id.rl_audio).getVisibility() == android.view.View.VISIBLE, 3000));
        note.findViewById(R.id.btn_cancel).performClick();
        AppRun.runFor(2500);
        java.lang.reflect.Field recorder = BaseARActivity.class.getDeclaredField("mMediaRecord");
        recorder.setAccessible(true);
        assertNull(recorder.get(reader));
    }

    @Test
    public void onlineBookLoadsMarkersAndKeepsItsLockedPage() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(STARS, "Stars Over Pebble Hill", "0", 2, "m2");
        UnityPlayer.sentMessages.clear();
        final MXRARActivity reader = AppRun.openBook(main.get(), book, MXRARActivity.class).get();
        // The engine loads its scene and tells the app it is ready: the scan screen shows.
        reader.MsgRemoveGameLoadingView();
        assertTrue(AppRun.runUntil(() -> shown(reader) instanceof NormalBookOnLineReadFragment, 8000));
        String markers = null;
        for (String[] m : UnityPlayer.sentMessages) {
            if ("LoadBookMarker".equals(m[1])) {
                markers = m[2];
            }
        }
        assertTrue(markers, markers.contains("\"page\":{\"1\":\"m1\",\"2\":\"m2\"}") && markers.contains(STARS));
        // Once the scene shows, the engine is told the locked page.
        assertTrue(AppRun.runUntil(() -> new java.util.ArrayList<String[]>(UnityPlayer.sentMessages).stream()
                .anyMatch(m -> "SetBookLockIndex".equals(m[1]) && "2".equals(m[2])), 5000));
        // The engine reports that it tracks page 1, then page 2, which is locked: the reader closes.
        reader.MsgSetCurMarkerIndex(0);
        AppRun.runFor(1000);
        assertTrue(!reader.isFinishing());
        reader.MsgSetCurMarkerIndex(1);
        assertTrue(AppRun.runUntil(() -> reader.isFinishing(), 3000));
    }

    /** The engine asks for the panorama loading screen, which has no pictures to cycle: it shows. */
    @Test
    public void panoramaLoadingScreenShows() throws Exception {
        final MXRARActivity reader = openLighthouse();
        reader.MsgShowPanoLoadingView();
        AppRun.runFor(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PanoLoadingDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A downloaded book whose page pictures are missing does not open: it is marked for download again. */
    @Test
    public void bookWithoutPagesClosesAndIsDownloadedAgain() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 1, "");
        com.syviria.dreambook.util.FileUtils.deleteFilePath(
                com.syviria.dreambook.util.ARUtil.getInstance().getAppDir(LIGHTHOUSE) + "/others/config.xml");
        final MXRARActivity reader = AppRun.openBook(main.get(), book, MXRARActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.latestDialogText().contains(reader.getString(R.string.download_error)), 3000));
        assertTrue(AppRun.runUntil(reader::isFinishing, 6000));
        assertEquals(LIGHTHOUSE, com.syviria.dreambook.util.AppUtil.getInstance().getRedownloadGuid(reader));
    }

    /** A book that is not on the device (no record of its guid): the reader closes without reading anything. */
    @Test
    public void bookNotOnTheDeviceClosesTheReader() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Intent intent = new Intent(main.get(), MXRARActivity.class).putExtra("guid", "00000000000000000000000000000099");
        ActivityController<MXRARActivity> reader = Robolectric.buildActivity(MXRARActivity.class, intent).create();
        assertTrue(reader.get().isFinishing());
        reader.destroy();
        assertTrue(reader.get().isDestroyed());
    }

    /** Closing the reader releases the player of the page's face video. */
    @Test
    public void closingTheReaderReleasesTheFaceVideoPlayer() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 1, "");
        final ActivityController<MXRARActivity> reader = AppRun.openBook(main.get(), book, MXRARActivity.class);
        assertTrue(AppRun.runUntil(() -> shown(reader.get()) instanceof NormalBookOffLineReadFragment, 8000));
        Object tip = ReflectionHelpers.getField(shown(reader.get()), "tipView");
        MediaPlayer video = ReflectionHelpers.getField(tip, "mediaPlayer");
        reader.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());
    }
}
