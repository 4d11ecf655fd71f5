package qualeren.sharep.whitelist;

import android.content.Context;
import android.provider.Settings;

import qualeren.sharep.download.DownloadTask;
import qualeren.sharep.util.AppInfo;
import qualeren.sharep.util.FilePaths;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.qualeren.sdk.PathConfig;

import org.json.JSONObject;

public class WhitelistFetcher {
    private static final String logTag = WhitelistFetcher.class.getName();

    private Context context;
    private String baseUrl;
    private String jsonFileName;
    private String tempFileName;

    public WhitelistFetcher(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        AppInfo.init(context);
    }

    final String filePath(String suffix) {
        return FilePaths.resolve(this.context, PathConfig.whitelistPath(suffix));
    }

    private String buildWhitelistUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        sb.append(this.baseUrl);
        sb.append("api/2/apps/");
        sb.append(AppInfo.appId);
        sb.append("?format=whitelist");
        String udid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (udid != null) {
            sb.append("&udid=" + URLEncoder.encode(udid, "UTF-8"));
        }

        String os = "Android";
        String osVer = AppInfo.osVersion;
        String device = AppInfo.deviceModel;
        String oem = AppInfo.oem;
        String appVersion = AppInfo.appVersion;

        sb.append("&os=" + os);
        sb.append("&os_version=" + URLEncoder.encode(osVer, "UTF-8"));
        sb.append("&device=" + URLEncoder.encode(device, "UTF-8"));
        sb.append("&oem=" + URLEncoder.encode(oem, "UTF-8"));
        sb.append("&app_version=" + URLEncoder.encode(appVersion, "UTF-8"));

        return sb.toString();
    }

    final boolean hasCachedInfo(String path) {
        JSONObject json = JsonFileReader.read(path);
        return json != null;
    }

    public void fetch() {
        DownloadTask dlTask = new DownloadTask(new WhitelistFetchHandler(this), null);
        try {
            dlTask.execute(new String[]{this.buildWhitelistUrl(), this.filePath(".tmp.json")});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
