package com.velrilor.motherbaby.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat SDK delivers the result of a payment to this class, which must keep this name in the
 * package's wxapi subpackage. Only a payment answer with ERR_OK counts as paid; cancelled, failed
 * or missing answers leave paySucceeded false. RechargeActivity reads the flag when it comes back
 * to the front and clears it.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static boolean paySucceeded = false;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            paySucceeded = resp.errCode == BaseResp.ErrCode.ERR_OK;
            Toast.makeText(this, paySucceeded ? R.string.recharge_success : R.string.recharge_fail,
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
