package com.syviria.dreambook.util.net;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    /** The reading-duration reports the server holds for the book, as their seconds. */
    static java.util.List<Integer> durations(StandInServer server, String guid) {
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        for (Object o : JSON.parseObject(server.dump()).getJSONArray("stats")) {
            JSONObject s = (JSONObject) o;
            if ("readingDuration".equals(s.getString("kind")) && String.valueOf(s.get("data")).contains(guid)) {
                out.add(JSON.parseObject(String.valueOf(s.get("data"))).getIntValue("readingDuration"));
            }
        }
        return out;
    }

    /** The time spent in a book is kept when the reader closes and sent when the user leaves the app. */
    @Test
    public void readingTimeIsSentOnExit() throws Exception {
        final StandInServer server = AppRun.server();
        final String guid = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        int before = durations(server, guid).size();
        ActivityController<MXRARActivity> reader = AppRun.openBook(main.get(),
                AppRun.placeBook(guid, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class);
        AppRun.runFor(1500);
        AppRun.closeReader(reader);
        AppRun.runFor(500);
        assertTrue(durations(server, guid).size() == before);

        main.get().onBackPressed();
        assertTrue(AppRun.runUntil(() -> durations(server, guid).size() == before + 1, 10000));
        int seconds = durations(server, guid).get(before);
        assertTrue("seconds " + seconds, seconds >= 2 && seconds < 60);
    }

    /** The book openings the reader counts (EventTracker.saveDataCollection) go out as SOAP DataCollection when the main screen closes. */
    @Test
    public void bookOpeningsAreSentWhenTheMainScreenCloses() throws Exception {
        final StandInServer server = AppRun.server();
        final String guid = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
        final java.io.File counts = new java.io.File(com.syviria.dreambook.constant.MXRConstant.APP_ROOT_PATH + "dataCollection.json");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.closeReader(AppRun.openBook(main.get(), AppRun.placeBook(guid, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class));
        assertTrue(new String(java.nio.file.Files.readAllBytes(counts.toPath()), "UTF-8").contains(guid));
        final int before = server.getBehaviours().size();

        main.pause().stop().destroy();
        assertTrue(AppRun.runUntil(() -> server.getBehaviours().stream().skip(before)
                .anyMatch(r -> "soapDataCollection".equals(r.getString("kind"))), 10000));
        JSONObject sent = server.getBehaviours().stream().skip(before)
                .filter(r -> "soapDataCollection".equals(r.getString("kind"))).findFirst().get();
        assertTrue(sent.getJSONArray("params").getString(3).contains(guid));
        assertTrue(AppRun.runUntil(() -> !counts.exists(), 5000));
    }

    /** Books of a customization code (encoded, as printed), downloaded from the scan screen, are logged with the code and the IP data. */
    @Test
    public void booksOfACustomizationCodeAreLoggedWhenDownloaded() throws Exception {
        final StandInServer server = AppRun.server();
        com.syviria.dreambook.activity.ScanActivity scan = com.syviria.dreambook.activity.ScanActivityTest.openScan();
        // C100 as CryptoUtil.encryptToString(.., true) prints it: one fixed code, as its seed is random and a few of the
        // codes it makes are not found by the scanner's decoder (zxing) in a perfect frame
        String cid = "gwkAAABBMzAy";
        com.syviria.dreambook.activity.ScanActivityTest.show(scan, "http://www.example.com/book?cid=" + cid);
        for (int i = 0; i < 2; i++) { // the list of the code's books, then the download on the mobile network
            assertTrue(AppRun.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof
                    com.afollestad.materialdialogs.MaterialDialog && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 15000));
            ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
            AppRun.runFor(300);
        }
        final java.util.List<String> guids = java.util.Arrays.asList("5F2A9C31D7E84B06A1C3E5F7092B4D6E", "1E2D3C4B5A6978877665544332211000");
        assertTrue(AppRun.runUntil(() -> logs(server).size() == 2, 30000));
        for (JSONObject log : logs(server)) {
            assertTrue(guids.contains(log.getString("bookGuid")));
            assertTrue("C100".equals(log.getString("sourceKey")) && log.getIntValue("sourceType") == 1);
            assertTrue("127.0.0.1".equals(log.getJSONObject("ipData").getString("ip")) && !log.getString("deviceId").isEmpty());
        }
    }

    static java.util.List<JSONObject> logs(StandInServer server) {
        java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        for (Object o : JSON.parseObject(server.dump()).getJSONArray("stats")) {
            if ("downloaded".equals(((JSONObject) o).getString("kind"))) {
                out.add(((JSONObject) o).getJSONObject("data"));
            }
        }
        return out;
    }
}
