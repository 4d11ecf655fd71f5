/*
 * Checks whether the logged-in user has a pending invite award and shows a dialog when one exists.
 * start runs a thread for the city name and sends a GET for the region. That reply, or its
 * failure, triggers a POST with phone, region and device model. A decrypted Body with hasAward
 * true opens InviteSuccessDialogActivity, and hasAward false dispatches InviteState(2). Server,
 * parse and network errors dispatch InviteState(3) through the bus InviteManager singleton.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.dreambook.activity.InviteSuccessDialogActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请好友工具类
 */
public class InviteManager {

	/**
	 * 邀请成功时，需要弹出提示框
	 * @param userType 邀请者用户级别
	 * @param awardType 被邀请用户奖励方式
	 * @param awardPrice 被邀请用户奖励价格
	 * @param inviterName 邀请者名字
	 */
	private void showInviteDialog(final int userType,final int awardType,final int awardPrice,final String inviterName)
	{
		if(context != null)
		{
			Intent intent = new Intent(context,InviteSuccessDialogActivity.class);
			intent.putExtra("userType", userType);
			intent.putExtra("awardType", awardType);
			intent.putExtra("awardPrice", awardPrice);
			intent.putExtra("inviterName", inviterName);
			// Started for result with request code 9 so that MainManageActivity's onActivityResult
			// sees the dialog close. Other contexts start it plainly, in a new task when the
			// context is not an Activity.
			if(context instanceof MainManageActivity){
				((MainManageActivity)context).startActivityForResult(intent, 9);
			}else{
				if(!(context instanceof Activity)){
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
			// overridePendingTransition(0, 0) turns off the opening animation; it runs after
			// either branch whenever the context is an Activity.
			if(context instanceof Activity){
				((Activity)context).overridePendingTransition(0, 0);
			}
		}
	}
	
	private Context context;
	
	public InviteManager(Context context)
	{
		this.context = context;
	}

	private String location = "";
	
	private String region = "";
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		};
	};

	/**
	 * 发起邀请奖励请求
	 */
	private void requestInviteAward(final String region) {
		// The body is built in getBody, which Volley calls when it sends the request, so the phone
		// number is read from the database at send time.
		EncodedJsonRequest request = new EncodedJsonRequest(
				Request.Method.POST, URLS.INVITE_CHECK_MONEY, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (ResponseHeaderParser.hasError(response)) {
							com.syviria.dreambook.bus.InviteManager.getInstance().dispatchInviteState(
									new InviteState(3));
						}
						else {
							// Body goes through CryptoUtil.decrypt and the result is parsed as
							// JSON; text that does not parse lands in the JSONException branch and
							// dispatches state 3.
							String body = CryptoUtil.decrypt(response
									.optString("Body"));
							try {
								JSONObject jsonObject = new JSONObject(body);
								boolean hasAward = jsonObject.optBoolean(
										"hasAward", false);
								if (hasAward) {
									// 有邀请奖励
									int userType = jsonObject.optInt(
											"userType", -1);
									int awardType = jsonObject.optInt(
											"awardType", -1);
									int awardPrice = jsonObject
											.optInt("awardPrice");
									String inviterName = jsonObject
											.optString("inviterName");
									showInviteDialog(userType, awardType,
											awardPrice, inviterName);

								} else {
									com.syviria.dreambook.bus.InviteManager.getInstance().dispatchInviteState(
											new InviteState(2));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								com.syviria.dreambook.bus.InviteManager.getInstance().dispatchInviteState(
										new InviteState(3));
							}

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
						com.syviria.dreambook.bus.InviteManager.getInstance().dispatchInviteState(
								new InviteState(3));
					}
				}) {
			@Override
			public byte[] getBody() {
				// 组装所有参数
				HashMap<String, Object> requestObject = new HashMap<String, Object>();
				DatabaseHelper databaseHelper = DatabaseHelper
						.getInstance(context);
				requestObject.put("phone",
						databaseHelper.findLoginUserAccount());
				// region is the method parameter captured at call time; it shadows the field.
				requestObject.put("region", region);
				requestObject.put("model", android.os.Build.MODEL);
				return encodeBody(requestObject);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	private void fetchLocation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				location = IpCityFetcher.getInstance().fetchCityName();
			}
		}).start();
	}

	public void start() {
		this.fetchLocation();
		this.fetchRegion();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void fetchRegion() {

		StringRequest request = new StringRequest(Request.Method.GET,URLS.host("http://pv.sohu.com") + "/cityjson?ie=utf-8", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					try {
						// The +9 skips cname plus the four characters of a quote, colon, space and
						// quote, and the -3 drops a trailing quote, brace and semicolon. For a
						// reply ending in "cname": "XX省YY"}; this gives XX省YY, and the next line
						// keeps YY. Without 省, indexOf returns -1 and the whole name is kept. A
						// reply in another shape may throw here, and the catch then leaves region
						// unchanged, which is "" at first.
						String placeName = response.substring(
								response.indexOf("cname") + 9,
								response.length() - 3);
						region = placeName.substring(placeName.indexOf("省") + 1,
								placeName.length());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The award check is sent even when parsing failed, with whatever region is set.
				requestInviteAward(region);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestInviteAward(region);
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}
	
}
