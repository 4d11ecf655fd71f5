package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Stand-in for ShareSDK's OnekeyShare (the share panel). There is no panel: with a platform set
 * (setPlatform) the share goes to it and reports the outcome ShareSDK holds (cancel unless a test
 * set another); without one the user is taken to have closed the panel, which reports cancel.
 */
public class OnekeyShare {

    private static final String[] PLATFORMS = {Wechat.NAME, WechatMoments.NAME, QZone.NAME, SinaWeibo.NAME, QQ.NAME};

    private final Platform.ShareParams params = new Platform.ShareParams();
    private final Set<String> hidden = new HashSet<String>();
    private String platform;
    private boolean fullScreen;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;
    private final Map<String, View.OnClickListener> customerLogos = new HashMap<String, View.OnClickListener>();

    private static String nextPlatform;

    /**
     * Test hook: the platform, or the label of a button added by setCustomerLogo, the user taps on
     * the next panel shown without a set platform (once).
     */
    public static synchronized void setNextPlatform(String name) {
        nextPlatform = name;
    }

    private static synchronized String takeNextPlatform() {
        String name = nextPlatform;
        nextPlatform = null;
        return name;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** Platforms the panel would offer. */
    public int getPlatformSize() {
        return PLATFORMS.length - hidden.size();
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    /** Asks for the site fields to be shown as well. */
    public void setSites() {
        params.put("showSites", true);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /** Adds a button of the caller's own to the panel; a tap on it calls the listener. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customerLogos.put(label, listener);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    /**
     * Shares on the main thread after the caller's current code, so settings made right after
     * show still apply.
     */
    public void show(final Context context, final boolean platformsAvailable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String chosen = platform != null ? platform : takeNextPlatform();
                if (platform == null && customerLogos.containsKey(chosen)) {
                    customerLogos.get(chosen).onClick(new View(context));
                    return;
                }
                Platform target = platformsAvailable && !hidden.contains(chosen) ? create(chosen) : null;
                if (target == null) {
                    if (callback != null) {
                        callback.onCancel(null, Platform.ACTION_SHARE);
                    }
                    return;
                }
                target.setPlatformActionListener(callback);
                if (customizeCallback != null) {
                    customizeCallback.onShare(target, params);
                }
                target.share(params);
            }
        });
    }

    private static Platform create(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        } else if (QZone.NAME.equals(name)) {
            return new QZone();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        } else if (QQ.NAME.equals(name)) {
            return new QQ();
        }
        return null;
    }
}
