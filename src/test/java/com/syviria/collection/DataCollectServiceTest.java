package com.syviria.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONObject;
import com.syviria.collection.model.BookHotRead;
import com.syviria.collection.model.BookReadTime;
import com.syviria.collection.model.UGCHotSpot;
import com.syviria.dreambook.AppRun;
import com.syviria.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectServiceTest {

    /** Pages read, as the reader records them: a page's timing starts, then ends when the page is left. */
    static void read(String guid, int page) {
        ReadingStatsTracker.getInstance().startReadTime(guid, page);
        ReadingStatsTracker.getInstance().recordReadTimeEnd(guid);
    }

    /** Runs, as the system does, the collection service that the app asked for last. */
    static void runService() {
        Intent intent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (DataCollectService.class.getName().equals(i.getComponent().getClassName())) {
                intent = i;
            }
        }
        Robolectric.buildService(DataCollectService.class, intent).create().startCommand(0, 1);
    }

    /** The (guid, page) pairs of the read-time records in a report the server received. */
    static List<String> pages(JSONObject report) {
        List<String> out = new ArrayList<String>();
        for (Object o : report.getJSONArray("customInfo")) {
            JSONObject r = (JSONObject) o;
            if (r.getIntValue("type") == 1) {
                out.add(r.getString("guid") + ":" + r.getIntValue("pageNo"));
            }
        }
        return out;
    }

    /** Opens the card book in the reader, has the engine recognise its pages 1 and 3 (markers 0 and 2), and closes it. */
    static void readInTheReader(com.syviria.dreambook.activity.MainManageActivity main, String guid) throws Exception {
        org.robolectric.android.controller.ActivityController<com.syviria.dreambook.activity.MXRARActivity> reader =
                AppRun.openBook(main, AppRun.placeBook(guid, guid, "103", 2, ""), com.syviria.dreambook.activity.MXRARActivity.class);
        reader.get().MsgRemoveGameLoadingView();
        reader.get().MsgSetCurMarkerIndex(0);
        AppRun.runFor(300);
        reader.get().MsgSetCurMarkerIndex(2);
        AppRun.runFor(300);
        AppRun.closeReader(reader);
    }

    /** Pages recognised in the reader in two books are uploaded when the app's main screen closes (rule "0"), and leave the store. */
    @Test
    public void pagesReadInTwoBooksAreUploadedAndCleared() throws Exception {
        final StandInServer server = AppRun.server();
        org.robolectric.android.controller.ActivityController<com.syviria.dreambook.activity.MainManageActivity> main =
                AppRun.startToMain();
        runService(); // LaunchActivity's rule fetch
        AppRun.runFor(1500);
        final int before = server.getBehaviours().size();
        readInTheReader(main.get(), "5F2A9C31D7E84B06A1C3E5F7092B4D6E");
        readInTheReader(main.get(), "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3");
        assertEquals(4, new Select().from(BookReadTime.class).execute().size());

        main.pause().stop().destroy();
        runService();
        assertTrue(AppRun.runUntil(() -> server.getBehaviours().stream().skip(before).anyMatch(r -> r.containsKey("customInfo")), 10000));
        JSONObject report = server.getBehaviours().stream().skip(before).filter(r -> r.containsKey("customInfo")).findFirst().get();
        assertEquals(java.util.Arrays.asList("5F2A9C31D7E84B06A1C3E5F7092B4D6E:1", "5F2A9C31D7E84B06A1C3E5F7092B4D6E:3",
                "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3:1", "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3:3"), pages(report));
        assertEquals("AD", report.getJSONObject("deviceInfo").getString("clientOs"));
        assertEquals(0, new Select().from(BookReadTime.class).execute().size());
    }

    /** Offline, the alarm's upload keeps the records in the store; back online, the next alarm sends them. */
    @Test
    public void offlineUploadKeepsTheRecordsForTheNextAlarm() throws Exception {
        final StandInServer server = AppRun.server();
        AppRun.startToMain();
        runService();
        AppRun.runFor(1500);
        final int before = server.getBehaviours().size();
        read("0FF11NE0000000000000000000000003", 7);

        AppRun.setOnline(false);
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        runService();
        AppRun.runFor(1000);
        assertEquals(before, server.getBehaviours().size());
        List<BookReadTime> kept = new Select().from(BookReadTime.class).execute();
        assertEquals(1, kept.size());
        assertEquals("0FF11NE0000000000000000000000003", kept.get(0).getBookGUID());
        assertEquals(7, kept.get(0).getPageNo());

        AppRun.setOnline(true);
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        runService();
        assertTrue(AppRun.runUntil(() -> server.getBehaviours().size() > before, 10000));
        assertEquals(java.util.Arrays.asList("0FF11NE0000000000000000000000003:7"),
                pages(server.getBehaviours().get(server.getBehaviours().size() - 1)));
    }

    /** Offline, the alarm's upload keeps a hot read and a UGC hot spot, each in its own store with its book and kind. */
    @Test
    public void offlineUploadKeepsHotReadsAndUgcHotSpots() throws Exception {
        AppRun.startToMain();
        runService();
        AppRun.runFor(1500);
        ReadingStatsTracker.getInstance().startHotRead("H0T1", "5F2A9C31D7E84B06A1C3E5F7092B4D6E", 1);
        ReadingStatsTracker.getInstance().recordHotReadEnd(1);
        ReadingStatsTracker.getInstance().startUgcHotRead("5F2A9C31D7E84B06A1C3E5F7092B4D6E", "UGC1", 3);
        ReadingStatsTracker.getInstance().recordUgcHotReadEnd(3);

        AppRun.setOnline(false);
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        runService();
        AppRun.runFor(1000);
        List<BookHotRead> hot = new Select().from(BookHotRead.class).execute();
        assertEquals(1, hot.size());
        assertEquals("H0T1", hot.get(0).getHotId());
        assertEquals("5F2A9C31D7E84B06A1C3E5F7092B4D6E", hot.get(0).getGuid());
        assertEquals(1, hot.get(0).getIsOnline());
        List<UGCHotSpot> ugc = new Select().from(UGCHotSpot.class).execute();
        assertEquals(1, ugc.size());
        assertEquals("UGC1", ugc.get(0).getHotId());
        assertEquals("5F2A9C31D7E84B06A1C3E5F7092B4D6E", ugc.get(0).getGuid());
        assertEquals(3, ugc.get(0).getHotType());
    }

    /** A UGC clip (audio) played to its end is one finished UGC record: its start row gets the end time. */
    @Test
    public void aUgcClipPlayedToItsEndIsOneFinishedRecord() throws Exception {
        AppRun.startToMain();
        ReadingStatsTracker.getInstance().startUgcHotRead("8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3", "UGC2", 2);
        ReadingStatsTracker.getInstance().recordUgcHotReadEnd(2);
        List<UGCHotSpot> rows = new Select().from(UGCHotSpot.class).execute();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getStatus());
        assertTrue(!"0".equals(rows.get(0).getEndTime()));
    }

    /** The tracker starts (as at app start) while no network is active and the mobile network is still connecting. */
    @Test
    public void trackerStartsWhileTheMobileNetworkIsConnecting() throws Exception {
        AppRun.startToMain();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTING,
                        android.net.ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE,
                        true, android.net.NetworkInfo.State.CONNECTING));
        ReadingStatsTracker.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals("", ReadingStatsTracker.getInstance().getNetworkType());
    }

    /** The collection alarm that the app set, or null. */
    static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm collectionAlarm() {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf((android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fires = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (fires != null && fires.getComponent() != null
                    && AlarmReceiver.class.getName().equals(fires.getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    /** A rule of 30 minutes: the rule fetch sends nothing and sets a 30-minute repeating alarm, whose broadcast uploads. */
    @Test
    public void aRuleInMinutesLeavesTheUploadToTheRepeatingAlarm() throws Exception {
        final StandInServer server = AppRun.server();
        server.setCollectionRule("30");
        try {
            AppRun.startToMain();
            final int before = server.getBehaviours().size();
            read("A1ARM000000000000000000000000004", 3);
            runService();
            assertTrue(AppRun.runUntil(() -> collectionAlarm() != null, 10000));
            assertEquals(30 * 60 * 1000L, collectionAlarm().getIntervalMs());
            assertEquals(before, server.getBehaviours().size());
            assertEquals(1, new Select().from(BookReadTime.class).execute().size());

            new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(collectionAlarm().operation).getSavedIntent());
            runService();
            assertTrue(AppRun.runUntil(() -> server.getBehaviours().size() > before, 10000));
            assertEquals(java.util.Arrays.asList("A1ARM000000000000000000000000004:3"),
                    pages(server.getBehaviours().get(server.getBehaviours().size() - 1)));
        } finally {
            server.setCollectionRule("0");
        }
    }

    /** A rule that is no whole count of minutes ("0.5"): the rule fetch sets no alarm, and the app goes on. */
    @Test
    public void aRuleNotInWholeMinutesSetsNoAlarm() throws Exception {
        final StandInServer server = AppRun.server();
        server.setCollectionRule("0.5");
        try {
            AppRun.startToMain();
            runService();
            AppRun.runFor(2000);
            assertNull(collectionAlarm());
        } finally {
            server.setCollectionRule("0");
        }
    }
}
