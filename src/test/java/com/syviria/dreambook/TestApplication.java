package com.syviria.dreambook;

import java.lang.reflect.Field;

/**
 * The app's MainApplication as each test gets it (robolectric.properties names it). It starts the stand-in server first,
 * and, since Robolectric makes a new application for every test in one JVM, drops what the previous test's application
 * left: Picasso's singleton (it refuses another), the event router on the app's bus, singletons bound to the old
 * database, and the app's files. The JDK packages that Robolectric and OkHttp read reflectively are opened by the
 * build's surefire argLine (--add-opens).
 */
public class TestApplication extends MainApplication {
    private static boolean opened;

    private static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Override
    public void onCreate() {
        try {
            // the stand-in server first (on a free port): the app's hosts (dreambook.host) point at it from the start
            AppRun.server();
            Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            if (opened) {
                // The app's event router stays registered on the app's bus from the previous test's application.
                com.syviria.dreambook.bus.AppBus.getInstance().unregister(com.syviria.dreambook.bus.EventRouter.getInstance());
                // Singletons bound to the previous test's application: its database (closed by Robolectric), its
                // download queue and the book status list it read from there.
                for (Class<?> c : new Class<?>[]{com.syviria.dreambook.util.db.DatabaseHelper.class,
                        com.syviria.dreambook.util.download.DownloadManager2.class,
                        com.syviria.dreambook.util.download.CacheManager.class,
                        com.syviria.dreambook.util.bookstatus.BookStatusManager.class}) {
                    Field instance = c.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                }
                // The app keeps books and caches under a path fixed when MXRConstant first loaded (in the first test),
                // so what the previous test's app left there goes, as the new database knows none of it.
                deleteTree(new java.io.File(com.syviria.dreambook.constant.MXRConstant.APP_ROOT_PATH));
            }
            opened = true;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
