package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改昵称：显示当前昵称供编辑，确认后提交服务器，成功后写入本地用户并刷新个人信息页。
 * A nickname must be 2 to 24 characters and must not contain the reserved mascot name, as when
 * registering.
 */
public class NicknameDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String nickName;
    private EditText nicknameEdit;
    private View confirmButton;
    private long lastClickTime = 0;

    public NicknameDialog(Context context, String nickName) {
        super(context);
        this.context = context;
        this.nickName = nickName;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_nickname_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        if (!TextUtils.isEmpty(nickName)) {
            nicknameEdit.setText(nickName);
            nicknameEdit.setSelection(nicknameEdit.length());
        }
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.confirm:
                String name = nicknameEdit.getText().toString().trim();
                if (name.length() < 2 || name.length() > 24) {
                    Toast.makeText(context, R.string.nick_name_format_error, Toast.LENGTH_SHORT).show();
                } else if (name.contains(context.getString(R.string.xiao_meng_message))) {
                    Toast.makeText(context, R.string.nickname_not_use_xiaomeng, Toast.LENGTH_SHORT).show();
                } else if (name.equals(nickName)) {
                    dismiss();
                } else if (!AppUtil.getInstance().isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    changeNickname(name);
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The button stays disabled while the request runs, so a second tap cannot send it twice.
     */
    private void changeNickname(final String name) {
        confirmButton.setEnabled(false);
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/nickname", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        confirmButton.setEnabled(true);
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            String message = header != null && !TextUtils.isEmpty(header.getErrMsg())
                                    ? header.getErrMsg() : context.getString(R.string.str_commit_failed);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        } else {
                            DatabaseHelper.getInstance(context).updateLoginUserName(name);
                            if (context instanceof PersonalInfoActivity) {
                                ((PersonalInfoActivity) context).updateField(name);
                            }
                            Toast.makeText(context, R.string.revise_success, Toast.LENGTH_SHORT).show();
                            if (isShowing()) {
                                dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                confirmButton.setEnabled(true);
                Logger.logDebug("error");
                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId()));
                params.put("nickName", name);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
}
