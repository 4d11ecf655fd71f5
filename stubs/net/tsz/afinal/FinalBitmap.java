package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for afinal's FinalBitmap: loads images (http(s) URLs or local paths) on worker threads
 * into views, keeping them in a memory cache and a disk cache (the "afinalCache" cache folder,
 * one file per image URL). Both caches are keyed by the URL string as given.
 */
public class FinalBitmap {

    private static FinalBitmap instance;

    private final File diskDir;
    private final LruCache<String, Bitmap> memory;
    private final Map<View, String> pending = new WeakHashMap<View, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FinalBitmap");
            t.setDaemon(true);
            return t;
        }
    });

    private FinalBitmap(Context context) {
        diskDir = Utils.getDiskCacheDir(context, "afinalCache");
        memory = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized FinalBitmap create(Context context) {
        if (instance == null) {
            instance = new FinalBitmap(context.getApplicationContext());
        }
        return instance;
    }

    public void display(View view, String uri) {
        display(view, uri, null, null);
    }

    /**
     * Shows the image of uri in view (an ImageView's image, otherwise the background): from memory
     * at once, else loadingBitmap until it is loaded; loadFailBitmap if it cannot be loaded. Called
     * on the main thread; a later display on the same view wins.
     */
    public void display(final View view, final String uri, Bitmap loadingBitmap, final Bitmap loadFailBitmap) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            pending.remove(view);
            show(view, loadFailBitmap);
            return;
        }
        Bitmap cached = memory.get(uri);
        if (cached != null) {
            pending.remove(view);
            show(view, cached);
            return;
        }
        pending.put(view, uri);
        show(view, loadingBitmap);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(pending.get(view))) {
                            pending.remove(view);
                            show(view, bitmap != null ? bitmap : loadFailBitmap);
                        }
                    }
                });
            }
        });
    }

    /** The image of key from the memory cache, else from the disk cache; null if in neither. */
    public Bitmap getBitmapFromCache(String key) {
        Bitmap bitmap = memory.get(key);
        return bitmap != null ? bitmap : getBitmapFromDiskCache(key);
    }

    /** The image of key from the disk cache (also put in the memory cache); null if not there. */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        File file = diskFile(key);
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            memory.put(key, bitmap);
        }
        return bitmap;
    }

    private Bitmap load(String uri) {
        Bitmap bitmap = getBitmapFromDiskCache(uri);
        if (bitmap != null) {
            return bitmap;
        }
        byte[] data;
        try {
            data = fetch(uri);
        } catch (IOException e) {
            return null;
        }
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        memory.put(uri, bitmap);
        diskDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(diskFile(uri));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            diskFile(uri).delete();
        }
        return bitmap;
    }

    private static byte[] fetch(String uri) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File diskFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(diskDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void show(View view, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
        }
    }
}
