/*
 * Shows the about screen: the version, the user agreement, app sharing, a service hotline and a
 * group number that can be copied. Taps go through onClick, which ignores any tap within 800 ms of
 * the last accepted one. It then opens the agreement in a web dialog, sends a user who is not
 * logged in to login before sharing, or shows a call dialog. From Android 6.0 on, the call needs
 * CALL_PHONE at runtime: PermissionHelper sends request 1001, onRequestPermissionsResult passes
 * the result on with permissionCallback, and that callback either places the call or reports the
 * denial and may offer the app settings page.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 关于4D本
 */
public class AboutActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Kept as a field because the copy handler reads the view's text when the menu item is chosen,
     * not when the listener is set up.
     */
    private TextView qqGroupView;
    /**
     * Time in ms of the last accepted click; it starts at 0, so the first click always passes the
     * 800 ms check.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_dreambook_layout);
        initViews();
    }

    private void initViews() {
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.current_version, "1.0.0"));
        // 查看用户协议
        findViewById(R.id.fl_user_protocol).setOnClickListener(this);
        // 分享4D本
        findViewById(R.id.fl_share_4d_book).setOnClickListener(this);
        // 服务热线
        findViewById(R.id.fl_service_hotline).setOnClickListener(this);
        // QQ群.
        qqGroupView = (TextView) findViewById(R.id.tv_qq_group);
        // A long press shows a one-item menu, and choosing that item copies the shown group text
        // to the clipboard as plain text. Returning false reports the long click as not consumed,
        // so the view's own long-click handling may still run.
        findViewById(R.id.fl_qq_group).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] seletionStr = {getResources().getString(R.string.copy_qq_group)};
                DialogFactory.buildDefaultDialog(AboutActivity.this)
                        .getBuilder()
                        .cancelable(true)
                        .canceledOnTouchOutside(true)
                        .items(seletionStr)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // 复制QQ群.
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", "" + qqGroupView.getText());
                                cm.setPrimaryClip(clip);
                                Toast.makeText(AboutActivity.this, getResources().getString(R.string.copy_successful), Toast.LENGTH_LONG).show();

                            }
                        })
                        .show();
                return false;
            }
        });
    }


    /**
     * Passes type 1 to LoginActivity and brings it in with anim_login_up; the 0 exit argument
     * gives this screen no exit animation.
     */
    public void openLogin() {
        Intent intent = new Intent(AboutActivity.this, LoginActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * 显示特定的网页,
     */
    public void showWebsite(Context context, String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            WebsiteViewDialog agreementDialog = new WebsiteViewDialog(context, url, title);
            agreementDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Ignored taps return before the timestamp is updated, so the window is measured from the
        // last accepted tap. For example, a tap at 10 300 ms after an accepted tap at 9 600 ms
        // (700 ms apart) is ignored. Math.abs also ignores taps if the clock moved back by less
        // than 800 ms.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.fl_user_protocol:
                showWebsite(this, URLS.AGREEMENT_WEBSITE, getResources().getString(R.string.user_protocol));
                break;
            case R.id.fl_share_4d_book:
                // 判读是否已经登录.
                if (!AppUtil.getInstance().isLoggedIn(this)) {
                    openLogin();
                    return;
                }
                ShareAppWordsActivity.start(this);
                break;
            case R.id.fl_service_hotline:
                // The dialog is not cancelable, so back press does not close it; only its buttons
                // act on it.
                DialogFactory.buildDefaultDialog(this)
                        .getBuilder()
                        .cancelable(false)
                        .title(getResources().getString(R.string.contact_title))
                        .titleGravity(GravityEnum.CENTER)
                        .content(getResources().getString(R.string.contact_phone))
                        .positiveText(getResources().getString(R.string.detail))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // From API 23 (Android 6.0) CALL_PHONE has to be granted at
                                // runtime, so the call is left to permissionCallback. On older
                                // versions the permission comes with the install, so the call is
                                // started directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PermissionHelper.with(AboutActivity.this)
                                            .requestCode(1001)
                                            .permissions(new String[]{
                                                    Manifest.permission.CALL_PHONE,
                                            })
                                            .send();
                                } else {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(""));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Reports the resume to the analytics agent before the superclass runs; onPause does the
        // same for pause.
        MobclickAgent.onResume(this);
        super.onResume();

    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Receives results forwarded by onRequestPermissionsResult. Only request code 1001, the
     * hotline call, is acted on, and any other code falls through to default.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onGranted(int requestCode, List<String> getPermissions) {
            switch (requestCode) {
                case 1001:
                    // The call is posted with runOnUiThread; if this already runs on the UI
                    // thread, the Runnable runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(""));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDenied(int requestCode, List<String> getPermissions) {
            switch (requestCode) {
                case 1001:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast appears on every denial, whether or not the settings
                            // dialog follows.
                            Toast.makeText(AboutActivity.this, R.string.str_allow_phone_permission, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The settings dialog is shown only when PermissionHelper.shouldShowRationale
                    // returns true for the denied permissions; otherwise the toast is the only
                    // response.
                    if (PermissionHelper.shouldShowRationale(AboutActivity.this, getPermissions)) {
                        DialogFactory.buildDefaultDialog(AboutActivity.this)
                                .getBuilder()
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .title(R.string.title_dialog)
                                .titleColor(AboutActivity.this.getResources().getColor(R.color.text_normal_color))
                                .content(R.string.message_permission_phone)
                                .positiveText(AboutActivity.this.getResources().getString(R.string.btn_dialog_yes_permission))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Opens this app's system details page, found by its
                                        // package name, with request code 999. onActivityResult
                                        // only calls super, so coming back from settings does not
                                        // retry the call.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(intent, 999);
                                        dialog.dismiss();
                                    }
                                })
                                .negativeText(AboutActivity.this.getResources().getString(R.string.btn_dialog_no_permission))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The superclass runs first; PermissionHelper then gets the raw result together with
     * permissionCallback so it can report the outcome of request 1001.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }
}
