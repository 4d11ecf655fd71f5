/*
 * An activity shown as a dialog that turns a share URL into a QR code image. onCreate reads the
 * URL from the "share_url" intent extra, finds the views, wires the close button and renders the
 * code. Closing finishes the activity without a transition animation.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;

public class FaceShareDialog extends AppCompatActivity implements View.OnClickListener {
    private ImageView qrCodeView;
    private ImageView closeView;
    private String shareUrl;

    private void readShareUrl() {
        Intent intent = getIntent();
        shareUrl = intent.getStringExtra("share_url");
    }

    private void initViews() {
        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
        closeView = (ImageView) findViewById(R.id.iv_close);
    }

    private void bindListeners() {
        closeView.setOnClickListener(this);
    }

    private void showQrCode() {
        Bitmap qrCode = AppUtil.getInstance().createQrCode(shareUrl);
        qrCodeView.setImageBitmap(qrCode);
    }

    /**
     * Time of the last accepted click, used by the 800 ms double-tap guard in onClick.
     */
    private long lastClickTime = 0l;

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the usual exit transition after finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_face_share_layout);
        readShareUrl();
        initViews();
        bindListeners();
        // Runs last because it needs both shareUrl and the image view set by the earlier steps.
        showQrCode();
    }

}
