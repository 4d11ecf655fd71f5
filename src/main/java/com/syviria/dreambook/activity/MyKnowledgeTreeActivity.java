/*
 * Shows the logged-in user's per-book quiz progress as a grid, fetched from the server and shown
 * through four panels of which one is visible at a time: loading, load failed, empty and content.
 * onCreate binds the views, then loadUser reads the login user from the local database and, when
 * online, calls fetchKnowledgeTree, whose Volley callbacks parse the decrypted body into
 * knowledgeList and feed the grid adapter. Tapping a book opens DreamTreeActivity, and an OK
 * result from it clears the list and fetches again. Tapping the failed panel retries the fetch
 * until the retry count passes six, and a dialog is shown from then on.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.KnowledgeCircleAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.KnowledgeModel;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyKnowledgeTreeActivity extends ToolbarActivity implements View.OnClickListener,
		KnowledgeCircleAdapter.KnowledgeClickListener {

	private GridView gridView;
	private KnowledgeCircleAdapter adapter;
	private List<KnowledgeModel> knowledgeList;
	private User user;
	private int userId;
	private RelativeLayout loadingLayout;
	private RelativeLayout emptyLayout;
	private LinearLayout loadFailedLayout;
	private FrameLayout contentLayout;
	private Dialog dialog;
	/**
	 * Counts taps on the load-failed panel; it is only ever incremented, so once it passes 6 every
	 * later tap shows the dialog instead of fetching again.
	 */
	private int retryCount;
	private NoOpItemClickListener itemClickListener;

	/**
	 * Created with no Looper argument in a field initializer, so it binds to the thread that
	 * builds the activity; the delayed offline Runnables posted below therefore touch views on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_knowledge_tree_layout);
		// 加载控件
		findViews();
		// 加载用户uid
		loadUser();
		initListeners();
	}

	private void initListeners() {
		loadFailedLayout.setOnClickListener(this);
		itemClickListener = new NoOpItemClickListener();
	}

	// 加载用户uid
	private void loadUser() {
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		user = db.findLoginUser();
		// With no logged-in user nothing is fetched and knowledgeList stays null, because the list
		// is only created on this branch.
		if (user != null) {
			userId = user.getUserID();
			knowledgeList = new ArrayList<>();
			if (AppUtil.getInstance().isNetworkAvailable(this)) {
				showLoading();
				fetchKnowledgeTree();
			} else {
				// When offline no request is sent; after 2000 ms the loading panel is hidden and
				// the failed panel shown, so the user can tap it to retry, and the callback
				// returns early if either layout reference is null.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loadingLayout == null || loadFailedLayout == null) {
							return;
						}
						loadingLayout.setVisibility(View.GONE);
						loadFailedLayout.setVisibility(View.VISIBLE);
					}
				}, 2000);
			}
		}
	}

	// 拉取知识树
	private void fetchKnowledgeTree() {
		// The numeric user id is turned into a string and encrypted before being sent as the uid
		// query parameter.
		String encryptedUid = CryptoUtil.encryptToString("" + userId, true);
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.KNOWLEDGE_TEST_COUNT
				+ "?uid=" + encryptedUid, null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								// An error reported in the response header goes straight to the
								// failed panel, and Body is not read.
								if (ResponseHeaderParser.hasError(response)) {
									showLoadFailed();
								} else {
									String body = response.optString("Body");
									String bookBody = CryptoUtil
											.decrypt(body);
									// The decrypted body is compared with the literal text "null",
									// which is treated as no books and shows the empty panel.
									if (bookBody.equals("null")) {
										showEmpty();
									} else {
										// The content panel is shown before parsing starts, so a
										// JSONException part way through switches to the failed
										// panel and leaves the books added so far in
										// knowledgeList.
										showContent();
										try {
											// The list is cleared and refilled in place rather
											// than replaced, so the object handed to the adapter
											// on the first successful load is the one refilled,
											// and later loads only call notifyDataSetChanged.
											knowledgeList.clear();
											JSONArray json = new JSONArray(bookBody);
											for (int i = 0; i < json.length(); i++) {
												KnowledgeModel knowledgeModel = new KnowledgeModel();
												JSONObject jsonObject = json.getJSONObject(i);
												knowledgeModel.setBookGUid(JsonHelper.getString(jsonObject, "bookGuid"));
												// getInt throws JSONException when a count is
												// missing or not numeric, which aborts the whole
												// parse.
												knowledgeModel.setBookTotalNum(jsonObject.getInt("bookTotalNum"));
												knowledgeModel.setAlreadyNum(jsonObject.getInt("alreadyNum"));
												knowledgeModel.setRightNum(jsonObject.getInt("rightNum"));
												knowledgeModel.setBookName(JsonHelper.getString(jsonObject, "bookName"));
												// compute runs only after all three counts and both
												// strings are set on the model.
												knowledgeModel.compute();
												knowledgeList.add(knowledgeModel);
											}
											if (null == adapter) {
												adapter = new KnowledgeCircleAdapter(knowledgeList, MyKnowledgeTreeActivity.this, MyKnowledgeTreeActivity.this);
												gridView.setAdapter(adapter);
											} else {
												adapter.notifyDataSetChanged();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											showLoadFailed();
										}
									}
								}
							}
						}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP failures reported by Volley land here and show the
						// failed panel, which is also the retry target.
						showLoadFailed();
					}
				});
		RequestQueueManager.getInstance().addRequest(jsonRequest);

	}

	/**
	 * 加载控件
	 */
	private void findViews() {
		loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		gridView = (GridView) findViewById(R.id.gv_knowledge_tree);
		emptyLayout = (RelativeLayout) findViewById(R.id.iv_no_knowledge_tree);
		contentLayout = (FrameLayout) findViewById(R.id.fl_content);
	}

	/**
	 * 加载动画
	 */
	private void showLoading() {
		// Each show method makes exactly one of the four panels visible and sets the other three
		// to GONE, so the last call made decides what is on screen.
		loadingLayout.setVisibility(View.VISIBLE);
		loadFailedLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	/**
	 * 加载失败布局
	 */
	private void showLoadFailed() {
		loadFailedLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	/**
	 * 加载知识树为空布局
	 */
	private void showEmpty() {
		emptyLayout.setVisibility(View.VISIBLE);
		loadFailedLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	/**
	 * 加载知识树内容布局
	 */
	private void showContent() {
		emptyLayout.setVisibility(View.GONE);
		loadFailedLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}


	@Override
	public void onItemClick(int i) {
		Intent intent = new Intent(MyKnowledgeTreeActivity.this,
				DreamTreeActivity.class);
		// The position indexes knowledgeList, the list given to the adapter; the extra key is
		// spelled booKGuid and is sent exactly as written.
		intent.putExtra("booKGuid", knowledgeList.get(i).getBookGUid());
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result reloads: the list is emptied and the adapter notified first so the
		// grid clears, then the same online or offline path as loadUser runs.
		if (RESULT_OK == resultCode) {
			knowledgeList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (AppUtil.getInstance().isNetworkAvailable(this)) {
				showLoading();
				fetchKnowledgeTree();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loadingLayout == null || loadFailedLayout == null) {
							return;
						}
						loadingLayout.setVisibility(View.GONE);
						loadFailedLayout.setVisibility(View.VISIBLE);
					}
				}, 2000);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.load_failed:
				retryCount ++;
				// Taps one to six fetch again; from the seventh tap on, a confirm dialog asking
				// the user to change network is shown instead, and its positive button dismisses
				// it through the dialog field.
				if(retryCount>6){
					dialog = DialogFactory.buildConfirmDialog(this);
					((MaterialDialog)dialog).getBuilder().content(getResources().getString(R.string.change_net_try)).positiveText(getResources().getString(R.string.ok))
							.onPositive(new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									MyKnowledgeTreeActivity.this.dialog.dismiss();
								}
							}).show();
				}else {
					showLoading();
					fetchKnowledgeTree();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Item click listener with an empty body; book taps are handled by onItemClick(int), the
	 * KnowledgeClickListener callback this activity passes to the adapter.
	 */
	class NoOpItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}

}
