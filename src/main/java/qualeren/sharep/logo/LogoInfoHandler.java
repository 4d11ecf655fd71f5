package qualeren.sharep.logo;

import android.graphics.Point;

import net.qualeren.sdk.shareplus.SharePlus;

import org.json.JSONException;

class LogoInfoHandler implements LogoFetchTask.LogoFetchCallback {
    final LogoManager owner;

    LogoInfoHandler(LogoManager owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(AppInfoResult result) {
        switch (result.status) {
            case 0:
                owner.logoInfo = result;
                try {
                    Point size = SharePlus.getInstance().getScreenSize();
                    String jsonKey = "";

                    if (Math.min(size.x, size.y) < 540) {
                        jsonKey = "small";
                    } else {
                        jsonKey = "big";
                    }

                    String imgPath = owner.logoInfo.json.getString(jsonKey);
                    owner.fetchLogo(imgPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
