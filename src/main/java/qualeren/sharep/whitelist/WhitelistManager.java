package qualeren.sharep.whitelist;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.logo.LogoManager;
import qualeren.sharep.update.AppUpdateFetcher;
import qualeren.sharep.download.DownloadTask;
import qualeren.sharep.util.FilePaths;

import java.io.File;

import net.qualeren.sdk.CryptoUtil;
import net.qualeren.sdk.PathConfig;

public class WhitelistManager {
    private static final String logTag = WhitelistManager.class.getName();
    private Context context;
    private boolean enabled = true;
    private String whitelistFileName = "shareplus/whitelist.json";

    public WhitelistManager(Context context) {
        this.context = context;
        this.loadConfig();
    }

    public static void fetchWhitelist(Context context) {
        WhitelistFetcher wlFetcher = new WhitelistFetcher(context, System.getProperty("dreambook.host", "http://update.vendor.example") + "/");
        wlFetcher.fetch();
    }

    private void loadConfig() {
        this.loadWhitelist();
        this.checkDeviceSupport();
    }

    public static void fetchUpdate(Context context) {
        AppUpdateFetcher fetcher = new AppUpdateFetcher(context, System.getProperty("dreambook.host", "http://update.vendor.example") + "/");
        fetcher.fetch();
    }

    private void checkDeviceSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // unsupported before api level 14
            this.enabled = false;
        }

        String abi = Build.CPU_ABI;
        if (!abi.equals("armeabi-v7a")) {
            this.enabled = false;
        }
    }

    public static void fetchLogo(Context context) {
        Log.d(logTag, "fetchLogo");
        LogoManager logoManager = new LogoManager(context, System.getProperty("dreambook.host", "http://games.portal.example") + "/");
        logoManager.fetch();
    }

    /**
     * Fetches the cpu benchmark list into shareplus/cpumark.json in the cache, replacing the cached
     * list only with a JSON object.
     */
    public static void fetchCpuMark(Context context) {
        final String tmpPath = FilePaths.resolve(context, PathConfig.cpuMarkPath(".tmp.json"));
        final String path = FilePaths.resolve(context, PathConfig.cpuMarkPath(".json"));
        DownloadTask dlTask = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadResult(int result) {
                File tmpFile = new File(tmpPath);
                if (result == DownloadTask.RESULT_OK && JsonFileReader.read(tmpPath) != null) {
                    tmpFile.renameTo(new File(path));
                } else {
                    tmpFile.delete();
                }
            }
        }, null);
        dlTask.execute(new String[]{System.getProperty("dreambook.host", "http://update.vendor.example") + "/api/2/cpumark", tmpPath});
    }

    private void loadWhitelist() {
        String wlPath = CryptoUtil.getCacheDirPath(this.context, whitelistFileName);
        DeviceFilter df = new DeviceFilter(context, wlPath);
        this.enabled = df.isAllowed();
    }

    public boolean isEnabled() {
        if (this.enabled != true) {
            this.loadConfig();
        }

        return this.enabled;
    }
}
