package qualeren.sharep.logo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.download.DownloadTask;
import qualeren.sharep.util.FilePaths;

import java.io.File;

import net.qualeren.sdk.PathConfig;
import net.qualeren.sdk.shareplus.SharePlus;

public class LogoManager {
    private static final String logTag = LogoManager.class.getName();
    AppInfoResult logoInfo;
    private String logoFileName;
    private String logoPath;
    private String baseUrl;
    private Context context;

    public LogoManager(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    final void fetchLogo(String imgPath) {
        Log.d(logTag, "fetchLogo");
        DownloadTask dlTask = new DownloadTask(new LogoDownloadHandler(this), null);
        dlTask.execute(new String[]{imgPath, logoPath(".tmp.png")});
    }

    private String buildLogoUrl() {
        String url = this.baseUrl + "vendor/photo/api/get_app_info_photo/";
        url += SharePlus.getInstance().getGameId() + "";
        return url;
    }

    final String logoPath(String suffix) {
        return FilePaths.resolve(context, PathConfig.bottomLogoPath(suffix));
    }

    public void fetch() {
        Log.d(logTag, "fetch");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // do nothing
            return;
        }

        String path = logoPath(".png");
        File logoFile = new File(path);

        // has cache.
        if (logoFile.exists()) {
            return;
        }

        LogoFetchTask fetchTask = new LogoFetchTask(new LogoInfoHandler(this));

        fetchTask.execute(new String[]{buildLogoUrl()});
    }
}
