package com.syviria.dreambook.util.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.ARUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
