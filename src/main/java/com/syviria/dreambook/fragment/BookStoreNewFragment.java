/*
 * Shows a book-store home screen: a vertical list of category rows under a banner header, filled
 * first from a cached JSON file and then from the server. onViewCreated builds the views and
 * starts a banner request and a background cache read. The cache result triggers a category
 * request, and each successful response replaces the shared `list` that the adapter draws and
 * rewrites the cache file. The fields searchType, param and tempId choose which category set is
 * requested; the home button, the recommend screen's result, bus events and some ads change them
 * and then reload. Ad payloads become an AdvertisementModel, and dispatchAd routes each one by
 * typeKey to a screen.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.RecommendActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.activity.ShenDengActivity;
import com.syviria.dreambook.activity.SpecialTopicActivity;
import com.syviria.dreambook.adapter.BookStoreAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.InviteManager;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.AdvertisementModel;
import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.RecommendBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.AdDialog;
import com.syviria.dreambook.view.dialog.AdWebViewDialog;
import com.syviria.dreambook.view.widget.BannerView;
import com.syviria.dreambook.view.widget.LastItemSpacingDecoration;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.dreammoments.view.widget.MyScrollBar;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Handles clicks on header buttons, category events from BookStoreAdapter and invite results, and
 * receives AppBus events between onActivityCreated and onDestroy.
 */
public class BookStoreNewFragment extends Fragment implements OnClickListener, BookStoreAdapter.CategoryEventListener, InviteManager.InviteListener {
	/**
	 * initViews sets this to true and onDestroy sets it to false; category responses that arrive
	 * after destroy return early instead of touching views.
	 */
	private boolean viewActive;
	private MainManageActivity mainActivity;
	private Toolbar toolbar;
	private LinearLayout loadFailedLayout, loadingLayout;
	private TextView recommendText, loadFailedText;
	private LinearLayout llRecommend;
	private ImageView homeBtn;
	private ImageView searchBtn;

	private XRecyclerView recyclerView;
	private BookStoreAdapter adapter;
	/**
	 * The same instance is passed to BookStoreAdapter, so it is only changed in place (clear, add)
	 * and followed by notifyDataSetChanged.
	 */
	private List<BookStoreCategory> list;
	private int scrollPosition;
	private String recommendName;
	private int statusBarHeight;
	private int toolbarHeight;
	private int screenWidth;
	private int horizontalOffset;
	/**
	 * Template id put into the category URL through String.format and appended to the banner URL;
	 * 1 together with search "normal" and param 0 is the default set, the only state in which the
	 * home button is hidden.
	 */
	private int tempId = 1;
	/**
	 * Sent as the region argument in category, channel and "see all" queries; the shown code never
	 * changes it from 0.
	 */
	private int region = 0;
	private BannerView bannerView;
	/**
	 * Set when the home button or the recommend screen changes the selection, and cleared by an
	 * OttoEvent; onStop saves publish id "0" through ARUtil while it is set.
	 */
	private boolean dirty;
	private int bannerHeight;
	private final String defaultParam = "1";
	private final String prefsName = "BookStoreData";
	private final String bannerPrefsKey = "BookStoreDataBanner";
	/**
	 * The message code the uiHandler switch matches to deliver banners; it is final so it can
	 * serve as a case label.
	 */
	private final int bannerMessageWhat = 3;

	/**
	 * While true, a failed category load over existing content shows no network toast; initData
	 * sets it, and the first category response or a non-empty cache clears it.
	 */
	private boolean silentLoad;
	private long lastClickTime = 0;
	/**
	 * Set by getParam so that an empty category response for the new template clears the old rows
	 * instead of keeping them.
	 */
	private boolean forceReset = false;
	private String searchType = "normal";
	private int param = 0;
	private int userId;
	private String deviceId;
	/**
	 * Remembers that an exam ad was tapped while logged out, so that refreshUser opens the exam
	 * after login; cancelling the login dialog or a BusLoginFail event clears it.
	 */
	private boolean pendingExamAd;
	/**
	 * The last model passed to dispatchAd; refreshUser reads its qaId for the deferred exam
	 * screen.
	 */
	private AdvertisementModel pendingAd;

	/**
	 * Delivers banner lists to bannerView and runs the 2-second offline fallbacks; onDestroy
	 * removes every pending message and callback so none runs after the fragment is gone.
	 */
	protected Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case bannerMessageWhat:
					if (bannerView != null) {
						@SuppressWarnings("unchecked")
						List<PressBanner> models = (List<PressBanner>) msg.obj;
						bannerView.setBanner(models);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Returns "" when the fragment is detached, the same as for a missing key, so showBanners then
	 * finds no banners and does nothing.
	 */
	private String readPref(String key) {
		if (getActivity() == null) {
			return "";
		}
		SharedPreferences preferences = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	/**
	 * Hides all three areas, then shows the one chosen; any value other than 1 to 3 leaves all of
	 * them hidden.
	 */
	private void setViewState(int state) {
		// Default hide all
		loadingLayout.setVisibility(View.GONE);
		loadFailedLayout.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		// Show state: 1 loading, 2 load failed, 3 content
		switch (state) {
		case 1:
			loadingLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			loadFailedLayout.setVisibility(View.VISIBLE);
			break;
		case 3:
			recyclerView.setVisibility(View.VISIBLE);
			// Showing content also enables sync on the host activity, unless ARUtil's
			// hasShowGuideScan returns true.
			if (!ARUtil.getInstance().hasShowGuideScan(mainActivity)) {
				mainActivity.setSyncEnabled(true);
			}
			break;
		}
	}

	/**
	 * Creates list, adapter and every view field, so it must run before initData, bindListeners or
	 * anything else that calls setViewState.
	 */
	private void initViews(View view) {
		viewActive = true;
		list = new ArrayList<>();
		statusBarHeight = ARUtil.getInstance().getStatusBarHeight(mainActivity);
		recommendText = (TextView) view.findViewById(R.id.tv_recommend);
		llRecommend = (LinearLayout) view.findViewById(R.id.ll_recommend);
		homeBtn = (ImageView) view.findViewById(R.id.home_btn);
		searchBtn = (ImageView) view.findViewById(R.id.search_btn);
		homeBtn.setVisibility(View.GONE);
		loadFailedLayout = (LinearLayout) view.findViewById(R.id.load_failed);
		loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
		loadFailedText = (TextView) view.findViewById(R.id.tv_load_failed);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar_bookstore);
		// Runs after layout so the toolbar has a measured height; if that height is still 0, the
		// 56 dimension resource is used instead.
		toolbar.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams toolbarLayoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
				toolbarHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : (int) mainActivity.getResources().getDimension(R.dimen.login_register_56);
				// On Lollipop and later the toolbar extends under the status bar: with a status
				// bar of 24 and a toolbar of 56, the height becomes 80 with 24 of top padding, and
				// the banner height is the 170 dimension minus 80.
				if (mainActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					toolbarLayoutParams.height = statusBarHeight + toolbarHeight;
					toolbar.setPadding(0, statusBarHeight, 0, 0);
					bannerHeight = (int) mainActivity.getResources().getDimension(R.dimen.login_register_170) - statusBarHeight - toolbarHeight;
				} else {
					toolbarLayoutParams.height = toolbarHeight;
					bannerHeight = (int) mainActivity.getResources().getDimension(R.dimen.login_register_170) - toolbarHeight;
				}
			}
		});

		recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_book_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false));
		// Set adapter
		adapter = new BookStoreAdapter(mainActivity, list);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new LastItemSpacingDecoration((int) mainActivity.getResources().getDimension(R.dimen.login_register_10)));
		// Disable pull-to-refresh and load-more
		recyclerView.setPullRefreshEnabled(false);
		recyclerView.setLoadingMoreEnabled(false);
		// Set banner
		bannerView = new BannerView(mainActivity);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				(int) mainActivity.getResources().getDimension(R.dimen.login_register_170));
		bannerView.setLayoutParams(layoutParams);
		recyclerView.addHeaderView(bannerView);

		//根据  API < 21时不显示状态栏
		if (mainActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mainActivity.setStatusBarVisible(true);
		}

		// If the home button was clicked before, it animates only while the one-click flag is 0
		// and then sets the flag to 1; afterwards it just gets the selector background. If it was
		// never clicked, it animates every time.
		if (ARUtil.getInstance().isClickHomeButton(mainActivity)) {
			if (ARUtil.getInstance().getOnlyOneClick(mainActivity) == 0) {
				ARUtil.getInstance().startAnimation(homeBtn);
				ARUtil.getInstance().saveOnlyOneClick(mainActivity, 1);
			} else {
				homeBtn.setBackgroundResource(R.drawable.select_btn_home);
			}
		} else {
			ARUtil.getInstance().startAnimation(homeBtn);
			if (ARUtil.getInstance().getOnlyOneClick(mainActivity) == 0) {
				ARUtil.getInstance().saveOnlyOneClick(mainActivity, 1);
			}
		}
	}

	/**
	 * commit() writes synchronously; the call does nothing when the fragment is detached.
	 */
	private void savePref(String key, String value) {
		if (getActivity() == null)
			return;
		getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * A reset returns search and param to "normal" and 0 but keeps tempId, so a caller that just
	 * set tempId keeps it. Reading from JSON maps a missing or 0 tempId to 1; for example
	 * {"search":"x","tempId":0,"param":5} gives tempId 1, param 5 and search "x".
	 */
	private void applyParams(boolean reset, JSONObject json) {
		if (reset) {
			searchType = "normal";
			param = 0;
		} else if (json != null) {
			searchType = JsonHelper.getString(json, "search");
			if (json.optInt("tempId") == 0) {
				tempId = 1;
			} else {
				tempId = json.optInt("tempId");
			}
			param = json.optInt("param");
		}
	}

	/**
	 * Parses the decrypted body through ServiceHub; a null or empty result leaves the current
	 * banners unchanged, and otherwise the list reaches bannerView through uiHandler.
	 */
	private void showBanners(String body) {
		List<PressBanner> banners = ServiceHub.getInstance().loadBanners(body);
		if (uiHandler == null || banners == null || banners.size() <= 0) {
			return;
		}
		Message msg = new Message();
		msg.what = bannerMessageWhat;
		msg.obj = banners;
		uiHandler.sendMessage(msg);
	}

	private void initTitleBar() {
		mainActivity.getManager().start();
	}

	/**
	 * Skipped when there is no active network, and request errors are ignored, so no ad appears in
	 * either case. The decrypted body is mapped into an AdvertisementModel whose extra fields
	 * depend on typeKey.
	 */
	private void loadAds() {
		if (ServiceHub.getInstance().getActiveNetwork(mainActivity) == null) {
			return;
		}
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.ADVERT_URL, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							String body = JsonHelper.getString(response, "Body");
							body = CryptoUtil.decrypt(body);
							try {
								JSONObject json = new JSONObject(body);
								AdvertisementModel model = new AdvertisementModel();
								// getInt throws when a key is missing or not numeric; the catch
								// below then drops the whole ad and no dialog is shown.
								model.setAdId(json.getInt("id"));
								model.setName(JsonHelper.getString(json, "name"));
								model.setBannerUrl(JsonHelper.getString(json, "bannerUrl"));
								model.setTypeKey(json.getInt("typeKey"));
								model.setTypeValue(JsonHelper.getString(json, "typeValue"));
								// typeValue is itself a JSON string and is parsed a second time to
								// read the fields for this typeKey.
								if (!TextUtils.isEmpty(model.getTypeValue())) {
									JSONObject typeValue = new JSONObject(model.getTypeValue());
									if (model.getTypeKey() == 1) {
										model.setBookGuid(JsonHelper.getString(typeValue, "id"));
										model.setBookName(JsonHelper.getString(typeValue, "name"));
										model.setBookAuthor(JsonHelper.getString(typeValue, "author"));
										model.setBookType(typeValue.getInt("type"));
										model.setRegion(region);
									} else if (model.getTypeKey() == 2) {
										model.setTempId(typeValue.getInt("tempId"));
										model.setTempName(JsonHelper.getString(typeValue, "tempName"));
										model.setModuleId(typeValue.getInt("moduleId"));
										model.setModuleName(JsonHelper.getString(typeValue, "moduleName"));
										model.setChannelType(typeValue.getInt("type"));
										model.setChannelSearch(JsonHelper.getString(typeValue,
												"search"));
										model.setChannelParam(typeValue.getInt("param"));
									} else if (model.getTypeKey() == 3) {
										model.setClass1Id(typeValue.getInt("class1Id"));
										model.setClass1Name(JsonHelper.getString(typeValue, "class1Name"));
										// isNull is true for a missing key as well as for a JSON
										// null; -1 and "" mark the level as absent, and
										// openBookList reads that mark.
										if (!Boolean.valueOf(typeValue.isNull("class2Id"))) {
											model.setClass2Id(typeValue.getInt("class2Id"));
											model.setClass2Name(JsonHelper
													.getString(typeValue, "class2Name"));
										} else {
											model.setClass2Id(-1);
											model.setClass2Name("");
										}
										if (!Boolean.valueOf(typeValue.isNull("class3Id"))) {
											model.setClass3Id(typeValue.getInt("class3Id"));
											model.setClass3Name(JsonHelper
													.getString(typeValue, "class3Name"));
										} else {
											model.setClass3Id(-1);
											model.setClass3Name("");
										}
									} else if (model.getTypeKey() == 4) {
										model.setUrl(JsonHelper.getString(typeValue, "url"));
									} else if (model.getTypeKey() == 5) {
										model.setTopicId(typeValue.getInt("topicId"));
										model.setTopicName(JsonHelper.getString(typeValue, "topicName"));
									} else if (model.getTypeKey() == 6) {
										model.setSearch(typeValue.optString("search"));
										model.setId(typeValue.getInt("id"));
										model.setHomePageTempId(typeValue.getInt("tempId"));
										// A null or missing publishId becomes 0.
										model.setPublishId(Boolean
												.valueOf(typeValue.isNull("publishId")) ? 0 : typeValue
												.getInt("publishId"));
										model.setHomePageName(JsonHelper.getString(typeValue, "name"));
									} else if (model.getTypeKey() == 8) {
										int zoneId = typeValue.getInt("zoneId");
										String zoneName = typeValue.optString("zoneName");
										model.setZoneId(zoneId);
										model.setZoneName(zoneName);
									} else if (model.getTypeKey() == 9) {
										// optInt gives 0 when qaId is missing, unlike the getInt
										// calls above, which throw.
										model.setQaId(typeValue.optInt("qaId"));
										model.setQaName(JsonHelper.getString(typeValue, "qaName"));
									}
								} else {
									if (model.getTypeKey() == 7) {

									}
								}

								// The id is saved before the dialog is added, so a given ad pops
								// up once; a new id or an empty bannerUrl decides whether it shows
								// at all.
								if (AppUtil.getInstance().getAdId(mainActivity) != model.getAdId()
										&& !TextUtils.isEmpty(model.getBannerUrl())) {
									AppUtil.getInstance().saveAdId(mainActivity, model.getAdId());
									AdDialog dialog = AdDialog.newInstance(model);
									FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
									ft.add(dialog, "AdDialog");
									ft.commitAllowingStateLoss();
									ft.show(dialog);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * silentLoad starts true so that a failed refresh of cached content stays quiet. The banner
	 * request and the cache read are started without waiting on each other.
	 */
	private void initData() {
		silentLoad = true;
		screenWidth = mainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// The user id and its device id are sent with every category request; refreshUser replaces
		// both after a login.
		userId = DatabaseHelper.getInstance(mainActivity).findLoginUserId();
		deviceId = UserDeviceDao.getInstance().getDeviceId(mainActivity, String.valueOf(userId));
		refreshBanners();
		refreshLocalData();
	}

	private void runLocalLoader() {
		new LocalDataLoader().execute();
	}

	/**
	 * Requests page 1 with 20 rows and topNums 20 for the current tempId, search, param and
	 * region. The uid is encrypted and then Base64-encoded before it goes into the URL.
	 */
	private void loadCategories() {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, String.format(URLS.GET_CATEGORY_DATA, tempId)
				+ "?rows=" + 20 + "&page=" + 1 + "&search=" + searchType + "&param=" + param + "&region=" + region + "&topNums=" + 20 + "&uid=" + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true)) + "&deviceId=" + deviceId, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!viewActive)
					return;
				// On a server error, existing rows stay visible and only an empty list switches to
				// the failed state; the toast is shown only when this is not a silent load.
				if (ResponseHeaderParser.hasError(response)) {
					ResponseHeaderParser.parseHeader(response);
					if (list == null || list.isEmpty()) {
						setViewState(2);
					} else {
						setViewState(3);
						if (!silentLoad) {
							AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad),
									Toast.LENGTH_SHORT);
						}
					}
					silentLoad = false;
				} else {
					String body = response.optString("Body");
					body = CryptoUtil.decrypt(body);
					try {
						JSONObject json = new JSONObject(body);
						JSONArray jArray = json.optJSONArray("list");
						// Only a non-empty list replaces the content. Categories whose items are
						// null are dropped, and the raw decrypted body is written to the cache
						// file that LocalDataLoader reads on the next start.
						if (jArray.length() > 0) {
							recommendName = JsonHelper.getString(json, "recommendName");
							recommendText.setText(recommendName);
							// Takes over the server's search, tempId and param so that later
							// requests and the home button check use the set that was actually
							// returned.
							applyParams(false, json);

							list.clear();
							forceReset = false;
							for (int i = 0; i < jArray.length(); i++) {
								BookStoreCategory category = JsonModelParser.parseBookStoreCategory(jArray.getJSONObject(i));
								if (category.getItems() != null)
									list.add(category);
							}
							adapter.notifyDataSetChanged();
							recyclerView.scrollToPosition(0);
							scrollPosition = 0;
							FileUtils.writeFile(MXRConstant.BOOK_STORE_DATA_FILE, body);
							setViewState(3);
						} else {
							// After a template switch, an empty response clears the rows and
							// returns at once, which skips the silentLoad reset and the home
							// button update below.
							if (forceReset) {
								list.clear();
								adapter.notifyDataSetChanged();
								forceReset = false;
								return;
							}
							if (list == null || list.isEmpty()) {
								setViewState(2);
							} else {
								setViewState(3);
							}
						}
						silentLoad = false;
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that fails to parse keeps whatever rows are already shown, or
						// shows the failed state when there are none.
						setViewState(list.isEmpty() ? 2 : 3);
					}
					if (homeBtn != null) {
						// For example, tempId 1, search "NORMAL" and param 0 hides the button,
						// because the comparison ignores case; any other tempId shows it.
						if (tempId == 1 && "normal".equalsIgnoreCase(searchType) && param == 0) {
							homeBtn.setVisibility(View.GONE);
						} else {
							homeBtn.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!viewActive)
					return;
				// A transport error gets the same handling as a server error: rows are kept if
				// present, with a toast unless the load is silent.
				if (list == null || list.isEmpty()) {
					setViewState(2);
				} else {
					setViewState(3);
					if (!silentLoad) {
						AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad),
								Toast.LENGTH_SHORT);
					}
				}
				silentLoad = false;
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Needs the views and the adapter from initViews; the fragment itself handles all four clicks
	 * and the adapter's category events.
	 */
	private void bindListeners() {
		llRecommend.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		loadFailedText.setOnClickListener(this);
		adapter.setListener(this);
	}

	/**
	 * checkLoggedIn returns false either when offline (it shows a toast) or when logged out (it
	 * shows the login dialog); only the logged-out case marks the exam as pending, so refreshUser
	 * can open it after login.
	 */
	private void openExamAd(AdvertisementModel model) {
		if (checkLoggedIn()) {
			Intent intent = new Intent(mainActivity, ExamActivity.class);
			intent.putExtra("qaId", model.getQaId());
			startActivity(intent);
		} else {
			if (!AppUtil.getInstance().isLoggedIn(getActivity())) {
				pendingExamAd = true;
			}
		}
	}

	/**
	 * The URL ends with the current tempId. A successful body is saved to preferences before it is
	 * shown, and any error falls back to the last saved body, so banners can still appear offline.
	 */
	private void loadBanners() {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BANNER_LIST + tempId, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (ResponseHeaderParser.hasError(response)) {
							String pref = readPref(bannerPrefsKey);
							showBanners(pref);
						} else {
							String body = response.optString("Body");
							body = CryptoUtil.decrypt(body);
							savePref(bannerPrefsKey, body);
							showBanners(body);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						String pref = readPref(bannerPrefsKey);
						showBanners(pref);
					}
				});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Opens the book list for the ad's zone id with download source 6.
	 */
	private void openZoneAd(AdvertisementModel model) {
		Intent intent = new Intent(mainActivity, BooksActivity.class);
		intent.putExtra("tagId", model.getZoneId());
		intent.putExtra("message_center_param", "letter");
		intent.putExtra("download_source_type", 6);
		startActivity(intent);
	}

	/**
	 * Banners are always requested. Without a network, the screen waits 2 seconds, then shows the
	 * failed state if there are no rows, or the old rows with a toast.
	 */
	private void refreshContent() {
		setViewState(1);
		boolean networkAvailable = AppUtil.getInstance().isNetworkAvailable(mainActivity);
		refreshBanners();
		if (networkAvailable) {
			loadCategories();
		} else {
			uiHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (list == null || list.isEmpty()) {
						setViewState(2);
					} else {
						setViewState(3);
						AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad),
								Toast.LENGTH_SHORT);
					}
				}
			}, 2000);
		}
	}

	/**
	 * Adopts the ad's search type, home-page template id and id as param, then reloads with them.
	 */
	private void openHomePageAd(AdvertisementModel model) {
		searchType = model.getSearch();
		tempId = model.getHomePageTempId();
		if (model.getSearch().equals("normal")) {
			param = model.getId();
		} else {
			param = model.getId();
		}
		refreshContent();
	}

	/**
	 * Starts a new LocalDataLoader on every call, so each call reads the cache file again.
	 */
	public void refreshLocalData() {
		runLocalLoader();
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps. Confirm opens LoginActivity with
	 * type 1 and a slide-up animation, and it casts the context to Activity. Cancel also drops any
	 * pending exam ad.
	 */
	public void showLoginDialog(final Context context) {
		final MaterialDialog dialog = DialogFactory.buildDefaultDialog(context);
		dialog.setCancelable(false);
		dialog.setContent(R.string.operation_after_login);
		dialog.setActionButton(DialogAction.POSITIVE, context.getResources().getText(R.string.confirm_message));
		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("type", 1);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
				dialog.dismiss();
			}
		});
		dialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getText(R.string.cancel_message));
		dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingExamAd = false;
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Moves a row's custom scroll bar. For type 2 each page gets an equal share: with a width of
	 * 300 and 4 pages the share is 75, so page 2 starts at 150. The width is divided as an int
	 * before the cast, so a width of 100 over 3 pages gives 33 per page.
	 */
	@Override
	public void onPageChanged(View page, int categoryPosition, int currentPage, int totalCount) {
		MyScrollBar scrollBar = (MyScrollBar) page.findViewById(R.id.scroll_bar);
		int scrollBarWidth = scrollBar.getWidth();
		int categoryType = list.get(categoryPosition).getType();
		if (categoryType == 2) {
			scrollBar.setStartPoint((float) (scrollBarWidth / totalCount) * currentPage);
		} else {
			RecyclerView recyclerView = null;
			if (categoryType == 1) {
				recyclerView = (RecyclerView) page.findViewById(R.id.rv_second_type);
			} else if (categoryType == 3) {
				recyclerView = (RecyclerView) page.findViewById(R.id.rv_third_type);
			}
			// For types 1 and 3 the thumb length is screenWidth times barWidth over the scroll
			// range. With screenWidth 1080, barWidth 200, range 2160, extent 1080 and offset 540,
			// the thumb is 100 and its start is 540/1080 × (200 − 100) = 50.
			horizontalOffset = recyclerView.computeHorizontalScrollOffset();
			int scrollBarLength = recyclerView.computeHorizontalScrollExtent();
			int scrollRangeLength = recyclerView.computeHorizontalScrollRange();
			float thumbLength = (float) (screenWidth * scrollBarWidth) / scrollRangeLength;
			// When the range equals the extent the row cannot scroll, and the start is fixed at 0
			// instead of dividing by zero.
			if (scrollRangeLength != scrollBarLength) {
				scrollBar.setStartPoint((float) horizontalOffset / (scrollRangeLength - scrollBarLength) * (scrollBarWidth - thumbLength));
			} else {
				scrollBar.setStartPoint(0);
			}
		}
	}

	@Override
	public void onItemClick(View parent, View view, int pagePosition, int categoryPosition) {
		// This 800 ms debounce shares lastClickTime with onClick, so with taps at 1000 ms and 1500
		// ms on either kind of target, the second is ignored.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		Intent intent = null;
		switch (view.getId()) {
		case R.id.iv_third_type_pic:
			intent = new Intent(mainActivity, BooksActivity.class);
			final BookStoreModuleInfo info = (BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition);
			EventTracker.getInstance(mainActivity).trackItemButton(info.getItemName());
			// A purely numeric item id becomes the tag id, and anything else becomes 0; for
			// example "123" gives 123 and "12a" gives 0.
			intent.putExtra("tagId", !TextUtils.isEmpty(info.getItemId()) && TextUtils.isDigitsOnly(info.getItemId())? Integer.parseInt(info.getItemId()) : 0);
			intent.putExtra("tagName", info.getItemName());
			intent.putExtra("special_icon", ((BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition)).getItemIcon());
			intent.putExtra("special_desc", ((BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition)).getItemDesc());
			intent.putExtra("download_source_type", 6);
			startActivity(intent);
			break;
		// These three targets all open the book's detail page with download source 7; only the
		// tracked button differs from the picture case above.
		case R.id.btn_first_type_read:
			EventTracker.getInstance(mainActivity).trackPressItemBookCoverButton();
			String bookGUID = ((BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition)).getItemId();
			intent = new Intent(mainActivity, BookDetailActivity.class);
			intent.putExtra("bookGUID", bookGUID);
			intent.putExtra("download_source_type", 7);
			startActivity(intent);
			break;
		case R.id.iv_second_type_pic:
			EventTracker.getInstance(mainActivity).trackPressItemBookCoverButton();
			bookGUID = ((BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition)).getItemId();
			intent = new Intent(mainActivity, BookDetailActivity.class);
			intent.putExtra("bookGUID", bookGUID);
			intent.putExtra("download_source_type", 7);
			startActivity(intent);
			break;
		case R.id.root_view:
			EventTracker.getInstance(mainActivity).trackPressItemBookCoverButton();
			bookGUID = ((BookStoreModuleInfo) list.get(categoryPosition).getItems().get(pagePosition)).getItemId();
			intent = new Intent(mainActivity, BookDetailActivity.class);
			intent.putExtra("bookGUID", bookGUID);
			intent.putExtra("download_source_type", 7);
			startActivity(intent);
			break;
		// "See all" for a type 3 row opens special topics. Other rows open the book list and pass
		// the current region, search, param and tempId as the homePageParam query string.
		case R.id.ll_see_all:
			EventTracker.getInstance(mainActivity).trackFloorSeeMoreButton(list.get(categoryPosition).getModuleName());
			if (list.get(categoryPosition).getType() == 3) {
				Intent specialIntent = new Intent(mainActivity, SpecialTopicActivity.class);
				startActivity(specialIntent);
			} else {
				intent = new Intent(mainActivity, BooksActivity.class);
				intent.putExtra("tagId", list.get(categoryPosition).getModuleId());
				intent.putExtra("tagName", list.get(categoryPosition).getModuleName());
				intent.putExtra("homePageParam", "&region=" + region + "&search=" + searchType + "&param=" + param + "&tempId=" + tempId);
				intent.putExtra("homePage", true);
				intent.putExtra("download_source_type", 5);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the model in pendingAd, then opens the screen for typeKey 1 to 9; any other key does
	 * nothing.
	 */
	public void dispatchAd(AdvertisementModel model) {
		pendingAd = model;
		int key = model.getTypeKey();
		if (key == 1) {
			openBookDetail(model);
		} else if (key == 2) {
			openChannel(model);
		} else if (key == 3) {
			openBookList(model);
		} else if (key == 4) {
			openWebAd(model);
		} else if (key == 5) {
			openTopicPage(model);
		} else if (key == 6) {
			openHomePage(model);
		} else if (key == 7) {
			openShenDeng(model);
		} else if (key == 8) {
			openZoneAd(model);
		} else if (key == 9) {
			openExamAd(model);
		}
	}

	/**
	 * The listener set in onViewCreated is removed here, and only then is the pop-up ad requested;
	 * a rejected invite below leads to the same ad request.
	 */
	@Override
	public void onInviteAccepted(InviteState inviteState) {
		InviteManager.getInstance().removeListener(this);
		loadAds();
	}

	/**
	 * 刷新banner
	 *
	 */
	public void refreshBanners() {
		loadBanners();
	}

	public void openWebAd(AdvertisementModel model) {
		String url = model.getUrl();
		AdWebViewDialog adWebViewDialog = AdWebViewDialog.newInstance(url);
		adWebViewDialog.show(mainActivity.getSupportFragmentManager(), "AdWebViewDialog");
	}

	@Override
	public void onInviteRejected(InviteState inviteState) {
		InviteManager.getInstance().removeListener(this);
		loadAds();
	}

	/**
	 * Opens the advertised book's detail page with download source 10, which keeps it apart from
	 * the list taps that use 7.
	 */
	public void openBookDetail(AdvertisementModel model) {
		String bookGUID = model.getBookGuid();
		Intent intent = new Intent(mainActivity, BookDetailActivity.class);
		intent.putExtra("bookGUID", bookGUID);
		intent.putExtra("download_source_type", 10);
		startActivity(intent);
	}

	/**
	 * Fails with a network toast when there is no active network, and with the login dialog when
	 * the user is logged out; it is true only when online and logged in.
	 */
	public boolean checkLoggedIn() {
		if (ServiceHub.getInstance().getActiveNetwork(mainActivity) == null) {
			Toast.makeText(mainActivity, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if (!AppUtil.getInstance().isLoggedIn(mainActivity)) {
				showLoginDialog(mainActivity);
				return false;
			}
			return true;
		}
	}

	public void openTopicPage(AdvertisementModel model) {
		String topicName = model.getTopicName();
		int topicId = model.getTopicId();
		Intent intent = new Intent(mainActivity, TopicPageActivity.class);
		intent.putExtra("topicName", topicName);
		intent.putExtra("topicId", topicId);
		startActivity(intent);
	}

	/**
	 * Uses the -1 marks set in loadAds: with no class 2 the list opens at one layer on class 1;
	 * with class 2 but no class 3 it shows class 1 with a class 2 tab; with both it shows class 2
	 * with a class 3 tab.
	 */
	public void openBookList(AdvertisementModel model) {
		Intent intent = new Intent(mainActivity, BooksActivity.class);
		if (model.getClass2Id() == -1) {
			intent.putExtra("laypertype", "one_layer");
			intent.putExtra("tagId", model.getClass1Id());
			intent.putExtra("tagName", model.getClass1Name());
			intent.putExtra("tabId", model.getClass1Id());
			intent.putExtra("tabName", model.getClass1Name());
		} else if (model.getClass3Id() == -1) {
			intent.putExtra("tagId", model.getClass1Id());
			intent.putExtra("tagName", model.getClass1Name());
			intent.putExtra("tabId", model.getClass2Id());
			intent.putExtra("tabName", model.getClass2Name());
		} else {
			intent.putExtra("tagId", model.getClass2Id());
			intent.putExtra("tagName", model.getClass2Name());
			intent.putExtra("tabId", model.getClass3Id());
			intent.putExtra("tabName", model.getClass3Name());
		}
		intent.putExtra("download_source_type", 4);
		startActivity(intent);
	}

	/**
	 * Channel type 3 opens special topics; any other type opens the book list with the channel's
	 * own search, param and tempId instead of the fragment's.
	 */
	public void openChannel(AdvertisementModel model) {
		if (model.getChannelType() == 3) {
			Intent intent = new Intent(mainActivity, SpecialTopicActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(mainActivity, BooksActivity.class);
			intent.putExtra("tagId", model.getModuleId());
			intent.putExtra("tagName", model.getModuleName());
			intent.putExtra("homePageParam", "&region=" + region + "&search=" + model.getChannelSearch() + "&param=" + model.getChannelParam() + "&tempId="
					+ model.getTempId());
			intent.putExtra("homePage", true);
			intent.putExtra("download_source_type", 4);
			startActivity(intent);
		}
	}

	public void openShenDeng(AdvertisementModel model) {
		Intent intent = new Intent(mainActivity, ShenDengActivity.class);
		startActivity(intent);
	}

	/**
	 * A bus event with a non-zero tempId switches template, resets search and param, and reloads
	 * with forceReset so that an empty result clears the old rows; tempId 0 is ignored.
	 */
	@Subscribe
	public void getParam(OttoEvent event) {
		if (event.getTempId() != 0) {
			tempId = event.getTempId();
			dirty = false;
			forceReset = true;
			applyParams(true, null);
			refreshBanners();
			loadCategories();
		}
	}

	public void openHomePage(AdvertisementModel model) {
		openHomePageAd(model);
	}

	/**
	 * A failed login drops the deferred exam ad, so a later login does not open it.
	 */
	@Subscribe
	public void loginFailed(BusLoginFail event) {
		pendingExamAd = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps the @Subscribe methods from firing
		// outside that span.
		AppBus.getInstance().register(this);
	}

	/**
	 * Runs on result code 0 with non-null data from the recommend screen, started with request
	 * code 0 in onClick. It takes the chosen search, param and tempId and reloads, falling back
	 * after 2 seconds when offline.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0 && data != null) {
			dirty = true;
			RecommendBook recommend = (RecommendBook) data.getSerializableExtra("recommend_into");
			searchType = recommend.getSearch();
			param = recommend.getParam();
			tempId = recommend.getTempId();
			setViewState(1);
			refreshBanners();
			if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
				loadCategories();
			} else {
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (list == null || list.isEmpty()) {
							setViewState(2);
						} else {
							setViewState(3);
							AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad),
									Toast.LENGTH_SHORT);
						}
					}
				}, 2000);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainManageActivity; any other activity makes this cast throw.
		mainActivity = (MainManageActivity) activity;
	}

	/**
	 * Shares the 800 ms debounce with onItemClick, and the debounce is checked before the null
	 * check, so even a null view updates lastClickTime.
	 */
	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.search_btn:
			EventTracker.getInstance(getActivity()).trackPressSearchButton();
			intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("pressID", "-1");
			startActivity(intent);
			break;
		// Home returns to the default set (tempId 1, search "normal", param 0), marks the
		// selection dirty, reloads, and hides itself.
		case R.id.home_btn:
			EventTracker.getInstance(mainActivity).trackPressHomeButton();
			ARUtil.getInstance().saveIsClickHomeBtn(mainActivity, true);
			homeBtn.setBackgroundResource(R.drawable.select_btn_home);
			dirty = true;
			searchType = "normal";
			param = 0;
			tempId = 1;
			setViewState(1);
			refreshBanners();
			if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
				loadCategories();
			} else {
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (list == null || list.isEmpty()) {
							setViewState(2);
						} else {
							setViewState(3);
							AppUtil.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad),
									Toast.LENGTH_SHORT);
						}
					}
				}, 2000);
			}
			if (homeBtn != null)
				homeBtn.setVisibility(View.GONE);
			break;
		// The retry reloads; offline, it returns to the failed state after 2 seconds whether or
		// not rows exist.
		case R.id.tv_load_failed:
			setViewState(1);
			refreshBanners();
			if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
				loadCategories();
			} else {
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setViewState(2);
					}
				}, 2000);
			}
			break;
		// Opens the recommend screen with the current recommend name; its result is handled in
		// onActivityResult.
		case R.id.ll_recommend:
			EventTracker.getInstance(mainActivity).trackPressFilterButton();
			intent = new Intent(mainActivity, RecommendActivity.class);
			intent.putExtra("recommend_info", recommendName);
			startActivityForResult(intent, 0);
			((Activity) getActivity()).overridePendingTransition(R.anim.anim_recommend_up, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_book_store_new, container, false);
	}

	/**
	 * Clearing viewActive and the handler's pending messages and callbacks stops late responses
	 * and delayed fallbacks from touching views after destroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		viewActive = false;
		uiHandler.removeCallbacksAndMessages(null);
		AppBus.getInstance().unregister(this);
	}

	/**
	 * When the fragment is shown again on Lollipop and later, the status bar is made visible
	 * again, as in initViews.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (mainActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				mainActivity.setStatusBarVisible(true);
		}
	}

	/**
	 * Pauses and resumes the analytics session together with the fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mainActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mainActivity);
	}

	/**
	 * Saves publish id "0" only after the selection was changed by the home button or the
	 * recommend screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (dirty) {
			ARUtil.getInstance().savePublishId(mainActivity, "0");
		}
	}

	/**
	 * The order matters: initViews creates the fields that initData's cache load and banner
	 * responses write into, and bindListeners attaches to those same views.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		InviteManager.getInstance().setListener(this);
		initViews(view);
		initData();
		bindListeners();
		initTitleBar();
	}

	/**
	 * After a login, later requests carry the new user and device ids. Search and param are reset
	 * while tempId is kept, everything reloads, and a deferred exam ad is opened.
	 */
	@Subscribe
	public void refreshUser(BusLogin busLogin) {
		userId = busLogin.getUserId();
		deviceId = busLogin.getDeviceId();
		applyParams(true, null);
		refreshBanners();
		loadCategories();
		if (pendingExamAd && pendingAd != null) {
			pendingExamAd = false;
			Intent examIntent = new Intent(mainActivity, ExamActivity.class);
			examIntent.putExtra("qaId", pendingAd.getQaId());
			startActivity(examIntent);
		}
	}

	/**
	 * doInBackground parses the cache file, and onPostExecute passes the resulting array to
	 * applyCachedList, which updates the views.
	 */
	public class LocalDataLoader extends AsyncTask {

		/**
		 * As well as returning the list, this sets recommendName and the query fields from the
		 * cached JSON. Content that fails to parse as JSON gives null.
		 */
		protected JSONArray readCachedList(Object... params) {
			String content = FileUtils.readFile(MXRConstant.BOOK_STORE_DATA_FILE);
			JSONArray jArray = null;
			try {
				JSONObject json = new JSONObject(content);
				jArray = json.optJSONArray("list");
				recommendName = JsonHelper.getString(json, "recommendName");
				applyParams(false, json);
			} catch (JSONException e) {
				e.printStackTrace();
				jArray = null;
			}
			return jArray;
		}

		/**
		 * A non-empty cache is shown at once and a fresh load follows when online. Clearing
		 * silentLoad means that a failed refresh then shows the network toast over the cached
		 * rows. With no cache, an online device fetches and an offline one shows the failed state
		 * after 2 seconds.
		 */
		protected void applyCachedList(JSONArray jArray) {
			if (jArray != null && jArray.length() > 0) {
				silentLoad = false;
				recommendText.setText(recommendName);
				list.clear();
				for (int i = 0; i < jArray.length(); i++) {
					BookStoreCategory category = JsonModelParser.parseBookStoreCategory(jArray.optJSONObject(i));
					if (category.getItems() != null)
						list.add(category);
				}
				adapter.notifyDataSetChanged();
				setViewState(3);
				// Banners are requested again even though initData already requested them.
				refreshBanners();
				if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
					loadCategories();
				}
			} else {
				if (AppUtil.getInstance().isNetworkAvailable(mainActivity)) {
					loadCategories();
				} else {
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setViewState(2);
						}
					}, 2000);
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			return readCachedList(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyCachedList((JSONArray) result);
		}
	}
}
