package qualeren.sharep.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import qualeren.sharep.download.DownloadTask;

import java.io.File;

import net.qualeren.sdk.CryptoUtil;
import net.qualeren.sdk.PathConfig;

import org.json.JSONObject;

/**
 * Checks for a newer addon apk and, in silent mode, downloads it beside the installed one
 * (shareplus/addon.tmp.apk in the data directory), where AddonManager picks it up on the next load.
 */
public class Updater {
    private static final String logTag = Updater.class.getName();

    /** The addon description could not be fetched. */
    public static final int ERROR_CHECK = -1;
    /** The apk could not be downloaded or did not match its MD5. */
    public static final int ERROR_DOWNLOAD = -2;

    public interface UpdateCallback {
        public void onUpdateError(int errorCode);

        /**
         * canDirect is true when a new addon has been downloaded and can be loaded now; false when
         * there is nothing newer, or when the update is not silent and so is left to the user.
         */
        public void onUpdateDirect(boolean canDirect);
    }

    private Context context;
    private String url;
    private boolean silent;
    private int gameId;

    public Updater(Context context, String url, boolean silent, int gameId) {
        this.context = context;
        this.url = url;
        this.silent = silent;
        this.gameId = gameId;
    }

    public void checkUpdate(final UpdateCallback callback) {
        Log.d(logTag, "checkUpdate game " + gameId);
        final AppUpdateFetcher fetcher = new AppUpdateFetcher(context, url);
        fetcher.fetch(new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadResult(int result) {
                if (result != DownloadTask.RESULT_OK) {
                    callback.onUpdateError(ERROR_CHECK);
                    return;
                }
                onDescription(CryptoUtil.loadJsonFile(fetcher.filePath(".json")), callback);
            }
        });
    }

    private void onDescription(JSONObject meta, final UpdateCallback callback) {
        if (meta == null) {
            callback.onUpdateError(ERROR_CHECK);
            return;
        }
        String apkPath = CryptoUtil.getDataDirPath(context, PathConfig.addonPath(".apk"), 0);
        int installedVersion = 0;
        if (CryptoUtil.fileExists(apkPath)) {
            PackageInfo info = CryptoUtil.getApkPackageInfo(context, apkPath);
            if (info != null) {
                installedVersion = info.versionCode;
            }
        }

        String apkUrl = meta.optString("url", "");
        if (meta.optInt("version", 0) <= installedVersion || apkUrl.length() == 0 || !silent) {
            callback.onUpdateDirect(false);
            return;
        }

        final String md5 = meta.optString("md5", "");
        final String updatePath = CryptoUtil.getDataDirPath(context, PathConfig.addonPath(".tmp.apk"), 0);
        DownloadTask dlTask = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadResult(int result) {
                boolean ok = result == DownloadTask.RESULT_OK
                        && (md5.length() == 0 || md5.equalsIgnoreCase(CryptoUtil.computeMd5(updatePath)))
                        && CryptoUtil.isValidApk(context, updatePath);
                if (ok) {
                    callback.onUpdateDirect(true);
                } else {
                    new File(updatePath).delete();
                    callback.onUpdateError(ERROR_DOWNLOAD);
                }
            }
        }, null);
        dlTask.execute(new String[]{apkUrl, updatePath});
    }
}
