package qualeren.sharep.setup;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.qualeren.sdk.CryptoUtil;
import net.qualeren.sdk.PathConfig;

/**
 * Installs the native recorder that the loaded addon apk carries (lib/armeabi-v7a/*.so), so that
 * the native methods of SharePlus and JMediaPlus resolve. Like those, it acts on armeabi-v7a only.
 */
public class SharePlusInstaller {
    private static final String logTag = SharePlusInstaller.class.getName();
    private static final String ABI = "armeabi-v7a";
    private static final String LIB_PREFIX = "lib/" + ABI + "/";

    /**
     * Extracts the libraries again after a new addon version (or when they are missing) and loads
     * them. Without an addon context nothing is installed.
     */
    public static void install(Context context, Context addonContext, boolean newVersion) {
        if (addonContext == null || !ABI.equals(Build.CPU_ABI)) {
            return;
        }

        String apkPath = CryptoUtil.getDataDirPath(context, PathConfig.addonPath(".apk"), 0);
        File libDir = new File(CryptoUtil.getDataDirPath(context, PathConfig.SHAREPLUS_DIR + "/lib", 0));
        String[] installed = libDir.list();
        if (newVersion || installed == null || installed.length == 0) {
            extractLibraries(apkPath, libDir);
        }

        File[] libs = libDir.listFiles();
        if (libs == null) {
            return;
        }
        for (File lib : libs) {
            try {
                System.load(lib.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                Log.e(logTag, "load " + lib.getName() + " failed: " + e.getMessage());
            }
        }
    }

    private static void extractLibraries(String apkPath, File libDir) {
        libDir.mkdirs();
        ZipFile zip = null;
        try {
            zip = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(LIB_PREFIX) || !name.endsWith(".so")) {
                    continue;
                }
                File out = new File(libDir, name.substring(LIB_PREFIX.length()));
                InputStream is = zip.getInputStream(entry);
                if (!CryptoUtil.copyStream(is, new FileOutputStream(out))) {
                    out.delete();
                }
                is.close();
            }
        } catch (IOException e) {
            Log.e(logTag, "extract native libraries failed: " + e.getMessage());
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
