/*
 * Runs the first step of a password change, where the user types the current password. Pressing
 * next posts that password with the logged-in user id to the check URL. The response's encrypted
 * Body is decrypted, and its isExisted value makes the host show either a result dialog (value 1)
 * or an input-error alert. Only SettingActivity and BindPhoneSuccessActivity hosts get these
 * results, and the forgot-password link asks those same hosts for operate dialog 2. showLoading
 * and hideLoading lock and unlock the next button around the request.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdDialog extends ToolbarDialogFragment implements View.OnClickListener {


    /**
     * Set in onAttach, before views are built, and used both for resources and for casting to the
     * host activity.
     */
    private Context hostContext;
    private EditText passwordInput;
    private View deleteButton;
    private RelativeLayout nextStepButton;
    private TextView originalPwdLabel, forgetPasswordView;
    private ProgressBar progressBar;


    public static ChangePwdDialog newInstance() {
        ChangePwdDialog dialog = new ChangePwdDialog();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated with no parent and handed to addContent in initViews. The
        // returned view is the inherited contentView, not rootView. setupToolbar must run first
        // because initViews uses toolbar.
        View rootView = inflater.inflate(R.layout.dialog_change_password, null, false);
        setupToolbar(rootView);
        initViews(rootView);
        return contentView;
    }

    private void initViews(View v) {
        addContent(v);
        toolbar.setTitle(hostContext.getResources().getString(R.string.change_psw));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        passwordInput = (EditText) v.findViewById(R.id.et_input_psw);
        progressBar = (ProgressBar) v.findViewById(R.id.loading_progress);
        originalPwdLabel = (TextView) v.findViewById(R.id.tv_original_pwd);
        nextStepButton = (RelativeLayout) v.findViewById(R.id.btn_next_step);
        forgetPasswordView = (TextView) v.findViewById(R.id.tv_forget_password);
        // Under BindPhoneSuccessActivity the forgot-password link is hidden.
        if (hostContext instanceof BindPhoneSuccessActivity) {
            forgetPasswordView.setVisibility(View.GONE);
        }
        deleteButton = v.findViewById(R.id.btn_del);
        nextStepButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call has to come after it to keep
        // next disabled until text is entered.
        nextStepButton.setClickable(false);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text shows the delete button, brightens the label and makes next
                // clickable. Empty text reverses all three, including after the delete button
                // clears the field.
                if (!TextUtils.isEmpty(editable)) {
                    deleteButton.setVisibility(View.VISIBLE);
                    originalPwdLabel.setTextColor(hostContext.getResources().getColor(R.color.white_100));
                    nextStepButton.setClickable(true);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    originalPwdLabel.setTextColor(hostContext.getResources().getColor(R.color.white_7));
                    nextStepButton.setClickable(false);
                }
            }
        });
    }

    private void checkPassword() {
        // The JSON body argument is null because getBody below supplies the payload through
        // encodeBody.
        EncodedJsonRequest checkPwdRequest = new EncodedJsonRequest(Request.Method.POST, URLS.CHECK_PASSWORD, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // hideLoading runs on both branches, so the button unlocks whatever the
                        // server answers.
                        if (ResponseHeaderParser.hasError(response)) {
                            hideLoading();
                            Toast.makeText(hostContext, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            hideLoading();
                            // The Body field is decrypted first; it is only parsed as JSON after
                            // that.
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            try {
                                JSONObject result = new JSONObject(body);
                                // optInt gives 0 when the field is missing, so a missing isExisted
                                // takes the wrong-password branch.
                                int isExisted = result.optInt("isExisted");
                                if (1 == isExisted) {
                                    if (hostContext instanceof SettingActivity) {
                                        ((SettingActivity) hostContext).showResultDialog(ARUtil.getInstance().getLastLoginAccount(hostContext), "EmailAccount");
                                    } else if (hostContext instanceof BindPhoneSuccessActivity) {
                                        ((BindPhoneSuccessActivity) hostContext).showResultDialog(ARUtil.getInstance().getLastLoginAccount(hostContext), "EmailAccount");
                                    }
                                } else {
                                    if (hostContext instanceof SettingActivity) {
                                        ((SettingActivity) hostContext).showAlertDialog(hostContext.getResources().getString(R.string.input_psw_error));
                                    } else if (hostContext instanceof BindPhoneSuccessActivity) {
                                        ((BindPhoneSuccessActivity) hostContext).showAlertDialog(hostContext.getResources().getString(R.string.input_psw_error));
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure only logs the stack trace; the user sees no
                                // message.
                                hideLoading();
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are handled the same way as an error header: unlock and
                        // show the commit-failed toast.
                        hideLoading();
                        Toast.makeText(hostContext, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                        Logger.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                // Called when the request is serialized, so the user id and the password are read
                // at send time.
                DatabaseHelper helper = DatabaseHelper.getInstance(hostContext);
                int userID = helper.findLoginUserId();

                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("userID", userID);
                body.put("userPassword", passwordInput.getText().toString());
                return encodeBody(body);
            }
        };
        // Volley delivers both listeners on the main thread, where the view and Toast calls
        // belong.
        RequestQueueManager.getInstance().addRequest(checkPwdRequest);
    }

    private void goToStep2() {
        // Any other host gets nothing, and the forgot-password tap only unlocks the button.
        if (hostContext instanceof SettingActivity) {
            ((SettingActivity) hostContext).showOperateDialog(2);
        } else if (hostContext instanceof BindPhoneSuccessActivity) {
            ((BindPhoneSuccessActivity) hostContext).showOperateDialog(2);
        }
    }

    /**
     * originalPwdLabel serves as the button caption, switching between next_step and
     * next_step_now. setEnabled on the button blocks resubmission while a request is pending.
     */
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        originalPwdLabel.setText(hostContext.getResources().getText(R.string.next_step));
        originalPwdLabel.setClickable(true);
        nextStepButton.setEnabled(true);
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        originalPwdLabel.setText(hostContext.getResources().getText(R.string.next_step_now));
        originalPwdLabel.setClickable(false);
        nextStepButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_next_step:
                    // Locking comes before sending, so a second tap cannot queue a duplicate
                    // request.
                    showLoading();
                    checkPassword();
                    break;
                case R.id.tv_forget_password:
                    hideLoading();
                    goToStep2();
                    break;
                case R.id.btn_del:
                    // Clearing the text fires the watcher, which hides delete and makes next
                    // unclickable again.
                    passwordInput.setText("");
                    break;
            }
        }
    }
}
