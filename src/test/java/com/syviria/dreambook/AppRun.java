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
     * Starts the stand-in server once, on a free port (or standin.port), and points the app's hosts (dreambook.host)
     * at it; the test application calls it before the app starts.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            // A test class with its own @Config runs in another Robolectric sandbox, with its own copy of this class:
            // the server that an earlier sandbox started on the port is stopped first (the stopper is a Runnable,
            // which every sandbox shares).
            Object stopper = System.getProperties().get("standin.stopper");
            if (stopper instanceof Runnable) {
                ((Runnable) stopper).run();
            }
            server = StandInServer.start(Integer.getInteger("standin.port", 0));
            final StandInServer started = server;
            System.getProperties().put("standin.stopper", new Runnable() {
                @Override
                public void run() {
                    started.stop();
                }
            });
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

    /** The free space that the device reports on its external storage (4 KB blocks), for the app's StatFs checks. */
    public static void freeStorage(long megabytes) {
        int blocks = (int) (megabytes * 256);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                blocks + 262144, blocks, blocks);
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

    /**
     * Runs the main looper (and its delayed tasks) until the condition holds or the time is up; the time given is
     * tripled, as test JVMs run side by side on a loaded machine.
     */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        return loop(condition, millis * 3);
    }

    private static boolean loop(Callable<Boolean> condition, long millis) throws Exception {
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

    /**
     * Runs the main looper for a while, so that answers from the server and timers come in; then as long again
     * without moving the clock, for what other threads still send on a loaded machine.
     */
    public static void runFor(long millis) throws Exception {
        loop(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Launches the app as its launcher does and follows it to MainManageActivity. */
    public static ActivityController<com.syviria.dreambook.activity.MainManageActivity> startToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return startToMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches LaunchActivity with the given intent (the launcher's, a link, extras) and follows it to MainManageActivity. */
    public static ActivityController<com.syviria.dreambook.activity.MainManageActivity> startToMain(Intent launch)
            throws Exception {
        server();
        grantPermissions();
        freeStorage(8192);
        setOnline(true); // the app keeps what it last heard of the network in statics, which outlive a test
        // A new process would load the purchase cache from this test's (empty) files; the singleton outlives a test.
        com.syviria.dreambook.bus.PurchaseCache.getInstance().replaceBooks(new java.util.ArrayList<com.syviria.dreambook.model.PurchaseBook>());
        // Sounds the app plays (e.g. the scan beep) are 100 ms long and ready at once.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        final ActivityController<com.syviria.dreambook.activity.LaunchActivity> launcher =
                Robolectric.buildActivity(com.syviria.dreambook.activity.LaunchActivity.class, launch).setup();
        answerPermissionRequest(launcher.get());
        final Intent[] next = new Intent[1];
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the started-activity queue is shared: skip what else was started (the permission request)
                for (Intent started; (started = shadowOf(launcher.get()).getNextStartedActivity()) != null; ) {
                    if (started.getComponent() != null && com.syviria.dreambook.activity.MainManageActivity.class.getName()
                            .equals(started.getComponent().getClassName())) {
                        next[0] = started;
                    }
                }
                return next[0] != null;
            }
        }, 15000);
        if (next[0] == null) {
            throw new AssertionError("LaunchActivity did not hand over");
        }
        launcher.pause().stop().destroy(); // as the system does with the finished splash (its timer stops)
        ActivityController<com.syviria.dreambook.activity.MainManageActivity> main =
                Robolectric.buildActivity(com.syviria.dreambook.activity.MainManageActivity.class, next[0]).setup();
        runFor(1500);
        return main;
    }

    /**
     * Puts a stand-in book where the app's download leaves it: the book's zip from the stand-in server unpacked (by
     * the app's FileUtils) in ARUtil's folder for the book, and its row saved in the app's database.
     */
    public static com.syviria.dreambook.model.Book placeBook(String guid, String name, String bookType, int readType,
            String lockedPage) throws IOException {
        File dir = new File(com.syviria.dreambook.util.ARUtil.getInstance().getAppDir(guid));
        dir.mkdirs();
        File zip = new File(dir, guid + ".zip");
        try (java.io.InputStream in = new java.net.URL(server().getHost() + "/files/book/" + guid + ".zip").openStream()) {
            java.nio.file.Files.copy(in, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        com.syviria.dreambook.util.FileUtils.extractZipAutoCharset(zip, dir.getPath() + File.separator);
        zip.delete();
        com.syviria.dreambook.model.Book book = new com.syviria.dreambook.model.Book();
        book.setGUID(guid);
        book.setBookName(name);
        book.setBookType(bookType);
        book.setBookReadType(readType);
        book.setLockedPage(lockedPage);
        book.setUnlockType(lockedPage == null ? 0 : 1);
        book.setDownloadPercent(100);
        com.syviria.dreambook.util.db.DatabaseHelper db =
                com.syviria.dreambook.util.db.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        if (db.findBookByGuid(guid) == null) {
            db.insertBook(book);
        } else {
            db.updateBook(book);
        }
        return db.findBookByGuid(guid);
    }

    /** Opens the book in the reader from the given screen, with the intent the app's ARUtil sends. */
    public static <T extends Activity> ActivityController<T> openBook(Activity from,
            com.syviria.dreambook.model.Book book, Class<T> reader) throws Exception {
        com.syviria.dreambook.util.ARUtil.getInstance().openDownloadedBook(book, from);
        Intent intent = nextStarted(reader);
        ActivityController<T> controller = Robolectric.buildActivity(reader, intent).setup();
        runFor(1500);
        return controller;
    }

    /** Logs in as a user does: My tab, its login row, then the login screen (see the other logIn). */
    public static void logIn(ActivityController<com.syviria.dreambook.activity.MainManageActivity> main, String account,
            String password) throws Exception {
        main.get().findViewById(R.id.iv_bookmy).performClick();
        runFor(500);
        main.get().findViewById(R.id.fl_login).performClick();
        logIn(main.get(), account, password);
    }

    /** Fills in the login screen that the given screen has just started and waits until it closes. */
    public static void logIn(Activity from, String account, String password) throws Exception {
        final Activity login = Robolectric.buildActivity(com.syviria.dreambook.activity.LoginActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        if (!runUntil(login::isFinishing, 20000)) {
            throw new AssertionError("login did not finish");
        }
        runFor(500);
    }

    /** Opens the login screen as a user does: the My tab, then its login row. */
    public static com.syviria.dreambook.activity.LoginActivity openLogin(
            ActivityController<com.syviria.dreambook.activity.MainManageActivity> main) throws Exception {
        main.get().findViewById(R.id.iv_bookmy).performClick();
        runFor(500);
        main.get().findViewById(R.id.fl_login).performClick();
        return Robolectric.buildActivity(com.syviria.dreambook.activity.LoginActivity.class,
                nextStarted(com.syviria.dreambook.activity.LoginActivity.class)).setup().get();
    }

    /**
     * The intent of the activity of this class started next, passing over others (started activities are kept
     * app-wide, and the app may open one by itself, e.g. the experience book when its download ends).
     */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
                intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the app did not start " + cls.getSimpleName());
    }

    /** The text of every TextView under root, one a line. */
    public static String texts(View root) {
        if (root instanceof android.widget.TextView) {
            return ((android.widget.TextView) root).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of the dialog shown last ("" when none was). */
    public static String latestDialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The text of the toast shown last, also of the app's own toast layouts ("" when none was). */
    public static String latestToastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return text != null && !text.isEmpty() ? text : toast.getView() == null ? "" : texts(toast.getView());
    }

    /**
     * Opens the store tab of the main screen and waits until its page shows the server's modules. The store's cache
     * file sits at a path fixed once per JVM (MXRConstant), so an earlier test's copy is removed, as on a new install.
     */
    public static com.syviria.dreambook.fragment.BookStoreNewFragment openStore(
            com.syviria.dreambook.activity.MainManageActivity main) throws Exception {
        new File(com.syviria.dreambook.constant.MXRConstant.BOOK_STORE_DATA_FILE).delete();
        main.findViewById(R.id.iv_bookstore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final com.syviria.dreambook.fragment.BookStoreNewFragment store = (com.syviria.dreambook.fragment.BookStoreNewFragment)
                main.getSupportFragmentManager().findFragmentByTag("BookStoreNewFragment");
        if (store == null || !runUntil(() -> store.getView().findViewById(R.id.xrv_book_list).getVisibility() == View.VISIBLE
                && store.getView().findViewById(R.id.type_title) != null, 15000)) {
            throw new AssertionError("the store page did not load");
        }
        return store;
    }

    /** The view with the given id (View.NO_ID: the row itself) in the row of the list (a direct child) that shows the text; null when none does. */
    public static View inRow(View list, String text, int id) {
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) list).getChildAt(i);
            if (texts(row).contains(text)) {
                return id == View.NO_ID ? row : row.findViewById(id);
            }
        }
        return null;
    }

    /** Starts, as the system does, the activity of class cls that the app asked for next (see nextStarted). */
    public static <T extends Activity> ActivityController<T> follow(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, nextStarted(cls)).setup();
        runFor(1000);
        return controller;
    }

    /** Takes the device's network away or gives it back, and tells the app as the system does. */
    public static void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(online
                ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, online
                ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(1), wifi);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Taps download on the store page of a book (opened from the given screen with the intent the store sends) and
     * answers the mobile-network prompt with "download now"; returns the store page.
     */
    public static com.syviria.dreambook.activity.BookDetailActivity tapDownload(Activity from, String guid)
            throws Exception {
        Intent intent = new Intent(from, com.syviria.dreambook.activity.BookDetailActivity.class)
                .putExtra("bookGUID", guid).putExtra("download_source_type", 7);
        com.syviria.dreambook.activity.BookDetailActivity detail =
                Robolectric.buildActivity(com.syviria.dreambook.activity.BookDetailActivity.class, intent).setup().get();
        runFor(2000);
        tapDownload(detail);
        return detail;
    }

    /**
     * Taps download on the store page and answers the mobile-network prompt with "download now". The page ignores a
     * tap until the server's details of the book have come in, so the tap is repeated until a new prompt shows (else
     * the prompt of an earlier download would be answered again).
     */
    public static void tapDownload(com.syviria.dreambook.activity.BookDetailActivity detail) throws Exception {
        tapDownload(detail.findViewById(R.id.pb_download));
    }

    /** Taps a download button (a store page's, or a recommended book's) as {@link #tapDownload(BookDetailActivity)}. */
    public static void tapDownload(final View button) throws Exception {
        final android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!runUntil(() -> {
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() == before) {
                button.performClick();
            }
            return org.robolectric.shadows.ShadowDialog.getLatestDialog() != before;
        }, 10000)) {
            throw new AssertionError("the store page did not offer the download");
        }
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }

    /** The list of the main screen's bookshelf (the shelf page of type 2). */
    public static android.support.v7.widget.RecyclerView shelf(com.syviria.dreambook.activity.MainManageActivity main) {
        android.support.v4.app.Fragment page = main.getSupportFragmentManager().findFragmentByTag("ShelfPageFragment");
        for (android.support.v4.app.Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof com.syviria.dreambook.fragment.ShelfFragment && f.getArguments().getInt("type") == 2) {
                return (android.support.v7.widget.RecyclerView) f.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("the main screen shows no bookshelf");
    }

    /** Whether the app holds the book fully downloaded. */
    public static boolean downloaded(String guid) {
        com.syviria.dreambook.model.Book book = com.syviria.dreambook.util.db.DatabaseHelper
                .getInstance(RuntimeEnvironment.getApplication()).findBookByGuid(guid);
        return book != null && book.getDownloadPercent() >= 100;
    }

    /** Downloads a book from its store page as a user does and waits until the app has it. */
    public static void downloadBook(Activity from, final String guid) throws Exception {
        tapDownload(from, guid);
        if (!runUntil(() -> downloaded(guid), 20000)) {
            throw new AssertionError("the book " + guid + " did not download");
        }
    }

    /**
     * Closes a reader as the user does once Unity has loaded its scene (a reader stopped before that ends the process),
     * and waits until its camera-focus task has left AsyncTask's serial queue, which it holds while the reader is open.
     */
    public static void closeReader(ActivityController<? extends com.syviria.dreambook.activity.BaseARActivity> reader)
            throws Exception {
        reader.get().MsgRemoveGameLoadingView();
        reader.pause().stop().destroy();
        final android.os.AsyncTask<Void, Void, Void> queued = new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        runUntil(() -> queued.getStatus() == android.os.AsyncTask.Status.FINISHED, 15000);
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
