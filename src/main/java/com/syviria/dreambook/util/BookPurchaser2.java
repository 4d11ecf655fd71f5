/*
 * Decides how a book is bought or unlocked and drives the steps up to the unlock. The constructor
 * shows a loading dialog, reads the logged-in user id and stored device id and registers for login
 * events. requestPurchaseMode then fetches the book's purchase rules, and applyPurchaseMode turns
 * them into a PurchaseMode and a purchaseType string. Free, code and limited-free types unlock at
 * once. Types containing mxb or mxz first upload pending read coins, make sure a device id exists
 * and fetch the matching balance, then unlock when PurchaseHandler gets message 1. A paid purchase
 * without login shows a login prompt; after login, a purchase-cache sync calls onSuccess or
 * onFailure, which retry with the saved rules.
 */
package com.syviria.dreambook.util;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.LoginMiddleActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.PurchaseService;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.purchase.ActivateCodeMode;
import com.syviria.dreambook.util.purchase.AssembleActivateMxzMode;
import com.syviria.dreambook.util.purchase.AssembleMxbMode;
import com.syviria.dreambook.util.purchase.LimitFreeMode;
import com.syviria.dreambook.util.purchase.SingleMxbMode;
import com.syviria.dreambook.util.purchase.SingleMxzMode;
import com.syviria.dreambook.util.purchase.SpecialSaleActivateMode;
import com.syviria.dreambook.util.purchase.SpecialSaleActivateMxbMode;
import com.syviria.dreambook.util.purchase.SpecialSaleActivateMxzMode;
import com.syviria.dreambook.util.purchase.SpecialSaleMxbMode;
import com.syviria.dreambook.util.purchase.SpecialSaleMxzMode;
import com.syviria.dreambook.util.purchase.UnlockWithCheckMode;
import com.syviria.dreambook.view.dialog.PurchaseLoadingDialog;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Implements the login listener and the purchase-cache callback so that a login started from the
 * prompt can resume the same purchase.
 */
public class BookPurchaser2 implements EventRouter.LoginListener,
		PurchaseCache.Callback2 {

	/**
	 * Host screen for dialogs, toasts and database access; when null, nearly every method does
	 * nothing.
	 */
	private FragmentActivity activity;
	private PurchaseLoadingDialog loadingDialog;
	private Dialog dialog;
	private BookInfo bookInfo;
	private PurchaseHandler handler;
	private PurchaseMode purchaseMode;
	/**
	 * Decrypted rules from the last purchase-mode reply, kept so the purchase can be decided again
	 * after login.
	 */
	private JSONObject purchaseInfo;
	/**
	 * Passed unchanged to PurchaseMode.unlock.
	 */
	private boolean unlockAfterPurchase;
	/**
	 * Tag chosen together with purchaseMode; later steps only test whether it contains "mxb" or
	 * "mxz", so "special_mxb_code" also takes the balance path.
	 */
	private String purchaseType;
	private String userId;
	/**
	 * Device id stored for the user; when empty, verifySessionThenUnlock asks the server for a
	 * guid and saves it.
	 */
	private String sessionToken;

	/**
	 * Replaces the host screen; passing null turns later callbacks into no-ops because they check
	 * activity first.
	 */
	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * With a null book nothing is set, activity stays null and requestPurchaseMode does nothing.
	 * Otherwise the loading dialog appears at once, and the caller follows with
	 * requestPurchaseMode.
	 */
	public BookPurchaser2(FragmentActivity activity, BookInfo info,
			boolean unlockAfterPurchase) {
		if (info != null) {
			this.activity = activity;
			this.bookInfo = info;
			this.unlockAfterPurchase = unlockAfterPurchase;
			initPurchase();
		}
	}

	/**
	 * Static, so it holds no implicit reference to the purchaser; the SoftReference lets the
	 * purchaser be reclaimed while messages are pending, after which messages are dropped.
	 */
	private static class PurchaseHandler extends Handler {

		private SoftReference<BookPurchaser2> activityRef = null;

		public PurchaseHandler(BookPurchaser2 activity) {
			activityRef = new SoftReference<BookPurchaser2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activityRef.get() != null) {
				activityRef.get().handleResultMessage(msg);
			}
		}

	};

	// 0: request failed, 1: balance known, continue unlocking
	private void handleResultMessage(Message msg) {
		// Runs on the handler's looper, so results from the background thread and network
		// callbacks reach the UI and the unlock through here.
		if (activity != null) {
			switch (msg.what) {
			case 0:
				dismissLoading();
				Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dismissLoading();
				// purchaseMode already carries the balance type and amount set by checkMxbBalance
				// or checkMxzBalance.
				purchaseMode.unlock(bookInfo, activity, unlockAfterPurchase);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Reads payMoney, payActivationCode, activityId, activityType and both price types, using
	 * false or -1 when absent. activityId 0 means normal pricing by normalPriceType. Any other id
	 * is a sale keyed by activityType: type 0 uses discountPriceType, type 1 is limited-free, and
	 * type 2 uses normalPriceType with setSpecialSale(true). Price type 1 maps to mxb and 2 to
	 * mxz.
	 */
	private void applyPurchaseMode(JSONObject jsonObject) {
		if (activity != null) {
			try {
				boolean isPayMoneyPurchse = jsonObject.optBoolean("payMoney",
						false);
				boolean isPayActicationPurchase = jsonObject.optBoolean(
						"payActivationCode", false);
				int activityId = jsonObject.optInt("activityId", -1);
				int priceType = jsonObject.optInt("normalPriceType", -1);
				int activityType = jsonObject.optInt("activityType", -1);
				int priceType2 = jsonObject.optInt("discountPriceType", -1);
				
				// Login is checked before any mode is chosen, so a paid book with no login stops
				// here and the prompt takes over.
				if (isPayMoneyPurchse && !AppUtil.getInstance().isLoggedIn(activity)) {
					showLoginRequired();
					return;
				}
				// 判断购买类型
				if (activityId == 0) {
					if (isPayMoneyPurchse && isPayActicationPurchase) {
						if (priceType == 1) {
							purchaseType = "mxb_code";
							purchaseMode = new AssembleMxbMode();
						} else if (priceType == 2) {
							purchaseType = "mxz_code";
							purchaseMode = new AssembleActivateMxzMode();
						} else {
							// No mode is assigned on this or the other unmatched branches; the
							// toast also hides the loader.
							showRequestFailed();
						}
					} else if (isPayMoneyPurchse && !isPayActicationPurchase) {
						if (priceType == 1) {
							purchaseType = "mxb";
							purchaseMode = new SingleMxbMode();
						} else if (priceType == 2) {
							// Example: payMoney true, payActivationCode false, normalPriceType 2
							// and a book free by scan gives "mxz_code" with
							// AssembleActivateMxzMode, and activationType is rewritten to 1 before
							// parseJson reads it.
							if (bookInfo.isFreeByScan()) {
								purchaseType = "mxz_code";
								purchaseMode = new AssembleActivateMxzMode();
								jsonObject.remove("activationType");
								jsonObject.put("activationType", 1);
							} else {
								purchaseType = "mxz";
								purchaseMode = new SingleMxzMode();
							}
						} else {
							showRequestFailed();
						}
					} else if (!isPayMoneyPurchse
							&& !isPayActicationPurchase) {
						// Neither flag is set, so there is nothing to pay and UnlockWithCheckMode
						// unlocks without a balance step.
						purchaseType = "free";
						purchaseMode = new UnlockWithCheckMode();
					} else if (!isPayMoneyPurchse
							&& isPayActicationPurchase) {
						purchaseType = "code";
						purchaseMode = new ActivateCodeMode();
					} else {
						showRequestFailed();
					}
				} else {
					// Example: activityId 7, activityType 0, payMoney true, no code flag and
					// discountPriceType 1 gives "special_mxb" with SpecialSaleMxbMode.
					if (activityType == 1) {
						purchaseType = "limit_free";
						purchaseMode = new LimitFreeMode();
					} else if (activityType == 0) {
						if (isPayMoneyPurchse && isPayActicationPurchase) {
							if (priceType2 == 1) {
								purchaseType = "special_mxb_code";
								purchaseMode = new SpecialSaleActivateMxbMode();
							} else if (priceType2 == 2) {
								purchaseType = "special_mxz_code";
								purchaseMode = new SpecialSaleActivateMxzMode();
							} else {
								showRequestFailed();
							}
						} else if (isPayMoneyPurchse
								&& !isPayActicationPurchase) {
							if (priceType2 == 1) {
								purchaseType = "special_mxb";
								purchaseMode = new SpecialSaleMxbMode();
							} else if (priceType2 == 2) {
								purchaseType = "special_mxz";
								purchaseMode = new SpecialSaleMxzMode();
								// Same activationType rewrite as the normal mxz case, but the mode
								// stays SpecialSaleMxzMode.
								if (bookInfo.isFreeByScan()) {
									jsonObject.remove("activationType");
									jsonObject.put("activationType", 1);
								}
							} else {
								showRequestFailed();
							}
						} else if (!isPayMoneyPurchse
								&& isPayActicationPurchase) {
							purchaseType = "special_code";
							purchaseMode = new SpecialSaleActivateMode();
						} else {
							showRequestFailed();
						}
					} else if (activityType == 2) {
						// Type 2 has no branch for pay-money-only, so that combination falls to
						// the failure toast.
						if (isPayMoneyPurchse && isPayActicationPurchase) {
							if (priceType == 1) {
								purchaseType = "special_mxb_code";
								purchaseMode = new SpecialSaleActivateMxbMode();
								((SpecialSaleActivateMxbMode) purchaseMode)
										.setSpecialSale(true);
							} else if (priceType == 2) {
								purchaseType = "special_mxz_code";
								purchaseMode = new SpecialSaleActivateMxzMode();
								((SpecialSaleActivateMxzMode) purchaseMode)
										.setSpecialSale(true);
							} else {
								showRequestFailed();
							}
						} else if (!isPayMoneyPurchse
								&& isPayActicationPurchase) {
							purchaseType = "special_code";
							purchaseMode = new SpecialSaleActivateMode();
							((SpecialSaleActivateMode) purchaseMode)
									.setSpecialSale(true);
						} else {
							showRequestFailed();
						}
					} else {
						showRequestFailed();
					}
				}
				// parseJson runs after any activationType rewrite above. Both coin types take the
				// same next step; the balance type is chosen later in verifySessionThenUnlock.
				if (purchaseMode != null) {
					purchaseMode.parseJson(jsonObject);
					if (purchaseType.contains("mxb")) {
						grantReadCoinOrContinue();
					} else if (purchaseType.contains("mxz")) {
						grantReadCoinOrContinue();
					} else {
						// Non-coin types unlock at once, so the loader closes here rather than in
						// handleResultMessage.
						dismissLoading();
						purchaseMode.unlock(bookInfo, activity,
								unlockAfterPurchase);
					}
				}
			} catch (JSONException e) {

			}
		}
	}

	private void initPurchase() {
		if (activity != null) {
			loadingDialog = PurchaseLoadingDialog.newInstance();
			loadingDialog.show(activity.getSupportFragmentManager(),
					"PurchaseLoadingDialog");
			// The no-argument Handler binds to the looper of the thread running the constructor,
			// and result messages are handled there.
			handler = new PurchaseHandler(this);
			userId = String.valueOf(DatabaseHelper.getInstance(activity)
					.findLoginUserId());
			sessionToken = UserDeviceDao.getInstance().getDeviceId(activity,
					userId);
	
			// Stays registered until onLogined or onLoginFailed removes it.
			EventRouter.getInstance().setLoginListener(this);
		}
	}

	/**
	 * Uploads pending read coins before the balance is read. Example: a delta count of 3 queues a
	 * POST (Volley method 1) on a new thread. Only a reply without a header error resets the
	 * stored delta to 0 and continues; other replies send message 0. With no user, or a count of
	 * 0, the step is skipped.
	 */
	private void grantReadCoinOrContinue() {
		if (activity != null) {
			final User user = DatabaseHelper.getInstance(activity)
					.findLoginUser();
			if (user != null && user.getDeltaHotPointCount() > 0) {
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
	
							@Override
							public void onResponse(JSONObject response) {
								if (ResponseHeaderParser.hasError(response)) {
									if (handler != null) {
										handler.sendEmptyMessage(0);
									}
								} else {
									// The delta is cleared only after the server accepted it, so a
									// failed upload leaves it stored.
									HotPointDao.getInstance().saveDeltaHotPoint(
											activity, 0, user.getUserID());
									verifySessionThenUnlock();
								}
							}
	
						};
						com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
	
							@Override
							public void onErrorResponse(VolleyError arg0) {
								if (handler != null) {
									handler.sendEmptyMessage(0);
								}
							}
	
						};
	
						String url = URLS.BASIC_URL + "/core/my/coin/read/add";
						EncodedJsonRequest request = new EncodedJsonRequest(1, url,
								null, listener, errorListener);
						RequestQueueManager.getInstance().addRequest(request);
					}
				}).start();
			} else {
				verifySessionThenUnlock();
			}
		}
	}
	
	/**
	 * A stored device id is used as is. Otherwise a guid is requested with the argument "2" and
	 * the device info; the guid is used for the balance check and then saved for this user, so the
	 * next purchase skips the request.
	 */
	private void verifySessionThenUnlock() {
		if (activity != null) {
			if (!TextUtils.isEmpty(sessionToken)) {
				if (purchaseType.contains("mxb")) {
					checkMxbBalance();
				} else if (purchaseType.contains("mxz")) {
					checkMxzBalance();
				}
			} else {
				ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
	
					@Override
					public void onGuid(String guid) {
						sessionToken = guid;
						if (purchaseType.contains("mxb")) {
							checkMxbBalance();
						} else if (purchaseType.contains("mxz")) {
							checkMxzBalance();
						}
						// Saved after the balance request has started; that request already uses
						// the new value held in sessionToken.
						UserDeviceDao.getInstance().updateDeviceId(activity, userId,
								sessionToken);
					}
	
					@Override
					public void onError2(String error) {
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
				}, "2", AppUtil.getInstance()
						.getDeviceInfo());
			}
		}
	}
	
	/**
	 * Asks the purchase service for the mxb balance; type 1 and the float amount go into
	 * purchaseMode, and message 1 triggers the unlock on the handler thread.
	 */
	private void checkMxbBalance() {
		ServiceHub.getInstance().fetchBalance(new PurchaseService.MxbCallback() {
			
			@Override
			public void onBalance(float arg0) {
				purchaseMode.setRemainMoneyType(1);
				purchaseMode.setRemainMoneyPrice(arg0);
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}			
			}
			
		}, userId, sessionToken);
	}

	private void checkMxzBalance() {
		// Line breaks the Base64 encoder may insert are stripped, so the encrypted user id can be
		// appended to the URL as one piece.
		String userIDEncrypt = Base64.encode(
				CryptoUtil.encryptToBytes(userId, true)).replace("\r",
				"").replace("\n", "");

		String userInfoURL = URLS.GET_USER_INFO + userIDEncrypt;

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseHeaderParser.hasError(response)) {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				} else {
					// The reply body is encrypted. The decrypted JSON's userMXZ is read as an int
					// (0 if absent) and stored as balance type 2.
					String result = CryptoUtil.decrypt(response
							.optString("Body"));
					try {
						JSONObject userInfo = new JSONObject(result);
						purchaseMode.setRemainMoneyType(2);
						purchaseMode.setRemainMoneyPrice(userInfo
								.optInt("userMXZ"));
						if (handler != null) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
						e.printStackTrace();
					}
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}

		};
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
				userInfoURL, null, listener, errorListener);
		RequestQueueManager.getInstance().addRequest(request);
	}
	
	private void showRequestFailed() {
		if (activity != null) {
			Toast.makeText(activity,
					activity.getString(R.string.server_request_failed), Toast.LENGTH_SHORT)
					.show();
			dismissLoading();
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Non-cancellable, so the user must pick login or cancel. Login chooses the screen by this
	 * process's name, found by matching its pid against the running processes: one fixed name
	 * opens LoginActivity with a slide-up animation, and any other name or none opens
	 * LoginMiddleActivity. Cancel posts BusBookUnlocked with code 1.
	 */
	private void showLoginRequired() {
		if (activity != null) {
			dialog = DialogFactory
					.createCenteredDialogBuilder(activity)
					.content(R.string.must_login)
					.cancelable(false)
					.positiveText(R.string.confirm_message)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
	
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							// find the name of the current process
							int pid = android.os.Process.myPid();
							ActivityManager mActivityManager = (ActivityManager) activity
									.getSystemService(Context.ACTIVITY_SERVICE);
							String processName = null;
							for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
									.getRunningAppProcesses()) {
								if (appProcess.pid == pid) {
									processName = appProcess.processName;
									break;
								}
							}
							dismissLoading();
							if ("com.velrilor.motherbaby".equals(processName)) {
								Intent intent = new Intent(activity,
										LoginActivity.class);
								activity.startActivity(intent);
								activity.overridePendingTransition(
										R.anim.anim_login_up, 0);
							} else {
								Intent intent = new Intent(activity,
										LoginMiddleActivity.class);
								activity.startActivity(intent);
							}
							dialog.dismiss();
						}
					}).negativeText(R.string.cancel_message)
					.onNegative(new MaterialDialog.SingleButtonCallback() {
	
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							dismissLoading();
							AppBus.getInstance().post(
									new BusBookUnlocked(bookInfo, 1));
							dialog.dismiss();
						}
					}).build();
			dialog.show();
		}
	}

	/**
	 * Reloads the user id and device id for the new account, then syncs the purchase cache, which
	 * answers through onSuccess or onFailure. BusBookUnlocked with code 2 is posted at once,
	 * before that sync answers.
	 */
	@Override
	public void onLogined() {
		if (activity != null) {
			EventRouter.getInstance().removeLoginListener(this);
			userId = String.valueOf(DatabaseHelper.getInstance(activity)
					.findLoginUserId());
			sessionToken = UserDeviceDao.getInstance().getDeviceId(activity,
					userId);
			PurchaseCache.getInstance().syncFromServer(sessionToken, userId, true, this);
			AppBus.getInstance().post(
					new BusBookUnlocked(bookInfo, 2));
		}
	}
	
	@Override
	public void onLoginFailed() {
		// Unregisters without an activity check and reports code 1 for the book.
		EventRouter.getInstance().removeLoginListener(this);
		AppBus.getInstance().post(
				new BusBookUnlocked(bookInfo, 1));
	}

	/**
	 * An already activated book gets a toast and code 0. Otherwise the saved rules are applied
	 * again, now with a logged-in user, unless the host is MainManageActivity.
	 */
	@Override
	public void onSuccess() {
		if (activity != null) {
			if (BookActivationDao.getInstance().isBookActivated(
				activity, bookInfo.getGUID())) {
				Toast.makeText(AppUtils.getContext(),
					AppUtils.getContext().getString(R.string.book_purchased), Toast.LENGTH_SHORT)
					.show();
				AppBus.getInstance().post(
					new BusBookUnlocked(bookInfo, 0));
			} else if (!(activity instanceof MainManageActivity)) {
				applyPurchaseMode(purchaseInfo);
			}
		}
	}
	
	@Override
	public void onFailure() {
		// A failed sync still retries with the saved rules, with no host check; applyPurchaseMode
		// checks activity itself.
		applyPurchaseMode(purchaseInfo);
	}

	/**
	 * Fetches the purchase rules for the book's GUID, decrypts the Body field and passes the JSON
	 * to applyPurchaseMode. A header error, an unparsable body or a network error closes the
	 * loader, posts BusBookUnlocked with code 1 and shows the network toast.
	 */
	public void requestPurchaseMode() {
		if (activity != null) {
			com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (ResponseHeaderParser.hasError(response)) {
						dismissLoading();
						AppBus.getInstance().post(
								new BusBookUnlocked(bookInfo, 1));
						Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT)
								.show();
					} else {
						String result = CryptoUtil.decrypt(response.optString("Body"));
						try {
							JSONObject resultObj = new JSONObject(result);
							if (resultObj != null) {
								// Stored before use so onSuccess and onFailure can re-run the
								// decision after login.
								purchaseInfo = resultObj;
								applyPurchaseMode(resultObj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dismissLoading();
							AppBus.getInstance().post(
									new BusBookUnlocked(bookInfo, 1));
							Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}

			};

			Response.ErrorListener errListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("error");
					dismissLoading();
					AppBus.getInstance().post(
							new BusBookUnlocked(bookInfo, 1));
					Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
				}
			};

			EncodedJsonRequest request = new EncodedJsonRequest(
					Request.Method.GET, URLS.GET_BOOK_PURCHASE_MODE
							+ bookInfo.getGUID(), null, listener, errListener);
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

}
