package net.qualeren.protocols;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Chooses where SharePlus keeps its videos, pictures and temp files.
 */
public class SDcardUtils {

    /**
     * dirName under the external storage root while it is mounted, else under the app's files
     * directory. The directory is created if needed; its absolute path is returned either way.
     */
    public static String getRealDirPath(Context context, String dirName) {
        File base;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = Environment.getExternalStorageDirectory();
        } else {
            base = context.getFilesDir();
        }
        File dir = new File(base, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
