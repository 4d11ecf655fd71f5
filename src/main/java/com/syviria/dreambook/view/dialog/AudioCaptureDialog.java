/*
 * Records an audio clip through the host BaseARActivity while this dialog shows a timer and
 * animations. onCreate shows a preparing animation, then after 1500 ms plays a chime and reveals
 * the recording panel, and 450 ms later starts recording unless the user already has. The
 * recording flag decides what the start/stop button does: a second press stops, passes the file
 * path to the activity's addCustomButton and closes. Cancel stops, deletes the file on a worker
 * thread and closes. Every recording call is skipped when the context is not a BaseARActivity.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.UIUtil;

/**
 * 音频采集对话框
 */
public class AudioCaptureDialog extends Dialog implements View.OnClickListener{
    private TextView titleView = null;
    private View prepareAnimation = null;
    private Button startStopButton = null;
    private View audioAnimation = null;
    private View redCircle = null;
    private Context context = null;
    private String recordingMessage = null;
    private String stopMessage = null;
    private String filePath = null;//存储文件名
    private boolean recording = false;
    private View audioLayout = null;//放置波形和启停按钮
    private Chronometer timer = null;//计时器
    /**
     * Time of the last accepted click; clicks within 1000 ms of it are dropped.
     */
    private long lastClickTime = 0;

    public AudioCaptureDialog(Context context, String filePathPrefix){
        super(context,R.style.AR_Operation_theme);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The path is prefix + current milliseconds + ".3gpp", e.g. prefix "rec_" at 12345 gives
        // rec_12345.3gpp; an empty or null prefix leaves filePath null, and startRecording then
        // does nothing.
        if(!TextUtils.isEmpty(filePathPrefix)) {
            filePath = filePathPrefix + System.currentTimeMillis() + ".3gpp";
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        recordingMessage = context.getString(R.string.audio_ongoing_message);
        stopMessage = context.getString(R.string.stop_record_audio);
        titleView = (TextView)findViewById(R.id.tv_title);
        startStopButton = (Button)findViewById(R.id.btn_start_stop);
        startStopButton.setOnClickListener(this);
        audioAnimation = findViewById(R.id.iv_audio_animation);
        redCircle = findViewById(R.id.iv_red_circle);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        audioLayout = findViewById(R.id.rl_audio);
        // Hidden until the delayed reveal in onCreate swaps it in for the preparing animation.
        audioLayout.setVisibility(View.GONE);
        timer = (Chronometer)findViewById(R.id.chronometer);
        prepareAnimation = findViewById(R.id.iv_audio_prepare_animation);
        UIUtil.getInstance().startAnimation(prepareAnimation);
    }

    /**
     * 启动录制
     */
    private boolean startRecording() {
        boolean success = false;
        // Needs both a path and a BaseARActivity host; otherwise it returns false without starting
        // the timer.
        if (!TextUtils.isEmpty(filePath)&& context instanceof BaseARActivity) {
            timer.setVisibility(View.VISIBLE);
            // The timer starts before the record call, so it keeps running even when
            // startUGCRecord returns false.
            timer.start();
            success = ((BaseARActivity) context).startUGCRecord(filePath);
        }
        return success;
    }

    /**
     * 停止录制
     */
    private boolean stopRecording(){
        boolean success = false;
        if(context instanceof BaseARActivity) {
            timer.stop();
            success = ((BaseARActivity)context).stopUGCRecord();
        }
        return success;
    }

    /**
     * 切换到录制状态
     */
    private void switchToRecordingState(){
        UIUtil.getInstance().startAnimation(redCircle);
        UIUtil.getInstance().startAnimation(audioAnimation);
        startRecording();
        // Set regardless of whether recording started, so the next start/stop press always takes
        // the stop path.
        recording = true;
        titleView.setText(recordingMessage);
        startStopButton.setText(stopMessage);
    }

    /**
     * 释放资源并消除对话框
     */
    private void releaseAndDismiss() {
        // Runs on both the stop and the cancel path, before the dialog is dismissed.
        if(context instanceof BaseARActivity){
            ((BaseARActivity)context).releaseUGCRecord();
        }
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 按钮单击事件处理
     * @param view 触发控件
     */
    @Override
    public void onClick(View view) {
        // The throttle check runs before the timestamp update, so only accepted clicks move
        // lastClickTime; a quick double tap cannot start and then at once stop the recording.
        if(view == null||(System.currentTimeMillis() - lastClickTime < 1000)){
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.btn_start_stop://启停录音
                if (recording) {
                    boolean success = stopRecording();//停止录制
                    //增加一个自定义按钮
                    if (success && context instanceof BaseARActivity) {
                        ((BaseARActivity)context).addCustomButton(filePath,2);
                    }
                    releaseAndDismiss();//关闭对话框
                } else {//启动录制
                    switchToRecordingState();
                }
                break;
            case R.id.btn_cancel://取消,则结束音频录制并删除录制文件
                // Stops even if recording never started; the return value is ignored because the
                // file is deleted anyway.
                stopRecording();
                // File deletion runs on a separate thread, so the dialog can close without waiting
                // for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFilePath(filePath);
                    }
                }).start();
                releaseAndDismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_capture_layout);
        initViews();
        // The nested delays give a 1500 ms preparing phase, then the chime and panel, then
        // auto-start about 1950 ms after onCreate.
        titleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the dialog was closed during the first delay, nothing is played or shown.
                if (!isShowing()) {
                    return;
                }
                if (context instanceof BaseARActivity) {
                    ((BaseARActivity) context).playAudio(R.raw.ding);
                }
                prepareAnimation.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                titleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the dialog closed or the user pressed start within the 450 ms
                        // gap, so this path never starts a second recording.
                        if (!isShowing() || recording) {
                            return;
                        }
                        switchToRecordingState();
                    }
                }, 450);
            }
        }, 1500);
    }
}
