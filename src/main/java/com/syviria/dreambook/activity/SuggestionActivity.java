/*
 * Runs a feedback form where the user types a suggestion and an optional contact, validates its
 * length, and posts it to the feedback endpoint; it also offers a contact phone dialog guarded by
 * the call permission, and a report dialog when a book type is passed in. onCreate calls
 * initViews, which calls initData to read the intent extras, and then attaches the length watcher.
 * A commit click validates the text, builds the final message on a worker thread and calls
 * submitFeedback. The response is routed through uiHandler, which the stopped flag from onStart
 * and onStop gates, to show the result and finish the screen.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.GravityEnum;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.view.dialog.EditInformDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks for the phone link, the commit area and the report view, with one shared 800 ms
 * debounce.
 */
public class SuggestionActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Last accepted text of the idea box: beforeTextChanged snapshots it so an oversized edit can
     * be reverted, and the commit path submits it.
     */
    private String content = "";
    private String bookName;
    private String bookGuid;
    private String cardType;
    /**
     * Page index from the intent, default 0; it is embedded in the message text and also sent
     * separately as pageIndex.
     */
    private int currentIndex = 0;
    /**
     * Re-entry guard: the watcher's own setText fires the watcher again, and while this is true
     * the snapshot is not overwritten and no second revert starts.
     */
    private boolean updatingText = false;
    /**
     * The single toast dialog opened by showMessage; it is dismissed before a replacement is shown
     * and in onDestroy.
     */
    private Dialog dialog = null;

    private final int minLength = 3;//最小填写字数
    private final int maxLength = 250;//最大填写字数

    /**
     * Message codes sent to uiHandler by the response listener.
     */
    private final int messageSuccess = 1;
    private final int messageFailure = 2;
    /**
     * Time of the last accepted click, in ms; ignored clicks do not update it.
     */
    private long lastClickTime = 0;

    /**
     * True between onStop and onStart; uiHandler drops any result message that arrives then, so a
     * success during that window neither toasts nor finishes.
     */
    private boolean stopped = false;

    private TextView commitButton;
    private ProgressBar loadingProgress;
    private TextView lengthText, feedbackMessage;
    private EditText contactEdit, ideaEdit;
    private RelativeLayout commitLayout;
    private View informView;
    private LinearLayout contactLayout;
    private LinearLayout  telLayout;
    private String bookType;

    /**
     * Logged-in user id from the database, set in initViews; sent as a string and used to look up
     * the device id.
     */
    private int userId = 0;
    private boolean showFeedBackView = false;

    //反馈页提示文字
    private final String tipHtml = "<font size=\"4\" color:\"#000000\">" +
            AppUtils.getResources().getString(R.string.tip_1) + "<font size=\"4\" color=\"#FF845D\">" +
            AppUtils.getResources().getString(R.string.tip_2) + "</font>，" +
            AppUtils.getResources().getString(R.string.tip_3) +
            "<font size=\"4\" color=\"#FF845D\">" + AppUtils.getResources().getString(R.string.tip_4) +
            "</font>" + AppUtils.getResources().getString(R.string.tip_5) +"</font>";

    private String readText(EditText view) {
        return view.getText().toString();
    }

    private void initViews() {
        // Loaded before the views are bound, so the id is ready before any click can submit.
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        commitButton = (TextView) findViewById(R.id.tv_commit_btn);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        contactEdit = (EditText) findViewById(R.id.et_contact_way);
        feedbackMessage = (TextView) findViewById(R.id.tv_feed_back_message);
        contactLayout = (LinearLayout) findViewById(R.id.ll_contact);//用户联系方式
        telLayout = (LinearLayout) findViewById(R.id.ll_detail_tel);//联系我们
        TextView contactTelView = (TextView) findViewById(R.id.tv_tel);
        ideaEdit = (EditText) findViewById(R.id.et_idea);
        lengthText = (TextView) findViewById(R.id.tv_text_length);
        commitLayout = (RelativeLayout) findViewById(R.id.iv_commit);
        informView = findViewById(R.id.tv_inform);
        // This activity handles all three clicks in onClick, switching on the view id.
        informView.setOnClickListener(this);
        commitLayout.setOnClickListener(this);
        contactTelView.setOnClickListener(this);

        //样式
        feedbackMessage.setText(Html.fromHtml(tipHtml));
        // Must run after every findViewById above, because initData changes the visibility and
        // hint of those views.
        initData();
    }

    /**
     * An empty or null message is ignored; otherwise any open dialog is closed first, so the field
     * only ever refers to the one on screen.
     */
    private void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            dismissDialog();
            dialog = AppUtil.getInstance().showToastDialog(this,message);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // Every extra is optional: the booleans and ints fall back to false and 0, and the strings
        // may be null, which the TextUtils checks below treat as empty.
        showFeedBackView = intent.getBooleanExtra("showFeedBackView", false);
        bookName = intent.getStringExtra("bookName");
        cardType = intent.getStringExtra("cardType");
        currentIndex = intent.getIntExtra("currentIndex", 0);
        bookGuid = intent.getStringExtra("bookGUID");
        bookType = intent.getStringExtra("bookType");
        // The report entry is shown only when a book type was passed.
        if (!TextUtils.isEmpty(bookType)) {
            informView.setVisibility(View.VISIBLE);
        }
        // Feedback mode shows the tip text and hides both the contact field and the contact-us
        // row.
        if (showFeedBackView){
            feedbackMessage.setVisibility(View.VISIBLE);
            ideaEdit.setHint(getString(R.string.your_suggestion));
            contactLayout.setVisibility(View.GONE);
            telLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps the idea text near maxLength and updates the counter label as the user types.
     */
    private void addTextWatcher() {

        ideaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Snapshot the text before each edit; this is skipped during a revert so the
                // snapshot still holds the last good text.
                if (!updatingText) {
                    content = charSequence.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // If an edit pushes the text past 251 characters, the snapshot is restored and the
                // cursor moved to the end; for example, pasting 10 characters into 250 gives 260,
                // so the box goes back to the 250 it had. A length of exactly 251 is kept and
                // flagged in afterTextChanged.
                if(charSequence.length() > 251) {
                    if(!updatingText) {
                        updatingText = true;
                        ideaEdit.setText(content);
                        ideaEdit.setSelection(ideaEdit.length());
                        updatingText = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Within the limit the text becomes the new snapshot and the counter reads
                // length/max; for example, 12 characters show "12/250".
                if (editable.length() <= maxLength) {
                    content = editable.toString();
                    if (TextUtils.isEmpty(content)) {
                        lengthText.setText("0/" + maxLength);
                    } else {
                        lengthText.setText(content.length() + "/" + maxLength);
                    }
                } else if(editable.length() == (maxLength + 1)){
                    lengthText.setText(getResources().getString(R.string.beyond) + "/" + maxLength);
                    SpannableStringBuilder errorText = new SpannableStringBuilder(lengthText.getText().toString());
                    errorText.setSpan(new ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lengthText.setText(errorText);
                }
            }
        });
    }

    private void dismissDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Hides the spinner, restores the label and makes the commit area clickable again; every
     * failure path and the response listener call it.
     */
    private void restoreCommitButton() {
        loadingProgress.setVisibility(View.GONE);
        commitButton.setText(getResources().getText(R.string.commit_message));
        commitLayout.setClickable(true);
    }

    /**
     * Shows the spinner and makes the commit area unclickable, so a second submit cannot start
     * while one is pending.
     */
    private void showCommitting() {
        loadingProgress.setVisibility(View.VISIBLE);
        commitButton.setText(getResources().getText(R.string.commit_message_now));
        commitLayout.setClickable(false);
    }


    /**
     * 反馈请求
     * **/
    public void submitFeedback(final String feedbackContent,final String contactWay,final String userId,final String deviceId,final String bookGuid,final int pageIndex){

        // Device model and OS release, such as "X1(12)" for model X1 on release 12.
        final String phoneSystemInfo = Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
        // A POST with a null body argument; the real payload comes from the getBody override
        // below.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.FEEDBACK,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A header-level error shows a failure toast directly; otherwise the encrypted
                // Body is decrypted, and only the exact string "1" counts as success. A null or
                // any other value goes to the failure message.
                if (ResponseHeaderParser.hasError(response)) {
                    restoreCommitButton();
                    Toast.makeText(SuggestionActivity.this, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                } else {
                    restoreCommitButton();
                    String res  = CryptoUtil.decrypt(response.optString("Body"));
                    if ("1".equals(res)){
                        uiHandler.sendEmptyMessage(messageSuccess);
                    } else {
                        uiHandler.sendEmptyMessage(messageFailure);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors are logged and the button restored, with no message to the
                // user.
                Logger.logVolleyError(error,URLS.FEEDBACK);
                restoreCommitButton();
            }
        }) {
            @Override
            public byte[] getBody() {
                // Collects the request fields; pageIndex is boxed as an Integer, and encodeBody
                // from EncodedJsonRequest turns the map into bytes.
                HashMap<String, Object> allParams = new HashMap<String, Object>();
                allParams.put("phoneType", "android");
                allParams.put("appVersion", "1.0.0");
                allParams.put("phoneSystemInfo", phoneSystemInfo);
                allParams.put("feedBackContent", feedbackContent);
                allParams.put("contactWay", contactWay);
                allParams.put("userId", userId);
                allParams.put("deviceId", deviceId);
                allParams.put("bookGuid", bookGuid);
                allParams.put("pageIndex", pageIndex);
                return encodeBody(allParams);
            }
        };
        // Queued from the worker thread started in onClick.
        RequestQueueManager.getInstance().addRequest(request);
    }


    /**
     * The no-arg Handler binds to the looper of the thread that constructs the activity, so result
     * messages are handled on the main thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if(!stopped){
                switch (msg.what) {
                    case messageSuccess:
                        restoreCommitButton();
                        ToastUtils.makeFeedbackToast(getResources().getString(R.string.str_feedback_success)).show();
                        // Finishes the screen 2000 ms after the success toast; the delay is posted
                        // on the idea box's view.
                        ideaEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                        break;
                    // The button was already restored in onResponse, so only the toast is needed
                    // here.
                    case messageFailure:
                        Toast.makeText(SuggestionActivity.this, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }

        };
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Debounce: with clicks at 1000 ms and 1500 ms the second is dropped (500 < 800), and
        // because it is not recorded, a click at 1900 ms passes (900 >= 800).
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        if (view!=null){
            switch (view.getId()){
                case R.id.tv_tel:
                    // A non-cancelable dialog that shows the contact number and calls it on the
                    // positive button.
                    DialogFactory.buildDefaultDialog(SuggestionActivity.this)
                            .getBuilder()
                            .cancelable(false)
                            .title(getResources().getString(R.string.contact_title))
                            .titleGravity(GravityEnum.CENTER)
                            .content(getResources().getString(R.string.contact_phone))
                            .positiveText(getResources().getString(R.string.detail))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // From Android M the call permission must be granted at
                                    // runtime; PermissionHelper requests it with code 1001, and
                                    // the result comes back through onRequestPermissionsResult to
                                    // permissionCallback.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        PermissionHelper.with(SuggestionActivity.this).requestCode(1001)
                                                .permissions(new String[]{Manifest.permission.CALL_PHONE}).check();
                                    }else{
                                        try {
                                            // Below M the permission is granted at install, so the
                                            // call starts at once; a missing dialer app is caught
                                            // and only logged.
                                            Intent call = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "400-555-0199"));
                                            startActivity(call);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).negativeText(getResources().getString(R.string.cancel_message))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                case R.id.iv_commit:
                    // The busy state is shown first, and each validation failure below restores it
                    // before showing its message.
                    showCommitting();
                    // Enforces 3 to 250 characters: for example, "ok" (2) gets the minimum message
                    // and 251 characters get the maximum message.
                    if (TextUtils.isEmpty(readText(ideaEdit)) || readText(ideaEdit).length() < minLength) {
                        restoreCommitButton();
                        showMessage(getString(R.string.min_size_length_message));
                    } else if (readText(ideaEdit).length() > maxLength) {
                        restoreCommitButton();
                        showMessage(getString(R.string.max_size_length_message));
                    } else {
                        // Without an active network no thread starts, and a network error dialog
                        // is shown instead.
                        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
                            // The snapshot is read on the main thread before the worker starts, so
                            // later typing does not change what is sent.
                            final String rawContent = content;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Newlines become "#n"; with bookName "Dreams" and index 5 the
                                    // text becomes "《Dreams》-5-text", or "《Dreams》-A-5-text" when
                                    // cardType is "A".
                                    String text = rawContent.replace("\n", "#n");
                                    if (!TextUtils.isEmpty(bookName)){
                                        if (TextUtils.isEmpty(cardType)){
                                            text = "《"+bookName+"》-"+currentIndex+"-"+text;
                                        }else{
                                            text = "《"+bookName+"》-"+cardType+"-"+currentIndex+"-"+text;
                                        }
                                    }
                                    // The device id lookup and the submit both run on this worker
                                    // thread, off the UI thread.
                                    String deviceId = UserDeviceDao.getInstance().getDeviceId(SuggestionActivity.this, String.valueOf(userId));
                                    submitFeedback(text, readText(contactEdit), String.valueOf(userId), deviceId,bookGuid,currentIndex);
                                }
                            }).start();
                        } else {
                            restoreCommitButton();
                            showMessage(getString(R.string.network_error));
                        }
                    }
                    break;
                case R.id.tv_inform:
                    // Opens the report dialog for the current book, keyed by bookGuid.
                    EditInformDialog dialog = EditInformDialog.newInstance(bookGuid);
                    dialog.show(getSupportFragmentManager(),"editInformDialog");
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and the watcher is attached only
        // after the views exist.
        setContentView(R.layout.activity_suggestion_layout);
        initViews();
        addTextWatcher();
    }

    @Override
    protected void onDestroy() {
        // Closes any open toast dialog so it does not outlive the activity's window.
        dismissDialog();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // Paired with MobclickAgent.onResume in onResume for session tracking.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Receives results forwarded by PermissionHelper; both handlers act only on request code 1001
     * from the phone dialog.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onGranted(int requestCode, List<String> permissions) {
            if (requestCode == 1001){
                // Posted to the UI thread so startActivity runs there whatever thread delivers the
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent call = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "400-555-0199"));
                            startActivity(call);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onDenied(int requestCode, final List<String> permissions) {
                if (requestCode == 1001){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The denial toast is always shown; the settings dialog below appears
                            // only when a rationale should be shown.
                            Toast.makeText(SuggestionActivity.this, R.string.str_allow_phone_permission, Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (PermissionHelper.shouldShowRationale(SuggestionActivity.this, permissions)) {
                        DialogFactory.buildDefaultDialog(SuggestionActivity.this)
                                .getBuilder()
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .title(R.string.title_dialog)
                                .titleColor(getResources().getColor(R.color.text_normal_color))
                                .content(R.string.message_permission_phone)
                                .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Opens this app's details page in system settings, where
                                        // the user can grant the permission by hand.
                                        Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(mIntent, 999);
                                        dialog.dismiss();
                                    }
                                }).negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to PermissionHelper, which decides between onGranted and onDenied
        // on permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Cleared before the super call, so results that arrive after the activity becomes visible
        // again are handled.
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Set on stop so that uiHandler ignores results while the activity is not visible.
        stopped = true;
        super.onStop();
    }
}
