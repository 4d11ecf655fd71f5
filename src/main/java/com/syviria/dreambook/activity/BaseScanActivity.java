/*
 * Shows a camera preview whose frames are decoded by a ZBar ImageScanner, and passes each decoded
 * symbol to onCodeScanned, which subclasses implement. UI work goes through ActivityHandler
 * messages: SCAN_ANIMATION_START runs the scan line and starts the tick thread, SCAN_READY
 * attaches the preview callback and starts autofocus, SCAN_STOP detaches it, and SCAN_RESULT
 * reports results or shows a not-found dialog. Autofocus loops through autoFocusCallback and
 * autoFocusRunnable about once a second while autoFocusEnabled is set. The camera opens 300 ms
 * after onCreate. onResume restarts scanning, onPause stops it, and onDestroy releases the camera
 * and scanner.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BeepPlayer;
import com.syviria.dreambook.util.CameraPreview;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.view.widget.ScannerView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public abstract class BaseScanActivity extends ToolbarActivity {
    static {
        // Loaded when the class loads, so it is in place before initScannerAndCamera creates the
        // ZBar ImageScanner.
        System.loadLibrary("iconv");
    }
    /**
     * Gate read by autoFocusRunnable. SCAN_READY sets it, while SCAN_STOP, releaseCamera and a
     * decoded frame clear it, which ends the one-second autofocus loop.
     */
    protected boolean autoFocusEnabled = true;
    /**
     * Main-thread Handler created in initScannerAndCamera. It is used for the delayed finish and
     * for reposting autoFocusRunnable.
     */
    private Handler handler;
    protected Camera camera;
    /**
     * Set when openCamera returns null. onResume, onPause and most of onDestroy then return early.
     */
    private boolean cameraFailed = false;
    private boolean paused = false;
    /**
     * Tracks whether the scan line animation is running. SCAN_ANIMATION_START uses it to avoid
     * restarting the animation, and SCAN_TICK uses it to choose between showing the line and
     * clearing it.
     */
    private boolean scanLineShown = false;
    /**
     * Volatile because TickThread reads it off the main thread while onDestroy clears it. Clearing
     * it also cancels the delayed camera open.
     */
    private volatile boolean active = true;
    protected ImageScanner imageScanner;
    private ActivityHandler activityHandler;
    private TickThread tickThread;
    protected BeepPlayer resumeHelper;
    protected ImageView scanLineView;//扫描条
    protected ScannerView scannerView;//扫描窗口
    protected TextView scanContentView;//扫描结果
    protected Button button;
    protected Dialog dialog;
    protected ImageView recognizeView;

    /**
     * 扫描消息类型
     */
    private static final class MsgId {
        static final int SCAN_READY = 1;
        static final int SCAN_STOP = 2;
        static final int SCAN_TICK = 3;
        static final int SCAN_RESULT = 4;
        static final int SCAN_ANIMATION_START = 5;
    }

    protected enum ScanType {
        TYPE_PREVIEW_TEST, TYPE_AUDIT, TYPE_PUBLISTH
    }

    /**
     * Sends SCAN_TICK every 2000 ms until active is cleared. The handler is copied into a local
     * first, so onDestroy setting the field to null between the check and the send cannot cause a
     * null dereference.
     */
    private class TickThread extends Thread {
        @Override
        public void run() {
            while (active) {
                ActivityHandler h = activityHandler;
                if (h != null) {
                    h.sendEmptyMessage(MsgId.SCAN_TICK);
                }
                SystemClock.sleep(2000);
            }
        }
    }

    /**
     * 以软引用持有Activity,避免内存泄漏
     */
    private static class ActivityHandler extends Handler {
        private SoftReference<Activity> activityRef = null;

        public ActivityHandler(Activity activity) {
            super();
            activityRef = new SoftReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                ((BaseScanActivity) activityRef.get()).handleScanMessage(msg);
            }
        }
    }

    /**
     * 处理二维码消息
     *
     * @param msg
     */
    private void handleScanMessage(Message msg) {
        switch (msg.what) {
            case MsgId.SCAN_TICK: {
                // A running scan line keeps both views visible. Otherwise a leftover animation is
                // cleared, for example after stopScanAnimation.
                if (scanLineShown) {
                    scannerView.setVisibility(View.VISIBLE);
                    scanLineView.setVisibility(View.VISIBLE);
                } else {
                    scanLineView.clearAnimation();
                }
                break;
            }
            case MsgId.SCAN_ANIMATION_START: {
                scannerView.setVisibility(View.VISIBLE);
                scanLineView.setVisibility(View.VISIBLE);
                // Starting the animation only when it is not already shown keeps a second start
                // message from restarting the line mid-sweep.
                if (!scanLineShown) {
                    scanLineView.startAnimation(AnimationUtils.loadAnimation(BaseScanActivity.this, R.anim.qr_scan));
                }
                scanLineShown = true;
                // Only one tick thread is created per activity, and later start messages reuse it.
                if (tickThread == null) {
                    tickThread = new TickThread();
                    tickThread.start();
                }
                break;
            }

            case MsgId.SCAN_RESULT: {
                // Hides the recognize animation and shows the content text again.
                setResultVisible(false);
                // arg1 holds the type given to sendScanResult. A value of zero, or a missing
                // scanner, counts as no code found and shows a dialog whose OK button restarts
                // scanning.
                if (msg.arg1 == 0 || imageScanner == null) {
                    closeDialog();
                    dialog =  DialogFactory.createDialogBuilder(BaseScanActivity.this)
                            .content(R.string.not_found_qr)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    restartScan();
                                    materialDialog.dismiss();
                                }
                            }).show();
                    dialog.show();
                } else {
                    // Rereads the scanner's last results and reports each symbol. An empty or null
                    // set gets the same not-found dialog.
                    SymbolSet syms = imageScanner.getResults();
                    if (null != syms && syms.size() != 0) {
                        for (Symbol sym : syms) {
                            onCodeScanned(sym.getType(), sym.getData());
                        }
                    } else {

                        closeDialog();
                        dialog =  DialogFactory.createDialogBuilder(this)
                                .content(R.string.not_found_qr)
                                .positiveText(R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        restartScan();
                                        materialDialog.dismiss();
                                    }
                                }).show();
                        dialog.show();
                    }
                }
                break;
            }

            /**
             * 延时循环调用聚焦接口
             */
            case MsgId.SCAN_READY: {
                // Reattaches the preview callback, which a decode or SCAN_STOP detached, and
                // starts an autofocus cycle. Camera exceptions are printed and ignored.
                if (camera != null && previewCallback != null) {
                    try {
                        camera.setPreviewCallback(previewCallback);
                        camera.autoFocus(autoFocusCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The flag is set even if the camera calls threw, so autoFocusRunnable still
                    // tries to focus on its later runs.
                    autoFocusEnabled = true;
                }
                break;
            }

            case MsgId.SCAN_STOP: {
                if (camera != null) {
                    // Clearing the flag here stops the autofocus loop the next time
                    // autoFocusRunnable runs.
                    autoFocusEnabled = false;
                    try {
                        camera.setPreviewCallback(null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * 安排自动聚焦消息
     *
     * @param delay
     */
    private void scheduleAutoFocus(long delay) {
        // Removing pending messages first leaves only one SCAN_READY queued. If restartScan runs
        // twice within 500 ms, focus starts once, 500 ms after the second call.
        if (activityHandler != null) {
            activityHandler.removeMessages(MsgId.SCAN_READY);
            activityHandler.sendEmptyMessageDelayed(MsgId.SCAN_READY, delay);
        }
    }

    /**
     * 处理扫描到的条码
     *
     * @param type 条码类型
     * @param data 数据
     */
    protected abstract boolean onCodeScanned(int type, String data);

    private void findViews() {
        scannerView = (ScannerView) findViewById(R.id.scanner_view);
        scanLineView = (ImageView) findViewById(R.id.iv_scan);
        scanContentView = (TextView) findViewById(R.id.tv_scan_content);
        recognizeView = (ImageView) findViewById(R.id.iv_recognize);
    }

    /**
     * 关闭当前对话框
     */
    protected void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The field is null afterwards even if no dialog existed, so calling this repeatedly is
        // harmless.
        dialog = null;
    }

    private void initScannerAndCamera() {
        handler = new Handler();

        imageScanner = new ImageScanner();
        // Symbol type 0 applies the setting to all symbologies. A density of 3 scans every third
        // column and row of each frame.
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);

        // The camera opens 300 ms later on the main thread. The active check skips the open if the
        // activity was destroyed during that wait.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!active) {
                    return;
                }
                camera = openCamera();
                if (camera == null) {
                    // 没有相机或相机被占用
                    cameraFailed = true;
                    AppUtil.getInstance().showToastResId(BaseScanActivity.this, R.string.camera_lanuch_failed);
                    // The toast stays on screen for 2000 ms before the activity finishes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);

                    return;
                }

                // CameraPreview gets both callbacks, so frames and focus events from the preview
                // feed the scanner and the autofocus loop.
                CameraPreview mPreview = new CameraPreview(BaseScanActivity.this, camera, previewCallback,
                        autoFocusCallback);
                FrameLayout preview = (FrameLayout) findViewById(R.id.fl_preview);
                preview.addView(mPreview);
            }
        }, 300);
    }

    private void initHandlerAndBeepPlayer() {
        activityHandler = new ActivityHandler(BaseScanActivity.this);
        resumeHelper = new BeepPlayer(this);
    }

    /**
     * A safe way to get an instance of the Camera object.
     *
     * @return Camera
     */
    private static Camera openCamera() {
        Camera c = null;
        try {
            // Camera.open() with no argument opens the first back-facing camera. It can return
            // null or throw, and both cases give null here.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        // The scanner is destroyed only inside this branch, that is, only when a camera was open.
        if (camera != null) {
            autoFocusEnabled = false;
            try {
                // The callback is detached before release, so no frame can reach the scanner after
                // it is destroyed below.
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
            if (imageScanner != null) {
                imageScanner.destroy();
            }
        }
    }

    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on each run, so clearing it breaks the loop without removing the
            // posted runnable.
            if (autoFocusEnabled) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // 延时循环调用聚焦接口
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // 封装二维码扫描结果
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Y800 tells ZBar to read the buffer as 8-bit grayscale. With the default NV21 preview
            // format, the first width*height bytes are the luminance plane, which is what ZBar
            // reads.
            Camera.Size size = camera.getParameters().getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            barcode.setCrop(0, 0, size.width, size.height);

            // scanImage returns the number of symbols found. A nonzero count stops autofocus and
            // detaches the callback, so no more frames are decoded until SCAN_READY reattaches it.
            int result = imageScanner.scanImage(barcode);
            if (result != 0) {
                autoFocusEnabled = false;
                BaseScanActivity.this.camera.setPreviewCallback(null);
                SymbolSet syms = imageScanner.getResults();
                for (Symbol sym : syms) {
                    String strData = sym.getData();
                    onCodeScanned(sym.getType(), strData);
                }
            }
        }
    };

    /**
     * 发送扫描结果
     */
    protected void sendScanResult(int type) {
        // The type goes in arg1, and handleScanMessage treats 0 as nothing found.
        if (activityHandler != null) {
            Message msg = Message.obtain();
            msg.what = MsgId.SCAN_RESULT;
            msg.arg1 = type;
            activityHandler.sendMessage(msg);
        }
    }

    /**
     * 发送扫描动画
     *
     * @param delay
     */
    protected void scheduleScanAnimation(long delay) {
        if (activityHandler != null) {
            activityHandler.removeMessages(MsgId.SCAN_ANIMATION_START);
            activityHandler.sendEmptyMessageDelayed(MsgId.SCAN_ANIMATION_START, delay);
        }
    }

    /**
     * 设置是否显示扫描结果
     *
     * @param visible
     */
    protected void setResultVisible(boolean visible) {
        // true swaps the content text for the animated recognize image. false reverses the swap
        // and stops the animation.
        if (visible) {
            scanContentView.setVisibility(View.GONE);
            recognizeView.setVisibility(View.VISIBLE);
            ARUtil.getInstance().startAnimation(recognizeView);
        } else {
            scanContentView.setVisibility(View.VISIBLE);
            recognizeView.setVisibility(View.GONE);
            ARUtil.getInstance().stopAnimation(recognizeView);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A translucent window format is set before the layout that will hold the camera preview.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_scan_layout);
        findViews();
        // Must run before initHandlerAndBeepPlayer. onResume needs resumeHelper, and the scan
        // messages need activityHandler.
        initScannerAndCamera();
        initHandlerAndBeepPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // When the camera failed to open, the activity is finishing, so resume and pause skip all
        // scan work, and destroy only ends the tick loop, removes the listener and releases the
        // beep player.
        if (cameraFailed) {
            return;
        }
        paused = false;
        // When MXRConstant.exist is set, the activity finishes. There is no return, so the scan
        // scheduling below still runs.
        if (MXRConstant.exist) {
            finish();
        }
        // restartScan schedules SCAN_ANIMATION_START again before the queue runs, so this
        // zero-delay message is removed and the animation starts after 500 ms.
        scheduleScanAnimation(0);
        // The beep player is prepared on each resume and released in onDestroy.
        resumeHelper.initPlayer();
        restartScan();
    }

    protected void restartScan() {
        // Autofocus and the scan animation both start 500 ms after the call.
        scheduleAutoFocus(500);
        scheduleScanAnimation(500);
    }

    protected void stopScan() {
        if (activityHandler != null) {
            // SCAN_STOP is queued rather than handled directly, so the callback is detached when
            // the handler gets its turn.
            activityHandler.sendEmptyMessage(MsgId.SCAN_STOP);
        }
    }

    protected void stopScanAnimation() {
        scanLineShown = false;
        // This dereferences activityHandler without a check, so it must run before onDestroy sets
        // it to null.
        activityHandler.removeMessages(MsgId.SCAN_READY);
        activityHandler.removeMessages(MsgId.SCAN_ANIMATION_START);
        scanLineView.clearAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (cameraFailed) {
            return;
        }
        paused = true;
        stopScan();
        stopScanAnimation();
        ((MainApplication) getApplicationContext()).setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing active ends TickThread within about 2000 ms and cancels a camera open that is
        // still pending.
        active = false;
        // The download listener is removed using this activity's toString() as its key.
        DownloadManager2.getInstance(this).removeDownloadListener(toString());
        resumeHelper.release();
        if (cameraFailed) {
            return;
        }
        closeDialog();
        releaseCamera();
        if (activityHandler != null) {
            // Dropping every pending message keeps focus and result handlers from running after
            // the camera is released. Setting the field to null also stops TickThread from
            // sending.
            activityHandler.removeCallbacksAndMessages(null);
            activityHandler = null;
        }
        ((MainApplication) getApplicationContext()).setEnabled(true);
    }
}
