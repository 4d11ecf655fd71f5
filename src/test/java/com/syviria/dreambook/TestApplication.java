package com.syviria.dreambook;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

/**
 * The app's MainApplication as each test gets it (robolectric.properties names it), with two fixes for the host JVM:
 * Robolectric makes a new application for every test in one JVM, while Picasso keeps the singleton that the first one
 * set and refuses another, and the app's bus keeps the event router registered, so both are dropped before the app
 * sets them again; and Robolectric's file descriptor
 * interceptor (BitmapFactory.decodeFile closes its descriptor through it) needs java.io opened to it, and OkHttp 3
 * sun.security.ssl, which the build's surefire argLine does not do (--add-opens java.base/java.io=ALL-UNNAMED and
 * java.base/sun.security.ssl=ALL-UNNAMED there would make that part unneeded).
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
            if (!opened) {
                // Built for Java 8 and run on a newer JVM, so the module calls go through reflection.
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Object unsafe = unsafeField.get(null);
                Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
                Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, implLookup);
                long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, implLookup);
                MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafeClass
                        .getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset);
                Class<?> moduleClass = Class.forName("java.lang.Module");
                Object javaBase = Class.class.getMethod("getModule").invoke(Object.class);
                // sun.security.ssl: OkHttp 3 (qiniu's uploader, made by the My tab) reads the JDK TLS factory's fields.
                for (String pkg : new String[]{"java.io", "sun.security.ssl"}) {
                    lookup.findVirtual(moduleClass, "implAddOpens", MethodType.methodType(void.class, String.class))
                            .invoke(javaBase, pkg);
                }
                opened = true;
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
