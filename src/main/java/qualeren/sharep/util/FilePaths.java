package qualeren.sharep.util;

import android.content.Context;

import java.io.File;

/**
 * Places SharePlus cache files in the app's cache directory, at the same paths that
 * CryptoUtil.getCacheDirPath gives for a relative path, and creates their parent directories.
 */
public class FilePaths {

    public static String resolve(Context context, String relPath) {
        File file = context.getCacheDir();
        for (String name : relPath.split("/+")) {
            file = new File(file, name);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file.getAbsolutePath();
    }
}
