package net.tsz.afinal.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for afinal's utils.Utils (the member the app uses).
 */
public class Utils {

    /**
     * A cache folder named uniqueName: in the external cache dir while external storage is
     * mounted, otherwise in the internal cache dir.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, uniqueName);
    }
}
