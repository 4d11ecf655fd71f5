/*
 * Shows the result of a book check or shelf change: a title chosen by a type code and a content
 * text, both from the fragment arguments. The detail button marks a shared pending message read,
 * builds a message URL from the login data and device id, and opens the message screen; the later
 * button only closes. Arguments are read in onAttach and login data in initViews, so both are
 * ready before any click.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;

/**
 * Built on the framework android.app.DialogFragment, so it is shown with the platform fragment
 * manager.
 */
public class DIYCheckResultDialog extends DialogFragment implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private Button detailButton;
    private Button laterButton;
    private Context context;
    private String titleType;
    private String content;
    private String url;
    private int userId;
    private int appId;
    private String channelId;
    private DatabaseHelper accountManager;
    /**
     * Static, so it is shared by every instance and outlives each dialog.
     */
    private static Message pendingMessage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Arguments must be set before attaching, since the Bundle is used without a null check; a
        // missing key reads as null.
        Bundle bundle = getArguments();
        titleType = bundle.getString("titleType");
        content = bundle.getString("content");
        url = bundle.getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is dropped before the content view exists, and the background is made
        // transparent.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View rootView = inflater.inflate(R.layout.dialog_diy_check_result, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View root) {
        // The login user's id, account type and name are read once per view creation and later
        // encoded into the detail URL.
        accountManager = DatabaseHelper.getInstance(context);
        userId = accountManager.findLoginUserId();
        appId = accountManager.findLoginUserAccountType();
        channelId = accountManager.findLoginUserName();

        detailButton = (Button) root.findViewById(R.id.btn_look_detail);
        laterButton = (Button) root.findViewById(R.id.btn_look_after);
        titleView = (TextView) root.findViewById(R.id.tv_check_result_title);
        contentView = (TextView) root.findViewById(R.id.tv_check_result_content);

        detailButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        // Both the type code and the content must be non-empty, or the layout's own texts stay.
        // Codes "0" to "3" each pick a title; any other code leaves the title unchanged but still
        // sets the content.
        if (!TextUtils.isEmpty(titleType) && !TextUtils.isEmpty(content)) {
            if ("0".equals(titleType)) {
                titleView.setText(getString(R.string.check_pass_message));
            } else if ("1".equals(titleType)) {
                titleView.setText(getString(R.string.check_not_pass_message));
            } else if ("2".equals(titleType)) {
                titleView.setText(getString(R.string.book_up_shelf));
            } else if ("3".equals(titleType)) {
                titleView.setText(getString(R.string.book_down_shelf));
            }
            contentView.setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_look_detail:
                // A pending message, if any, is marked read in memory and in the database before
                // the detail page opens.
                if (pendingMessage != null) {
                    pendingMessage.setHasread(1);
                    accountManager.markMessageRead(pendingMessage);
                }

                Intent intent = new Intent(context, MessagePushContentActivity.class);
                // The raw url is combined with the user id, device UUID, account type and user
                // name before it is passed on.
                String messageUrl = ServiceHub.getInstance().encodeParams(url, userId, AppUtil.getInstance().getDeviceUuid(context), appId, channelId);
                intent.putExtra("MessageUrl", messageUrl);
                startActivity(intent);
                dismiss();
                break;
            case R.id.btn_look_after:
                dismiss();
                break;
        }
    }
}
