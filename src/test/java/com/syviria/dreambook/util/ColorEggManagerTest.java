package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorEggManagerTest {
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /**
     * On a later start the launcher gives the day's colour egg: the egg book (its details from the server)
     * is queued for download and the app is told. The egg list itself has no source in the app (nothing writes
     * "color_eggs_config"), so the test puts it in the app's preferences.
     */
    @Test
    public void laterStartQueuesTheDaysEggBook() throws Exception {
        AppRun.startToMain();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ar_util", Context.MODE_PRIVATE).edit().putString("color_eggs_config",
                CryptoUtil.encryptToString("[{\"eggGuid\":\"" + OTTERS + "\",\"fileList\":\"\"}]", true)).commit();
        AppRun.startToMain();
        assertTrue(AppRun.runUntil(() -> ARUtil.getInstance().getColorEggsIndex(app) == 1, 8000));
        Book egg = DatabaseHelper.getInstance(app).findBookByGuid(OTTERS);
        assertNotNull(egg);
        assertEquals("Counting with Otters", egg.getBookName());
        Intent told = app.registerReceiver(null, new IntentFilter("action_get_color_egg"));
        assertNotNull(told);
        assertTrue(ARUtil.getInstance().isGuideShownToday(app));
    }
}
