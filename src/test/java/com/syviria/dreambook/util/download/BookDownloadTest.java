package com.syviria.dreambook.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.ARUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    static boolean failedBroadcast(String guid) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (".download_fail".equals(i.getAction()) && guid.equals(i.getStringExtra("guid"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bookFromDetailPageIsDownloadedUnpackedAndRecorded() throws Exception {
        AppRun.tapDownload(AppRun.startToMain().get(), LIGHTHOUSE);
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(LIGHTHOUSE), 20000));
        assertTrue(new File(ARUtil.getInstance().getAppDir(LIGHTHOUSE), "others/config.xml").isFile());
        assertTrue(JSON.parseObject(AppRun.server().dump()).getJSONArray("downloads").toString().contains(LIGHTHOUSE));
    }

    @Test
    public void brokenDownloadResumesFromWhereItStopped() throws Exception {
        AppRun.server().failFile(OTTERS + ".zip", 300);
        BookDetailActivity detail = AppRun.tapDownload(AppRun.startToMain().get(), OTTERS);
        assertTrue(AppRun.runUntil(() -> failedBroadcast(OTTERS), 20000));
        assertFalse(AppRun.downloaded(OTTERS));
        AppRun.runFor(1000);
        AppRun.tapDownload(detail);
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(OTTERS), 20000));
        assertTrue(new File(ARUtil.getInstance().getAppDir(OTTERS), "others/config.xml").isFile());
        assertTrue(AppRun.server().getFileRanges().toString(),
                AppRun.server().getFileRanges().contains(OTTERS + ".zip bytes=300-"));
    }

    @Test
    public void aBookRetriedAfterADamagedFileOpensFromItsPageAndStaysDownloaded() throws Exception {
        AppRun.server().failFile(OTTERS + ".zip", -1);
        BookDetailActivity detail = AppRun.tapDownload(AppRun.startToMain().get(), OTTERS);
        assertTrue(AppRun.runUntil(() -> failedBroadcast(OTTERS), 20000));
        AppRun.server().failFile(OTTERS + ".zip", null);
        AppRun.runFor(1000);
        AppRun.tapDownload(detail);
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(OTTERS), 20000));
        AppRun.runFor(1000);
        detail.findViewById(R.id.pb_download).performClick();
        AppRun.nextStarted(MXRARActivity.class);
        AppRun.runFor(2000);
        assertTrue(AppRun.downloaded(OTTERS));
    }

    /** Lets the time pass as between a person's taps: in real time, the main looper's clock moving alike. */
    private static void pass(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    @Test
    public void bookPausedAndResumedOnItsPageWhileAFileStallsEndsDownloaded() throws Exception {
        final String seeds = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3"; // three files, two download at a time
        String[] files = {seeds + ".zip", seeds + "-others.zip", seeds + "-lamp.zip"};
        for (String f : files) {
            AppRun.server().slowFile(f, true); // half of each file, then 1.2 s of silence
        }
        try {
            BookDetailActivity detail = AppRun.tapDownload(AppRun.startToMain().get(), seeds);
            // the lamp file starts when the first two are in
            assertTrue(AppRun.runUntil(() -> AppRun.server().getFileRanges().contains(seeds + "-lamp.zip bytes=0-"), 10000));
            pass(100); // its first half has come, the rest is stalled
            detail.findViewById(R.id.pb_download).performClick(); // pause
            pass(900);
            AppRun.tapDownload(detail); // resume: the paused task's worker, still stalled, must not pause the new task
            assertTrue(AppRun.runUntil(() -> AppRun.downloaded(seeds), 10000));
        } finally {
            for (String f : files) {
                AppRun.server().slowFile(f, false);
            }
        }
    }

    @Test
    public void ofTwoBooksTheOneWhoseFileFailsItsCheckIsNotDownloaded() throws Exception {
        AppRun.server().failFile(OTTERS + ".zip", -1);
        try {
            MainManageActivity main = AppRun.startToMain().get();
            AppRun.tapDownload(main, OTTERS);
            AppRun.tapDownload(main, LIGHTHOUSE);
            assertTrue(AppRun.runUntil(() -> failedBroadcast(OTTERS) && AppRun.downloaded(LIGHTHOUSE), 30000));
            assertFalse(AppRun.downloaded(OTTERS));
            assertFalse(new File(ARUtil.getInstance().getAppDir(OTTERS), "markers/m1.png").exists());
        } finally {
            AppRun.server().failFile(OTTERS + ".zip", null);
        }
    }

    /** Lets the main looper's clock move on by this much, frame by frame. */
    private static void frames(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** The finish banner of a second book, shown while the first one slides out, leaves in its turn and the first leaves too. */
    @Test
    public void twoFinishBannersInARowBothLeaveTheScreen() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // animation frames come with the clock
        DataCollectionService service = Robolectric.buildService(DataCollectionService.class).create().get();
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                service.getSystemService(android.content.Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        for (String book : new String[]{"The Lighthouse Cat", "Counting with Otters"}) {
            service.onStartCommand(new Intent().putExtra("action", 1).putExtra("toast_content", book + " downloaded")
                    .putExtra("status", 1), 0, 1);
            frames(3200); // it starts to slide out
        }
        frames(4000);
        assertEquals(before, windows.getViews().size());
    }
}
