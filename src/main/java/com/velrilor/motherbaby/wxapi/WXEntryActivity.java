/*
 * Receives requests WeChat delivers through ShareSDK's handler activity: a get-message request
 * opens this app's launch activity, and a show-message request carrying an app-extend object
 * increments a shared count through AppUtil.
 */
package com.velrilor.motherbaby.wxapi;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.syviria.dreambook.util.AppUtil;

public class WXEntryActivity extends WechatHandlerActivity {

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}
	
	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			AppUtil.getInstance().incrementSharedCount(this);
		}
	}

}
