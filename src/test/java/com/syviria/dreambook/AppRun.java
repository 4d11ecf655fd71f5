package com.syviria.dreambook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.syviria.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part in a run of the app under Robolectric: the stand-in server the app is pointed at, the system's
 * answers (permissions granted, the main looper run while the app's network threads work) and screenshots.
 */
public final class AppRun {
    private static StandInServer server;

    private AppRun() {}

    /**
     * Starts the stand-in server once, on the port that the build reserved (standin.port); the build points the
     * app's hosts (dreambook.host) at that port before the app starts.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("standin.port", 0));
            System.setProperty("dreambook.host", server.getHost());
        }
        return server;
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Answers the permission request that the activity made last, granting all it asked for. */
    public static void answerPermissionRequest(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or the time is up. */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Runs the main looper for a while, so that answers from the server and timers come in. */
    public static void runFor(long millis) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    /** Launches the app as its launcher does and follows it to MainManageActivity. */
    public static ActivityController<com.syviria.dreambook.activity.MainManageActivity> startToMain() throws Exception {
        server();
        grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final ActivityController<com.syviria.dreambook.activity.LaunchActivity> launcher =
                Robolectric.buildActivity(com.syviria.dreambook.activity.LaunchActivity.class, launch).setup();
        answerPermissionRequest(launcher.get());
        final Intent[] next = new Intent[1];
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(launcher.get()).getNextStartedActivity();
                return next[0] != null;
            }
        }, 15000);
        if (next[0] == null) {
            throw new AssertionError("LaunchActivity did not hand over");
        }
        ActivityController<com.syviria.dreambook.activity.MainManageActivity> main =
                Robolectric.buildActivity(com.syviria.dreambook.activity.MainManageActivity.class, next[0]).setup();
        runFor(1500);
        return main;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
