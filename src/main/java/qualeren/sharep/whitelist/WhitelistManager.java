package qualeren.sharep.whitelist;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.logo.LogoManager;
import qualeren.sharep.update.AppUpdateFetcher;

import net.qualeren.sdk.FileUtils;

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
        WhitelistFetcher wlFetcher = new WhitelistFetcher(context, "http://update.vendor.example/");
        wlFetcher.fetch();
    }

    private void loadConfig() {
        this.loadWhitelist();
        this.checkDeviceSupport();
    }

    public static void fetchUpdate(Context context) {
        AppUpdateFetcher fetcher = new AppUpdateFetcher(context, "http://update.vendor.example/");
        fetcher.fetch();
    }

    private void checkDeviceSupport() {
        if (Build.VERSION.SDK_INT < 14) {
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
        LogoManager logoManager = new LogoManager(context, "http://games.portal.example/");
        logoManager.fetch();
    }

    private void loadWhitelist() {
        String wlPath = FileUtils.getCacheDirPath(this.context, whitelistFileName);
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
