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

    /** Job 72: the time spent in a book is kept when the reader closes and sent when the user leaves the app. */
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
}
