package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BookStoreManager;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.BookPurchaseJobTest;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.widget.SetTextSizeView;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The experience auto-open, the reading reminder and the activation-code scan from the pay dialog (ScanMiddleActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReadingExtrasJobTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";
    static final String STARS = "C7D6E5F4A3B2419081726354AABBCCDD";
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /** The magic-mirror experience prompt the app started since the last call (null: none). */
    static Intent offered() {
        Intent offer = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && OpenMgExperienceActivity.class.getName().equals(i.getComponent().getClassName())) {
                offer = i;
            }
        }
        return offer;
    }

    @Test
    public void magicMirrorDownloadOffersTheUnreadExperienceBook() throws Exception {
        StandInServer server = AppRun.server();
        server.editBook(LIGHTHOUSE, "{\"type\":\"105\",\"tags\":[12]}"); // first of the store's magic-mirror tag
        server.editBook(OTTERS, "{\"type\":\"105\"}");
        server.editBook(SEEDS, "{\"type\":\"105\",\"unlockType\":0,\"price\":0,\"lockedPage\":\"\"}");
        for (String guid : new String[]{LIGHTHOUSE, OTTERS, SEEDS}) {
            server.slowFile(guid + ".zip", true); // the app reports progress of downloads that last over a second
        }
        MainManageActivity main = AppRun.startToMain().get();
        assertTrue(AppRun.runUntil(() -> BookStoreManager.getInstance(main).getBookGuids(12).length == 1, 10000));

        // magic-mirror books download only on a device with a gyroscope
        shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        AppRun.downloadBook(main, LIGHTHOUSE); // the experience book itself
        assertNull(offered());
        AppRun.downloadBook(main, OTTERS);
        Intent offer = offered();
        assertEquals(LIGHTHOUSE, offer.getStringExtra("guid"));
        OpenMgExperienceActivity prompt = Robolectric.buildActivity(OpenMgExperienceActivity.class, offer).setup().get();
        assertEquals("The Lighthouse Cat", ((TextView) prompt.findViewById(R.id.tv_book_name)).getText().toString());
        prompt.findViewById(R.id.btn_open_experience).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(LIGHTHOUSE, AppRun.nextStarted(PanoramaSafetyActivity.class).getStringExtra("guid"));

        // Once the experience has been read, another magic-mirror book offers nothing.
        AppRun.downloadBook(main, SEEDS);
        assertNull(offered());
    }

    /** Taps the slider on its dot number i (the dots lie evenly between its ends, inset by half the thumb). */
    static void tapDot(SetTextSizeView slider, int i) {
        float x = slider.getWidth() * i / 3f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void readingReminderTimeIsStoredAndShownAgain() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        main.findViewById(R.id.fl_setting).performClick();
        SettingActivity setting = AppRun.follow(SettingActivity.class).get();
        setting.findViewById(R.id.fl_duration_reminder).performClick();
        ActivityController<SetReminderActivity> reminder = AppRun.follow(SetReminderActivity.class);
        SetTextSizeView slider = (SetTextSizeView) reminder.get().findViewById(R.id.setCustomSeekBar);
        assertEquals(0, slider.getCurrentPosition()); // 10 minutes until the user chooses
        tapDot(slider, 2);
        assertEquals(1800, PreferenceUtil.getInt(setting, "alarm_time", -1));
        reminder.pause().stop().destroy();

        setting.findViewById(R.id.fl_duration_reminder).performClick();
        slider = (SetTextSizeView) AppRun.follow(SetReminderActivity.class).get().findViewById(R.id.setCustomSeekBar);
        assertEquals(2, slider.getCurrentPosition());
    }

    @Test
    public void scanFromThePayDialogRefusesAnUnknownCodeAndActivatesWithTheServersCode() throws Exception {
        StandInServer server = AppRun.server();
        server.editBook(STARS, "{\"payActivationCode\":false}"); // sold for diamonds; this device got it by scan
        server.addUser("13900000171", "secret171", "Scan Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        Book book = AppRun.placeBook(STARS, "Stars Over Pebble Hill", "0", 2, "m2");
        book.setBookPrice(6);
        book.setFreeByScan(true);
        DatabaseHelper.getInstance(main.get()).saveBook(book);
        BookPurchaseJobTest.logIn(main.get(), "13900000171", "secret171");
        ActivityController<MXRARActivity> reading = AppRun.openBook(main.get(), book, MXRARActivity.class);
        MXRARActivity reader = reading.get();
        reader.MsgRemoveGameLoadingView(); // the engine has loaded its scene
        assertNotEquals(-1, reader.getLockedPageIndex());

        BookPurchaseJobTest.openPayDialog(reader, "PayAssembleDialog").getView().findViewById(R.id.rl_activate).performClick();
        reading.pause().stop(); // the scan screen comes over the reader
        Activity middle = AppRun.follow(ScanMiddleActivity.class).get();
        Intent toScan = shadowOf(middle).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan).setup().get();
        assertTrue(AppRun.runUntil(() -> scan.camera != null, 3000));

        ScanActivityTest.show(scan, "http://www.example.com/activate?a_c=J17-UNKNOWN");
        assertTrue(AppRun.runUntil(() -> "this activation code is not valid".equals(AppRun.latestToastText().trim()), 10000));
        assertFalse(BookActivationDao.getInstance().isBookActivated(scan, STARS));
        assertNotEquals(-1, reader.getLockedPageIndex());

        server.addActivationCode("J17-MIDDLE-1", 1, STARS);
        ScanActivityTest.show(scan, "http://www.example.com/activate?a_c=J17-MIDDLE-1");
        assertTrue(AppRun.runUntil(() -> ScanActivityTest.dialog() != null
                && ScanActivityTest.dialog().getContentView().getText().toString().contains("Stars Over Pebble Hill"), 10000));
        ScanActivityTest.confirm(); // activate now
        assertTrue(AppRun.runUntil(scan::isFinishing, 10000));
        assertTrue(BookActivationDao.getInstance().isBookActivated(scan, STARS));
        assertTrue(server.dump().contains("\"code\":\"J17-MIDDLE-1\",\"bookGuid\":\"" + STARS + "\""));
        // The middle page tells the pay dialog, which tells the reader: the locked page opens.
        shadowOf(middle).receiveResult(toScan, shadowOf(scan).getResultCode(), null);
        assertTrue(middle.isFinishing());
        reading.start().resume();
        assertTrue(AppRun.runUntil(() -> reader.getLockedPageIndex() == -1, 3000));
    }

    /** The pay dialog's scan page is recreated (the device turned) under the scan screen: it starts no second scan screen. */
    @Test
    public void recreatedScanPageStartsNoSecondScanScreen() throws Exception {
        AppRun.startToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanMiddleActivity.class).putExtra("BookGUID", STARS);
        ActivityController<ScanMiddleActivity> middle = Robolectric.buildActivity(ScanMiddleActivity.class, intent).setup();
        assertEquals(STARS, AppRun.nextStarted(ScanActivity.class).getStringExtra("BookGUID"));
        middle.recreate();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !ScanActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }
}
