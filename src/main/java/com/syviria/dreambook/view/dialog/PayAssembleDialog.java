/*
 * A combined buy-and-activate dialog for a picture book, built on PayBaseDialog. newInstance packs
 * the pay type, price, balance, activation type, book and external-unlock flag, and onCreate
 * copies them into the inherited fields. onCreateView binds the price and balance texts, the
 * purchase and activate rows, and four task rows (sign-in, friend share, moments share, feedback).
 * It then makes this dialog their click listener and fills in the price and balance for the pay
 * type.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookInfo;

/**
 * 绘本组合购买与激活界面
 */
public class PayAssembleDialog extends PayBaseDialog implements View.OnClickListener {
    private RelativeLayout purchaseLayout2;
    private TextView priceView;


    public static PayAssembleDialog newInstance(BookInfo book, int payType, int payPrice, float remainMoney, int activationType, boolean fromDeblocking) {
        PayAssembleDialog payAssembleDialog = new PayAssembleDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("pay_type", payType);
        bundle.putInt("pay_price", payPrice);
        bundle.putFloat("remain_money", remainMoney);
        bundle.putInt("activationType", activationType);
        bundle.putSerializable("bookInfo", book);
        bundle.putBoolean("is_external_unlock", fromDeblocking);
        payAssembleDialog.setArguments(bundle);
        return payAssembleDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUserAndListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_mxb_mxz_assemble_buy_activate_layout, container, false);
        initViews(view);
        queryBalance();
        requestUserInfo();
        return view;
    }

    /**
     * Task views come in parallel sets per row: layout, earned count, title and status image. The
     * feedback row has no status image bound.
     */
    private void initViews(View view) {
        priceView = (TextView) view.findViewById(R.id.tv_price);
        balanceText = (TextView) view.findViewById(R.id.tv_remain_money);
        purchaseLayout2 = (RelativeLayout) view.findViewById(R.id.rl_purchase);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        purchaseLayout = (RelativeLayout) view.findViewById(R.id.rl_activate);
        actionText = (TextView) view.findViewById(R.id.tv_purchase_content);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        balanceHintText = (TextView) view.findViewById(R.id.no_enough_text);
        hintView = (View) view.findViewById(R.id.no_enough_layout);

        taskLayout10 =(LinearLayout) view.findViewById(R.id.ll_sign);
        taskLayout9 = (LinearLayout)view.findViewById(R.id.ll_friends_share);
        taskLayout7 = (LinearLayout)view.findViewById(R.id.ll_moments_share);
        taskLayout8 = (LinearLayout)view.findViewById(R.id.ll_feedback);

        earnText10 = (TextView) view.findViewById(R.id.tv_signin_count);
        earnText9 = (TextView) view.findViewById(R.id.tv_share_friend_count);
        earnText7 = (TextView) view.findViewById(R.id.tv_share_moments_count);
        earnText8 = (TextView) view.findViewById(R.id.tv_feedback_count);

        titleText10 = (TextView) view.findViewById(R.id.tv_signin);
        titleText9 = (TextView) view.findViewById(R.id.tv_share_friend);
        titleText7 = (TextView) view.findViewById(R.id.tv_share_moments);
        titleText8 = (TextView) view.findViewById(R.id.tv_feedback);

        statusImage10 = (ImageView) view.findViewById(R.id.iv_signin);
        statusImage9 = (ImageView) view.findViewById(R.id.iv_share_friend);
        statusImage7 = (ImageView) view.findViewById(R.id.iv_share_moments);

        // All four task rows, plus the two action rows set in queryBalance, report clicks to this
        // dialog.
        taskLayout10.setOnClickListener(this);
        taskLayout9.setOnClickListener(this);
        taskLayout7.setOnClickListener(this);
        taskLayout8.setOnClickListener(this);
        bindViews(view);
    }

    private void initUserAndListeners() {
        Bundle bundle = getArguments();
        payType = bundle.getInt("pay_type");
        // The price is stored as requiredAmount and the float balance as balance. The flag
        // defaults match PayActivateDialog: -1 for the activation type and true for external
        // unlock.
        requiredAmount = bundle.getInt("pay_price");
        balance = bundle.getFloat("remain_money");
        activateMode = bundle.getInt("activationType", -1);
        book = (BookInfo) bundle.getSerializable("bookInfo");
        fromDeblocking = bundle.getBoolean("is_external_unlock", true);
    }

    /**
     * Only attaches click listeners to the purchase and activate rows; nothing is queried.
     */
    private void queryBalance() {
        purchaseLayout2.setOnClickListener(this);
        purchaseLayout.setOnClickListener(this);
    }

    /**
     * Makes no network request: it refreshes the pay button and then fills the texts. Pay type 1
     * uses the mxb strings and 2 uses the mxz strings; any other value leaves the layout's texts
     * unchanged. The balance is truncated for display, so 12.7 shows as 12.
     */
    private void requestUserInfo() {
        updatePayButton();
        if (payType == 1) {
            priceView.setText(getString(R.string.mxb_count, requiredAmount));
            balanceText.setText(this.getString(R.string.current_remain_mxb, (int) balance));
        } else if (payType == 2) {
            priceView.setText(getString(R.string.mxz_count, requiredAmount));
            balanceText.setText(this.getString(R.string.current_remain_mxz, (int) balance));
        }
    }
}
