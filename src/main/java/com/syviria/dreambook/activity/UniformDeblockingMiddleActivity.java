/*
 * A pass-through activity that opens UniformDeblockingActivity with is_external_unlock set to
 * false. It turns that activity's result into a sync command, then closes itself. RESULT_OK starts
 * sync and RESULT_CANCELED stops it.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.model.BookInfo;

/**
 * 统一解锁的中转页面
 * 以非外部解锁的方式打开UniformDeblockingActivity,
 * 根据返回结果开始或停止同步后关闭自身
 */
public class UniformDeblockingMiddleActivity extends Activity {

    //图书信息
    private BookInfo bookInfo;

    private void loadIntentData() {
        Intent intent = getIntent();
        bookInfo = (BookInfo) intent.getSerializableExtra("bookInfo");
    }

    private void openUnlockActivity() {
        Intent intent = new Intent(this, UniformDeblockingActivity.class);
        //传输图书信息
        intent.putExtra("bookInfo", bookInfo);
        //外部解锁,这里应该传一个false
        intent.putExtra("is_external_unlock", false);
        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Any other result code neither starts nor stops sync, but this activity still
                // finishes.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        //解锁成功,直接发起同步
                        EventRouter.getInstance().startSync();
                        break;
                    case Activity.RESULT_CANCELED:
                        EventRouter.getInstance().stopSync();
                        break;
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();
        // Nothing else is shown here; the unlock activity opens at once.
        openUnlockActivity();
    }
}
