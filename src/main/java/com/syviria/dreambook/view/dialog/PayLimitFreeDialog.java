/*
 * Builds the payment dialog for a limited-free book. newInstance packs the book, pay type, price,
 * activity type and external-unlock flag into the fragment arguments, and onCreate copies them
 * into inherited fields. onCreateView then inflates the layout, finds the views, makes this dialog
 * the click listener of the purchase row, and shows the price struck through for pay types 1 and
 * 2, hiding it for any other type. The arguments must be read in onCreate before onCreateView,
 * which uses payType and requiredAmount.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookInfo;

/**
 * Description:限免支付Dialog
 */

public class PayLimitFreeDialog extends PayBaseDialog implements View.OnClickListener {
    /**
     * Purchase row found in initViews; queryBalance sets this dialog as its click listener.
     */
    private RelativeLayout purchaseLayout3;
    private TextView priceText;
    /**
     * Description:生产限免支付Dialog的对象,并传入参数
     *
     * @param bookInfo      书籍的基本信息
     * @param payType       支付类型
     * @param price         需要支付的钱数
     * @param activityType  活动类型
     */
    public static PayLimitFreeDialog newInstance(BookInfo bookInfo, int payType, int price, int activityType, boolean fromDeblocking) {
        PayLimitFreeDialog dialog = new PayLimitFreeDialog();

        // Values go through the argument Bundle rather than fields, so they are still there when
        // the system re-creates the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("pay_type", payType);
        bundle.putInt("pay_price", price);
        bundle.putSerializable("bookInfo", bookInfo);
        bundle.putInt("activity_type", activityType);
        // Always written here, so the default of true in initUserAndListeners only applies when
        // the dialog is built without newInstance.
        bundle.putBoolean("is_external_unlock",fromDeblocking);

        dialog.setArguments(bundle);
        return dialog;
    }


    /**
     * Must run before queryBalance and requestUserInfo, which dereference purchaseLayout3 and
     * priceText and would throw if these were still null.
     */
    private void initViews(View rootView) {
        /*取得各种View*/
        priceText = (TextView) rootView.findViewById(R.id.tv_price);
        purchaseLayout3 = (RelativeLayout) rootView.findViewById(R.id.rl_purchase);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        bindViews(rootView);
    }



    /**
     * Copies the arguments back into inherited fields. It relies on the dialog having been made by
     * newInstance, because getArguments is null otherwise and the first getInt would throw.
     */
    private void initUserAndListeners() {
        Bundle bundle = getArguments();
        payType = bundle.getInt("pay_type");
        requiredAmount = bundle.getInt("pay_price");
        book = (BookInfo) bundle.getSerializable("bookInfo");
        purchaseMode = bundle.getInt("activity_type");
        fromDeblocking = bundle.getBoolean("is_external_unlock", true);
    }

    /**
     * Only attaches the click listener; no balance is read here.
     */
    private void queryBalance() {
        purchaseLayout3.setOnClickListener(this);
    }


    /**
     * Description:设置价格
     */
    private void requestUserInfo() {
        // Pay types 1 and 2 pick different format strings. For example, requiredAmount 30 with
        // type 1 is formatted through R.string.mxb_count and the whole string is struck through.
        if (payType == 1) {
            String price = getString(R.string.mxb_count, requiredAmount);
            SpannableString sp = new SpannableString(price);

            // The span runs from 0 to the full length, so every character of the price is crossed
            // out.
            sp.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            priceText.setText(sp);
        } else if (payType == 2) {
            String price = getString(R.string.mxz_count, requiredAmount);
            SpannableString sp = new SpannableString(price);

            sp.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            priceText.setText(sp);
        } else {
            // Any other pay type shows no price at all.
            priceText.setVisibility(View.GONE);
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
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_limit_free_layout, container, false);
        // The order matters: views are found first, then the listener is set, then the text is
        // filled.
        initViews(view);
        queryBalance();
        requestUserInfo();
        return view;
    }

}
