package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanoramaSafetyActivityTest {
    static final String STARS = "C7D6E5F4A3B2419081726354AABBCCDD";
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    static String sent(String method) {
        String last = null;
        for (String[] m : UnityPlayer.sentMessages) {
            if (method.equals(m[1])) {
                last = m[2];
            }
        }
        return last;
    }

    /**
     * A magic glasses book ("105") opens in the panorama reader: the engine gets its pages, the eye button
     * switches it to glasses mode, and after the book's reading time (GET_BOOK_TIMES) the app pauses it for a rest.
     */
    @Test
    public void glassesBookLoadsInTheEngineAndAsksForARest() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        UnityPlayer.sentMessages.clear();
        final PanoramaSafetyActivity glasses = AppRun.openBook(main.get(),
                AppRun.placeBook(STARS, "Stars Over Pebble Hill", "105", 2, ""), PanoramaSafetyActivity.class).get();
        assertTrue(AppRun.runUntil(() -> sent("LoadMagicGlass") != null, 5000));
        assertTrue(sent("LoadMagicGlass"), sent("LoadMagicGlass").startsWith("{\"page\":{\"1\":\"m1\",\"2\":\"m2\"},\"book_id\":\"" + STARS));
        glasses.MsgRemoveGameLoadingView();
        AppRun.runFor(300);
        glasses.findViewById(R.id.eye).performClick();
        assertEquals("", sent("MsgChangeToGlassMode"));

        // The stand-in server gives this book 120 s of reading and 60 s of rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertTrue(!glasses.getUnityPlayer().calls.contains("pause"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(AppRun.latestDialogText().contains(glasses.getString(R.string.rest, 60)));
        assertTrue(glasses.getUnityPlayer().calls.contains("pause"));
    }

    /** A glasses book with a page folder missing is not handed to the engine: it is marked for download again. */
    @Test
    public void damagedGlassesBookIsDownloadedAgain() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        com.syviria.dreambook.model.Book book = AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "107", 2, "");
        assertTrue(new java.io.File(ARUtil.getInstance().getAppDir(LIGHTHOUSE), "m2").delete());
        final PanoramaSafetyActivity glasses = AppRun.openBook(main.get(), book, PanoramaSafetyActivity.class).get();
        assertTrue(AppRun.latestDialogText().contains(glasses.getString(R.string.download_error)));
        assertTrue(AppRun.runUntil(glasses::isFinishing, 4000));
        assertEquals(LIGHTHOUSE, AppUtil.getInstance().getRedownloadGuid(glasses));
    }

    /** The glasses book is closed before its reading time is up: the rest prompt does not come to the closed reader. */
    @Test
    public void closedGlassesBookAsksForNoRestLater() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        ActivityController<PanoramaSafetyActivity> glasses = AppRun.openBook(main.get(),
                AppRun.placeBook(STARS, "Stars Over Pebble Hill", "105", 2, ""), PanoramaSafetyActivity.class);
        assertTrue(AppRun.runUntil(() -> sent("LoadMagicGlass") != null, 5000));
        glasses.get().MsgRemoveGameLoadingView();
        AppRun.runFor(300);
        glasses.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(!AppRun.latestDialogText().contains(glasses.get().getString(R.string.rest, 60)));
    }
}
