/*
 * Shows a QR code that invites others to download the app and offers three share buttons that hand
 * off to ShareManager. The code encodes the device guid stored for the logged-in user. If no guid
 * is stored yet, one is requested from the server and the code is drawn when onGuid or onError2
 * delivers a string. A push-message listener shows a coin reward dialog once the code has been
 * scanned. The paused flag keeps late guid callbacks from drawing after onStop, and onResume
 * retries the load if no bitmap exists yet.
 */
package com.syviria.dreambook.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.jpush.MyReceiver;
import com.swetake.util.Qrcode;
import com.umeng.analytics.MobclickAgent;

public class ShareAppActivity extends ToolbarActivity implements View.OnClickListener, IMessageListener, GuidProvider.GuidCallback {
    private LinearLayout momentsLayout;
    private LinearLayout wechatLayout;
    private LinearLayout qzoneLayout;
    private ImageView shareImage;
    private String userId = "0";
    /**
     * Time of the last accepted click; onClick uses it to drop taps that come within 800 ms.
     */
    private long lastClickTime;//点击时间间隔
    private Bitmap qrBitmap;
    /**
     * True after onStop or onDestroy and false after onResume; guid callbacks are ignored while it
     * is true.
     */
    private boolean paused = false;


    /**
     * Registered under MainManageActivity's class name, and onDestroy removes it by the same key,
     * so the two calls must use the same name.
     */
    private void registerMessageListener() {
        MyReceiver.addMessageListener(MainManageActivity.class.getName(), this);
    }

    private void bindViews() {
        momentsLayout = (LinearLayout) findViewById(R.id.ll_Moments);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_wechat);
        qzoneLayout = (LinearLayout) findViewById(R.id.ll_qzone);
        shareImage = (ImageView) findViewById(R.id.iv_share);
        momentsLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
    }

    private void initUserData() {
        userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
        loadQrCode();
    }

    /**
     * Draws at once when a device guid is stored. Otherwise it fires an asynchronous request, and
     * the bitmap is set later from onGuid or onError2.
     */
    private void loadQrCode() {
        String deviceGuid = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        if (TextUtils.isEmpty(deviceGuid)) {
            ServiceHub.getInstance().requestGuid(this, "2",
                    AppUtil.getInstance().getDeviceInfo());
        } else {
            drawQrCode(deviceGuid);
            shareImage.setImageBitmap(qrBitmap);
        }
    }

    /**
     * Treats the error payload like a guid and draws a code from whatever string arrived; the
     * drawing runs on the UI thread because it touches the ImageView.
     */
    @Override
    public void onError2(String result) {
        if (!paused) {
            final String guid = result;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawQrCode(guid);
                    shareImage.setImageBitmap(qrBitmap);
                }
            });
        }
    }

    @Override
    public void onGuid(String result) {
        if (!paused) {
            final String guid = result;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawQrCode(guid);
                    shareImage.setImageBitmap(qrBitmap);
                }
            });
        }
    }

    /**
     * Renders the invite URL, made of the guid, a slash and the login user id, as a version-7 QR
     * code on a 140x140 bitmap. Each dark module becomes a 3-pixel square offset by 2 pixels, so
     * module (10, 4) fills x 32–35 and y 14–17. The 45 modules of version 7 end at pixel 137.
     * Content that encodes to 0 bytes or to 120 or more gb2312 bytes is only logged, and the
     * bitmap stays blank.
     */
    public void drawQrCode(String guid) {
        String qrContent = "http://p1.my.web.vendor.example/myqrcode/index.html?para=" + guid + "/"
                + DatabaseHelper.getInstance(this).findLoginUserId();
        qrBitmap = Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(qrBitmap);
        try {
            Qrcode x = new Qrcode();
            x.setQrcodeErrorCorrect('M');
            x.setQrcodeEncodeMode('B');
            x.setQrcodeVersion(7);
            String qrData = qrContent;
            int qrDataLength = qrData.getBytes("gb2312").length;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1.0f);
            if (qrDataLength > 0 && qrDataLength < 120) {
                byte[] d = qrData.getBytes("gb2312");
                boolean[][] s = x.calQrcode(d);
                for (int i = 0; i < s.length; i++) {
                    for (int j = 0; j < s.length; j++) {
                        // s is indexed [column][row], so j maps to x and i to y; both loops use
                        // s.length, which relies on the matrix being square.
                        if (s[j][i]) {
                            canvas.drawRect(j * 3 + 2, i * 3 + 2, (j + 1) * 3 + 2, (i + 1) * 3 + 2, paint);
                        }
                    }
                }
            } else {
                System.err.println("QRCode content bytes length = "
                        + qrDataLength + " not in [ 0,120 ]. ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
    }

    @Override
    public void onClick(View v) {
        // Debounce: a tap within 800 ms of the last accepted one is dropped without updating the
        // timestamp, so taps at 1000, 1500 and 1900 ms run the first and the third.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.ll_Moments:
                    ShareManager.getInstance().shareDownloadApp(this, WechatMoments.NAME);
                    break;
                case R.id.ll_wechat:
                    ShareManager.getInstance().shareDownloadApp(this, Wechat.NAME);
                    break;
                case R.id.ll_qzone:
                    ShareManager.getInstance().shareDownloadApp(this, QZone.NAME);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_layout);
        bindViews();
        initUserData();
        registerMessageListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyReceiver.removeMessageListener(MainManageActivity.class.getName());
        paused = true;
    }

    @Override
    public void onReceiveInfo() {

    }

    /**
     * When the push payload says the code was scanned, shows the reward dialog with the coin
     * amount for the qrcode key. It then sets RESULT_OK so the calling screen can tell a reward
     * happened.
     */
    @Override
    public void onReceiveInfo(String content) {
        //二维码被扫描后显示获得金币提示
        if ("qrcodeScanned".equals(content)) {
            int qrcodeGold = ARUtil.getInstance().getRewardCoins(this,
                    "qrcode", 30);
            String titles = this.getString(R.string.acquire_coins,
                    qrcodeGold);
            new GatherGoldDialog(ShareAppActivity.this, titles).show();
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onReceiveMsg(String title, String content, String type) {

    }

    @Override
    public void onReceiveMsg(String title, String content, String type, String outId, String hasRead) {

    }

    @Override
    protected void onResume() {

        MobclickAgent.onResume(this);
        super.onResume();
        // On the first resume paused is still false, so only a return after onStop with no bitmap
        // yet triggers a new load.
        boolean wasPaused = paused;
        paused = false;
        if (wasPaused && qrBitmap == null) {
            loadQrCode();
        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }
}
