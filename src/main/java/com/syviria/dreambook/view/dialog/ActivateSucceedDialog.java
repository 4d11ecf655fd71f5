/*
 * Shows a confirmation that cannot be cancelled, with two text lines built from string resources
 * around the picture-book name and the point count given to the constructor. The views are bound
 * and filled in onCreate, so the text is set when the dialog is first shown. The confirm button
 * closes it and, if the host context is a BaseARActivity, asks that activity to show a follow-up
 * message.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

/*
 * 激活成功对话框
 */
public class ActivateSucceedDialog extends Dialog implements
        View.OnClickListener {
    private Context context = null;
    private String name = null;// 绘本名称
    private int count = 0;// 点数

    public ActivateSucceedDialog(Context context, String name, int count) {
        super(context, R.style.Model_Dialog_Transparent);
        this.context = context;
        this.name = name;
        this.count = count;
        // Both the back key and outside taps are disabled, so the confirm button is the only way
        // to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        Button btn = (Button) findViewById(R.id.btn_confirm);
        btn.setOnClickListener(this);
        // Each line is prefix resource + value + suffix resource, e.g. count 5 gives asd_give1 +
        // "5" + asd_give2.
        textView1.setText(context.getString(R.string.asd_lock1) + name
                + context.getString(R.string.asd_lock2));
        textView2.setText(context.getString(R.string.asd_give1) + count
                + context.getString(R.string.asd_give2));
    }

    private void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View arg0) {
        if (arg0 == null)
            return;
        switch (arg0.getId()) {
            case R.id.btn_confirm:
                dismissIfShowing();
                // With any host that is not a BaseARActivity the dialog just closes and no
                // follow-up message is shown.
                if (context instanceof BaseARActivity) {
                    ((BaseARActivity) context).showToastDialog(context.getString(R.string.need_scan_activate_message), 2000L);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activitesucceed_layout);
        initViews();
    }

}
