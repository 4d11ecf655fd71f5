/*
 * Builds an invite card showing the user's avatar, name, the words, the coin details and a QR code
 * of shareUrl, all taken from the intent and the login user record. WeChat and Moments share a
 * JPEG snapshot of the card at once. QZone first uploads that snapshot with ImageUploader, and
 * complete() then shares the uploaded image URL. onCreate reads the intent before filling views,
 * because fillData needs shareUrl and the texts, and binds click listeners last.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;
import com.swetake.util.Qrcode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ShareAppInviteActivity extends AppCompatActivity implements View.OnClickListener, ImageUploader.UploadListener {
    /**
     * One fixed file that every share overwrites with the latest snapshot of the card.
     */
    private static final String shareImagePath =
            MXRConstant.APP_ROOT_PATH + "ShareAppInvite.jpg";
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView wordsView;
    private ImageView qrcodeView;
    private ImageView wechatButton;
    private ImageView momentsButton;
    private ImageView qzoneButton;
    private TextView cancelView;
    private long lastClickTime;
    private ImageUploader screenshotUploader;
    private Bitmap qrBitmap;
    private Toolbar toolbar;
    private int statusBarHeight;
    private View lineView;
    private int toolbarHeight;
    private RelativeLayout loadingLayout;
    private TextView coinNumView;
    private TextView coinTypeView;
    private TextView getCoinView;
    private LinearLayout shareLayout;
    private String coinType;
    private String coinNum;
    private String explain;
    private String shareUrl;
    private String words;

    private void readIntent() {
        Intent intent = getIntent();
        words = intent.getStringExtra("words");
        shareUrl = intent.getStringExtra("shareUrl");
        coinType = intent.getStringExtra("coinType");
        coinNum = intent.getStringExtra("coinNum");
        explain = intent.getStringExtra("explain");
    }

    /**
     * Saves a fresh snapshot and shares it as a fixed download-app book record. Only QZone
     * receives shareUrl as the link. When called from complete(), that argument is the uploaded
     * screenshot URL rather than the shareUrl field.
     */
    private void shareToPlatform(Context context, String type, String shareUrl) {
        saveShareImage();
        EventTracker.getInstance(context).trackPressShareFromAbout();
        StoreBook storeBook = new StoreBook();
        storeBook.setCoverImagePath("about");
        storeBook.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        storeBook.setBookName("downloadapp");
        storeBook.setBookType("102");
        storeBook.setBookPress("1");
        storeBook.setSdkShareType(3);
        if (QZone.NAME.equals(type)) {
            ShareManager.getInstance().shareContent(context, storeBook,
                    shareImagePath, shareUrl, MXRConstant.SHARE_TITLE, type);
        } else {
            ShareManager.getInstance().shareContent(context, storeBook,
                    shareImagePath, "", MXRConstant.SHARE_TITLE, type);
        }
    }

    private void initViews() {
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        wordsView = (TextView) findViewById(R.id.tv_words);
        qrcodeView = (ImageView) findViewById(R.id.iv_qrcode);
        wechatButton = (ImageView) findViewById(R.id.iv_share_wechat);
        momentsButton = (ImageView) findViewById(R.id.iv_share_moments);
        qzoneButton = (ImageView) findViewById(R.id.iv_share_qzone);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lineView = findViewById(R.id.view_line);

        FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar
                .getLayoutParams();
        // Before the first layout pass getHeight() returns 0, so the dimension resource is used
        // instead.
        if (toolbar.getHeight() != 0) {
            toolbarHeight = toolbar.getHeight();
        } else {
            toolbarHeight = (int) getResources().getDimension(R.dimen.login_register_56);
        }

        // From Lollipop on, the toolbar is made taller by the status bar height and padded at the
        // top, and the divider is pushed down by the same amount. With a 24 px status bar and a 56
        // px toolbar, both the toolbar height and the line's top margin become 80 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarParams.height = statusBarHeight
                    + toolbarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            toolbarParams.height = toolbarHeight;
        }
        setSupportActionBar(toolbar);
        FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) lineView
                .getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lineParams.setMargins(0, statusBarHeight + toolbarHeight, 0, 0);
        } else {
            lineParams.setMargins(0, toolbarHeight, 0, 0);
        }
        lineView.setLayoutParams(lineParams);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        coinNumView = (TextView) findViewById(R.id.tv_coin_num);
        coinTypeView = (TextView) findViewById(R.id.tv_coin_type);
        getCoinView = (TextView) findViewById(R.id.tv_get_coin);
    }

    /**
     * Without a network it only shows a toast. Otherwise it creates and starts one uploader on
     * first use and reuses it later. For QZone it saves the snapshot and enqueues it under a
     * random 32-character uppercase hex name plus .jpg. The loading overlay stays up until
     * complete() hides it.
     */
    private void shareScreenshot(String type) {
        NetworkInfo netWorkInfo = ServiceHub.getInstance().getActiveNetwork(this);
        if (netWorkInfo == null) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            if (screenshotUploader == null) {
                screenshotUploader = new ImageUploader("screenshot");
                screenshotUploader.start();
                screenshotUploader.addListener(this);
            }
            if (QZone.NAME.equals(type)) {
                String fileName = UUID.randomUUID().toString().replace(
                        "-", "").toUpperCase() + ".jpg";
                saveShareImage();
                screenshotUploader.enqueue(shareImagePath, fileName);
            }
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void fillData() {
        String nickname = DatabaseHelper.getInstance(this).findLoginUserName();
        String avatarPath = DatabaseHelper.getInstance(this).findLoginUserImgPath();
        createQrCode(shareUrl);
        qrcodeView.setImageBitmap(qrBitmap);
        wordsView.setText(words);
        nameView.setText(nickname);
        coinTypeView.setText(coinType);
        coinNumView.setText(coinNum);
        getCoinView.setText(explain);
        Picasso.with(this).load(avatarPath)
                .placeholder(R.drawable.message_dreamer_default)
                .error(R.drawable.message_dreamer_default)
                .into(avatarView);
    }

    private void bindListeners() {
        wechatButton.setOnClickListener(this);
        momentsButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * Captures shareLayout through its drawing cache and writes it to shareImagePath as JPEG at
     * quality 100. The file is opened, and so truncated, before the cache is checked, so a null
     * cache leaves an empty file. I/O errors are only printed.
     */
    private void saveShareImage() {
        shareLayout.setDrawingCacheEnabled(true);
        shareLayout.buildDrawingCache();
        BufferedOutputStream bos = null;
        try {
            File file = new File(shareImagePath);
            bos = new BufferedOutputStream(
                    new FileOutputStream(file));

            Bitmap cacheBitmap = shareLayout.getDrawingCache();
            if (cacheBitmap != null) {

                cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same rendering as the app-share screen: version 7, 3-pixel modules with a 2-pixel offset on
     * a 140x140 bitmap, and content only for 1 to 119 gb2312 bytes. Otherwise the bitmap is left
     * blank.
     */
    public void createQrCode(String qrContent) {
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

    /**
     * The upload shows only the loading overlay, so progress is not displayed.
     */
    @Override
    public void progress(String key, double percent) {

    }

    /**
     * Always hides the loading overlay. Only a successful upload goes on to share, with the
     * returned name appended to the screenshot base URL.
     */
    @Override
    public void complete(String result, boolean success) {
        loadingLayout.setVisibility(View.GONE);
        if (success) {
            shareToPlatform(this, QZone.NAME,
                    MXRConstant.SCREENSHOT_IMAGE_URL + result);
        }
    }

    @Override
    public void onClick(View v) {
        // Requires more than 800 ms since the last accepted click; a tap exactly 800 ms later is
        // ignored.
        if (System.currentTimeMillis() - lastClickTime > 800) {
            lastClickTime = System.currentTimeMillis();
            switch (v.getId()) {
                case R.id.iv_share_wechat:
                    shareToPlatform(this, Wechat.NAME, "");
                    break;
                case R.id.iv_share_moments:
                    shareToPlatform(this, WechatMoments.NAME, "");
                    break;
                case R.id.iv_share_qzone:
                    shareScreenshot(QZone.NAME);
                    break;
                case R.id.tv_cancel:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_invite_layout);
        readIntent();
        initViews();
        fillData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // The uploader exists only after the first QZone share, hence the null check.
        if (screenshotUploader != null) {
            screenshotUploader.stop();
        }
        super.onDestroy();
    }
}
