/*
 * Shows the signed-in user's private letters in a pull-to-refresh list inside
 * NewMessageCenterActivity, fetching them page by page from the server with encrypted user and
 * device ids and taking each row's read state from the local inbox records. loadData picks the
 * offline, login or list state and, when needed, obtains a device id before loadLetterList runs;
 * header and footer pulls set page and refreshMode and then call the same loader. A tap or menu
 * choice opens the detail screen for a result, and on return markLetterRead re-fetches the current
 * page to update that row's preview and apply a delete made there. The fragment registers on
 * SimpleBus in onCreateView and unregisters in onDestroyView, and its two subscribers either mark
 * the selected letter read or reload.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LetterPushContentActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.InboxRecordDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterFragment extends Fragment implements View.OnClickListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Request code for the detail screen; onActivityResult sends this result to markLetterRead.
	 */
	private static final int INTENT_PRIVATENEWMESSAGEDETAIL = 0;

	/**
	 * Request code for the login screen; a successful result reloads the list from page 1.
	 */
	private static final int INTENT_LOGIN = 1;
	private RecyclerView recyclerView;
	private LetterAdapter adapter;
	/**
	 * Rows shown by the list; handed to the adapter in initViews, and every later change to it is
	 * followed by notifyDataSetChanged or a new setAdapter call.
	 */
	private List<Letter> letters;
	private PullToRefreshView refreshView;
	private LinearLayout emptyView;
	/**
	 * One-based number of the page last requested; failed or empty loads step it back so that the
	 * next footer pull asks for the same page again.
	 */
	private int page = 1;
	private String deviceId;
	private RelativeLayout loadingView;
	private ViewGroup failedView;
	private LinearLayout loginView;
	private Button loginButton;
	/**
	 * Logged-in user id from DatabaseHelper, re-read in loadData, markAllRead and after login; it
	 * stays 0 until one of those runs.
	 */
	private int userId = 0;
	private NewMessageCenterActivity activity;

	// 1 reloads the list from the first page, 0 appends the next page
	public int refreshMode = 1;

	/**
	 * Time in milliseconds of the last accepted tap, used by ClickHandler's 800 ms guard.
	 */
	private long lastClickTime = 0;

	/**
	 * Index into letters of the row last tapped or long-pressed, -1 until then; openLetterDetail,
	 * deleteLetter, markLetterRead and fetchLetterDetail all read the row at this index.
	 */
	private int selectedPosition = -1;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast ties this fragment to NewMessageCenterActivity; any other host throws
		// ClassCastException here.
		this.activity = (NewMessageCenterActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Paired with the unregister call in onDestroyView, so subscribers only run while the view
		// exists.
		SimpleBus.getInstance().register(this);
		View rootView = inflater.inflate(R.layout.fragment_letter, container, false);
		// The list has to exist before initViews, because the adapter is built on it there.
		letters = new ArrayList<>();
		initViews(rootView);
		bindListeners();


		return rootView;
	}

	private void initViews (View rootView) {
		refreshView = (PullToRefreshView) rootView.findViewById(R.id.ptrv_msg_collection_refresh);
		// Starts with more pages allowed, so the first footer pull does fetch.
		refreshView.setmHasNoMoreMessage(false);
		refreshView.setScrollSensitive(25);

		mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.slv_msg_collection_list);
		recyclerView.setLayoutManager(mLayoutManager);

		failedView = (ViewGroup) rootView.findViewById(R.id.load_failed);
		failedView.setOnClickListener(this);

		emptyView = (LinearLayout) rootView.findViewById(R.id.ll_no_message);
		loginView = (LinearLayout) rootView.findViewById(R.id.ll_login);;

		tv_login_remind = (TextView) rootView.findViewById(R.id.tv_login_remind);
		tv_login_remind.setText(getResources().getString(R.string.login_letter_text));

		loginButton = (Button) rootView.findViewById(R.id.btn_login);;
		loadingView = (RelativeLayout) rootView.findViewById(R.id.rl_loading);

		adapter = new LetterAdapter(activity,letters);
		adapter.setOnItemClickListener(new ClickHandler());
		adapter.setOnItemLongClickListener(new LongClickHandler());
		recyclerView.setAdapter(adapter);
	}

	private void bindListeners () {
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);

		loginButton.setOnClickListener(this);
	}

	/**
	 * With a count of 0 the list is hidden and the empty view shown; INVISIBLE keeps the space in
	 * the layout that GONE would release.
	 */
	public void updateEmptyState (int count) {
		if (count == 0) {
			refreshView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			refreshView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load runs only once the views from initViews are in place.
		loadData();
	}

	/**
	 * Marks every loaded row read, passes true to updateTabRedDot and refreshes the rows; the
	 * inbox record update at the end runs even when the list is empty.
	 */
	public void markAllRead () {
		userId = DatabaseHelper.getInstance(activity).findLoginUserId();
		if(letters.size()>0){
			for (int i=0;i<letters.size();i++){
				letters.get(i).setmHasread(1);
			}
			activity.updateTabRedDot(true,userId);
			adapter.notifyDataSetChanged();
		}
		InboxRecordDao.getInstance(activity).updateRecord("", userId, 0, -1, 1);
	}

	/**
	 * Always restarts at page 1 and leaves exactly one state visible: the retry view when offline,
	 * the login prompt when logged out, or the loading view while the list loads.
	 */
	public void loadData () {
		page = 1;
		userId = DatabaseHelper.getInstance(activity).findLoginUserId();
		deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
		if (!AppUtil.getInstance().isNetworkAvailable(activity)) {
			// Offline: only the retry view stays visible, and tapping it calls loadData again
			// through onClick.
			loadingView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			refreshView.setVisibility(View.GONE);
			failedView.setVisibility(View.VISIBLE);
		} else {
			hideAllViews();
			if (!AppUtil.getInstance().isLoggedIn(activity)) {
				loginView.setVisibility(View.VISIBLE);
			} else {
				refreshMode = 1;
				if (!TextUtils.isEmpty(deviceId)) {
					loadLetterList();
				} else {
					// No device id stored yet: request one, save it, then load the list
					ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
						@Override
						public void onGuid(String paramString) {
							deviceId = paramString;
							UserDeviceDao.getInstance().updateDeviceId(activity, String.valueOf(userId), deviceId);
							// loadLetterList changes views, so it is posted to the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadLetterList();
								}
							});
							
						}
						@Override
						public void onError2(String paramString) {
							// Without a device id nothing loads, so the retry view is shown.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									failedView.setVisibility(View.VISIBLE);
								}
							});
						}
					}, "2", AppUtil.getInstance().getDeviceInfo());
				}
			}
		}
	}



	/**
	 * Sends a GET for the current page, e.g. page 2 gives PRIVATE_LETTER_LIST +
	 * "/2?user_id=...&device_id=...", and merges the reply into letters as refreshMode directs;
	 * the caller sets page and refreshMode first.
	 */
	private void loadLetterList () {
		loadingView.setVisibility(View.VISIBLE);
		String encryptedId = CryptoUtil.encryptToString(userId + "",true);
		String encryptDId = CryptoUtil.encryptToString(deviceId + "",true);
		String url = URLS.PRIVATE_LETTER_LIST + "/" + page + "?user_id=" + encryptedId + "&device_id=" + encryptDId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,new Response.Listener() {

			public void onResponse(Object response) {
				parseResponse((JSONObject) response);
			}

			private void parseResponse (JSONObject response) {
				// Both pull indicators are closed whatever the outcome.
				refreshView.resetHeader();
				refreshView.resetFooter();
				// Server-reported error: rows already loaded stay on screen, otherwise the empty
				// view shows; in append mode the no-more flag is set, so later footer pulls only
				// close the footer.
				if (ResponseHeaderParser.hasError(response)) {

					if (letters.size() > 0) {
						showList();
					} else {
						hideAllViews();
						emptyView.setVisibility(View.VISIBLE);
					}
					refreshView.setmHasNoMoreMessage(false);
					if (refreshMode == 0) {
						refreshView.setmHasNoMoreMessage(true);
					}
					if (page > 1) {
						page--;
					}
				} else {
					try {
						// The Body field holds an encrypted JSON array of letters, which is
						// decrypted before parsing.
						String res = CryptoUtil.decrypt(response.optString("Body"));
						List<Letter> inboxRecords = new ArrayList<Letter>();
						JSONArray letterArr = new JSONArray(
								res);
						for (int i = 0; i < letterArr.length(); i++) {
							JSONObject letterJObj = letterArr.optJSONObject(i);
							// Rows whose stored read state is -1 are dropped; a page of 10 with
							// two such rows yields 8 letters.
							int readStatus = InboxRecordDao.getInstance(activity).getReadState(userId,
									letterJObj.optInt("messageListID")+"", 0,letterJObj.optString("lastestTime"));
							if (readStatus != -1) {
								Letter letter = new Letter(
										letterJObj.optInt("messageListID"),
										letterJObj.optString("senderName"),
										letterJObj.optString("senderIcon"),
										letterJObj.optString("lastestTime"),
										letterJObj.optString("lastestContent"),
										readStatus,
										letterJObj.optInt("senderId"),
										letterJObj.optInt("receiverId"),
										letterJObj.optString("receiverName"),
										letterJObj.optString("receiverIcon"));
								// Any letter with a non-zero senderId is shown as read, whatever
								// its stored state.
								if (letter.getmSenderId() !=0) {
									letter.setmHasread(1);
								}
								inboxRecords.add(letter);
							}
						}
						if (inboxRecords.size() > 0) {
							// The new rows are stored in the inbox records before they are merged
							// into the list.
							InboxRecordDao.getInstance(activity).insertMessages(inboxRecords, 0, userId);
						}

						// refreshMode 1 replaces the list and 0 appends to it; an empty page
						// leaves the list as it was and rolls page back, so a footer pull that
						// reached page 3 and got nothing returns page to 2.
						if(inboxRecords.size()>0){
							if (refreshMode == 1) {
								letters.clear();
							}
							letters.addAll(inboxRecords);
						}else{
							if (page > 1) {
								page--;
							}
						}
						activity.updateTabRedDot(false,userId);
						if (letters.size() > 0) {
							// Newest letters first
							Collections.sort(letters, new Comparator<Letter>() { 
					
								@Override
								public int compare(Letter o1, Letter o2) {
									return o2.getmLastestTime().compareTo(o1.getmLastestTime());
								}
							});
							showList();
						} else {
							hideAllViews();
							emptyView.setVisibility(View.VISIBLE);
						}
						// A successful parse clears the no-more flag, so footer pulls fetch again.
						refreshView.setmHasNoMoreMessage(false);
					} catch (Exception e) {
						e.printStackTrace();
						loadingView.setVisibility(View.GONE);
						if (page > 1) {
							page--;
						}
					}
				}
			}
		},new Response.ErrorListener() {
			// Network failure: rows already loaded stay visible, otherwise the retry view is
			// shown.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.logDebug("error");
				refreshView.resetHeader();
				refreshView.resetFooter();
				
				if (letters.size() > 0) {
					showList();
				} else {
					hideAllViews();
					failedView.setVisibility(View.VISIBLE);
				}
				refreshView.setmHasNoMoreMessage(false);
				if (page > 1) {
					page--;
				}
			}
		});

		RequestQueueManager.getInstance().addRequest(request);
	}



	/**
	 * Makes the list visible, refreshes the rows and hides the loading view.
	 */
	private void showList () {
		emptyView.setVisibility(View.GONE);
		refreshView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.VISIBLE);
		if (adapter == null) {
			adapter = new LetterAdapter(activity,letters);
			recyclerView.setAdapter(adapter);
			loadingView.setVisibility(View.GONE);
		} else {
			adapter.notifyDataSetChanged();
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides every state view; each caller then makes the one state it needs visible.
	 */
	private void hideAllViews () {
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
		failedView.setVisibility(View.GONE);
		loginView.setVisibility(View.GONE);
	}

	/**
	 * Leaves the loading and retry views as they are, so showLoading can follow without a flash.
	 */
	private void hideListViews () {
		refreshView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		loginView.setVisibility(View.GONE);
	}

	private void showLoading () {
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens login with type 1 for a result, which comes back to onActivityResult as INTENT_LOGIN.
	 */
	private void openLogin () {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, INTENT_LOGIN);
		activity.overridePendingTransition(R.anim.anim_login_up, 0);
	}

	/**
	 * The id is read now, and the success handler removes the letter with that id when the
	 * response arrives.
	 */
	public void deleteLetter(){
		// selectedPosition must point into letters; at -1 this get throws
		// IndexOutOfBoundsException.
		final int messageListId = letters.get(selectedPosition).getmMessageListID();
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST,URLS.PRIVATE_LETTER_DELETE, null,new Response.Listener() {
			public void onResponse(Object response) {
				parseResponse((JSONObject) response);
			}

			private void parseResponse (JSONObject response) {
				if(ResponseHeaderParser.hasError(response)){
					Toast.makeText(activity,getString(R.string.delete_failed),Toast.LENGTH_SHORT).show();
				}else{
					// On success the local record and tab dot are updated before the first row
					// with that id is removed.
					InboxRecordDao.getInstance(activity).updateRecord(""+messageListId,userId,0,1,-1);
					activity.updateTabRedDot(false,userId);
					Iterator<Letter> iterator = letters.iterator();
					while (iterator.hasNext()) {
						if (iterator.next().getmMessageListID() == messageListId) {
							iterator.remove();
							break;
						}
					}
					// With rows left the adapter is set again to redraw them; with none left the
					// list is replaced by the empty view, but only when that view was GONE.
					if(letters.size()>0){
						recyclerView.setAdapter(adapter);
					}else{
						if(emptyView.getVisibility() == View.GONE){
							recyclerView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		},new Response.ErrorListener() {
			// A failed request is only logged; the user sees no message.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.logDebug("error");
			}
		}){
			// The POST body carries only messageListID, encoded by encodeBody.
			@Override
			public byte[] getBody() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("messageListID", messageListId);
				return encodeBody(map);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	 /**
	  * Opens the detail screen for the tapped row and keeps its position for the result.
	  */
	 class ClickHandler implements LetterAdapter.OnItemClickListener {
		@Override
		public void onItemClick(int position) {
			// Ignore repeated taps within 800 ms
			if (System.currentTimeMillis() - lastClickTime >= 800) {
				lastClickTime = System.currentTimeMillis();
				selectedPosition = position;
				Letter letter = letters.get(position);
				if (letter != null) {
					Intent intent = new Intent(activity, LetterPushContentActivity.class);
					intent.putExtra("MessageListID", letter.getmMessageListID() + "");
					intent.putExtra("mTitleName", letter.getmSenderName() + "");
					startActivityForResult(intent, INTENT_PRIVATENEWMESSAGEDETAIL);
				}
			}
		}
	}

	 class LongClickHandler implements LetterAdapter.OnItemLongClickListener {
		@Override
		public void onItemLongClick(int position) {
			// The row is marked read locally and on the tab before the menu shows, so it stays
			// read even if the menu is cancelled.
			selectedPosition = position;
			Letter letter = letters.get(selectedPosition);
			if (letter != null) {
				InboxRecordDao.getInstance(activity).updateRecord("" + letter.getmMessageListID(), userId, 0, -1, 1);
				activity.updateTabRedDot(false,userId);
				letter.setmHasread(1);
				adapter.notifyDataSetChanged();
				showItemMenu();
			}
		}

	}

	/**
	 * Does what a tap does, without the time guard; reached from the long-press menu.
	 */
	private void openLetterDetail () {
		Letter letter = letters.get(selectedPosition);
		if (letter != null) {
			Intent intent = new Intent(activity, LetterPushContentActivity.class);
			intent.putExtra("MessageListID", letter.getmMessageListID() + "");
			intent.putExtra("mTitleName", letter.getmSenderName() + "");
			startActivityForResult(intent, INTENT_PRIVATENEWMESSAGEDETAIL);
		}
	}

	/**
	 * Does nothing without a result intent or when deletedAll is -1; otherwise it removes the
	 * first row whose id equals the MessageListID extra, which Integer.parseInt reads, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private void removeDeletedLetter (Intent data, int deletedAll) {
		if (data == null || deletedAll == -1) return;
		String mMessageListID = data.getStringExtra("MessageListID");
		if (TextUtils.isEmpty(mMessageListID)) return;
		Iterator<Letter> iterator = letters.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getmMessageListID() == Integer.parseInt(mMessageListID)) {
				iterator.remove();
				adapter.notifyDataSetChanged();
				break;
			}
		}
		if (letters.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the header; if no more pages are expected or there is no active network it only
	 * closes the footer, otherwise it loads the next page in append mode, e.g. page 1 becomes 2.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		refreshView.resetHeader();
			if(refreshView.getmHasNoMoreMessage()){
				refreshView.resetFooter();
			}else{
				if(ServiceHub.getInstance().getActiveNetwork(activity)!=null){
					emptyView.setVisibility(View.GONE);
					// Posting runs the page change and load after the current pull callback has
					// returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							refreshMode = 0;
							page++;
							loadLetterList();
						}
					});
				}else{
					refreshView.resetFooter();
				}
			}
	}

	/**
	 * Reloads from page 1 on a later loop turn; the no-more flag is set until the response sets it
	 * again, so footer pulls in the meantime only close the footer.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.resetFooter();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
					refreshMode = 1;
				page = 1;
				refreshView.setmHasNoMoreMessage(true);
				updateEmptyState(letters.size());
				loadLetterList();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is called in every case.
		if(resultCode==NewMessageCenterActivity.RESULT_OK){
			switch (requestCode) {
			case INTENT_PRIVATENEWMESSAGEDETAIL:
				markLetterRead(data);
				break;
			// Returning from login. It stops if there is still no device id or the user is still
			// logged out, and only the logged-out case shows the prompt. Otherwise the list is
			// loaded from the first page under the loading indicator.
			case INTENT_LOGIN:
				userId = DatabaseHelper.getInstance(activity).findLoginUserId();
				deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
				if (deviceId == null || !AppUtil.getInstance().isLoggedIn(activity)) {
					if (!AppUtil.getInstance().isLoggedIn(activity)) {
						hideAllViews();
						loginView.setVisibility(View.VISIBLE);
					}
					break;
				}
				// The getCoinType extra, 0 when absent, is sent on the bus with the
				// LOGIN_FROM_MESSAGE_CENTER tag so other subscribers can respond to this login.
				int getCoin = 0;
				if (data != null) {
					getCoin = data.getIntExtra("getCoinType",0);
				}
				MyOttoEvent event = new MyOttoEvent();
				event.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
				event.setGetCoinType(getCoin);
				event.setSuccess(true);
				SimpleBus.getInstance().post(event);
				hideListViews();
				showLoading();
				refreshMode = 1;
				page = 1;
				loadLetterList();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			openLogin();
			break;
		// The retry view hides itself and runs the full loadData sequence again.
		case R.id.load_failed:
			failedView.setVisibility(View.GONE);
			loadData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the bus registration made in onCreateView.
		SimpleBus.getInstance().unregister(this);
	}

	/**
	 * Otto passes each posted MyOttoEvent to both subscribers; each acts only when its own flag is
	 * set.
	 */
	@Subscribe
	public void refreshInnerRedDot (MyOttoEvent event) {
		if (event.isRefreshInnerLetterRedDot()) {
			// The event's intent is handled like a result from the detail screen.
			markLetterRead(event.getmIntent());
		}
	}
	
	@Subscribe
	public void refreshTab (MyOttoEvent event) {
		// Reloads from page 1 through loadData.
		if (event.isStartGetInfo()) {
			 loadData();
		}
	}
	private TextView tv_login_remind;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Preview text computed in fetchLetterDetail for updateLatestContent to use when the newest
	 * reply is not text.
	 */
	private String latestContent;

	/**
	 * 标记私信消息已读
	 */
	private void markLetterRead (Intent data) {
		// The local record, the row and the tab dot are updated at once; the network refresh in
		// fetchLetterDetail then adjusts the preview and applies any delete.
		Letter letter = letters.get(selectedPosition);
		if (letter != null) {
			InboxRecordDao.getInstance(activity).updateRecord("" + letter.getmMessageListID(), userId, 0, -1, 1);
			letter.setmHasread(1);
			adapter.notifyDataSetChanged();
		}

		activity.updateTabRedDot(false,userId);
		fetchLetterDetail(data);
	}

	/**
	 * Re-requests the current page, not page 1, and takes the sender name and latest content of
	 * the selected letter from it when that letter is on the page. The preview and a delete from
	 * the detail screen are applied either way. An error response clears the whole list and shows
	 * the empty view.
	 */
	private void fetchLetterDetail (final Intent data) {
		String encryptedId = CryptoUtil.encryptToString(userId + "", true);
		String encryptDId = CryptoUtil.encryptToString(deviceId + "", true);
		String url = URLS.PRIVATE_LETTER_LIST + "/" + page + "?user_id=" + encryptedId + "&device_id=" + encryptDId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,new Response.Listener() {

			public void onResponse(Object response) {
				parseResponse((JSONObject) response);
			}

			private void parseResponse (JSONObject response) {
				if (ResponseHeaderParser.hasError(response)) {
					letters.clear();
					adapter.notifyDataSetChanged();
					refreshView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					String res = CryptoUtil.decrypt(response.optString("Body"));
					try {
						JSONArray letterArr = new JSONArray(res);
						// selectedPosition is read again when the response arrives, so it is the
						// row selected at that moment.
						Letter letter = letters.get(selectedPosition);
						// Keeps the shown preview when the letter is not on the requested page.
						latestContent = letter.getmLastestContent();
						for (int i = 0; i < letterArr.length(); i++) {
							JSONObject letterJObj = letterArr.optJSONObject(i);
							if (letterJObj.optInt("messageListID") == letter.getmMessageListID()) {
								latestContent = letterJObj.optString("lastestContent");
								letter.setmSenderName(letterJObj.optString("senderName"));
								break;
							}
						}
						updateLatestContent(data, letter);
						// A deleteAll extra of -1 or a missing intent means nothing was deleted;
						// any other value is written to the inbox record and removes the row.
						int deletedType = -1;
						if (data != null) {
							deletedType = data.getIntExtra("deleteAll", -1);
						}
						if (deletedType != -1) {
							InboxRecordDao.getInstance(activity).updateRecord("" + letter.getmMessageListID(), userId, 0, deletedType, 1);
						}
						removeDeletedLetter(data,deletedType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.logDebug("error");
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Takes the last item of mLetterContentList returned by the detail screen: if its first reply
	 * part has type "text" that text becomes the preview, otherwise the server's content saved in
	 * latestContent is used; a missing or empty list leaves the preview as it was.
	 */
	private void updateLatestContent (final Intent data, Letter letter) {
		if (data != null) {
			ArrayList<LetterContent> list = (ArrayList<LetterContent>) data.getSerializableExtra("mLetterContentList");
			if (list != null && list.size() != 0) {
				LetterContent lastContent = list.get(list.size() - 1);
				if ("text".equals(lastContent.getReplyContent().get(0).getmMessageType())) {
					TextReplyContent text = (TextReplyContent) lastContent.getReplyContent().get(0);
					letter.setmLastestContent(text.getmMessageContent());
				} else {
					letter.setmLastestContent(latestContent);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Menu item 0 opens the selected letter and item 1 asks for delete confirmation.
	 */
	public void showItemMenu() {
		String[] strs = {
    			getResources().getString(R.string.check_comments),
    			getResources().getString(R.string.str_delete)
    	};
    	DialogFactory.buildDefaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(strs).itemsCallback(new MaterialDialog.ListCallback() {
			
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
				if(position == 0){
					openLetterDetail();
				}else if(position == 1){
					showDeleteConfirm();
				}
			}
		}).show();
	}

	 /**
	  * The dialog cannot be cancelled by back or an outside touch; confirming deletes the letter
	  * at selectedPosition, and cancelling only dismisses.
	  */
	 public void showDeleteConfirm(){
			DialogFactory.buildDefaultDialog(activity).getBuilder().cancelable(false).content(getResources().getString(R.string.delete_message_confirm))
			.positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					deleteLetter();
				}
			}).negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					materialDialog.dismiss();
				}
			}).show();
							
		}

}
