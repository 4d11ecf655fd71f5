/*
 * Records reading, hot-spot, share, link and download events and saves each as an ActiveAndroid
 * row, tagged with the session ids that AppStorage holds. The single shared instance must first
 * get a Context through init, which sets up ActiveAndroid and the Volley queue and starts
 * background lookups of the IP address and the province and city. Timed events work in pairs. A
 * start method saves an open row whose end time is "0" and keeps its start time in fields; the
 * matching end method then closes that row, or inserts a finished row when it finds none. Download
 * rows are tied to a book guid through relevance rows that hold the latest download session id.
 */
package com.syviria.collection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.collection.queue.VolleyQueue;
import com.syviria.collection.util.IpLocator;
import com.syviria.collection.util.AppStorage;
import com.syviria.collection.model.BookDownloadEntity;
import com.syviria.collection.model.BookHotRead;
import com.syviria.collection.model.BookReadTime;
import com.syviria.collection.model.BookRelevanceEntity;
import com.syviria.collection.model.LinkEntity;
import com.syviria.collection.model.ShareEntity;
import com.syviria.collection.model.UGCHotSpot;

import java.util.List;
import java.util.UUID;

public class ReadingStatsTracker {

	private Context context;

	private String appId;
	private String account;
	private String appVersion;
	private String appChannel;
	private String deviceId;
	/**
	 * Stays 0 until setUserInfo supplies a value.
	 */
	private int userType = 0;
	private String province;
	private String city;
	private String country;
	/**
	 * Written by the background thread started in fetchIpAddress with no synchronization, so
	 * readers may see null until that thread finishes.
	 */
	private String ipAddress;
	private String networkType;
	private long appStartTime;
	private int platform;

	private String pageSessionId;

	/**
	 * hotId, hotStartTime and hotDesc are shared by both the hot-read pair and the UGC pair, so a
	 * second start call replaces the key the pending end call will search with.
	 */
	private String hotId;
	private long hotStartTime;
	/**
	 * Stays 0 until startReadTime runs; the end methods use 0 to skip inserting a finished row
	 * when nothing was started.
	 */
	private long readStartTime;
	private int pageNo;
	private String source;
	private String hotDesc;
	private static ReadingStatsTracker instance = null;

	private ReadingStatsTracker() {
	}

	/**
	 * Only the lazy creation is synchronized; the fields set later on the instance are not
	 * guarded.
	 */
	public static synchronized ReadingStatsTracker getInstance() {
		if (instance == null) {
			instance = new ReadingStatsTracker();
		}
		return instance;
	}

	/**
	 * The lookup runs off the calling thread, so init returns before ipAddress is known.
	 */
	private void fetchIpAddress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ipAddress = IpLocator.getInstance().fetchLocation();
			}
		}).start();
	}

	/**
	 * Stores the result in networkType as well as returning it, and needs context, so it can only
	 * run after init has set it. It returns early with the empty value when there is no
	 * ConnectivityManager or no available active network. Otherwise the WiFi state is checked
	 * first, then the mobile state.
	 */
	private String detectNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			networkType = "";
			return networkType;
		}

		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			networkType = "";
			return networkType;
		}

		State state = null;

		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			state = wifiInfo.getState();
			if (state != null && (state == State.CONNECTED || state == State.CONNECTING)) {
				networkType = "";
			}
		}

		// A connected mobile network overrides the value set above
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			state = mobileInfo.getState();
			String networkClass = mobileInfo.getSubtypeName();
			if (state != null && (state == State.CONNECTED || state == State.CONNECTING)) {
				// The subtype comes from the active network info, while the connected check above
				// uses the mobile network info. Subtypes are split into three fixed groups, and
				// anything else falls to a test of the mobile subtype name.
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_1xRTT: {
					networkType = "";
					break;
				}
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP: {
					networkType = "";
					break;
				}
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkType = "";
					break;
				default:
					if ("TD-SCDMA".equalsIgnoreCase(networkClass)
							|| "".equalsIgnoreCase(networkClass)) {
						networkType = "";
					} else {
						networkType = "";
					}
				}
			}
		}

		return networkType;
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				return;
			}
		}
	};

	/**
	 * Looks up the open hot-read row by the current read session id, hotId and formatted
	 * hotStartTime. When no row matches, a finished row with status 1 is inserted, unless
	 * readStartTime is still 0. For example, startHotRead at time t saves start=fmt(t), end "0",
	 * status 0; a later call at t2 finds that row and sets end=fmt(t2), status 1.
	 */
	public void recordHotReadEnd(int hotType) {
		long endTime = System.currentTimeMillis();
		List<BookHotRead> list = new Select().from(BookHotRead.class).where(
				"readSessionId=?", String.valueOf(AppStorage.getInstance().getReadSessionId(context)))
				.and("hotId=?", String.valueOf(hotId))
				.and("startTime=?", String.valueOf(AppStorage.getInstance().formatTime(hotStartTime)))
				.execute();
		if (list == null || list.isEmpty()) {
			if (readStartTime == 0) {
				return;
			}
			BookHotRead book = new BookHotRead(AppStorage.getInstance().getSessionId(context),
					AppStorage.getInstance().getReadSessionId(context), account, hotId,
					AppStorage.getInstance().formatTime(hotStartTime),
					AppStorage.getInstance().formatTime(endTime), 1, 2, source, hotType);
			book.save();
		} else {
			// The extra endTime='0' condition means a row that was already closed is left
			// unchanged if this method runs a second time.
			new Update(BookHotRead.class).set(
					"endTime=?,status='" + 1 + "'",
					String.valueOf(AppStorage.getInstance().formatTime(endTime))).where(
							"readSessionId=? and hotId=? and startTime=? and "
							+ "endTime='0'",
							String.valueOf(AppStorage.getInstance().getReadSessionId(context)),
							String.valueOf(hotId),
							String.valueOf(AppStorage.getInstance().formatTime(hotStartTime))).execute();
		}
	}

	public void recordShare(int shareType, int shareChannel, int status) {
		// UUID text is 36 characters with four dashes, so the id is 32 uppercase hex characters.
		String shareSessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

		ShareEntity shareEntity = new ShareEntity();
		shareEntity.setSessionId(AppStorage.getInstance().getSessionId(context));
		shareEntity.setShareSessionId(shareSessionId);
		shareEntity.setAccount(account);
		shareEntity.setShareTime(AppStorage.getInstance().formatTime(System.currentTimeMillis()));
		shareEntity.setShareType(shareType);
		shareEntity.setShareChannel(shareChannel);
		shareEntity.setStatus(status);
		shareEntity.save();
	}

	public void recordLink(int moduleEntityId, int moduleType, int actionType, int userId,
			String displayName, int linkType, String createTime) {
		LinkEntity bookLinkEntity = new LinkEntity();
		bookLinkEntity.setModuleEntityId(moduleEntityId);
		bookLinkEntity.setModuleType(moduleType);
		bookLinkEntity.setActionType(actionType);
		bookLinkEntity.setUserId(userId);
		bookLinkEntity.setLinkName(displayName);
		// Province and city stay null until the fetchProvinceCity response is parsed; the IP is
		// null if it is not yet fetched or is longer than 20 characters.
		bookLinkEntity.setProvince(getProvince());
		bookLinkEntity.setCity(getCity());
		bookLinkEntity.setIp(getIpAddress());
		bookLinkEntity.setLinkType(linkType);
		bookLinkEntity.setCreateTime(createTime);
		bookLinkEntity.save();
	}

	/**
	 * The context must be stored before ActiveAndroid and the queue use it, and the queue is
	 * initialised before fetchProvinceCity adds its request to it.
	 */
	public void init(Context context) {
		this.context = context;

		ActiveAndroid.initialize(context);
		VolleyQueue.getInstance().init(this.context);
		VolleyQueue.getInstance().start();

		recordStartTime();
		fetchIpAddress();
		fetchProvinceCity();
		detectNetworkType();

	}

	/**
	 * Matches on the pageNo and readStartTime saved by the last startReadTime. The source argument
	 * is only used when no open row exists and a finished one is inserted.
	 */
	public void recordReadTimeEnd(String source) {
		long endTime = System.currentTimeMillis();
		List<BookReadTime> list = new Select().from(BookReadTime.class).where(
				"readSessionId=?", String.valueOf(AppStorage.getInstance().getReadSessionId(context)))
				.and("pageNo=?", pageNo)
				.and("startTime=?", String.valueOf(AppStorage.getInstance().formatTime(readStartTime)))
				.execute();
		if (list == null || list.isEmpty()) {
			if (readStartTime == 0) {
				return;
			}
			BookReadTime book = new BookReadTime(AppStorage.getInstance().getSessionId(context),
					AppStorage.getInstance().getReadSessionId(context), source, account, pageNo,
					AppStorage.getInstance().formatTime(readStartTime),
					AppStorage.getInstance().formatTime(endTime), 1, 1);
			book.save();
		} else {
			new Update(BookReadTime.class).set(
					"endTime=?,status='" + 1 + "'",
					String.valueOf(AppStorage.getInstance().formatTime(endTime))).where(
							"readSessionId=? and pageNo=? and startTime=? and "
							+ "endTime='0'",
							String.valueOf(AppStorage.getInstance().getReadSessionId(context)),
							pageNo,
							String.valueOf(AppStorage.getInstance().formatTime(readStartTime))).execute();
		}
	}

	/**
	 * The hotId argument goes into the constructor slot that recordReadTimeEnd fills with its
	 * source argument.
	 */
	public void startReadTime(String hotId, int pageNo) {
		this.pageNo = pageNo;
		readStartTime = System.currentTimeMillis();
		BookReadTime book = new BookReadTime(AppStorage.getInstance().getSessionId(context),
				AppStorage.getInstance().getReadSessionId(context), hotId, account, pageNo,
				AppStorage.getInstance().formatTime(readStartTime), "0", 0, 1);
		book.save();
	}

	/**
	 * The relevance row is updated first, so the guid points at this new download session id
	 * before the download row is saved.
	 */
	public void recordDownload(String guid, int status, int sourceType) {
		String downloadSessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		recordRelevance(downloadSessionId, guid);
		BookDownloadEntity bookDownloadEntity = new BookDownloadEntity();
		bookDownloadEntity.setSessionId(AppStorage.getInstance().getSessionId(context));
		bookDownloadEntity.setGuid(guid);
		bookDownloadEntity.setDownloadSessionId(downloadSessionId);
		bookDownloadEntity.setAccount(account);
		bookDownloadEntity.setStatus(status);
		bookDownloadEntity.setSourceType(sourceType);
		bookDownloadEntity.save();
	}

	/**
	 * Inserts a relevance row when the guid has none; otherwise every relevance row for the guid
	 * is moved to the given id and the current session.
	 */
	public void recordRelevance(String downloadSessionId, String guid) {
		String currentDownloadSessionId = getDownloadSessionIdByGuid(guid);
		if (TextUtils.isEmpty(currentDownloadSessionId)) {
			BookRelevanceEntity relevance = new BookRelevanceEntity();
			relevance.setSessionId(AppStorage.getInstance().getSessionId(context));
			relevance.setDownloadSessionId(downloadSessionId);
			relevance.setGuid(guid);
			relevance.save();
		} else {
			updateRelevance(guid, downloadSessionId);
		}

	}

	/**
	 * The source is also kept in hotDesc, which recordUgcHotReadEnd writes into its rows.
	 */
	public void startHotRead(String hotId, String source, int hotType) {
		this.hotId = hotId;
		this.hotDesc = source;
		hotStartTime = System.currentTimeMillis();
		BookHotRead book = new BookHotRead(AppStorage.getInstance().getSessionId(context),
				AppStorage.getInstance().getReadSessionId(context), account, hotId,
				AppStorage.getInstance().formatTime(hotStartTime), "0", 0, 2, source, hotType);
		book.save();

	}

	/**
	 * Same steps as recordDownload, but the session id, download session id and account come from
	 * the caller instead of the current session and the stored account.
	 */
	public void recordDownloadWithSession(String sessionId, String downloadSessionId, String guid,
			String account,
			int status,
			int sourceType) {
		recordRelevance(downloadSessionId, guid);
		BookDownloadEntity bookDownloadEntity = new BookDownloadEntity();
		bookDownloadEntity.setSessionId(sessionId);
		bookDownloadEntity.setGuid(guid);
		bookDownloadEntity.setDownloadSessionId(downloadSessionId);
		bookDownloadEntity.setAccount(account);
		bookDownloadEntity.setStatus(status);
		bookDownloadEntity.setSourceType(sourceType);
		bookDownloadEntity.save();
	}

	public void recordShareWithSession(String sessionId, String shareSessionId, String account,
			String shareTime,
			int shareType,
			int shareChannel, int status) {
		ShareEntity shareEntity = new ShareEntity();
		shareEntity.setSessionId(sessionId);
		shareEntity.setShareSessionId(shareSessionId);
		shareEntity.setAccount(account);
		shareEntity.setShareTime(shareTime);
		shareEntity.setShareType(shareType);
		shareEntity.setShareChannel(shareChannel);
		shareEntity.setStatus(status);
		shareEntity.save();
	}

	/**
	 * Every later record reads account from here, so rows saved before this call carry a null
	 * account.
	 */
	public void setUserInfo(String appId, String account, String appVersion, String appChannel,
			String deviceId, int userType, int platform) {
		this.appId = appId;
		this.account = account;
		this.appVersion = appVersion;
		this.appChannel = appChannel;
		this.deviceId = deviceId;
		this.userType = userType;
		this.platform = platform;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns the download session id of the last row in query order, or null when the guid has no
	 * relevance row.
	 */
	public String getDownloadSessionIdByGuid(String guid) {
		String downloadSessionId = null;
		List<BookRelevanceEntity> list = new Select().from(BookRelevanceEntity.class).where(
				"guid=?", String.valueOf(guid)).execute();
		if (list.size() == 0 || list == null) {
			return downloadSessionId;
		} else {
			downloadSessionId = list.get(list.size() - 1).getDownloadSessionId();
		}
		return downloadSessionId;
	}

	/**
	 * Same close-or-insert pattern as recordHotReadEnd, applied to UGCHotSpot rows, with hotDesc
	 * from the last start call.
	 */
	public void recordUgcHotReadEnd(int hotSpotType) {
		long endTime = System.currentTimeMillis();
		List<UGCHotSpot> list = new Select().from(UGCHotSpot.class).where(
				"readSessionId=?", String.valueOf(AppStorage.getInstance().getReadSessionId(context)))
				.and("hotId=?", String.valueOf(hotId))
				.and("startTime=?", String.valueOf(AppStorage.getInstance().formatTime(hotStartTime)))
				.execute();
		if (list == null || list.isEmpty()) {
			if (readStartTime == 0) {
				return;
			}
			UGCHotSpot hotSpot = new UGCHotSpot(AppStorage.getInstance().getSessionId(context),
					AppStorage.getInstance().getReadSessionId(context),
					account, hotId,
					AppStorage.getInstance().formatTime(hotStartTime),
					AppStorage.getInstance().formatTime(endTime), 1, 2, hotSpotType, hotDesc);
			hotSpot.save();
		} else {
			new Update(UGCHotSpot.class).set("endTime=?,status='" + 1 + "'",
					String.valueOf(AppStorage.getInstance().formatTime(endTime))).where(
							"readSessionId=? and hotId=? and startTime=? and "
							+ "endTime='0'",
							String.valueOf(AppStorage.getInstance().getReadSessionId(context)),
							String.valueOf(hotId),
							String.valueOf(AppStorage.getInstance().formatTime(hotStartTime))).execute();
		}
	}

	/**
	 * With no relevance row for the guid, this falls back to recordDownload, which creates both
	 * rows. Otherwise it rewrites status, account and the current session on download rows that
	 * match the guid and that download id.
	 */
	public void updateDownload(String guid, int status, int sourceType) {
		String downloadSessionId = getDownloadSessionIdByGuid(guid);
		if (TextUtils.isEmpty(downloadSessionId)) {
			recordDownload(guid, status, sourceType);
		} else {
			new Update(BookDownloadEntity.class).set(
					"status=?,account=?," + "sessionId=?",
					status, String.valueOf(account),
					String.valueOf(AppStorage.getInstance().getSessionId(context))).where(
									"guid=? and downloadSessionId=?",
									String.valueOf(guid), downloadSessionId).execute();
		}
	}

	public void updateRelevance(String guid, String downloadSessionId) {
		new Update(BookRelevanceEntity.class).set(
				"downloadSessionId=?," + " sessionId =?",
				String.valueOf(downloadSessionId),
				String.valueOf(AppStorage.getInstance().getSessionId(context))).where(
								"guid=?", String.valueOf(guid)).execute();
	}

	/**
	 * Takes source before hotId, the reverse of startHotRead.
	 */
	public void startUgcHotRead(String source, String hotId, int hotSpotType) {
		this.hotDesc = source;
		hotStartTime = System.currentTimeMillis();
		this.hotId = hotId;
		hotStartTime = System.currentTimeMillis();
		UGCHotSpot hotSpot = new UGCHotSpot(AppStorage.getInstance().getSessionId(context),
				AppStorage.getInstance().getReadSessionId(context),
				account, hotId,
				AppStorage.getInstance().formatTime(hotStartTime),
				"0", 0, 2, hotSpotType, source);
		hotSpot.save();
	}

	public void dispose() {
		// Only ActiveAndroid is shut down here; the Volley queue started in init is not stopped.
		ActiveAndroid.dispose();
	}

	/**
	 * Record methods read the session id from AppStorage on each call, so rows saved after this
	 * carry the new id.
	 */
	public void refreshSessionId() {
		String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		AppStorage.getInstance().setSessionId(context, sessionId);
	}

	public String getSessionId() {
		return AppStorage.getInstance().getSessionId(context);
	}

	/**
	 * The read session id scopes the lookups in the end methods. If it is renewed between a start
	 * and its end, the open row is not found and a separate finished row is inserted, as long as
	 * readStartTime is nonzero.
	 */
	public void renewPageSessionId() {
		pageSessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		AppStorage.getInstance().setReadSessionId(context, pageSessionId);
	}

	public void recordStartTime() {
		appStartTime = System.currentTimeMillis();
	}

	/**
	 * The request runs asynchronously on the Volley queue, and the fields are set in the callback.
	 * Errors are ignored, leaving province and city unchanged.
	 */
	@SuppressWarnings("deprecation")
	public void fetchProvinceCity() {
		String url = "";
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							try {
								// Cut province and city out of the location response
								int start = response.indexOf("cname");
								// Any index error from a response of an unexpected shape is caught
								// below and printed, and the fields keep their previous values.
								String string = response.substring(start + 9, response.length() - 3);
								int index = string.indexOf("");
								province = string.substring(0, index + 1);
								city = string.substring(index + 1, string.length());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						;
					}
				});
		VolleyQueue.getInstance().add(stringRequest);
	}

	public String getAppId() {
		return appId;
	}

	public String getAccount() {
		return account;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getUserType() {
		return userType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Returns null both when the background lookup has not finished and when the value is longer
	 * than 20 characters.
	 */
	public String getIpAddress() {
		if (ipAddress != null && ipAddress.length() <= 20) {
			return ipAddress;
		} else {
			return null;
		}
	}

	/**
	 * Null until detectNetworkType has run during init.
	 */
	public String getNetworkType() {
		return networkType;
	}

	public long getAppStartTime() {
		return appStartTime;
	}

	public int getPlatform() {
		return platform;
	}
}
