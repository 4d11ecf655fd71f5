/*
 * Shows the signed-in user's replies in the message center, loaded page by page through a POST
 * request, decrypted, filtered against local read records and saved locally. refreshReplies resets
 * paging and looks up the user and device ids, asking ServiceHub for a device id when none is
 * stored, then calls loadReplies. A header pull reloads page 1 and replaces the list. A footer
 * pull raises mPageIndex and appends. Tapping a row marks it read and opens a menu to open, reply
 * to, report or delete it; all of these act on the row at mTouchItemPosition, which only the click
 * listeners set.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.ReplyAdapter;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.Reply;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookDetailLoader.BookDetailCallback;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.InboxRecordDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider.GuidCallback;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.dialog.MessageComment.CommentCallback;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.syviria.dreambook.view.widget.PullToRefreshView.OnFooterRefreshListener;
import com.syviria.dreambook.view.widget.PullToRefreshView.OnHeaderRefreshListener;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.report.pending.PendingReportStore;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyFragment extends Fragment implements OnClickListener, BookDetailCallback,
		CommentCallback ,OnFooterRefreshListener, OnHeaderRefreshListener{
	private LinearLayout mNoMessageLayout,mLoginLayout;
	private ViewGroup mLoadFailedLayout;
	private RelativeLayout mLoadingLayout,mCommentLayout;
	private List<Reply> mRepliesList;
	private RecyclerView mListView;
	private Button mLoginButton,mCommentButton;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayoutManager layoutManager;
	private ReplyAdapter mReplyAdapter;
	private String mDeviceId;
	private NewMessageCenterActivity mMessagePageActivity;
	private EditText mCommentEdt;
	private TextView mLoginTv;
	private PendingReportStore mReportManager;
	/**
	 * Stays -1 until a row is clicked or long-clicked. createCommentDialog, openReplyDetail, the
	 * report and delete paths and getSelectedReply all index mRepliesList with it, so they need a
	 * prior click.
	 */
	private int mTouchItemPosition = -1;
	/**
	 * Time of the last accepted tap, used by the 800 ms guard in ReplyClickListener.
	 */
	private long mLastClickTime = 0;
	private int mUserId = 0;
	/**
	 * 1-based page number sent in every request body. It is raised before a next-page load and
	 * lowered when that page fails or yields nothing, so the next footer pull asks for the same
	 * page again.
	 */
	private int mPageIndex = 1;
	/**
	 * 1 means the next non-empty response replaces the list; 0 means it appends. Each handled
	 * response sets it back to 0.
	 */
	public int mRefreshMode = 1;
	/**
	 * Allows one automatic extra page load when the first list shows fewer than 5 rows; a header
	 * refresh turns it back on.
	 */
	private boolean mDoMultiRefreshOnce = true;
	/**
	 * Built lazily for the selected row and set to null after a send, so the next reply builds a
	 * fresh one.
	 */
	private MessageComment mCommentDialog;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Bus registration is tied to the view and undone in onDestroyView, so refreshTab only
		// runs while the views it touches exist.
		SimpleBus.getInstance().register(this);
		View view = inflater.inflate(R.layout.fragment_reply, container, false);
		// Created before initViews because the adapter built there keeps this same list. Later
		// changes use clear, addAll and remove so the adapter sees them.
		mRepliesList=new ArrayList<>();
		initViews(view);
		bindListeners();
		return view;
	}

	private void initViews(View view) {
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.ptrv_msg_collection_refresh);
		mPullToRefreshView.setScrollSensitive(25f);
		mPullToRefreshView.setmHasNoMoreMessage(false);
		// mMessagePageActivity is already set here because onAttach runs before onCreateView.
		// Orientation 1 is LinearLayoutManager.VERTICAL.
		layoutManager = new LinearLayoutManager(mMessagePageActivity,1,false);
		mListView = (RecyclerView) view.findViewById(R.id.slv_msg_collection_list);
		mListView.setLayoutManager(layoutManager);
		mCommentLayout = (RelativeLayout) view.findViewById(R.id.rl_comment);
		mCommentButton = (Button)view.findViewById(R.id.btn_comment);
		mCommentButton.setOnClickListener(this);
		mNoMessageLayout = (LinearLayout)view.findViewById(R.id.ll_no_message);
		mCommentEdt = (EditText)view.findViewById(R.id.tv_comment_text);
		mLoadFailedLayout = (ViewGroup)view.findViewById(R.id.load_failed);
		mLoadFailedLayout.setOnClickListener(this);
		mLoginLayout = (LinearLayout)view.findViewById(R.id.ll_login);
		mLoginTv = (TextView)view.findViewById(R.id.tv_login_remind);
		mLoginTv.setText(getResources().getString(R.string.login_reply_text));
		mLoginButton = (Button)view.findViewById(R.id.btn_login);
		mLoadingLayout = (RelativeLayout)view.findViewById(R.id.rl_loading);
		mReplyAdapter = new ReplyAdapter(mMessagePageActivity,mRepliesList);
		mReplyAdapter.setOnItemClickListener(new ReplyClickListener());
		mReplyAdapter.setOnItemLongClickListener(new ReplyLongClickListener());
		mListView.setAdapter(mReplyAdapter);

	}

	private void bindListeners() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mLoginButton.setOnClickListener(this);
	}

	private void showLoading() {
		mLoadingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Request code 1 is the one goToLogin starts LoginActivity with.
				case 1:
					// After login, both ids are read again because the signed-in user may have
					// changed.
					mUserId = DatabaseHelper.getInstance(mMessagePageActivity).findLoginUserId();
					mDeviceId = UserDeviceDao.getInstance().getDeviceId(mMessagePageActivity, String.valueOf(mUserId));

					if (mDeviceId != null && AppUtil.getInstance().isLoggedIn(mMessagePageActivity)) {
						// Without a result intent the coin type falls back to 0.
						int getCoinType = data != null ? data.getIntExtra("getCoinType", 0) : 0;
						MyOttoEvent event =new MyOttoEvent();
						event.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
						event.setGetCoinType(getCoinType);
						event.setSuccess(true);
						// This fragment is itself registered on the bus, so refreshTab also
						// receives this event, but it refreshes only when the event reports
						// isStartGetInfo.
						SimpleBus.getInstance().post(event);
						hideLoginPrompt();
						showLoading();
						// Restart from page 1 in replace mode so rows from before the login are
						// dropped.
						mRefreshMode = 1;
						mPageIndex = 1;
						loadReplies();
					} else if (!AppUtil.getInstance().isLoggedIn(mMessagePageActivity)) {
						mNoMessageLayout.setVisibility(View.GONE);
						mLoginLayout.setVisibility(View.VISIBLE);
					}

					break;

				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast means this fragment can only be attached to a NewMessageCenterActivity; any
		// other host throws ClassCastException here.
		mMessagePageActivity = (NewMessageCenterActivity) context;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.load_failed:
				// Tapping the failed layout hides it and runs the full refresh again, including
				// the network and login checks.
				mLoadFailedLayout.setVisibility(View.GONE);
				refreshReplies();
				break;
			case R.id.btn_login:
				goToLogin();
				break;
			case R.id.btn_comment:
				// The dialog is built once from the row at mTouchItemPosition and reused until a
				// send callback clears it.
				if (mCommentDialog == null) {
					createCommentDialog();
				}
				mCommentDialog.clickCommentButton();
				break;
		}
	}

	private void goToLogin() {
		Intent intent = new Intent(mMessagePageActivity, LoginActivity.class);
		// Request code 1 sends the login result back to onActivityResult.
		intent.putExtra("type", 1);
		startActivityForResult(intent, 1);
		mMessagePageActivity.overridePendingTransition(R.anim.anim_login_up, 0);
	}

	private void createCommentDialog() {
		mCommentDialog = MessageComment.newInstance();
		Reply selectedReply = mRepliesList.get(mTouchItemPosition);
		Bundle args = new Bundle();
		// Only type 2 rows, which open a book, pass the book GUID to the dialog.
		if (selectedReply.getmMsgType() == 2){
			args.putString("guid",selectedReply.getmBookGUID());
		}
		args.putInt("commentType", 2);
		args.putInt("msgType", selectedReply.getmMsgType());
		// The comment id goes in as a string under the key "conentId", which showCommentDialog
		// also uses.
		args.putString("conentId", selectedReply.getmCommentId() + "");
		args.putInt("mMsgID", selectedReply.getmMsgId());
		args.putInt("mReplyeredID", selectedReply.getmReplayerID());
		mCommentDialog.setArguments(args);
		mCommentDialog.setCallback(this);
	}

	/**
	 * Main page loader that drives the loading, empty and failed layouts. On a header error it
	 * keeps the current rows, or shows the empty layout if there are none, and steps the page
	 * back. On success it decrypts Body, parses it as a JSON array, skips rows whose stored read
	 * state is -1, saves the kept rows, then merges, sorts and shows them.
	 */
	private void loadReplies() {
		mLoadingLayout.setVisibility(View.VISIBLE);
		String URL = URLS.COMMENT_REPLY_MESSAGE;
		EncodedJsonRequest loadRequest = new EncodedJsonRequest(
				Method.POST, URL, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Both pull indicators are reset first because either pull may have
						// started this request.
						mPullToRefreshView.resetHeader();
						mPullToRefreshView.resetFooter();
						if (ResponseHeaderParser.hasError(response)) {
							if (mRepliesList.size() > 0) {
								showReplyList();
							} else {
								hideAllStates();
								mNoMessageLayout.setVisibility(View.VISIBLE);
							}
							mRefreshMode = 0;
							mPullToRefreshView.setmHasNoMoreMessage(false);
							if (mPageIndex > 1) {
								mPageIndex--;
							}
						} else {
								String body = CryptoUtil.decrypt(response.optString("Body"));
							List<Reply> newReplies = new ArrayList<>();
							// Stays -1 when the body fails to parse, and 0 for an empty array.
							// Both count as "no rows" in the page step-back further down.
							int fetched = -1;
							try {
								JSONArray array = new JSONArray(body);
								fetched = array.length();
								// An empty page means there is nothing more to load, so footer
								// pulls stop requesting.
								if (array.length() == 0) {
									mPullToRefreshView.setmHasNoMoreMessage(true);
									if (mPageIndex > 1) {
										mPageIndex--;
									}
								} else {
									mPullToRefreshView.setmHasNoMoreMessage(false);
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject reply = array.optJSONObject(i);
									// The record key is msgId and replyMessageID joined as text;
									// for example, 12 and 345 give "12345". deleteReply and both
									// click listeners build the same key, and 1 is the category
									// value used in every record call in this file.
									int readState = InboxRecordDao.getInstance(mMessagePageActivity).getReadState(mUserId,""+reply.optInt("msgId")+reply.optInt("replyMessageID"),1,reply.optString("replyTime"));
									if (readState != -1){
										String time = reply.optString("replyTime");
										newReplies.add(new Reply(reply.optInt("msgId"),reply.optInt("msgType"), reply.optString("content"),reply.optString("replyerNickName"),reply.optString("replyedContent"),time,reply.optString("bookGUID"),reply.optString("userIcon"),reply.optInt("replayerID"),reply.optString("detailUrl"),readState,reply.optInt("commentId"),reply.optLong("dynamicId"),reply.optInt("replyMessageID")));
									}
								}
								if (newReplies.size() >0){
									InboxRecordDao.getInstance(mMessagePageActivity).insertMessages(newReplies,1,mUserId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (newReplies.size() > 0) {
								// In replace mode the old rows are dropped only once new rows have
								// arrived, so an empty reply keeps what is shown. For example, a
								// page 1 with 3 kept rows also marks the list as having no more
								// pages.
								if (mRefreshMode == 1) {
									mRepliesList.clear();
									if (newReplies.size() < 5){
										mPullToRefreshView.setmHasNoMoreMessage(true);
									}
								}
								mRepliesList.addAll(newReplies);
							} else {
								if (fetched <= 0 && mPageIndex > 1) {
									mPageIndex--;
								}
							}
							mRefreshMode = 0;
							mMessagePageActivity.updateTabRedDot(false,mUserId);

							if (mRepliesList.size() > 0) {
								// Sorts newest first by comparing the replyTime strings. This
								// matches time order only while every time string has the same
								// fixed-width format.
								Collections.sort(mRepliesList,new Comparator<Reply>() {
									@Override
									public int compare(Reply reply1, Reply reply2) {
											return reply2.getmReplyTime().compareTo(reply1.getmReplyTime());
									}
								});
								showReplyList();
									// If fewer than 5 rows are visible, for example 3 left after
									// filtering, page 2 is fetched once through loadMoreReplies.
									// The flag is cleared first so that load cannot start another
									// one.
									if (mDoMultiRefreshOnce && mRepliesList.size() < 5) {
										mDoMultiRefreshOnce = false;
										mPageIndex++;
										loadMoreReplies();
									}
							} else {
								hideAllStates();
								mNoMessageLayout.setVisibility(View.VISIBLE);
							}
						}

					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure the current rows stay visible, or the failed layout
						// shows if there are none. The page steps back so the same page is
						// retried.
						mPullToRefreshView.resetHeader();
						mPullToRefreshView.resetFooter();
						if (mRepliesList.size() > 0) {
							showReplyList();
						} else {
							hideAllStates();
							mLoadFailedLayout.setVisibility(View.VISIBLE);
						}
						mPullToRefreshView.setmHasNoMoreMessage(false);
						if (mPageIndex > 1) {
							mPageIndex--;
						}
						Logger.logDebug("error");
					}

				}) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("pageIndex", mPageIndex);
				params.put("userId", mUserId);
				params.put("deviceId",mDeviceId);
				return encodeBody(params);
			}

		};
		RequestQueueManager.getInstance().addRequest(loadRequest);
	}

	/**
	 * Quiet follow-up loader used by the one-time extra load and after a delete. It appends rows
	 * and notifies the adapter without touching the loading, empty or failed layouts or the pull
	 * indicators. On a header error, an empty result or a failure it steps mPageIndex back.
	 */
	private void loadMoreReplies() {
		EncodedJsonRequest loadRequest = new EncodedJsonRequest(
				Method.POST, URLS.COMMENT_REPLY_MESSAGE, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseHeaderParser.hasError(response)) {
							mRefreshMode = 0;
							mPageIndex--;
						} else {
							String body = CryptoUtil.decrypt(response.optString("Body"));
							List<Reply> newReplies = new ArrayList<>();
							try {
								JSONArray array = new JSONArray(body);
								if (array.length() == 0){
									mPullToRefreshView.setmHasNoMoreMessage(true);
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject reply = array.optJSONObject(i);
									// Uses the same key and filter as loadReplies: rows whose
									// stored read state is -1 are left out.
									int mReadState = InboxRecordDao.getInstance(mMessagePageActivity).getReadState(mUserId,""+reply.optInt("msgId")+reply.optInt("replyMessageID"),1,reply.optString("replyTime"));
									if (mReadState != -1){
										newReplies.add(new Reply(reply.optInt("msgId"),reply.optInt("msgType"), reply.optString("content"),reply.optString("replyerNickName"),reply.optString("replyedContent"),reply.optString("replyTime"),reply.optString("bookGUID"),reply.optString("userIcon"),reply.optInt("replayerID"),reply.optString("detailUrl"),mReadState,reply.optInt("commentId"),reply.optLong("dynamicId"),reply.optInt("replyMessageID")));
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (newReplies.size() > 0 ){
								if (mRefreshMode == 1) {
									mRepliesList.clear();
								}
								mRepliesList.addAll(newReplies);
							}else{
								mPageIndex--;
							}
							mRefreshMode = 0;
							mMessagePageActivity.updateTabRedDot(false,mUserId);
							// Same newest-first order as in loadReplies, written as a negated
							// comparison.
							Collections.sort(mRepliesList,new Comparator<Reply>() {

								@Override
								public int compare(Reply reply1, Reply reply2) {
									return - reply1.getmReplyTime().compareTo(reply2.getmReplyTime());
								}
							});
							// Only notifies the adapter, so whichever state layout is showing
							// stays as it is.
							mReplyAdapter.notifyDataSetChanged();
						}
					}

				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failure lowers mPageIndex again and leaves the list unchanged.
						mPageIndex--;
						Logger.logDebug("error");
					}

				}) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("pageIndex", mPageIndex);
				params.put("userId", mUserId);
				params.put("deviceId",mDeviceId);
				return encodeBody(params);
			}

		};
		RequestQueueManager.getInstance().addRequest(loadRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the register call in onCreateView.
		SimpleBus.getInstance().unregister(this);
	}
	/**
	 * Bus subscriber: runs a full refresh only when the event reports isStartGetInfo; other events
	 * are ignored.
	 */
	@Subscribe
	public void refreshTab(MyOttoEvent event){
		if (event.isStartGetInfo()){
			refreshReplies();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load runs here because refreshReplies changes views that exist only after
		// onCreateView.
		refreshReplies();
	}

	/**
	 * Picks a destination by msgType. Type 1 opens a comment detail web page with an encrypted
	 * parameter triple. Type 2 starts an async book lookup that continues in onDetailSuccess.
	 * Types 3 and 4 open a web page with a msgId query. Any other type, such as 6, opens
	 * DynamicDetailActivity by dynamic id.
	 */
	private void openReplyDetail(){
		Reply selectedReply = mRepliesList.get(mTouchItemPosition);
		if (selectedReply != null) {
			if (selectedReply.getmMsgType() == 1){
				Intent detailIntent = new Intent(mMessagePageActivity,
						MessagePushContentActivity.class);
				String para1 = CryptoUtil.encryptToString(selectedReply.getmMsgId()+"", true);
				String para2 = CryptoUtil.encryptToString(mUserId+"", true);
				// String concatenation turns a null mDeviceId into the text "null" before it is
				// encrypted.
				String para3 = CryptoUtil.encryptToString(mDeviceId+"", true);
				// Swaps the page name in the row's URL before adding the query. For example,
				// ".../message_page_v1.html" becomes
				// ".../commentdetail.html?para=A-B-C&user_id=...".
				String paraUrl = selectedReply.getmDetailUrl().replace("message_page_v1.html","commentdetail.html");
				String replyDetailUrl =  paraUrl + "?para=" + para1 + "-" + para2 + "-" + para3 + "&user_id=" + mUserId + "&comment_Id=" + selectedReply.getmCommentId() + "&replyId=" + selectedReply.getmMsgId() + "&msgType=1";
				detailIntent.putExtra("MessageUrl",
						VersionParamUtil.appendVersionParams(mMessagePageActivity,replyDetailUrl));
				// Type 1 passes the comment id as mMsgId with page value 6; the type 3/4 branch
				// passes the message id with page value 2.
				detailIntent.putExtra("mMsgId", selectedReply.getmCommentId()+"");
				detailIntent.putExtra("mCurrentPage", 6);
				detailIntent.putExtra("mTitleName",getString(R.string.message_detail));
				startActivityForResult(detailIntent, 0);
			}else if (selectedReply.getmMsgType() == 2){
				// The result comes back through this fragment's BookDetailCallback methods.
				BookDetailLoader.fetchBookDetail(selectedReply.getmBookGUID(), this, false);
			}else if (selectedReply.getmMsgType() == 3 ||selectedReply.getmMsgType() == 4 ){
				Intent detailIntent = new Intent(mMessagePageActivity,
						MessagePushContentActivity.class);
				String detailUrl = selectedReply.getmDetailUrl();
				detailUrl = detailUrl + "?msgId=" + selectedReply.getmCommentId() + "&msgType=" + selectedReply.getmMsgType() + "&user_id=" + mUserId;
				detailIntent.putExtra("MessageUrl",
						VersionParamUtil.appendVersionParams(mMessagePageActivity,detailUrl));
				detailIntent.putExtra("mMsgId", selectedReply.getmMsgId()+"");
				detailIntent.putExtra("mCurrentPage", 2);
				detailIntent.putExtra("mTitleName",getString(R.string.user_comment));
				startActivityForResult(detailIntent, 0);
			}else{
				Intent detailIntent = new Intent(mMessagePageActivity, DynamicDetailActivity.class);
				detailIntent.putExtra("dynamicId",selectedReply.getmDynamicId());
				startActivityForResult(detailIntent, 0);
			}
		}
	}

	/**
	 * The four reasons are listed in the same order as getReportReason's indexes 0 to 3. Type 6
	 * rows go to reportComment and all other rows to reportReply.
	 */
	private void showReportDialog() {
		String[] reports = new String[] {
				getResources().getString(R.string.opinion_error),
				getResources().getString(R.string.attack_error),
				getResources().getString(R.string.sexy_error),
				getResources().getString(R.string.others_error) };

		DialogFactory.buildDefaultDialog(mMessagePageActivity).getBuilder().cancelable(true).canceledOnTouchOutside(true)
						.items(reports).itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
							Reply selectedReply = mRepliesList.get(mTouchItemPosition);
							if (selectedReply.getmMsgType() == 6) {
								reportComment(getReportReason(which));
							} else {
								reportReply(getReportReason(which));
							}
						}
				}).show();
	}

	/**
	 * With a network connection this posts the report. On a header error or a Volley failure the
	 * report is queued in mReportManager with the value 3, and in every case the row is removed.
	 * With no network it is queued and removed straight away.
	 */
	private void reportComment(final String reason) {
		// The row is captured before the request so the response removes that same object even if
		// the list has changed by then.
		final Reply reportedReply = mRepliesList.get(mTouchItemPosition);
		if (AppUtil.getInstance().isNetworkAvailable(mMessagePageActivity)) {
			EncodedJsonRequest reportDynamicCommentRequest = new EncodedJsonRequest(
					Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (ResponseHeaderParser.hasError(response)) {
								mReportManager.reportDynamicComment(
										3,
										reportedReply
												.getmMsgId(), reason);
								removeReply(reportedReply);
							} else {
								removeReply(reportedReply);
								Toast.makeText(mMessagePageActivity, R.string.report_success,
										Toast.LENGTH_SHORT).show();
							}

						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug(error.toString());
					mReportManager.reportDynamicComment(
							3,
							reportedReply.getmMsgId(), reason);
					removeReply(reportedReply);
				}
			}) {

				@Override
				public byte[] getBody() {

					HashMap<String, Object> params = new HashMap<>();
					// The user id is read again from the database here rather than taken from
					// mUserId.
					params.put(
							"userId",
							DatabaseHelper.getInstance(
									mMessagePageActivity).findLoginUserId());
					params.put("reportId", reportedReply.getmMsgId());
					params.put("reportReason", reason);
					return encodeBody(params);

				}

			};
			RequestQueueManager.getInstance().addRequest(
					reportDynamicCommentRequest);
		} else {
			mReportManager.reportDynamicComment(
					3,
					mRepliesList.get(mTouchItemPosition).getmMsgId(), reason);
			// The offline path removes by position, which is still the tapped row because nothing
			// asynchronous has run in between.
			removeSelectedReply();
		}
	}

	/**
	 * Same flow as reportComment, against the reply-report endpoint. Queued reports use the value
	 * 4 and carry the row's msgType.
	 */
	private void reportReply( final String reason) {
		final Reply reportedReply = mRepliesList.get(mTouchItemPosition);
		if (AppUtil.getInstance().isNetworkAvailable(mMessagePageActivity)) {
			EncodedJsonRequest accusationCommentRequest = new EncodedJsonRequest(
					Method.POST, URLS.COMMENT_REPLY_REPORT, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (ResponseHeaderParser.hasError(response)) {
								mReportManager.reportReply( 4, reportedReply.getmMsgId(), reportedReply.getmMsgType(), reason);
								removeReply(reportedReply);
							} else {
								removeReply(reportedReply);
								Toast.makeText(mMessagePageActivity, R.string.accusation_success, Toast.LENGTH_SHORT).show();
							}

						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("error");
					mReportManager.reportReply( 4, reportedReply.getmMsgId(), reportedReply.getmMsgType(), reason);
					removeReply(reportedReply);
				}
			}) {

				@Override
				public byte[] getBody() {

					HashMap<String, Object> params = new HashMap<>();
					params.put("msgId", reportedReply.getmMsgId());
					params.put("userId", mUserId);
					// repType sends the row's msgType unchanged.
					params.put("repType", reportedReply.getmMsgType());
					params.put("repReason", reason);
					return encodeBody(params);

				}

			};
			RequestQueueManager.getInstance().addRequest(
					accusationCommentRequest);
		} else {
			Reply selectedReply = mRepliesList.get(mTouchItemPosition);
			mReportManager.reportReply( 4, selectedReply.getmMsgId(), selectedReply.getmMsgType(), reason);
			removeSelectedReply();
		}
	}

	/**
	 * This is the continuation of BookDetailLoader.fetchBookDetail for type 2 rows. A null book opens
	 * nothing.
	 */
	@Override
	public void onDetailSuccess(Book book) {
		if (book != null) {
			Intent detailIntent = new Intent(mMessagePageActivity,
					BookDetailActivity.class);
			detailIntent.putExtra("bookGUID", book.getGUID());
			detailIntent.putExtra("download_source_type", 15);
			startActivity(detailIntent);
		}
	}

	/**
	 * A failed book lookup opens nothing and shows no message.
	 */
	@Override
	public void onDetailFailed(VolleyError error) {
	}

	/**
	 * Maps the report dialog's index to its text. Index 3 and any index outside 0 to 2 fall to
	 * others_error.
	 */
	private String getReportReason(int index) {
		String reason = getString(R.string.others_error);
		switch (index) {
			case 0:
				reason = getString(R.string.opinion_error);
				break;
			case 1:
				reason = getString(R.string.attack_error);
				break;
			case 2:
				reason = getString(R.string.sexy_error);
				break;
			default:
				break;
		}
		return reason;
	}

	/**
	 * Removes by position. When the list becomes empty, the empty layout replaces the list, but
	 * only if it was hidden.
	 */
	private void removeSelectedReply() {
		mRepliesList.remove(mTouchItemPosition);
		if (mReplyAdapter != null && !mRepliesList.isEmpty()) {
			mReplyAdapter.notifyDataSetChanged();
		} else {
			if (mNoMessageLayout.getVisibility() == View.GONE) {
				mPullToRefreshView.setVisibility(View.GONE);
				mNoMessageLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removes by object equality and changes the views only when remove returns true, so a late
	 * response for a row that is already gone changes nothing.
	 */
	private void removeReply(Reply reply) {
		if (mRepliesList.remove(reply)) {
			if (mReplyAdapter != null && !mRepliesList.isEmpty()) {
				mReplyAdapter.notifyDataSetChanged();
			} else if (mNoMessageLayout.getVisibility() == View.GONE) {
				mPullToRefreshView.setVisibility(View.GONE);
				mNoMessageLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideLoginPrompt() {
		if (mNoMessageLayout.getVisibility() == View.VISIBLE) {
			mNoMessageLayout.setVisibility(View.GONE);
		}
		if (mLoginLayout.getVisibility() == View.VISIBLE) {
			mLoginLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Hides every state, including the list itself; callers then make exactly the one they need
	 * visible.
	 */
	private void hideAllStates() {
		mLoadingLayout.setVisibility(View.GONE);
		mNoMessageLayout.setVisibility(View.GONE);
		mPullToRefreshView.setVisibility(View.GONE);
		mLoadFailedLayout.setVisibility(View.GONE);
		mLoginLayout.setVisibility(View.GONE);
	}

	/**
	 * Since initViews always creates the adapter, the else branch is the usual path. The first
	 * branch rebuilds the adapter if it is ever missing.
	 */
	private void showReplyList() {
		mNoMessageLayout.setVisibility(View.GONE);
		mPullToRefreshView.setVisibility(View.VISIBLE);
		if (mReplyAdapter == null){
			mReplyAdapter = new ReplyAdapter(mMessagePageActivity,mRepliesList);
			mListView.setAdapter(mReplyAdapter);
			mLoadingLayout.setVisibility(View.GONE);
		}else{
			mReplyAdapter.notifyDataSetChanged();
			mLoadingLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Recreates the report store, goes back to page 1 and reloads the user and device ids. With no
	 * network it shows the failed layout. When not logged in it shows the login prompt. Otherwise
	 * it loads in replace mode, first fetching a device id if none is stored.
	 */
	public void refreshReplies(){
		mReportManager = new PendingReportStore(mMessagePageActivity);
		mPageIndex = 1;
		mUserId = DatabaseHelper.getInstance(mMessagePageActivity).findLoginUserId();
		mDeviceId = UserDeviceDao.getInstance().getDeviceId(mMessagePageActivity, String.valueOf(mUserId));
		if (!AppUtil.getInstance().isNetworkAvailable(mMessagePageActivity)) {
			//没有网络
			mLoadingLayout.setVisibility(View.GONE);
			mNoMessageLayout.setVisibility(View.GONE);
			mLoadFailedLayout.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
		} else {
			hideAllStates();
			if (!AppUtil.getInstance().isLoggedIn(mMessagePageActivity)) {
				mLoginLayout.setVisibility(View.VISIBLE);
			} else {
				mPullToRefreshView.setmHasNoMoreMessage(false);
				mRefreshMode = 1;
				if (!TextUtils.isEmpty(mDeviceId)) {
					loadReplies();
				} else {
					// Both callbacks switch to the UI thread with runOnUiThread before touching
					// views or starting the load.
					ServiceHub.getInstance().requestGuid(
							new GuidCallback() {

								@Override
								public void onError2(String warningMessage) {
									mMessagePageActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											hideAllStates();
											mLoadFailedLayout.setVisibility(View.VISIBLE);
										}
									});
								}

								@Override
								public void onGuid(
										String deviceId) {
									mDeviceId = deviceId;
									// The new device id is stored under the user id, so later
									// refreshes can load directly.
									UserDeviceDao.getInstance().updateDeviceId(mMessagePageActivity, String.valueOf(mUserId), mDeviceId);
									mMessagePageActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											loadReplies();
										}
									});
								}
							}, "2",
							AppUtil.getInstance().getDeviceInfo());

				}
			}
		}
	}

	@Override
	public void onCommentSent(int responseCode) {
		// The failed-comment toast shows whatever the response code is, but only while the dialog
		// is still visible.
		if (mCommentDialog != null && mCommentDialog.isVisible()){
			mCommentDialog.dismiss();
			Toast.makeText(mMessagePageActivity,R.string.comment_failed_check_network,Toast.LENGTH_SHORT).show();
			mCommentDialog = null;
		}
	}
	@Override
	public void onCommentSentWithText(int responseCode,String commentText) {
		// Also clears and hides the inline comment box, whether or not a dialog was open.
		if (mCommentDialog != null && mCommentDialog.isVisible()){
			mCommentDialog.dismiss();
			mCommentDialog = null;
		}
		mCommentLayout.setVisibility(View.GONE);
		mCommentEdt.setText("");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The state changes are posted to the main looper, so they run after this callback
		// returns. The no-more flag is set while loading, and loadReplies then sets it from the
		// result.
		mPullToRefreshView.resetFooter();
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				mRefreshMode = 1;
				mPullToRefreshView.setmHasNoMoreMessage(true);
				mPageIndex = 1;
				mDoMultiRefreshOnce = true;
				// Shows the empty layout or the list based on the current row count before the
				// reload answers.
				setEmptyVisible(mRepliesList.size());
				loadReplies();
			}
		});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.resetHeader();
		// Three outcomes: if the list has no more pages, only the footer resets; if
		// getActiveNetwork returns a network, the next page is loaded in append mode; otherwise
		// only the footer resets.
		if (mPullToRefreshView.getmHasNoMoreMessage()) {
			mPullToRefreshView.resetFooter();
		} else if (ServiceHub.getInstance().getActiveNetwork(mMessagePageActivity) != null){
			mNoMessageLayout.setVisibility(View.GONE);
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mRefreshMode = 0;
					mPageIndex++;
					loadReplies();
				}
			});
		}else{
			mPullToRefreshView.resetFooter();
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the hidden view still takes its space in the layout.
	 */
	public void setEmptyVisible(int size){
		if (size == 0){
			mPullToRefreshView.setVisibility(View.INVISIBLE);
			mNoMessageLayout.setVisibility(View.VISIBLE);
		}else{
			mPullToRefreshView.setVisibility(View.VISIBLE);
			mNoMessageLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Menu index 0 opens the row, 1 replies, 2 reports and 3 deletes. Replies to type 6 rows go
	 * through showCommentDialog, which passes the dynamic id; other rows use createCommentDialog.
	 */
	public void showItemMenu(){
		
		String[] actions = new String[] {
				getResources().getString(R.string.check_comments),
				getResources().getString(R.string.huifu_pinglun),
				getResources().getString(R.string.jubaopinglun),
				getResources().getString(R.string.str_delete) };

		DialogFactory.buildDefaultDialog(mMessagePageActivity).getBuilder().cancelable(true).canceledOnTouchOutside(true)
						.items(actions).itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
						Reply reply = mRepliesList.get(mTouchItemPosition);
						if (which == 0){
							openReplyDetail();
						}else if (which == 1){
							if (reply.getmMsgType() == 6){
								showCommentDialog(6,"","");
							}else{
								createCommentDialog();
								mCommentDialog.show(mMessagePageActivity.getSupportFragmentManager(),"comment");
							}
						}else if (which == 2){
							showReportDialog();
						} else if (which == 3) {
							showDeleteConfirm();
						}
					}
                }).show();
		}
	
	/**
	 * Always passes the selected row's dynamic id. Empty contentId or replyedUserName values are
	 * left out of the arguments.
	 */
	public void showCommentDialog(int commentType,String contentId,String replyedUserName){
		Reply selectedReply = mRepliesList.get(mTouchItemPosition);
		mCommentDialog = MessageComment.newInstance();
		Bundle args = new Bundle();
		args.putLong("dynamic_id",selectedReply.getmDynamicId());
		args.putInt("commentType", commentType);
		if (!TextUtils.isEmpty(contentId)){
			args.putString("conentId", contentId);
		}
		if (!TextUtils.isEmpty(replyedUserName)){
			args.putString("replyedUserName",replyedUserName);
		}
		mCommentDialog.setArguments(args);
		mCommentDialog.setCallback(this);
		mCommentDialog.show(mMessagePageActivity.getSupportFragmentManager(),"comment");
	}


	/**
	 * The dialog cannot be cancelled by touch or back, so the user has to choose confirm or
	 * cancel; confirm calls deleteReply.
	 */
	public void showDeleteConfirm() {
		DialogFactory.buildDefaultDialog(mMessagePageActivity).getBuilder().cancelable(false)
				.content(getResources().getString(R.string.delete_message_confirm))
				.positiveText(getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						deleteReply();

					}
				}).negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}

				}).show();

	}
	/**
	 * Updates the stored record for the row, using the same msgId+replyMessageID key as loading,
	 * then removes the row. With more than 5 rows left the adapter is set again. With 1 to 5 left,
	 * the next page is fetched to fill the list; for example, 5 rows become 4 and then page 2 is
	 * requested. With none left the empty layout shows.
	 */
	public void  deleteReply(){
		Reply selectedMessage = mRepliesList.get(mTouchItemPosition);
		InboxRecordDao.getInstance(mMessagePageActivity).updateRecord(""+selectedMessage.getmMsgId()+selectedMessage.getReplyMessageID(),mUserId,1,1,-1);
		mMessagePageActivity.updateTabRedDot(false,mUserId);
		mRepliesList.remove(mTouchItemPosition);
		if (mRepliesList.size() > 0) {
			if (mRepliesList.size() > 5){
				mListView.setAdapter(mReplyAdapter);
				}else{
					mReplyAdapter.notifyDataSetChanged();
					mPageIndex++;
					loadMoreReplies();
				}
		} else {
			if (mNoMessageLayout.getVisibility() == View.GONE) {
				mPullToRefreshView.setVisibility(View.GONE);
				mNoMessageLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets every row's read flag to 1, then updates the records with an empty key, which runs even
	 * when the list is empty.
	 */
	public void markAllRead(){
		mUserId = DatabaseHelper.getInstance(mMessagePageActivity).findLoginUserId();
		if (mRepliesList.size()>0){
			for (int  i = 0;i < mRepliesList.size();i++){
				mRepliesList.get(i).setmHasread(1);
			}
			mMessagePageActivity.updateTabRedDot(true,mUserId);
			mReplyAdapter.notifyDataSetChanged();
		}
		InboxRecordDao.getInstance(mMessagePageActivity).updateRecord("",mUserId,1,-1,1);
	}



	/**
	 * Ignores a tap less than 800 ms after the last accepted one; for example, taps at 1000 and
	 * 1500 ms, only 500 ms apart, skip the second. An accepted tap records the position, marks the
	 * row read in the list and in the store, and opens the menu.
	 */
	class ReplyClickListener implements ReplyAdapter.OnItemClickListener{

		@Override
		public void onItemClick(int position) {
			// ignore clicks that follow the previous one too closely
			if (System.currentTimeMillis() - mLastClickTime  >= 800L){
				mLastClickTime = System.currentTimeMillis();
				mTouchItemPosition = position;
				Reply reply = mRepliesList.get(position);
				if (reply != null) {
					InboxRecordDao.getInstance(mMessagePageActivity).updateRecord(""+reply.getmMsgId()+reply.getReplyMessageID(),mUserId,1,-1,1);
					mMessagePageActivity.updateTabRedDot(false,mUserId);
					reply.setmHasread(1);
					mReplyAdapter.notifyDataSetChanged();
					showItemMenu();
				}
			}
		}
	}

	/**
	 * Does the same as a tap but without the time check.
	 */
	class ReplyLongClickListener implements ReplyAdapter.OnItemLongClickListener{

		@Override
		public void onItemLongClick(int position) {
			mTouchItemPosition = position;
			Reply reply = mRepliesList.get(position);
			if (reply != null) {
				InboxRecordDao.getInstance(mMessagePageActivity).updateRecord(""+reply.getmMsgId()+reply.getReplyMessageID(),mUserId,1,-1,1);
				mMessagePageActivity.updateTabRedDot(false,mUserId);
				reply.setmHasread(1);
				mReplyAdapter.notifyDataSetChanged();
				showItemMenu();
			}
		}
	}

	/**
	 * Needs a prior click; while mTouchItemPosition is still -1, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public Reply getSelectedReply(){
		return mRepliesList.get(mTouchItemPosition);
	}

}
