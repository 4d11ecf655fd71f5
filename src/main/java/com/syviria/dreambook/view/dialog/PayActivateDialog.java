/*
 * An activation-only pay dialog built on PayBaseDialog. newInstance packs the book, activation
 * type and external-unlock flag into the arguments, and onCreate copies them into the inherited
 * fields. onCreateView inflates the layout, binds the activate row as purchaseLayout, runs the
 * base bindViews, and then registers this dialog as that row's click listener.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookInfo;

public class PayActivateDialog extends PayBaseDialog implements View.OnClickListener {


    public static PayActivateDialog newInstance(BookInfo book, int activationType, boolean fromDeblocking) {
        PayActivateDialog payActivationDialog = new PayActivateDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("activationType", activationType);
        bundle.putSerializable("bookInfo", book);
        bundle.putBoolean("is_external_unlock", fromDeblocking);
        payActivationDialog.setArguments(bundle);
        return payActivationDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUserAndListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_pay_activate_layout, container, false);
        initViews(view);
        queryBalance();
        return view;
    }

    private void initViews(View view) {
        purchaseLayout = (RelativeLayout) view.findViewById(R.id.rl_activate);
        bindViews(view);
    }

    private void initUserAndListeners() {
        Bundle bundle = getArguments();
        // A missing activation type reads as -1, and a missing external-unlock flag reads as true.
        activateMode = bundle.getInt("activationType", -1);
        book = (BookInfo) bundle.getSerializable("bookInfo");
        fromDeblocking = bundle.getBoolean("is_external_unlock", true);
    }

    /**
     * Only attaches this dialog as the activate row's click listener; no balance request is made.
     */
    private void queryBalance() {
        purchaseLayout.setOnClickListener(this);
    }
}
