package com.syviria.dreambook.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleProgressTest {

    /** A download-state view taken off its screen (a dropped list row) ends the timer thread it started. */
    @Test
    public void removedViewEndsItsTimerThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout row = new FrameLayout(activity);
        activity.setContentView(row);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        CircleProgress progress = new CircleProgress(activity);
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        assertEquals(1, timers.size());
        row.addView(progress);
        row.removeView(progress);
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }
}
