/*
 * Builds the payment dialog for buying a single book. It shows the price, the user's remaining
 * balance, and four task rows (sign-in, share to friends, share to moments, feedback). newInstance
 * stores the book, pay type, price, float balance and external-unlock flag as arguments, and
 * onCreate copies them into inherited fields. onCreateView finds the views, points the purchase
 * row and every task row at this dialog's click handler, and then fills the icon and texts
 * according to the pay type. The arguments must be read before the view is built.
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
 * Description:单本购买支付Dialog
 */

public class PaySingleDialog extends PayBaseDialog implements View.OnClickListener {
    /**
     * Purchase row; queryBalance registers this dialog as its click listener.
     */
    private RelativeLayout purchaseLayout4;
    private TextView priceText;
    /**
     * Icon for the currency; set only for pay types 1 and 2.
     */
    private ImageView payTypeIcon;

    /**
     * Description:生产单本支付Dialog的对象,并传入参数
     *
     * @param bookInfo      书籍的基本信息
     * @param payType       支付类型
     * @param price         需要支付的钱数
     * @param balance       剩余的钱数
     * @return 单本支付dialog对象
     */
    public static PaySingleDialog newInstance(BookInfo bookInfo, int payType, int price, float balance, boolean fromDeblocking) {
        PaySingleDialog dialog = new PaySingleDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("pay_type", payType);
        bundle.putInt("pay_price", price);
        // The balance is kept as a float here and only truncated to int when shown.
        bundle.putFloat("remain_money", balance);
        bundle.putSerializable("bookInfo", bookInfo);
        bundle.putBoolean("is_external_unlock", fromDeblocking);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Fills this class's views and many inherited ones. The numeric suffixes group the rows: 10 is
     * sign-in, 9 is share to friends, 7 is share to moments, 8 is feedback.
     */
    private void initViews(View rootView) {

        payTypeIcon = (ImageView) rootView.findViewById(R.id.iv_pay_type);
        priceText = (TextView) rootView.findViewById(R.id.tv_price);
        balanceText = (TextView) rootView.findViewById(R.id.tv_remain_money);

        purchaseLayout4 = (RelativeLayout) rootView.findViewById(R.id.rl_purchase);
        actionText = (TextView) rootView.findViewById(R.id.tv_purchase_content);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);

        /*初始化任务布局*/
        balanceHintText = (TextView) rootView.findViewById(R.id.no_enough_text);
        hintView = rootView.findViewById(R.id.no_enough_layout);
        taskLayout10 = (LinearLayout) rootView.findViewById(R.id.ll_sign);
        taskLayout9 = (LinearLayout) rootView.findViewById(R.id.ll_friends_share);
        taskLayout7 = (LinearLayout) rootView.findViewById(R.id.ll_moments_share);
        taskLayout8 = (LinearLayout) rootView.findViewById(R.id.ll_feedback);  //吐槽

        earnText10 = (TextView) rootView.findViewById(R.id.tv_signin_count);
        earnText9 = (TextView) rootView.findViewById(R.id.tv_share_friend_count);
        earnText7 = (TextView) rootView.findViewById(R.id.tv_share_moments_count);
        earnText8 = (TextView) rootView.findViewById(R.id.tv_feedback_count);

        titleText10 = (TextView) rootView.findViewById(R.id.tv_signin);
        titleText9 = (TextView) rootView.findViewById(R.id.tv_share_friend);
        titleText7 = (TextView) rootView.findViewById(R.id.tv_share_moments);
        titleText8 = (TextView) rootView.findViewById(R.id.tv_feedback);

        // Only three status images are looked up; the feedback row (8) has none.
        statusImage10 = (ImageView) rootView.findViewById(R.id.iv_signin);
        statusImage9 = (ImageView) rootView.findViewById(R.id.iv_share_friend);
        statusImage7 = (ImageView) rootView.findViewById(R.id.iv_share_moments);

        // Every one of the four task rows sends its clicks to this dialog.
        taskLayout10.setOnClickListener(this);
        taskLayout9.setOnClickListener(this);
        taskLayout7.setOnClickListener(this);
        taskLayout8.setOnClickListener(this);
        // Called after this class's own lookups, once every field above is assigned.
        bindViews(rootView);
    }

    private void initUserAndListeners() {
        Bundle bundle = getArguments();
        payType = bundle.getInt("pay_type");
        requiredAmount = bundle.getInt("pay_price");
        // Missing key yields 0.0f from getFloat.
        balance = bundle.getFloat("remain_money");
        book = (BookInfo) bundle.getSerializable("bookInfo");
        fromDeblocking = bundle.getBoolean("is_external_unlock", true);
    }


    /**
     * Only registers the purchase-row listener.
     */
    private void queryBalance() {
        purchaseLayout4.setOnClickListener(this);

    }


    private void requestUserInfo() {

        // Runs for every pay type, before the type-specific icon and text below.
        updatePayButton();

        if (payType == 1) {
            payTypeIcon.setImageResource(R.drawable.mxb_small);
            // Casting to int drops the fraction, so a balance of 12.9 is shown as 12.
            balanceText.setText(getString(R.string.remain_coin, (int) balance));
            // Both pay types format the price with the same money_count string; only the icon and
            // the balance string differ.
            priceText.setText(getString(R.string.money_count, requiredAmount));
        } else if (payType == 2) {
            payTypeIcon.setImageResource(R.drawable.mxz);
            balanceText.setText(getString(R.string.remain_mxz, (int) balance));
            priceText.setText(getString(R.string.money_count, requiredAmount));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUserAndListeners();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the fragment adds it to the dialog.
        View view = inflater.inflate(R.layout.dialog_pay_single_layout, container, false);
        initViews(view);
        queryBalance();
        // Needs the views from initViews and the arguments read in onCreate.
        requestUserInfo();
        return view;
    }
}
