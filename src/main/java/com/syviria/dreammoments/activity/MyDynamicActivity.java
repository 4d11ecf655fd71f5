/*
 * Shows the logged-in user's own posts (Dynamic objects) in a list and lets the user refresh it,
 * page through it, like, unlike and delete posts, and open posts from it. initData loads the first
 * 20 rows. Pull-to-refresh first asks the server how many posts are newer than refreshTimestamp,
 * then reloads 60 rows and shows a tip with that count, while load-more asks for 20 rows relative
 * to loadMoreTimestamp. Both timestamps come from the first and last entries of the dynamics list,
 * which the adapter also receives. Likes, unlikes and deletes that fail or happen offline are
 * written to a local queue file with operate type 3, 4 or 5, and item clicks set the shared
 * position and currentItemView fields that the praise and delete methods then read.
 */
package com.syviria.dreammoments.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.widget.OverlayPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonModelParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 我的个人首页界面，显示所有的个人动态列表
 */
public class MyDynamicActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, DynamicAdapter.ItemActionListener {
	// 刷新最新梦时光列表的时间戳
	private long refreshTimestamp;
	// 加载更多梦时光列表的时间戳
	private long loadMoreTimestamp;
	// 当前Activity是否可以加载数据
	private boolean active;
	// 首次加载梦时光列表
	private boolean firstLoad = true;
	// 梦时光列表为空
	private boolean listEmpty;
	// 登录用户信息
	private User user;
	// 操作阻塞时间戳
	private long lastClickTime;
	// 上下文对象
	private Context context;
	// 用于执行延时任务的Handler
	private Handler handler = new Handler();
	// 自定义的弹出窗口对象
	private PopupWindow popupWindow;
	// 初始的根布局View
	private View popupView;
	// 弹出窗口的内容view
	private View popupContentView;
	// 当前的Item的View
	private View currentItemView;
	// 弹出选项框
	private Dialog dialog;
	// 梦时光列表
	private LinkedList<Dynamic> dynamics;
	// 梦时光列表的适配器
	private DynamicAdapter adapter;
	// 将要上传的梦时光的List对象
	private List<Dynamic> unuploadedDynamics;
	// 当前点击行的位置
	private int position;
	// 加载梦时光列表失败时显示的视图
	private LinearLayout loadFailedLayout;
	// 加载中显示的视图
	private LinearLayout loadingLayout;
	// 无梦时光时显示的视图
	private LinearLayout noDynamicLayout;
	// 实现梦时光的下拉刷新
	private SwipeRefreshLayout refreshLayout;
	// 加载梦时光列表时的下拉刷新对象
	private SwipeRefreshLayout loadingRefreshLayout;
	// 显示梦时光列表
	private XRecyclerView recyclerView;
	// 显示有新梦时光的文本
	private TextView newDynamicText;
	// 加载梦时光列表失败提示
	private TextView loadFailedText;
	// 新梦时光的数目
	private int newDynamicCount;

	/**
	 * Views are built before initData because loadDynamicList's callbacks and updateViewState use
	 * the layouts, adapter and recyclerView. bindListeners comes last because it needs the adapter
	 * and popup that initViews creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_dynamic);
		initViews();
		initData();
		bindListeners();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Network callbacks check active and do nothing once it is false, so responses that arrive
		// after destruction do not touch views.
		active = false;
		// A null token removes every pending delayed runnable on this handler, such as the
		// 2-second offline delays, the tip hide and the popup dismiss.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 初始化界面视图控件
	 */
	private void initViews() {
		// context must be set first, because the popup inflation, the colors and the adapter below
		// all use it.
		context = this;
		// This same LinkedList instance is handed to the adapter in initRecyclerView.
		// updateTimestamps relies on its getFirst and getLast.
		dynamics = new LinkedList<Dynamic>();
		unuploadedDynamics = new ArrayList<Dynamic>();
		loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
		loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
		noDynamicLayout = (LinearLayout) findViewById(R.id.ll_no_dynamic);
		newDynamicText = (TextView) findViewById(R.id.tv_new_dynamic);
		// One popup view is inflated once and reused for every item; showPopup sets which of its
		// rows are visible each time it is shown.
		popupView = LayoutInflater.from(context).inflate(R.layout.dream_group_popup_layout, null);
		popupWindow = new OverlayPopupWindow(context,popupView);
		popupContentView = popupView.findViewById(R.id.ll_popup_view);
		loadingRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_loading);
		// The full-screen loading spinner is on from the start; updateViewState(2) or
		// updateViewState(3) turns it off when the first load ends.
		loadingRefreshLayout.setRefreshing(true);
		loadingRefreshLayout.setColorSchemeColors(context.getResources()
				.getColor(R.color.text_blue_color));
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);
		refreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.text_blue_color));
		refreshLayout.setEnabled(true);
		// This SwipeRefreshLayout does the real pull-to-refresh; the XRecyclerView's own pull
		// refresh is completed at once in onRefresh below.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Load-more is switched off while a refresh runs. The paths that end the refresh
				// turn it back on, either directly or when the new-posts tip starts sliding out.
				recyclerView.setLoadingMoreEnabled(false);
				if (AppUtil.getInstance().isNetworkAvailable(context)) {
					refreshNewDynamicCount();
				} else {
					// When offline, the spinner is kept for 2 seconds before it is stopped and a
					// network error toast is shown.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
							recyclerView.setLoadingMoreEnabled(true);
							AppUtil.getInstance().showToastDialogForDuration(context, getString(R.string.network_error), 0);
						}
					},2 * 1000);
				}
			}
		});
		initRecyclerView();
	}
	
	/**
	 * 切换页面显示的状态
	 * @param status
	 */
	private void updateViewState(int status){
		// status 1 means loading: the full-screen spinner is used while firstLoad is still true
		// and the smaller loading layout afterwards, and refreshLayout and noDynamicLayout are
		// left as they are. Status 2 hides everything except the failure layout, whose text
		// restarts the load when clicked. Status 3 shows either the empty-state layout or the list
		// depending on listEmpty, which must be set before the call. Any other value does nothing.
		switch (status) {
		case 1:
			if (firstLoad) {// 首次加载
				loadFailedLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setVisibility(View.VISIBLE);
				loadingRefreshLayout.setRefreshing(true);
				loadingLayout.setVisibility(View.GONE);
			} else {
				loadFailedLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setRefreshing(false);
				loadingLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			loadFailedLayout.setVisibility(View.VISIBLE);
			loadingRefreshLayout.setVisibility(View.GONE);
			loadingRefreshLayout.setRefreshing(false);
			refreshLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			noDynamicLayout.setVisibility(View.GONE);
			break;
		case 3:
			if (listEmpty) {
				loadingRefreshLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setRefreshing(false);
				loadFailedLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				noDynamicLayout.setVisibility(View.VISIBLE);
			} else {
				loadingRefreshLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setRefreshing(false);
				loadFailedLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				noDynamicLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化RecyclerView视图
	 */
	private void initRecyclerView() {
		// The adapter is given the shared dynamics list, so this class and the adapter work on the
		// same entries.
		recyclerView = (XRecyclerView) findViewById(R.id.xrv_my_dynamic);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		adapter = new DynamicAdapter(dynamics,context);
		recyclerView.setAdapter(adapter);
		recyclerView.setLoadingMoreEnabled(true);
		recyclerView.setPullRefreshEnabled(true);
		recyclerView.setLoadingListener(this);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLoadingMoreProgressStyle(2);
		recyclerView.setRefreshProgressStyle(-1);
		recyclerView.removeAllHeaderView();
	}

	/**
	 * 初始化视图数据
	 */
	private void initData() {
		// active must be true before the first request, or its callbacks would be ignored.
		active = true;
		// user is read once here and used by every request URL and request body in this class.
		user = DatabaseHelper.getInstance(context).findLoginUser();
		// The first load asks for 20 rows; the reload after a pull-to-refresh asks for 60 instead.
		loadDynamicList(20);
	}

	/**
	 * 加载梦时光列表数据
	 */
	private void loadDynamicList(final int rows) {
		// When offline, no request is sent and the failure state is shown after a 2-second delay.
		if (AppUtil.getInstance().isNetworkAvailable(context)) {
			// The URL is the list endpoint followed by the encrypted user id and the row count,
			// for example rows=20 on the first load or rows=60 after a refresh.
			EncodedJsonRequest myDynamicListRequest = new EncodedJsonRequest(
					Request.Method.GET, URLS.GET_MT_DYNAMIC_LIST
							+ CryptoUtil.encryptToString(
									String.valueOf(user.getUserID()), true)
							+ "&rows=" + rows, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (active) {
								if (ResponseHeaderParser.hasError(response)) {
									// Any error header ends a pull-to-refresh here, because no tip
									// will be shown to end it.
									refreshLayout.setRefreshing(false);
									recyclerView.setLoadingMoreEnabled(true);
									// Error code 404 is treated as having no posts: listEmpty
									// makes state 3 show the empty layout instead of the failure
									// layout.
									if (ResponseHeaderParser.parseHeader(response).getErrCode() == 404) {
										listEmpty = true;
										updateViewState(3);
									} else {
										updateViewState(2);
									}
								} else {
									listEmpty = false;
									updateViewState(3);
									// The list is replaced rather than appended, so after a
									// reload, paging restarts from the new last entry.
									dynamics.clear();
									// The Body field is an encrypted string; once decrypted it
									// must be a JSON object holding a "list" array of post
									// objects.
									String responseBody = CryptoUtil
											.decrypt(response
													.optString("Body"));
									try {
										JSONObject jsonObject = new JSONObject(responseBody);
										JSONArray jsonArray = jsonObject.optJSONArray("list");
										for (int index = 0; index < jsonArray.length(); index++) {
											JSONObject dynamicJson = jsonArray.getJSONObject(index);
											Dynamic dynamic = JsonModelParser.parseDynamic(dynamicJson);
											dynamics.add(dynamic);
										}
										// This must run after the list is rebuilt, so that both
										// timestamps match its new first and last entries.
										updateTimestamps();
										// The tip is shown for every reload after the first
										// successful one, and it also stops the refresh spinner
										// when it starts hiding. For example, newDynamicCount 3 is
										// formatted into have_new_dynamic, while 0 shows
										// have_no_new_dynamic.
										if (!firstLoad) {
											if (newDynamicCount == 0) {
												showNewDynamicTip(context.getString(R.string.have_no_new_dynamic));
											} else {
												showNewDynamicTip(String.format(context.getString(R.string.have_new_dynamic), newDynamicCount));
											}
										}
										firstLoad = false;
										adapter.notifyDataSetChanged();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (active) {
								refreshLayout.setRefreshing(false);
								recyclerView.setLoadingMoreEnabled(true);
								if (EncodedJsonRequest.handleNetworkError(context, error)) {
									updateViewState(2);
								} else {
									updateViewState(2);
								}
							}
						}
					});
			RequestQueueManager.getInstance().addRequest(myDynamicListRequest);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateViewState(2);
				}
			}, 2 * 1000);
		}
	}

	/**
	 * 显示新梦时光提示，并在一秒后隐藏
	 * @param tip
	 */
	private void showNewDynamicTip(String tip) {
		// The text becomes visible at once and slides in with push_top_in; about one second later
		// it slides out.
		newDynamicText.setVisibility(View.VISIBLE);
		newDynamicText.setText(tip);
		Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_top_in);
		newDynamicText.startAnimation(inAnimation);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
				newDynamicText.startAnimation(outAnimation);
				outAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// Ending the pull-to-refresh here ties the spinner to the tip, so the
						// callers that show the tip do not stop the spinner themselves.
						refreshLayout.setRefreshing(false);
						recyclerView.setLoadingMoreEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The text is set to GONE only after the out animation, so it stays
						// visible while it slides away.
						newDynamicText.setVisibility(View.GONE);
					}
				});
			}
		}, 1000);
	}

	/**
	 * 刷新个人动态新梦时光的数目
	 */
	private void refreshNewDynamicCount() {
		// Asks for the number of posts newer than refreshTimestamp. On success,
		// loadDynamicList(60) is chained, so the count is always known before the reload's
		// response is handled.
		EncodedJsonRequest refreshMyDynamicCountRequest = new EncodedJsonRequest(
				Request.Method.GET, URLS.MY_REFRESH_DYNAMIC_COUNT
						+ CryptoUtil.encryptToString(
								String.valueOf(user.getUserID()), true)
						+ "&timestamp=" + refreshTimestamp, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (active) {
							if (ResponseHeaderParser.hasError(response)) {
								recyclerView.setLoadingMoreEnabled(true);
								// Error code 404 shows the no-new-posts tip, which also ends the
								// refresh. Other errors stop the spinner directly and show a
								// toast.
								if (ResponseHeaderParser.parseHeader(response)
										.getErrCode() == 404) {
									showNewDynamicTip(context
											.getString(R.string.have_no_new_dynamic));
								} else {
									refreshLayout.setRefreshing(false);
									AppUtil.getInstance().showToastDialogForDuration(context, context.getString(R.string.network_bad), 0);
								}
							} else {
								String responseBody = CryptoUtil
										.decrypt(response.optString("Body"));
								// Stored for loadDynamicList, which reads it when its response
								// arrives to choose the tip text. The decrypted body must be a
								// plain decimal integer.
								newDynamicCount = Integer
										.parseInt(responseBody);
								// The network is checked again, since it may have dropped between
								// the two requests.
								if (AppUtil.getInstance().isNetworkAvailable(context)) {
									loadDynamicList(60);
								} else {
									refreshLayout.setRefreshing(false);
									recyclerView.setLoadingMoreEnabled(true);
									AppUtil.getInstance().showToastDialogForDuration(context, context.getString(R.string.network_error), 0);
								}
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (active) {
							refreshLayout.setRefreshing(false);
							recyclerView.setLoadingMoreEnabled(true);
							AppUtil.getInstance().showToastDialogForDuration(context,context.getString(R.string.network_bad),0);
						}
					}
				});
		RequestQueueManager.getInstance().addRequest(
				refreshMyDynamicCountRequest);
	}

	/**
	 * 保存操作的梦时光信息
	 * @param dynamic
	 * @param operateType
	 */
	private void saveUnuploadedDynamic(Dynamic dynamic, int operateType) {
		// The in-memory queue is rebuilt from the file on every call, so the file stays the record
		// of queued operations. If the file content cannot be parsed as a JSON object, the list
		// stays empty and the file is rewritten with only the new entry.
		unuploadedDynamics.clear();
		String dynamicJson = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
		try {
			JSONObject jsonObject = new JSONObject(dynamicJson);
			JSONArray jsonArray = jsonObject.optJSONArray("list");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject dynamicJsonObject = jsonArray.optJSONObject(index);
					Dynamic queuedDynamic = JsonModelParser.parseDynamic(dynamicJsonObject);
					unuploadedDynamics.add(queuedDynamic);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Types 3 and 4 cancel each other out: if an entry with the same clientUuid is already
		// queued, it is removed instead of a new one being added. For example, a like queued
		// offline as 3 followed by an offline unlike (4) drops the queued 3 and adds nothing. A
		// matching entry is removed whatever its queued type.
		if (operateType == 3 || operateType == 4) {
			boolean removed = false;
			for (Iterator<Dynamic> iterator = unuploadedDynamics.iterator(); iterator.hasNext();) {
				Dynamic queuedDynamic = iterator.next();
				if (dynamic.getClientUuid().equals(queuedDynamic.getClientUuid())) {
					iterator.remove();
					removed = true;
				}
			}
			if (!removed) {
				unuploadedDynamics.add(dynamic);
			}
		} else {
			// Other types, such as a delete (5), are always appended, even when the same post is
			// already queued.
			unuploadedDynamics.add(dynamic);
		}
		// The whole list is written back under the "list" key, the same key that is read above.
		JsonModelParser.saveJsonList(unuploadedDynamics,MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
	}

	/**
	 * 点击梦时光按钮的监听方法
	 */
	private void bindListeners() {
		// These clicks reach onClick, which applies the shared debounce.
		loadFailedText.setOnClickListener(this);
		recyclerView.setLoadingListener(this);
		adapter.setItemListener(this);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		// Tapping the popup's outer view plays the slide-out animation and dismisses the popup 200
		// ms later, giving the animation time to play.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupContentView.startAnimation(AnimationUtils.loadAnimation(context,R.anim.push_bottom_out));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						popupWindow.dismiss();
					}
				}, 200);
			}
		});
		// The delete and cancel buttons inside the popup are handled by onClick.
		popupView.findViewById(R.id.btn_del).setOnClickListener(this);
		popupView.findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * 消失弹出框
	 */
	private void dismissPopup(){
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 弹出框消失
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 显示底部popup
	 */
	private void showPopup() {
		// 添加删除的控制
		popupView.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
		// Only the delete row is shown; the not-like and inform rows of the shared layout are
		// hidden.
		popupView.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.ll_inform).setVisibility(View.GONE);
		popupContentView.startAnimation(AnimationUtils.loadAnimation(context,R.anim.push_bottom_in));
		// The popup is shown at the bottom centre of the window that recyclerView belongs to,
		// while its content slides in.
		popupWindow.showAtLocation(recyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 切换喜欢状态，播放相应的动画
	 */
	private void togglePraise() {
		// onItemClick must have set currentItemView and position before this runs.
		final TextView praiseAnimView = (TextView) currentItemView.findViewById(R.id.tv_comment_praise_ani);
		// The count is captured before the animation, so onAnimationEnd applies this value plus
		// one; for example, 7 becomes 8 when the 500 ms animation ends.
		final int praiseNum = dynamics.get(position).getPraiseNum();
		// Liking updates the counter and the flag only when the scale animation ends, while the
		// request is sent at once.
		if (!dynamics.get(position).isHasPraised()) {
			praiseAnimView.clearAnimation();
			// 设置缩放动画
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(500);
			praiseAnimView.setVisibility(View.VISIBLE);
			praiseAnimView.startAnimation(scaleAnimation);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					praiseAnimView.setVisibility(View.INVISIBLE);
					dynamics.get(position).setPraiseNum(praiseNum + 1);
					dynamics.get(position).setHasPraised(true);
					adapter.notifyDataSetChanged();
				}
			});
			sendPraise();
		} else {
			// Unliking changes the count and flag at once with no animation, for example 8 becomes
			// 7, and then the cancel request is sent.
			praiseAnimView.clearAnimation();
			praiseAnimView.setVisibility(View.INVISIBLE);
			dynamics.get(position).setPraiseNum(praiseNum - 1);
			dynamics.get(position).setHasPraised(false);
			adapter.notifyDataSetChanged();
			cancelPraise();
		}
	}

	/**
	 * 喜欢梦时光
	 */
	private void sendPraise() {
		// When offline, the like is queued locally as type 3 straight away.
		if (AppUtil.getInstance().isNetworkAvailable(context)) {
			EncodedJsonRequest likeDynamicRequest = new EncodedJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (!active) return;
							if (ResponseHeaderParser.hasError(response)) {
								int errCode = ResponseHeaderParser.parseHeader(response).getErrCode();
								// 错误码不是600002时，将喜欢操作保存到待上传列表
								if (errCode != 600002) {
									operateCurrentDynamic(3);
								}
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (!active) return;
							// A transport failure also queues the like locally as type 3.
							operateCurrentDynamic(3);
						}
					}) {
				// getBody supplies the POST body: the liker's id, logo and name plus the post id
				// at the current position, encoded by the request's encodeBody.
				@Override
				public byte[] getBody() {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("userId", user.getUserID());
					map.put("dynamicId", dynamics.get(position).getDynamicId());
					map.put("userLogo", user.getImagePath());
					map.put("userName", user.getName());
					return encodeBody(map);
				}
			};
			RequestQueueManager.getInstance().addRequest(likeDynamicRequest);
		} else {
			operateCurrentDynamic(3);
		}
	}

	/**
	 * 将当前梦时光的操作保存到本地待上传列表
	 * @param operatetype
	 */
	private void operateCurrentDynamic(int operatetype) {
		// A position outside the list is ignored, and nothing is queued.
		if(dynamics == null || position >= dynamics.size())
			return;
		
		Dynamic dynamic = dynamics.get(position);
		operateDynamic(dynamic, operatetype);
	}

	/**
	 * 将指定梦时光的操作保存到本地待上传列表
	 * @param dynamic
	 * @param operatetype
	 */
	private void operateDynamic(Dynamic dynamic, int operatetype) {
		// Stamps the operation type and the logged-in user's id, logo and name onto the passed
		// Dynamic object itself before it is queued.
		dynamic.setOperateType(operatetype);
		dynamic.setLoginUserId(user.getUserID());
		dynamic.setLoginUserLogo(user.getImagePath());
		dynamic.setLoginUserName(user.getName());
		saveUnuploadedDynamic(dynamic, operatetype);
	}

	/**
	 * 取消喜欢梦时光
	 */
	private void cancelPraise() {
		if (AppUtil.getInstance().isNetworkAvailable(context)) {
			// The DELETE goes to the unlike endpoint plus the post id and "/unlike", with the
			// encrypted user id Base64-encoded as uid. Error headers other than 600002, transport
			// failures and the offline case all queue type 4.
			EncodedJsonRequest cancelLikeDynamicRequest = new EncodedJsonRequest(Request.Method.DELETE, 
					URLS.CANCEL_DYNAMIC_PRAISE_URL + dynamics.get(position).getDynamicId() + 
					"/unlike?uid=" + Base64.encode(CryptoUtil.encryptToBytes(
									String.valueOf(user.getUserID()), true)),
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (!active) return;
							if (ResponseHeaderParser.hasError(response)) {
								int errCode = ResponseHeaderParser.parseHeader(response).getErrCode();
								if (errCode != 600002) {// 忽略错误码600002
									operateCurrentDynamic(4);
								}
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (!active) return;
							operateCurrentDynamic(4);
						}
					});
			RequestQueueManager.getInstance().addRequest(
					cancelLikeDynamicRequest);
		} else {
			operateCurrentDynamic(4);
		}
	}

	/**
	 * 删除梦时光列表的某一项
	 */
	private void deleteDynamic() {
		if (AppUtil.getInstance().isNetworkAvailable(context)) {
			// The post is captured before sending, so the callbacks queue the right post even
			// though its row is removed below before the response arrives.
			final Dynamic deletedDynamic = dynamics.get(position);
			// The post id fills the format placeholder of DELETE_DYNAMIC, and the encrypted user
			// id is appended after it.
			EncodedJsonRequest deleteDynamicRequest = new EncodedJsonRequest(
					Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC,
							dynamics.get(position).getDynamicId())
							+ CryptoUtil.encryptToString(
									String.valueOf(user.getUserID()), true),
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (active) {
								if (ResponseHeaderParser.hasError(response)) {
									// An error header, like a transport failure, queues the delete
									// as type 5.
									operateDynamic(deletedDynamic, 5);
								} else {
									CryptoUtil.decrypt(response
											.optString("Body"));
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (active) {
								operateDynamic(deletedDynamic, 5);
							}
						}
					});
			RequestQueueManager.getInstance().addRequest(deleteDynamicRequest);
		} else {
			// The offline case queues through position, which still points at the post because the
			// row is only removed afterwards.
			operateCurrentDynamic(5);
		}
		// The row is removed at once, whatever the outcome of the request.
		if (dynamics != null && !dynamics.isEmpty()) {
			adapter.removeDynamicAt(position);
		}
	}

	/**
	 * 根据新的梦时光列表更新时间戳
	 */
	private void updateTimestamps() {
		if (dynamics != null && !dynamics.isEmpty()) {
			refreshTimestamp = dynamics.getFirst().getCreateTime();
			loadMoreTimestamp = dynamics.getLast().getCreateTime();
		} else {
			// An empty list resets both timestamps to 0, so the next count or page request sends
			// timestamp=0.
			refreshTimestamp = 0;
			loadMoreTimestamp = 0;
		}
	}

	/**
	 * XRecyclerView 下拉刷新回调
	 */
	@Override
	public void onRefresh() {
		// The XRecyclerView pull refresh is ended immediately; refreshing is done by the
		// SwipeRefreshLayout listener set in initViews.
		recyclerView.refreshComplete();
	}

	/**
	 * XRecyclerView 加载更多回调
	 */
	@Override
	public void onLoadMore() {
		// Pull-to-refresh is disabled while a page loads, so a reload cannot clear the list during
		// paging; it is re-enabled when the load finishes.
		refreshLayout.setEnabled(false);
		if (AppUtil.getInstance().isNetworkAvailable(context)) {
			// Requests 20 rows, keyed by loadMoreTimestamp, the create time of the last loaded
			// post.
			EncodedJsonRequest loadMoreDynamicRequest = new EncodedJsonRequest(Request.Method.GET, URLS.LOAD_MORE_MY_DYNAMIC
							+ CryptoUtil.encryptToString(
									String.valueOf(user.getUserID()), true)
							+ "&timestamp=" + loadMoreTimestamp + "&rows=20",
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (active) {
								if (ResponseHeaderParser.hasError(response)) {
									// Error code 404 means there are no more posts: the footer
									// shows that nothing more is available and load-more is
									// switched off until a refresh path turns it back on.
									if (ResponseHeaderParser.parseHeader(response).getErrCode() == 404) {
										refreshLayout.setEnabled(true);
										recyclerView.setNoMore(true);
										recyclerView.setLoadingMoreEnabled(false);
									} else {
										recyclerView.loadMoreComplete();
										recyclerView.resetFootView();
										refreshLayout.setEnabled(true);
									}
								} else {
									String responseBody = CryptoUtil
											.decrypt(response
													.optString("Body"));
									try {
										JSONObject jsonObject = new JSONObject(
												responseBody);
										JSONArray jsonArray = jsonObject
												.optJSONArray("list");
										// An empty page leaves both the list and the timestamps
										// unchanged.
										if (jsonArray.length() > 0) {
											for (int index = 0; index < jsonArray
													.length(); index++) {
												JSONObject dynamicJson = jsonArray
														.getJSONObject(index);
												Dynamic dynamic = JsonModelParser
														.parseDynamic(dynamicJson);
												// New posts are appended at the end, so
												// updateTimestamps moves loadMoreTimestamp to the
												// last post of this page.
												dynamics.add(dynamic);
											}
											updateTimestamps();
											adapter.notifyDataSetChanged();
										}
										recyclerView.loadMoreComplete();
										refreshLayout.setEnabled(true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (active) {
								if (EncodedJsonRequest.handleNetworkError(
										context, error)) {
									recyclerView.loadMoreComplete();
									recyclerView.resetFootView();
									refreshLayout.setEnabled(true);
								} else {
									recyclerView.loadMoreComplete();
									recyclerView.resetFootView();
									refreshLayout.setEnabled(true);
									AppUtil.getInstance().showToastDialogForDuration(context,getString(R.string.network_bad),0);
								}
							}
						}
					});
			RequestQueueManager.getInstance().addRequest(
					loadMoreDynamicRequest);
		} else {
			// When offline, after 2 seconds the footer is reset, pull-to-refresh is re-enabled and
			// an error toast is shown.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recyclerView.loadMoreComplete();
					recyclerView.resetFootView();
					refreshLayout.setEnabled(true);
					AppUtil.getInstance().showToastDialogForDuration(context,getString(R.string.network_error),0);
				}
			}, 2 * 1000);
		}
	}

	/**
	 * Item的点击事件
	 * @param itemView
	 * @param childView
	 * @param position
	 */
	@Override
	public void onItemClick(View itemView, View childView, int position) {
		// lastClickTime is shared by onItemClick, onPartialClick and onClick, so a click within
		// 800 ms of any accepted click is dropped.
		if (System.currentTimeMillis() - lastClickTime >= 800) {
			lastClickTime = System.currentTimeMillis();
			currentItemView = itemView;
			// The incoming position is one higher than the index in dynamics: 1 maps to index 0,
			// and 0 is clamped to 0 as well.
			this.position = position-1;
			if(this.position < 0)
				this.position = 0;

			switch (childView.getId()) {
				case R.id.ll_like:
					this.togglePraise();
					break;
				case R.id.ll_comment:
					// 跳转进入梦时光详情界面
					Intent dynamicDetailIntent = new Intent(context, DynamicDetailActivity.class);
					dynamicDetailIntent.putExtra("dynamicId",this.dynamics.get(this.position).getDynamicId());
					startActivity(dynamicDetailIntent);
					break;
				// Forwarding opens the publish screen with code 100 and the post itself as an
				// extra, using request code 109.
				case R.id.ll_transmit:
					// 转发文章
					Intent transmitDynamicIntent = new Intent(context, PublishDynamicActivity.class);
					transmitDynamicIntent.putExtra("transmit_or_publish_code",100);
					transmitDynamicIntent.putExtra("dynamic", dynamics.get(this.position));
					this.startActivityForResult(transmitDynamicIntent,109);
					break;
				case R.id.iv_edit_list:
					// Any popup that is already open is closed before the popup is shown again for
					// this post.
					dismissPopup();
					showPopup();
					break;
				case R.id.tv_join_qa:
					// 进入测试或问答
					if (AppUtil.getInstance().checkLoginAndNetwork(this)) {
						Intent intent = new Intent(this, ExamActivity.class);
						intent.putExtra("qaId", this.dynamics.get(this.position).getQaId());
						this.startActivity(intent);
					}
					break;
				case R.id.ll_book_info:
				case R.id.ll_transpond_book_info:
					// 跳转进入书籍详情界面
					Intent bookDetailIntent = new Intent(context,BookDetailActivity.class);
					bookDetailIntent.putExtra("bookGUID", dynamics.get(this.position).getContentBookId());
					bookDetailIntent.putExtra("download_source_type", 13);
					startActivity(bookDetailIntent);
					break;
				case R.id.ll_dream_group_dynamic:
					Intent intent = new Intent(context, DynamicDetailActivity.class);
					intent.putExtra("dynamicId", this.dynamics.get(this.position).getDynamicId());
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * PartialClick的点击事件
	 * @param itemView
	 * @param clickView
	 * @param position
	 * @param clickContent
	 */
	@Override
	public void onPartialClick(View itemView, View clickView, int position, String clickContent) {
		if (System.currentTimeMillis() - lastClickTime >= 800) {
			lastClickTime = System.currentTimeMillis();
			currentItemView = itemView;
			this.position = position - 1;
			if (this.position < 0) this.position = 0;
			switch (clickView.getId()) {
				case R.id.ptv_dynamic_content:
				case R.id.ptv_transpond_content:
					// A clicked span counts as a topic only when it starts and ends with '#', as
					// in "#travel#"; it is passed whole, with the marks, as topicName.
					if (clickContent.startsWith("#") && clickContent.endsWith("#")) {
						Intent intent = new Intent(context, TopicPageActivity.class);
						intent.putExtra("topicName", clickContent);
						startActivity(intent);
					}
					break;
			default:
				break;
			}
		}
	}

	/**
	 * 界面的点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - lastClickTime >= 800) {
			lastClickTime = System.currentTimeMillis();

			switch (v.getId()) {
			// 加载梦时光列表失败的点击事件
			case R.id.tv_load_failed:
				// Retrying after a failed load shows the loading state (the full-screen spinner
				// only if nothing has loaded yet) and reloads 20 rows.
				updateViewState(1);
				loadDynamicList(20);
				break;
			case R.id.btn_cancel:
				dismissPopup();
				break;
			case R.id.btn_del:
				dismissPopup();
				// The delete confirmation acts on the position set by the last item click; any
				// earlier dialog is closed before a new one is built.
				dismissDialog();
				// 自定义对话框弹出删除
				dialog = DialogFactory.buildDefaultDialog(context);
				((MaterialDialog)dialog).getBuilder().cancelable(true)
				.content(R.string.SureToDeleteThisDynamic)
				.positiveText(getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,DialogAction which) {
						// deleteDynamic runs only when the user confirms.
						deleteDynamic();
					}
				})
				.negativeText(getResources().getString(R.string.cancel_message))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,DialogAction which) {
						dialog.dismiss();
					}
				}).show();
				break;
			default:
				break;
			}
		}
	}
}
