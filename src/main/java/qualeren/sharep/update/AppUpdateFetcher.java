package qualeren.sharep.update;

import android.content.Context;
import android.util.Log;

import qualeren.sharep.download.DownloadTask;
import qualeren.sharep.util.AppInfo;
import qualeren.sharep.util.FilePaths;

import java.io.File;

import net.qualeren.sdk.CryptoUtil;
import net.qualeren.sdk.PathConfig;

/**
 * Fetches the description of the current addon for this app ({"package", "version", "url",
 * "md5"}) into the cache file shareplus/addon.json, which CryptoUtil.readPackageName and Updater
 * read. A reply that is not a JSON object leaves the cached file as it was.
 */
public class AppUpdateFetcher {
    private static final String logTag = AppUpdateFetcher.class.getName();

    private Context context;
    private String baseUrl;

    public AppUpdateFetcher(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        AppInfo.init(context);
    }

    final String filePath(String suffix) {
        return FilePaths.resolve(this.context, PathConfig.shareplusAddonPath(suffix));
    }

    private String buildUpdateUrl() {
        return this.baseUrl + "api/2/apps/" + AppInfo.appId + "?format=addon";
    }

    public void fetch() {
        fetch(null);
    }

    /**
     * done, when given, gets the download result after the cached file has been replaced.
     */
    void fetch(final DownloadTask.DownloadListener done) {
        DownloadTask dlTask = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadResult(int result) {
                File tmpFile = new File(filePath(".tmp.json"));
                if (result == DownloadTask.RESULT_OK && CryptoUtil.loadJsonFile(tmpFile.getPath()) != null) {
                    tmpFile.renameTo(new File(filePath(".json")));
                } else {
                    Log.d(logTag, "no addon description: " + result);
                    tmpFile.delete();
                    if (result == DownloadTask.RESULT_OK) {
                        result = DownloadTask.RESULT_FILE_ERROR;
                    }
                }
                if (done != null) {
                    done.onDownloadResult(result);
                }
            }
        }, null);
        dlTask.execute(new String[]{buildUpdateUrl(), filePath(".tmp.json")});
    }
}
