/*
 * Builds the payment dialog for a special-sale book. It shows the current price, the original
 * price struck through, the balance, a balance-payment button, an activation-code button and four
 * task rows. newInstance writes eleven values into the arguments, and onCreate maps them onto
 * inherited fields: old_pay_type goes to requiredDeblockDays, old_pay_price to unlockStatusA,
 * is_pay_money to flagF, is_pay_activationCode to flagG, and activity_type to purchaseMode.
 * onCreateView finds the views, makes this dialog the listener of both buttons and the task rows,
 * and then decides which buttons and prices are visible. All display decisions read those argument
 * fields, so onCreate must run first.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
 * Description:特价惊喜活动支付Dialog
 */

public class PaySpecialSaleDialog extends PayBaseDialog implements View.OnClickListener {
    /**
     * Balance-payment button, distinct from the inherited purchaseLayout, which is used here for
     * the activation-code button.
     */
    private RelativeLayout purchaseLayout5;
    private TextView priceText;
    private ImageView payTypeIcon;
    /**
     * Original price; shown struck through or hidden, depending on purchaseMode and
     * requiredDeblockDays.
     */
    private TextView oldPriceText;

    /**
     * Description:PaySpecialSaleDialog对象,并传入参数
     */
    public static PaySpecialSaleDialog newInstance(BookInfo bookInfo, int payType, int oldPayType, int price, int oldPrice, float balance, int activationType,
                                                   boolean isPayMoney, boolean isPayActivationCode, boolean fromDeblocking, int actionType) {
        PaySpecialSaleDialog dialog = new PaySpecialSaleDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("pay_type", payType);
        bundle.putInt("old_pay_type", oldPayType);
        bundle.putInt("pay_price", price);
        bundle.putInt("old_pay_price", oldPrice);
        bundle.putFloat("remain_money", balance);
        bundle.putInt("activationType", activationType);
        bundle.putBoolean("is_pay_money", isPayMoney);
        bundle.putBoolean("is_pay_activationCode", isPayActivationCode);
        bundle.putSerializable("bookInfo", bookInfo);
        bundle.putBoolean("is_external_unlock",fromDeblocking);
        // The activity type decides later whether the original price is shown at all.
        bundle.putInt("activity_type",actionType);

        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Assigns every view used by queryBalance and requestUserInfo; running either one earlier
     * would dereference null.
     */
    private void initViews(View rootView) {
         /*初始化支付布局*/
        payTypeIcon = (ImageView) rootView.findViewById(R.id.iv_pay_type);

        priceText = (TextView) rootView.findViewById(R.id.tv_price);
        oldPriceText = (TextView) rootView.findViewById(R.id.tv_old_price);
        balanceText = (TextView) rootView.findViewById(R.id.tv_remain_money);
        purchaseLayout5 = (RelativeLayout) rootView.findViewById(R.id.rl_purchase);/*使用余额支付的按钮*/
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);

        /*使用激活码的按钮*/
        purchaseLayout = (RelativeLayout) rootView.findViewById(R.id.rl_activate);
        actionText = (TextView) rootView.findViewById(R.id.tv_purchase_content);

        /* 初始化任务布局 */
        balanceHintText = (TextView) rootView.findViewById(R.id.no_enough_text);
        hintView = rootView.findViewById(R.id.no_enough_layout);
        // Numeric suffixes group the task rows: 10 sign-in, 9 share to friends, 7 share to
        // moments, 8 feedback (which has no status image).
        taskLayout10 = (LinearLayout) rootView.findViewById(R.id.ll_sign);
        taskLayout9 = (LinearLayout) rootView.findViewById(R.id.ll_friends_share);
        taskLayout7 = (LinearLayout) rootView.findViewById(R.id.ll_moments_share);
        taskLayout8 = (LinearLayout) rootView.findViewById(R.id.ll_feedback);

        earnText10 = (TextView) rootView.findViewById(R.id.tv_signin_count);
        earnText9 = (TextView) rootView.findViewById(R.id.tv_share_friend_count);
        earnText7 = (TextView) rootView.findViewById(R.id.tv_share_moments_count);
        earnText8 = (TextView) rootView.findViewById(R.id.tv_feedback_count);

        titleText10 = (TextView) rootView.findViewById(R.id.tv_signin);
        titleText9 = (TextView) rootView.findViewById(R.id.tv_share_friend);
        titleText7 = (TextView) rootView.findViewById(R.id.tv_share_moments);
        titleText8 = (TextView) rootView.findViewById(R.id.tv_feedback);

        statusImage10 = (ImageView) rootView.findViewById(R.id.iv_signin);
        statusImage9 = (ImageView) rootView.findViewById(R.id.iv_share_friend);
        statusImage7 = (ImageView) rootView.findViewById(R.id.iv_share_moments);

        taskLayout10.setOnClickListener(this);
        taskLayout9.setOnClickListener(this);
        taskLayout7.setOnClickListener(this);
        taskLayout8.setOnClickListener(this);

        // Runs after all own lookups are done.
        bindViews(rootView);
    }

    private void initUserAndListeners() {
        Bundle bundle = getArguments();
        payType = bundle.getInt("pay_type");
        // The old pay type is kept in requiredDeblockDays and later picks the currency of the
        // struck original price.
        requiredDeblockDays = bundle.getInt("old_pay_type");
        requiredAmount = bundle.getInt("pay_price");
        // The original price is stored in unlockStatusA.
        unlockStatusA = bundle.getInt("old_pay_price");
        balance = bundle.getFloat("remain_money");
        // Defaults to -1 only when the key is absent; newInstance always writes it.
        activateMode = bundle.getInt("activationType", -1);
        // flagF means balance payment is allowed; flagG means activation-code payment is allowed.
        flagF = bundle.getBoolean("is_pay_money", false);
        flagG = bundle.getBoolean("is_pay_activationCode", false);
        fromDeblocking = bundle.getBoolean("is_external_unlock", true);
        book = (BookInfo) bundle.getSerializable("bookInfo");
        // Falls back to -1, which is neither 2 nor a value that hides the original price by
        // itself.
        purchaseMode = bundle.getInt("activity_type",-1);
    }

    /**
     * Both payment buttons route clicks to this dialog.
     */
    private void queryBalance() {
        purchaseLayout5.setOnClickListener(this);
        purchaseLayout.setOnClickListener(this);
    }

    /**
     * Description:设置是否可以使用激活码或者余额支付按钮
     */
    private void requestUserInfo() {
        // Runs before the button visibility is decided.
        updatePayButton();

        // Button table: both flags show both buttons. Money only shows just the balance button,
        // unless book.isFreeByScan() is true, in which case both are shown. Code only shows just
        // the activation button. With neither flag set, both keep the visibility the layout gives
        // them.
        if (flagF && flagG) {
            purchaseLayout5.setVisibility(View.VISIBLE);
            purchaseLayout.setVisibility(View.VISIBLE);
        } else if (flagF && !flagG) {
            // Reads book from the arguments; a null book here would throw.
            if(book.isFreeByScan()){
                purchaseLayout5.setVisibility(View.VISIBLE);
                purchaseLayout.setVisibility(View.VISIBLE);
            }else{
                purchaseLayout5.setVisibility(View.VISIBLE);
                purchaseLayout.setVisibility(View.GONE);
            }
        } else if (!flagF && flagG) {
            purchaseLayout5.setVisibility(View.GONE);
            purchaseLayout.setVisibility(View.VISIBLE);
        }

        // Pay types 1 and 2 set different icons and balance strings. The balance is truncated, so
        // 7.8 is shown as 7.
        if (payType == 1) {
            payTypeIcon.setImageResource(R.drawable.mxb_small);
            priceText.setText(getString(R.string.money_count, requiredAmount));
            balanceText.setText(getString(R.string.current_remain_mxb, (int) balance));
        } else if (payType == 2) {
            payTypeIcon.setImageResource(R.drawable.mxz);
            priceText.setText(getString(R.string.money_count, requiredAmount));
            balanceText.setText(getString(R.string.current_remain_mxz, (int) balance));
        }

        /*活动类型为2时不显示原价，否则原价带删除线显示*/
        if (purchaseMode == 2) {
            oldPriceText.setVisibility(View.GONE);
        } else if (requiredDeblockDays == 1) {
            String originalPrice = getString(R.string.mxb_gone, unlockStatusA);
            SpannableString sp = new SpannableString(originalPrice);
            sp.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            oldPriceText.setText(sp);
        } else if (requiredDeblockDays == 2) {
            String originalPrice = getString(R.string.mxz_gone, unlockStatusA);
            SpannableString sp = new SpannableString(originalPrice);
            sp.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            oldPriceText.setText(sp);
        } else {
            oldPriceText.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the fields that onCreateView reads.
        initUserAndListeners();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_special_price_layout, container, false);
        initViews(view);
        queryBalance();
        // Must follow queryBalance and initViews, since it changes the visibility of views found
        // there.
        requestUserInfo();
        return view;
    }
}
