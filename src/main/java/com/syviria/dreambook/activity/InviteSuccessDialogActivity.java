/*
 * Shows a dialog-styled invite result chosen by the intent's userType. Type 1 shows the award
 * layout and type 2 shows the waiting layout with the inviter's name; when awardType is 1, both
 * show the award amount. Any other userType finishes at once. Claiming coins sets RESULT_OK,
 * dispatches InviteState(1) through InviteManager and finishes. For type 1 this happens only after
 * a GatherGoldDialog and a 2 s delay. A back press dispatches the same state, and every finish
 * skips the exit animation.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.InviteManager;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;

public class InviteSuccessDialogActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout awardLayout;
    private Button inviteCoinButton;
    private LinearLayout waitForLayout;
    private TextView invitedText;
    private Button waitForCoinButton;
    private TextView inviteCoinText;
    private TextView waitForCoinText;
    private FrameLayout parentLayout;

    /**
     * Time of the last accepted click; taps within 800 ms of it are ignored, so coins can't be
     * claimed twice.
     */
    private long clickTime;
    private int userType;
    private int awardType;
    private int awardPrice;
    private String inviterName;

    private void readIntent() {
        Intent intent = getIntent();
        // A missing userType defaults to -1, which makes showByUserType finish; a missing
        // awardPrice shows as 0.
        userType = intent.getIntExtra("userType", -1);
        awardType = intent.getIntExtra("awardType", -1);
        awardPrice = intent.getIntExtra("awardPrice", 0);
        inviterName = intent.getStringExtra("inviterName");
    }

    private void bindViews() {
        awardLayout = (LinearLayout) findViewById(R.id.ll_invite_friend);
        inviteCoinButton = (Button) findViewById(R.id.btn_invite_get_coin);
        waitForLayout = (LinearLayout) findViewById(R.id.ll_wait_for);
        invitedText = (TextView) findViewById(R.id.tv_invited);
        waitForCoinButton = (Button) findViewById(R.id.btn_wait_for_get_coin);
        inviteCoinText = (TextView) findViewById(R.id.tv_invite_coin);
        waitForCoinText = (TextView) findViewById(R.id.tv_wait_for_coin);
        parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
    }

    private void setListeners() {
        inviteCoinButton.setOnClickListener(this);
        waitForCoinButton.setOnClickListener(this);
    }

    private void showByUserType() {
        if (userType == 1) {
            awardLayout.setVisibility(View.VISIBLE);
            waitForLayout.setVisibility(View.GONE);
            // The amount text is set only for awardType 1; otherwise the layout keeps its default
            // text.
            if (awardType == 1) {
                inviteCoinText.setText(getString(R.string.mxb_count,awardPrice));
            }
        } else if (userType == 2) {
            awardLayout.setVisibility(View.GONE);
            waitForLayout.setVisibility(View.VISIBLE);
            if (awardType == 1) {
                waitForCoinText.setText(getString(R.string.mxb_count,awardPrice));
            }
            invitedText.setText(getString(R.string.you_are_invited, inviterName));
        } else {
            awardLayout.setVisibility(View.GONE);
            waitForLayout.setVisibility(View.GONE);
            finish();
        }
    }

    private void acquireCoins() {
        setResult(RESULT_OK);
        if (userType == 2) {
            InviteManager.getInstance().dispatchInviteState(new InviteState(1));
            finish();
        } else {
            // Both layouts are hidden and the parent background cleared before the
            // GatherGoldDialog shows.
            awardLayout.setVisibility(View.GONE);
            waitForLayout.setVisibility(View.GONE);
            parentLayout.setBackgroundDrawable(null);
            new GatherGoldDialog(this, getString(R.string.acquire_coins, awardPrice)).show();
            // After 2000 ms it dispatches the state and finishes. The Handler posts on the thread
            // that created it, here the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InviteManager.getInstance().dispatchInviteState(new InviteState(1));
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Running after super.finish removes the exit animation for every path that calls finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity, and then the same InviteState(1) is dispatched as
        // on the claim paths, but without RESULT_OK.
        super.onBackPressed();
        InviteManager.getInstance().dispatchInviteState(new InviteState(1));
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - clickTime < 800) {
            return;
        }
        clickTime = System.currentTimeMillis();

        switch (v.getId()) {
            // Both buttons share one handler; acquireCoins branches on userType, not on which
            // button was tapped.
            case R.id.btn_invite_get_coin:
            case R.id.btn_wait_for_get_coin:
                acquireCoins();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_success_layout);
        readIntent();
        bindViews();
        setListeners();
        showByUserType();
    }

}
