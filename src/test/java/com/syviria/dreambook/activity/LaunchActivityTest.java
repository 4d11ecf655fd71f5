package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookActivationManager;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.view.dialog.PermissionDialog;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The splash's bootstrap (device id, install statistic, weekly alarm, purchases, IP position, links). */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /** Makes the next start a first start on this device: the app's database holds no device id. */
    static void newDevice() {
        UserDeviceDao.getInstance().updateDeviceId(RuntimeEnvironment.getApplication(), "0", "");
    }

    /** Activates the book for this device with a code the server knows, as the app's activation does. */
    static void activateOnServer(Context context, final String device, String guid) throws Exception {
        final String code = "J13-" + System.nanoTime();
        AppRun.server().addActivationCode(code, 3, guid);
        new BookActivationManager(context).activateBook(guid, code);
        assertTrue(AppRun.runUntil(() -> {
            for (Object a : JSON.parseObject(AppRun.server().dump()).getJSONArray("activations")) {
                if (code.equals(((JSONObject) a).getString("code")) && device.equals(((JSONObject) a).getString("deviceId"))) {
                    return true;
                }
            }
            return false;
        }, 20000));
    }

    static int installs() throws Exception {
        return AppRun.server().dump().split("\"kind\":\"install\"", -1).length - 1;
    }

    @Test
    public void firstStartRegistersDeviceAndLaterStartRestoresPurchasesAndPosition() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        newDevice();
        final int installsBefore = installs();
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        String device = UserDeviceDao.getInstance().getDeviceId(app, "0");
        assertTrue(device, device.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
        assertTrue(AppRun.runUntil(() -> installs() == installsBefore + 1, 10000));
        assertTrue(AppRun.runUntil(() -> PurchaseCache.getInstance().hasCacheFile(app), 10000));
        assertTrue(ARUtil.getInstance().getIpAndPosition(app));
        // the server's gift amounts are kept for the share screens; an amount it leaves out keeps the screen's own
        assertTrue(AppRun.runUntil(() -> ARUtil.getInstance().getCoinNum(app, "share_friends", -1) == 3
                && ARUtil.getInstance().getCoinNum(app, "share_circle", -1) == 3, 10000));
        assertEquals(100, ARUtil.getInstance().getCoinNum(app, "register", 100));

        // the weekly reminder: its alarm reaches the app's receiver, which posts the notification
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm weekly = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 7L * 24 * 60 * 60 * 1000) {
                weekly = alarm;
            }
        }
        assertNotNull(weekly);
        weekly.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.long_not_go_alert), String.valueOf(
                shadowOf(notifications).getNotification(1234).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // a later start syncs what the server holds for this device, and reports the position once
        activateOnServer(main.get(), device, LIGHTHOUSE);
        AppRun.startToMain();
        assertTrue(AppRun.runUntil(() -> PurchaseCache.getInstance().containsGuid(LIGHTHOUSE), 10000));
        assertEquals(installsBefore + 1, installs());
        assertTrue(AppRun.runUntil(() -> !ARUtil.getInstance().getIpAndPosition(app), 10000));
        String ip = null;
        for (Object d : JSON.parseObject(AppRun.server().dump()).getJSONArray("devices")) {
            ip = device.equals(((JSONObject) d).getString("deviceId")) ? ((JSONObject) d).getString("ip") : ip;
        }
        assertEquals("127.0.0.1", ip);
    }

    /** A link with GUID and key: the book's details are kept for the detail screen and the key's books are taken in. */
    @Test
    public void linkWithGuidAndKeyKeepsTheLinkedBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?GUID=" + OTTERS + "&key=" + OTTERS));
        AppRun.startToMain(link);
        Book book = (Book) FileObjectStore.readObjectFile(app, ".file_external_book");
        assertEquals(OTTERS, book.getGUID());
        assertEquals("Counting with Otters", book.getBookName());
        assertEquals("-1", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("InternalBookKey", null));
    }

    /** A link for a book the app already holds still registers a new device and takes in the key's books. */
    @Test
    public void linkForAStoredBookStillRegistersAndTakesInTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.downloadBook(AppRun.startToMain().get(), OTTERS);
        newDevice();
        final int installsBefore = installs();
        AppRun.startToMain(new Intent(Intent.ACTION_VIEW, Uri.parse("dreambook://open?GUID=" + OTTERS + "&key=" + OTTERS)));
        assertEquals(OTTERS, ((Book) FileObjectStore.readObjectFile(app, ".file_external_book")).getGUID());
        assertTrue(AppRun.runUntil(() -> installs() == installsBefore + 1, 10000));
        assertFalse(UserDeviceDao.getInstance().getDeviceId(app, "0").isEmpty());
        assertEquals("-1", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("InternalBookKey", null));
    }

    /** The system's answer to the permission request the splash made last: all refused. */
    static void refuse(LaunchActivity splash) {
        Intent request = null;
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            request = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()) ? started : request;
        }
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", refused));
    }

    /**
     * Permissions refused: the app explains and asks, offers to ask again, and once "don't ask again" is chosen
     * points to the settings; "no" closes it without going on.
     */
    @Test
    public void refusedPermissionsKeepTheAppFromStarting() throws Exception {
        AppRun.server();
        Application app = RuntimeEnvironment.getApplication();
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        PermissionDialog explain = (PermissionDialog) splash.getFragmentManager().findFragmentByTag("PermissionDialog");
        explain.getDialog().findViewById(R.id.btn_permission_next).performClick();
        for (String permission : LaunchActivity.permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        refuse(splash);
        assertTrue(AppRun.latestDialogText().contains(app.getString(R.string.message_permission_failed_centent)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        for (String permission : LaunchActivity.permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        refuse(splash);
        assertTrue(AppRun.latestDialogText().contains(app.getString(R.string.message_permission_failed)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        AppRun.runFor(3500);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
