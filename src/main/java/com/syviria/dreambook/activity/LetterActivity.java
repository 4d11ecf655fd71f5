/*
 * Shows the logged-in user's private letters as a paged, pull-to-refresh list fetched from the
 * server and mirrored into a local inbox record store. refreshLetters picks between the offline,
 * login-prompt and loading states, getting a device id first if none is stored. loadLetters then
 * fetches a page, decrypts its body, filters it against local read state, merges it into the
 * shared letters list and sorts it newest first. Item clicks and long clicks store the position in
 * selectedIndex, which the detail, delete and options paths read later. Returning from the content
 * screen re-fetches the current page to update or drop the selected letter, and a login result
 * reloads from page one.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseReplyContent;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as both pull listeners, so header and footer pulls drive the
 * paging state held in pageNo and refreshMode.
 */
public class LetterActivity extends ToolbarActivity implements View.OnClickListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private RecyclerView recyclerView;
	private PullToRefreshView refreshLayout;
	private ViewGroup loadFailedView;
	private LinearLayout noMessageLayout, loginLayout;
	private TextView loginRemindText;
	private Button loginButton;
	private RelativeLayout loadingLayout;
	private LetterAdapter adapter;
	/**
	 * Page number put into the list URL path. It is incremented before a footer load and stepped
	 * back, never below 1, when that load fails or returns nothing, so the next pull asks for the
	 * same page again.
	 */
	private int pageNo = 1;
	/**
	 * Read from the database on each refresh and after login; onActivityResult treats 0 as no
	 * session.
	 */
	private int userId = 0;
	/**
	 * Encrypted into every list request; when it is empty, refreshLetters requests a new one
	 * before loading.
	 */
	private String deviceId;
	// 1 reloads from the first page, 0 appends the next page
	public int refreshMode = 1;
	/**
	 * Shared by reference with the adapter, so in-place clears, appends, sorts and removals only
	 * need a notify to show.
	 */
	private List<Letter> letters = new ArrayList<>();
	/**
	 * Time of the last accepted item click, used to ignore clicks that come within 800 ms of it.
	 */
	private long lastClickTime = 0;
	/**
	 * Stays -1 until a click or long click; openPushDetail, deleteLetter and onPushContentReturned
	 * index letters with it, so they must only run after a click has set it.
	 */
	private int selectedIndex = -1;
	/**
	 * Preview text taken from the re-fetched page in loadLetterDetail, used by updateLatestContent
	 * when the last reply is not text.
	 */
	private String lastestContent;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_layout);
		initViews();
		refreshLetters();
		// The OK result is set up front, so the caller gets it however this screen is closed.
		setResult(RESULT_OK);
	}

	private void initViews() {
		refreshLayout = (PullToRefreshView) findViewById(R.id.ptrv_msg_collection_refresh);
		// Starts with footer loading allowed, so the first footer pull can request page 2.
		refreshLayout.setmHasNoMoreMessage(false);
		refreshLayout.setScrollSensitive(25);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
		recyclerView = (RecyclerView) findViewById(R.id.slv_msg_collection_list);
		recyclerView.setLayoutManager(layoutManager);
		loadFailedView = (ViewGroup) findViewById(R.id.load_failed);
		loadFailedView.setOnClickListener(this);
		noMessageLayout = (LinearLayout) findViewById(R.id.ll_no_message);
		loginLayout = (LinearLayout) findViewById(R.id.ll_login);
		loginRemindText = (TextView) findViewById(R.id.tv_login_remind);
		loginRemindText.setText(getResources().getString(R.string.login_letter_text));
		loginButton = (Button) findViewById(R.id.btn_login);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		// The adapter wraps the same letters list that the load and delete paths change.
		adapter = new LetterAdapter(this, letters);
		adapter.setOnItemClickListener(new LetterItemClickListener());
		adapter.setOnItemLongClickListener(new LetterItemLongClickListener());
		recyclerView.setAdapter(adapter);
		refreshLayout.setOnHeaderRefreshListener(this);
		refreshLayout.setOnFooterRefreshListener(this);
		loginButton.setOnClickListener(this);
	}

	private void hideAllViews() {
		loadingLayout.setVisibility(View.GONE);
		noMessageLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		loadFailedView.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
	}

	/**
	 * Reads the logged-in user and the stored device id again on every call, so a login or logout
	 * made elsewhere is picked up. Checks run in order: network, then login, then device id.
	 */
	public void refreshLetters() {
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
		if (!AppUtil.getInstance().isNetworkAvailable(this)) {
			// Offline shows only the load-failed view; tapping it calls back into this method
			// through onClick.
			loadingLayout.setVisibility(View.GONE);
			noMessageLayout.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.GONE);
			loadFailedView.setVisibility(View.VISIBLE);
		} else {
			hideAllViews();
			if (!AppUtil.getInstance().isLoggedIn(this)) {
				loginLayout.setVisibility(View.VISIBLE);
			} else {
				// Reload mode makes the response replace the list rather than append to it.
				refreshMode = 1;
				if (!TextUtils.isEmpty(deviceId)) {
					loadLetters();
				} else {
					// With no stored device id, one is requested and saved for this user before
					// the first load. The callback hops to the UI thread because loadLetters
					// touches views. On error the load-failed view is shown so the user can retry.
					ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {
						@Override public void onGuid(final String guid) {
							deviceId = guid;
							UserDeviceDao.getInstance().updateDeviceId(LetterActivity.this, String.valueOf(userId), deviceId);
							runOnUiThread(new Runnable() {
								@Override public void run() {
									loadLetters();
								}
							});
						}

						@Override public void onError2(String detail) {
							runOnUiThread(new Runnable() {
								@Override public void run() {
									loadFailedView.setVisibility(View.VISIBLE);
								}
							});

						}
					}, "2", AppUtil.getInstance().getDeviceInfo());
				}
			}
		}
	}

	/**
	 * Takes a count: 0 shows the no-message layout, any other value shows the list. INVISIBLE
	 * keeps both views' layout space.
	 */
	public void updateEmptyState(int layout) {
		if (layout == 0) {//空的时候
			refreshLayout.setVisibility(View.INVISIBLE);
			noMessageLayout.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
			noMessageLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Item 0 opens the letter's content screen and item 1 asks to confirm deletion; both act on
	 * the letter chosen by the long click.
	 */
	public void showOptionsDialog() {
		String deletes[] = new String[]{getResources().getString(R.string.check_comments), getResources().getString(R.string.str_delete)};
		DialogFactory.buildDefaultDialog(LetterActivity.this).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(deletes).itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
				if (i == 0) {
					openPushDetail();
				} else if (i == 1) {
					showDeleteDialog();
				}
			}
		}).show();
	}

	/**
	 * Uses the same extras as the click listener; request code 0 sends the result to
	 * onPushContentReturned.
	 */
	private void openPushDetail() {
		Letter letter = letters.get(selectedIndex);
		if (letter != null) {
			Intent intent = new Intent(this, LetterPushContentActivity.class);
			intent.putExtra("MessageListID", "" + letter.getmMessageListID());
			intent.putExtra("mTitleName", "" + letter.getmSenderName());
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * The selected letter is captured now, and the success branch removes that same letter when
	 * the response arrives, even if the selection changes while the request is pending.
	 */
	public void deleteLetter() {
		final Letter selected = letters.get(selectedIndex);
		// The id is copied into a final local because getBody runs later on the request queue.
		final int messageListId = selected.getmMessageListID();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject result) {
				if (ResponseHeaderParser.hasError(result)) {
					Toast.makeText(LetterActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
				} else {
					final Letter letter = selected;
					// The local inbox record is updated before the letter leaves the in-memory
					// list.
					InboxRecordDao.getInstance(LetterActivity.this).updateRecord("" + letter.getmMessageListID(), userId, 0, 1, -1);
					letters.remove(letter);
					if (letters.size() > 0) {
						// Setting the adapter again rebinds the rows to the shortened list.
						recyclerView.setAdapter(adapter);
					} else {// 当前只有一个letter则显示无消息标识
						// The switch only happens when the empty view is hidden. The recycler view
						// hidden here is made visible again by showLetterList on a later load with
						// letters.
						if (noMessageLayout.getVisibility() == View.GONE) {
							recyclerView.setVisibility(View.GONE);
							noMessageLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure is only logged, so the list stays unchanged and no message is
				// shown.
				Logger.logDebug("error");
			}
		};
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.PRIVATE_LETTER_DELETE, null, listener, errorListener) {
			// The body is built when the queue sends the request, by encoding the id through the
			// inherited encodeBody.
			@Override public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("messageListID", messageListId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	public void showDeleteDialog() {
		// Not cancelable, so the user has to pick a button. Confirm deletes the selected letter;
		// cancel just dismisses.
		DialogFactory.buildDefaultDialog(LetterActivity.this).getBuilder().cancelable(false).
				content(getResources().getString(R.string.delete_message_confirm))
				.positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						deleteLetter();
					}
				}).negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).show();
	}

	/**
	 * A footer pull loads the next page only while the no-more flag is false and a network is
	 * active; otherwise it only resets the footer. Example: pageNo 1 becomes 2 and page 2 is
	 * requested; if that fails, pageNo goes back to 1.
	 */
	@Override public void onFooterRefresh(final PullToRefreshView view) {
		refreshLayout.resetHeader();
		if (!refreshLayout.getmHasNoMoreMessage()) {
			if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
				noMessageLayout.setVisibility(View.GONE);
				// Posting to the handler runs the mode and page change after this pull callback
				// returns.
				new Handler().post(new Runnable() {
					@Override public void run() {
						refreshMode = 0;
						pageNo++;
						loadLetters();
					}
				});
			} else {
				refreshLayout.resetFooter();
			}
		} else {
			refreshLayout.resetFooter();
		}
	}

	/**
	 * A header pull reloads page 1 in replace mode. The no-more flag blocks footer loads while the
	 * reload is pending, and the response handlers set it back to false.
	 */
	@Override public void onHeaderRefresh(final PullToRefreshView view) {
		refreshLayout.resetFooter();
		new Handler().post(new Runnable() {
			@Override public void run() {
				refreshMode = 1;
				pageNo = 1;
				refreshLayout.setmHasNoMoreMessage(true);
				updateEmptyState(letters.size());
				loadLetters();
			}
		});
	}

	/**
	 * Shows the loading view and requests page pageNo with the user and device ids encrypted into
	 * the query. The listener handles a server error, success and a parse failure; the error
	 * listener handles network failure.
	 */
	private void loadLetters() {
		loadingLayout.setVisibility(View.VISIBLE);
		String encryptedUserId = CryptoUtil.encryptToString("" + userId, true);
		String encryptedDeviceId = CryptoUtil.encryptToString("" + deviceId, true);
		String url = URLS.PRIVATE_LETTER_LIST + "/" + pageNo + "?user_id=" + encryptedUserId + "&device_id=" + encryptedDeviceId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject result) {
				refreshLayout.resetHeader();
				refreshLayout.resetFooter();
				if (ResponseHeaderParser.hasError(result)) {
					loadingLayout.setVisibility(View.GONE);
					// On a server error the letters already loaded stay on screen; with none, the
					// empty view is shown.
					if (letters.size() > 0) {
						showLetterList();
					} else {
						hideAllViews();
						noMessageLayout.setVisibility(View.VISIBLE);
					}
					refreshLayout.setmHasNoMoreMessage(false);
					// In append mode a server error sets the no-more flag, so further footer pulls
					// only reset the footer.
					if (refreshMode == 0) {
						refreshLayout.setmHasNoMoreMessage(true);
					}
					// Example: a footer load that moved from page 3 to 4 fails, and pageNo returns
					// to 3.
					if (pageNo > 1) {
						pageNo--;
					}
				} else {
					loadingLayout.setVisibility(View.GONE);
					try {
						String body = result.optString("Body");
						List<Letter> newLetters = new ArrayList<>();
						// Body holds an encrypted string that decrypts to a JSON array. Any
						// failure here lands in the catch, which only steps the page back.
						JSONArray array = new JSONArray(CryptoUtil.decrypt(body));
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							int messageListID = object.optInt("messageListID");
							// Shadows the field with the same value for the store calls below.
							int userId = LetterActivity.this.userId;
							int hasRead = InboxRecordDao.getInstance(LetterActivity.this).getReadState(userId, "" + messageListID, 0, object.optString("lastestTime"));
							// A read state of -1 from the inbox store leaves the letter out; any
							// other value becomes its read flag.
							if (hasRead != -1) {
								Letter letter = new Letter(messageListID, object.optString("senderName"), object.optString("senderIcon"), object.optString("lastestTime"), object.optString("lastestContent"), hasRead, object.optInt("senderId"), object.optInt("receiverId"), object.optString("receiverName"), object.optString("receiverIcon"));
								// A letter with a nonzero senderId is shown as read whatever its
								// stored state.
								if (letter.getmSenderId() != 0) {
									letter.setmHasread(1);
								}
								newLetters.add(letter);
							}
						}

						if (newLetters.size() > 0) {
							// Fetched letters are written to the inbox store before the in-memory
							// list changes.
							InboxRecordDao.getInstance(LetterActivity.this).insertMessages(newLetters, 0, LetterActivity.this.userId);
						}
						if (newLetters.size() > 0) {
							// Reload mode replaces the list and append mode adds to it. An empty
							// page leaves the list untouched in both modes and steps pageNo back,
							// so page 2 returning nothing gives pageNo 1.
							if (refreshMode == 1) {
								letters.clear();
							}
							letters.addAll(newLetters);
						} else {
							if (pageNo > 1) {
								pageNo--;
							}
						}
						if (letters.size() > 0) {
							// Sorts the whole merged list, so appended pages are mixed in by time,
							// not kept in page order. The time strings are compared with rhs
							// first, which gives descending order.
							Collections.sort(letters, new Comparator<Letter>() {
								@Override public int compare(Letter lhs, Letter rhs) {
									return rhs.getmLastestTime().compareTo(lhs.getmLastestTime());
								}
							});
							showLetterList();
						} else {
							hideAllViews();
							noMessageLayout.setVisibility(View.VISIBLE);
						}
						refreshLayout.setmHasNoMoreMessage(false);
					} catch (Exception e) {
						e.printStackTrace();
						if (pageNo > 1) {
							pageNo--;
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure keeps the current list, or with none shows the load-failed
				// view for a retry, and steps the page back.
				Logger.logDebug("error");
				refreshLayout.resetHeader();
				refreshLayout.resetFooter();
				if (letters.size() > 0) {
					showLetterList();
				} else {
					hideAllViews();
					loadFailedView.setVisibility(View.VISIBLE);
				}
				refreshLayout.setmHasNoMoreMessage(false);
				if (pageNo > 1) {
					pageNo--;
				}
				loadingLayout.setVisibility(View.GONE);
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Shows the list and hides the empty and loading views. The adapter already wraps letters, so
	 * a notify is enough to redraw.
	 */
	private void showLetterList() {
		noMessageLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.VISIBLE);
		if (adapter == null) {
			adapter = new LetterAdapter(LetterActivity.this, letters);
			recyclerView.setAdapter(adapter);
			loadingLayout.setVisibility(View.GONE);
		} else {
			adapter.notifyDataSetChanged();
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike hideAllViews, this leaves the loading and load-failed views as they are; the login
	 * path calls showLoading right after it.
	 */
	private void hideContentViews() {
		refreshLayout.setVisibility(View.GONE);
		noMessageLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
	}

	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.load_failed:
				// Tapping the load-failed view hides it and reruns the whole network, login and
				// device-id check.
				loadFailedView.setVisibility(View.GONE);
				refreshLetters();
				break;
			case R.id.btn_login:
				openLogin();
				break;
			default:
				break;
		}
	}

	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("type", 1);
		// Request code 1 sends the result to the login branch of onActivityResult.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_login_up, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled: code 0 comes from the content screen and code 1 from login.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					onPushContentReturned(data);
					break;
				case 1:
					userId = DatabaseHelper.getInstance(this).findLoginUserId();
					deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
					// A missing device id or a user id of 0 counts as no session. The login prompt
					// is shown only if AppUtil also reports no login; otherwise the views stay as
					// they are.
					if (deviceId == null || userId == 0) {
						if (!AppUtil.getInstance().isLoggedIn(this)) {
							hideAllViews();
							loginLayout.setVisibility(View.VISIBLE);
						}
					} else {
						int coinType = 0;
						// The coin type is 0 when the result has no data or no extra.
						if (data != null) {
							coinType = data.getIntExtra("getCoinType", 0);
						}
						// A successful login is announced on the bus. This screen then shows its
						// loading view and loads letters from the first page.
						MyOttoEvent event = new MyOttoEvent();
						event.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
						event.setGetCoinType(coinType);
						event.setSuccess(true);
						SimpleBus.getInstance().post(event);
						hideContentViews();
						showLoading();
						refreshMode = 1;
						pageNo = 1;
						loadLetters();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class LetterItemClickListener implements LetterAdapter.OnItemClickListener {
		/**
		 * Example: clicks at 1000 ms and 1500 ms lead to one launch, and a click at 1800 ms is
		 * accepted again because 800 ms have passed.
		 */
		@Override public void onItemClick(int position) {
			long curClickTime = System.currentTimeMillis();
			if ((curClickTime - lastClickTime) >= 800L) {
				lastClickTime = curClickTime;
				// The position is stored before launching, so onPushContentReturned updates the
				// same letter.
				selectedIndex = position;
				Letter letter = letters.get(position);
				if (letter != null) {
					Intent i = new Intent(LetterActivity.this, LetterPushContentActivity.class);
					i.putExtra("MessageListID", "" + letter.getmMessageListID());
					i.putExtra("mTitleName", "" + letter.getmSenderName());
					startActivityForResult(i, 0);
				}
			}
		}
	}

	class LetterItemLongClickListener implements LetterAdapter.OnItemLongClickListener {
		@Override public void onItemLongClick(int position) {
			selectedIndex = position;
			Letter letter = letters.get(position);
			if (letter != null) {
				// The letter is marked read in the store and on screen before the dialog opens, so
				// it stays read even if the dialog is dismissed.
				InboxRecordDao.getInstance(LetterActivity.this).updateRecord("" + letter.getmMessageListID(), userId, 0, -1, 1);
				letter.setmHasread(1);
				adapter.notifyDataSetChanged();
				showOptionsDialog();
			}
		}
	}

	/**
	 * Marks the returned letter read in the store and in memory, then passes the result data on to
	 * loadLetterDetail.
	 */
	private void onPushContentReturned(Intent data) {
		final Letter letter = letters.get(selectedIndex);
		if (letter != null) {
			InboxRecordDao.getInstance(LetterActivity.this).updateRecord("" + letter.getmMessageListID(), userId, 0, -1, 1);
			letter.setmHasread(1);
			adapter.notifyDataSetChanged();
		}
		loadLetterDetail(data);
	}

	/**
	 * Fetches the current page again to refresh the selected letter's sender name and latest
	 * content when that letter is on the page. The preview and a delete from the content screen
	 * are applied either way. A server error here empties the whole list.
	 */
	private void loadLetterDetail(final Intent data) {
		String encryptedUserId = CryptoUtil.encryptToString("" + userId, true);
		String encryptedDeviceId = CryptoUtil.encryptToString("" + deviceId, true);
		String url = URLS.PRIVATE_LETTER_LIST + "/" + pageNo + "?user_id=" + encryptedUserId + "&device_id=" + encryptedDeviceId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject result) {
				if (ResponseHeaderParser.hasError(result)) {
					letters.clear();
					adapter.notifyDataSetChanged();
					refreshLayout.setVisibility(View.GONE);
					noMessageLayout.setVisibility(View.VISIBLE);
				} else {
					String body = result.optString("Body");
					try {
						JSONArray array = new JSONArray(CryptoUtil.decrypt(body));
						// The selection is read when the response arrives, not when the request
						// was sent.
						Letter letter = letters.get(selectedIndex);
						// Keeps the shown preview when the letter is not on the requested page.
						LetterActivity.this.lastestContent = letter.getmLastestContent();
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							int messageListID = object.optInt("messageListID");
							// Matches by message list id and stops at the first match.
							if (messageListID == letter.getmMessageListID()) {
								LetterActivity.this.lastestContent = object.optString("lastestContent");
								letter.setmSenderName(object.optString("senderName"));
								break;
							}
						}
						updateLatestContent(data, letter);
						// -1 means the content screen reported no deletion. Any other value is
						// written to the inbox store and triggers removal from the list.
						int deleteAll = -1;
						if (data != null) {
							deleteAll = data.getIntExtra("deleteAll", -1);
						}
						if (deleteAll != -1) {
							InboxRecordDao.getInstance(LetterActivity.this).updateRecord("" + letter.getmMessageListID(), userId, 0, deleteAll, 1);
						}
						removeDeletedLetter(data, deleteAll);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug("error");
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * With null data nothing happens. With a non-empty content list, its last entry's first reply
	 * sets the preview. An empty list only triggers a redraw.
	 */
	private void updateLatestContent(Intent data, Letter letter) {
		if (data != null) {
			ArrayList<LetterContent> mLetterContentList = (ArrayList<LetterContent>) data.getSerializableExtra("mLetterContentList");
			if (mLetterContentList != null && mLetterContentList.size() != 0) {
				// Only the first reply of the last entry is checked; a type of "text" uses its own
				// text.
				LetterContent last = mLetterContentList.get(mLetterContentList.size() - 1);
				// 如果最新的对话是语音，将最新对话设置成去服务器拿到的最新消息内容
				if ("text".equals(((BaseReplyContent) last.getReplyContent().get(0)).getmMessageType())) {
					letter.setmLastestContent(((TextReplyContent) last.getReplyContent().get(0)).getmMessageContent());
				} else {
					letter.setmLastestContent(lastestContent);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the letter whose id the content screen returned, but only when a deletion value came
	 * back with the data.
	 */
	private void removeDeletedLetter(Intent data, int deleteAll) {
		if (data == null || -1 == deleteAll) {
			return;
		}
		String messageListId = data.getStringExtra("MessageListID");
		if (!TextUtils.isEmpty(messageListId)) {
			for (Letter letter : letters) {
				// The id string from the intent is parsed to an int and compared with each
				// letter's id.
				if (letter.getmMessageListID() == Integer.parseInt(messageListId)) {
					letters.remove(letter);
					adapter.notifyDataSetChanged();
					// The loop stops right after the removal, because going on with the for-each
					// iterator after a removal would throw.
					break;
				}
			}
			if (letters.size() == 0) {
				noMessageLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
