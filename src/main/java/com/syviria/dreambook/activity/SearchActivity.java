/*
 * Drives the book search screen. The user types a keyword or picks one from hot-word chips,
 * history entries or server suggestions; startSearch resets paging and sends a GET through
 * SearchRequest and requestSearch. The decrypted JSON page is parsed into StoreBook items,
 * appended to bookList and shown by StoreBookAdapter. Load-more on the XRecyclerView reuses
 * SearchRequest with the page number the previous response advanced. Download, delete, queue and
 * push-message callbacks change load states in bookList, several of them under bookListLock, then
 * post MSG_UPDATE_LIST to uiHandler so the adapter redraws on the main thread. Listeners
 * registered in onCreate are removed in onDestroy, where uiHandler is also nulled, which is why
 * many callbacks check it before use.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SearchHistoryAdapter;
import com.syviria.dreambook.adapter.SearchLeadAdapter;
import com.syviria.dreambook.adapter.StoreBookAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.HttpCallbackInterface;
import com.syviria.dreambook.model.IBookDeleteListener;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StubListRegistry;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.HotSearchApi;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.widget.MyScrollView;
import com.syviria.dreambook.view.widget.SlidingLayout;
import com.syviria.dreambook.view.widget.WrapTextView;
import com.syviria.jpush.MyReceiver;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen that acts as its own listener for the search box, clicks, touches, paging, keyword
 * and suggestion adapters, downloads, deletes, push messages, list registries, hot words and book
 * detail loading, so every callback below shares the fields of this one instance.
 */
public class SearchActivity extends ToolbarActivity implements SearchView.OnQueryTextListener, View.OnClickListener,
		View.OnTouchListener, XRecyclerView.LoadingListener, SearchHistoryAdapter.SearchHistoryClickListener,
		SearchLeadAdapter.SearchLeadClickListener, HttpCallbackInterface, IBookDeleteListener, IDownloadListener,
		IMessageListener, BookListRegistry.Listener, StubListRegistry.StubListener, HotSearchApi.HotSearchCallback,
		BookDetailLoader.BookDetailCallback {
	/**
	 * Search modes; SEARCH_TYPE_CATEGORY is chosen when the launching intent carries FROM_WHERE,
	 * and it adds region=0 to the search URL.
	 */
	private final int SEARCH_TYPE_DEFAULT = 0;
	private final int SEARCH_TYPE_CATEGORY = 1;
	/**
	 * Message codes handled by uiHandler: MSG_UPDATE_LIST redraws the result list,
	 * MSG_DOWNLOAD_BOOK carries a book GUID in msg.obj.
	 */
	private final int MSG_UPDATE_LIST = 0x01;
	private final int MSG_DOWNLOAD_BOOK = 0x0a;
	
	/**
	 * Outcome codes of the latest search, written by showResultView, showLoadError and the
	 * requestSearch callbacks.
	 */
	private static final int STATE_SEARCH_SUCCESS = 0;
	private static final int STATE_SEARCH_NO_RESULT = 1;
	private static final int STATE_SEARCH_FAILED = 2;
	private int searchState = STATE_SEARCH_SUCCESS;

	/**
	 * Paging starts at 1; startSearch resets currentPage to this value before each new search.
	 */
	private final int FIRST_PAGE = 1;

	private boolean isPending = false;
	private RecyclerView leadRecyclerView;
	private RecyclerView historyRecyclerView;
	private LinearLayoutManager historyLayoutManager;
	private SearchLeadAdapter leadAdapter;
	private StoreBookAdapter bookAdapter;
	private SearchHistoryAdapter historyAdapter;
	/**
	 * Result rows shown by bookAdapter; it is appended to by requestSearch on the main thread and
	 * updated by download and delete callbacks, which is why bookListLock exists.
	 */
	private List<StoreBook> bookList = new ArrayList<StoreBook>();
	private InputMethodManager inputMethodManager;
	private String searchKeyword;
	private int searchId = 0;
	private String pressId;
	private RelativeLayout searchHeaderLayout;
	private RelativeLayout keywordViewLayout;
	private WrapTextView keywordWrapView;
	private RelativeLayout loadingLayout;
	private View categorySearchView;
	private View noResultView;
	private View resultView;
	private View clearView;
	private View noHistoryView;
	private View categoryView;
	private TextView noResultText;
	private ImageView searchIcon;
	private MyScrollView scrollView;
	private XRecyclerView recyclerView;
	private SearchView searchView;
	private String initialSearchKey;
	private String fromWhere;
	private String searchRange;
	private Dialog loadingDialog;
	private boolean isSearchEnabled = true;

	private boolean isLastPage = false;
	private boolean isLoadingMore = false;
	/**
	 * Keyword chips are appended to keywordWrapView with addView, so this flag limits rendering to
	 * the first call of showKeywordList; without it each return to keyword mode would add
	 * duplicate chips.
	 */
	private boolean shouldRenderKeywords = true;
	private boolean isRefreshing = false;
	/**
	 * Cleared before the query text is set from code, so the resulting onQueryTextChange does not
	 * send a suggestion request; onQueryTextChange sets it back to true after every non-empty
	 * change so that later typing fetches suggestions again.
	 */
	private boolean shouldTriggerSearch = true;
	private int searchType = SEARCH_TYPE_DEFAULT;
	private SearchView.SearchAutoComplete searchEditText;

	private BookDownloadHandler bookOpenTask;
	/**
	 * Lock object for loops over bookList in onChanged, onDeleteCompleted and refreshBookStates.
	 */
	private Object bookListLock = new Object();
	private boolean isInBackground = false;
	/**
	 * Next page to request; requestSearch increments it after each page that is not flagged last.
	 */
	private int currentPage = 1;
	private int pageSize = 15;

	private int clickCount = 0;
	/**
	 * Time of the last accepted click; onClick and onItemClick both ignore clicks within 800 ms of
	 * it.
	 */
	private long lastClickTime;

	/**
	 * GUIDs returned by the activities answering request codes 5 and 10, exposed through
	 * getAddedBookGuids.
	 */
	private ArrayList<String> addedBookGuids = new ArrayList<String>();
	/**
	 * Search history, newest first and at most ten entries; saveSearchHistory and
	 * refreshHistoryView reload it from MainApplication's pending names.
	 */
	private ArrayList<String> searchHistory = new ArrayList<String>();
	/**
	 * Marks sent search requests by their timestamp id; resetSearch clears it when the query is
	 * emptied.
	 */
	private HashMap<String, Boolean> pendingRequests = new HashMap<String, Boolean>();

	// Refreshes the result list or handles a book download request posted from other threads
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}

			// Every message hides the loading layout before being dispatched.
			hideLoading();
			switch (msg.what) {
			case MSG_UPDATE_LIST:
				if (bookList != null && bookList.size() > 0) {
					bookAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_DOWNLOAD_BOOK: {
				String guid = msg.obj.toString();
				if (!TextUtils.isEmpty(guid)) {
					Book book = DatabaseHelper.getInstance(SearchActivity.this).findBookByGuid(guid);
					// Load state 2 is the value onDownLoading sets and 3 the value
					// onDownloadSuccessful sets, so a running download only shows the notice and a
					// finished book opens directly; states 0 and 1 queue the book for download
					// first.
					switch (book.getLoadState()) {
					case 0:
					case 1:
						DownloadManager2.getInstance(SearchActivity.this).enqueueBook(book, false);
						showLoadingDialog(getString(R.string.color_egg_is_downloading), 3000);
						break;
					case 2:
						showLoadingDialog(getString(R.string.color_egg_is_downloading), 3000);
						break;
					case 3:
						ARUtil.getInstance().openDownloadedBook(book, SearchActivity.this);
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Pull-to-refresh is disabled in initRecyclerViews, so this callback has nothing to do.
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * Handles taps on keyword chips and history rows: tv_item runs a search for the tapped
	 * keyword, iv_item removes that keyword from the history adapter.
	 */
	@Override
	public void onItemClick(View view, Object dataObj) {
		// Rejects a second tap within 800 ms so one double tap does not start two searches.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}

		lastClickTime = System.currentTimeMillis();

		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case R.id.tv_item:

			searchKeyword = (String) dataObj;

			if (!TextUtils.isEmpty(searchKeyword)) {
				hideKeywordList();
				// The flag is cleared before setQuery so the programmatic text change does not
				// fetch suggestions for a keyword that is already being searched.
				shouldTriggerSearch = false;
				searchView.setQuery(searchKeyword, false);
				setSearchInputEnabled(false);
				startSearch(searchType, searchKeyword);
			}

			break;
		case R.id.iv_item:
			if (historyAdapter != null)
				historyAdapter.removeKeyword((String) dataObj);
			break;
		}
	}

	/**
	 * Chooses one of three paths: offer an app update when the book needs a newer app and a
	 * download path is given, fetch details for a book in state -1 (the state onDeleteCompleted
	 * sets), or hand the book to a BookDownloadHandler.
	 */
	public void openBook(StoreBook book) {

		if (book.isAppNeedUpdate() && !TextUtils.isEmpty(book.getAppDownloadPath())) {

			showUpdateDialog(book.getAppDownloadPath(), false);
			return;
		}

		if (book.getLoadState() == -1) {
			// The detail result comes back through onDetailSuccess or onDetailFailed, which finish
			// or report the open.
			BookDetailLoader.fetchBookDetail(book.getGUID(), this, false);
			EventTracker.getInstance(this).trackReadingPagePressDownload();
			return;
		}

		// The handler is kept in bookOpenTask, and onDetailSuccess reaches the same call with a
		// converted book.
		bookOpenTask = new BookDownloadHandler(this, book);
		bookOpenTask.handleLoadState(3);

	}

	public void openBookReader(StoreBook book, int index) {
		if (book != null) {
			ARUtil.getInstance().openBookDetail(this, book, index);
		}
	}

	/**
	 * A failure only writes a log line; the keyword area stays hidden, as showKeywordList left it.
	 */
	@Override
	public void onError(String errorMessage) {
		Logger.logError(getResources().getString(R.string.get_keyword_failed));
	}

	/**
	 * Closes any earlier dialog so loadingDialog holds at most one; empty content shows nothing.
	 * The time is in milliseconds, as in the 3000 used by uiHandler.
	 */
	public void showLoadingDialog(String content, long time) {

		if (TextUtils.isEmpty(content)) {
			return;
		}

		dismissDialog();
		loadingDialog = AppUtil.getInstance().showToastDialogForMillis(this, content, time);
	}

	public void showUpdateDialog(final String url, final boolean showDownloadTip) {
		// The old dialog is closed before the URL check, so even an empty URL leaves no stale
		// dialog open.
		dismissDialog();
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// A default dialog is built first only to get its builder; the configured builder then
		// shows a new dialog, and that one replaces it in loadingDialog.
		this.loadingDialog = DialogFactory.buildDefaultDialog(SearchActivity.this);
		// When showDownloadTip is true the dialog shows the title and buttons with empty content.
		String msgContent = showDownloadTip ? "" : getResources().getString(R.string.download_app_content);
		this.loadingDialog = ((MaterialDialog) this.loadingDialog).getBuilder().cancelable(false).title(getResources().getString(R.string.update_message))
				.titleGravity(GravityEnum.CENTER).content(msgContent).positiveText(getResources().getString(R.string.update_now))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						// The positive button hands the download URL to UpdateService together
						// with the startActivity flag 1.
						Intent updateIntent = new Intent(SearchActivity.this, UpdateService.class);
						updateIntent.putExtra("url", url);
						updateIntent.putExtra("startActivity", 1);
						startService(updateIntent);
					}
				}).negativeText(getResources().getString(R.string.update_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();

	}

	@Override
	public void onSuccess(ArrayList<String> selectedNames) {
		((MainApplication) getApplication()).setSelectedNames(selectedNames);
	}

	@Override
	public void setHttpState(MXRConstant.HTTP_STATE_TYPE state) {

	}

	@Override
	public void setTagHttpState(MXRConstant.HTTP_STATE_TYPE state) {

	}

	/**
	 * Marks every listed book whose GUID is in changedIds with state -2, pausing it first when it
	 * is downloading (state 2), then sends a single redraw message for the whole batch.
	 */
	@Override
	public void onChanged(List<String> changedIds) {
		if (bookList == null || changedIds == null) {
			return;
		}

		for (String guid : changedIds) {
			// The lock is taken per GUID, so download callbacks may run between two ids of the
			// same batch.
			synchronized (bookListLock) {

				for (StoreBook book : bookList) {
					if (book.getGUID().equals(guid)) {
						if (book.getLoadState() == 2) {
							DownloadManager2.getInstance(SearchActivity.this).pauseDownload(book.getGUID(), false);
							book.setLoadState(-2);
						} else {
							book.setLoadState(-2);
						}
						// GUIDs are matched to at most one row; the inner loop stops at the first
						// hit.
						break;
					}
				}

			}
		}

		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_UPDATE_LIST);
		}

	}

	// Builds the search URL for the current page and sends the request
	private class SearchRequest {
		private String requestId = "";

		public SearchRequest(int type) {

			requestId = System.currentTimeMillis() + "";
		}

		public String getRequestId() {
			return requestId;
		}

		/**
		 * Builds NEW_SEARCH_HOME with the UTF-8 form-encoded keyword and page, for example keyword
		 * "red fox" on page 2 gives ?keyWord=red+fox&page=2; the category mode inserts &region=0
		 * before page.
		 */
		public void execute() {
			switch (searchType) {
			case SEARCH_TYPE_CATEGORY:
				try {
					String path = URLS.NEW_SEARCH_HOME + "?keyWord=" + URLEncoder.encode(searchKeyword, "UTF-8")
							+ "&region=0&page=" + currentPage;
					requestSearch(path);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			default:
				try {
					String searchPath = URLS.NEW_SEARCH_HOME + "?keyWord="
							+ URLEncoder.encode(searchKeyword, "UTF-8") + "&page=" + currentPage;
					requestSearch(searchPath);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				break;
			}
		}

	}

	@Override
	public void onLoadMore() {
		SearchRequest request = new SearchRequest(searchType);
		pendingRequests.put(request.getRequestId(), true);
		request.execute();
	}

	/**
	 * Opens the soft keyboard for the focused view 500 ms later on a Timer thread, giving the
	 * window time to settle; the timer cancels itself after its single run.
	 */
	public void showKeyboardDelayed() {

		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}
		
		final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run() {  
                inputMethodManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);  
                timer.cancel();
            }
        }, 500);
	}

	/**
	 * Obtains the input manager lazily and does nothing when no view has focus, since a window
	 * token is needed to hide the keyboard.
	 */
	public void hideKeyboard() {

		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}

		View focusView = getCurrentFocus();
		if (focusView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	public void dismissDialog() {

		// runOnUiThread runs at once on the main thread and posts otherwise, so this can be called
		// from any thread; loadingDialog is nulled even when the dialog was already closed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
		});

	}

	/**
	 * Reloads history from MainApplication and toggles the empty-history text, the clear button
	 * and the history list; the adapter is created on first use and later only given the new list.
	 */
	public void refreshHistoryView() {
		searchHistory = ((MainApplication) getApplication()).getPendingNames();
		if (searchHistory == null || searchHistory.size() == 0) {
			noHistoryView.setVisibility(View.VISIBLE);
			clearView.setVisibility(View.GONE);
			historyRecyclerView.setVisibility(View.GONE);
		} else {
			noHistoryView.setVisibility(View.GONE);
			clearView.setVisibility(View.VISIBLE);
			historyRecyclerView.setVisibility(View.VISIBLE);
			if (historyAdapter == null) {
				historyAdapter = new SearchHistoryAdapter(SearchActivity.this, searchHistory);
				historyAdapter.setOnItemClickListener(SearchActivity.this);
				historyRecyclerView.setAdapter(historyAdapter);
			} else {
				historyAdapter.setKeywords(searchHistory);
				historyAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void finish() {
		// The keyboard is hidden after finishing so it does not stay open over the previous
		// screen.
		super.finish();
		hideKeyboard();
	}

	/**
	 * Only switches to the empty-history layout; a non-empty history is shown by
	 * refreshHistoryView.
	 */
	public void loadSearchHistory() {
		searchHistory = ((MainApplication) getApplication()).getPendingNames();
		if (searchHistory == null || searchHistory.size() == 0) {
			noHistoryView.setVisibility(View.VISIBLE);
			clearView.setVisibility(View.GONE);
			historyRecyclerView.setVisibility(View.GONE);
		}
	}

	public ArrayList getAddedBookGuids() {
		return addedBookGuids;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes 5 and 10 record a returned book GUID and redraw; code 6 comes from the
		// category screen started in onClick. Result code 3 closes this screen too, and any other
		// non-OK result only hides the keyboard.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 5: {
				String bookGuid = data.getStringExtra("BookGUID");
				addedBookGuids.add(bookGuid);
				bookAdapter.notifyDataSetChanged();
				break;
			}

			case 6: {

				// Posted so the keyboard is hidden after the returning activity has finished
				// handing focus back.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						hideKeyboard();
					}
				});

				break;
			}
			case 10: {
				String bookGuid = data.getStringExtra("BookGUID");
				addedBookGuids.add(bookGuid);
				bookAdapter.notifyDataSetChanged();

				// Code 10 also reruns the current text as a default-type search, so the list
				// reflects the book just added.
				if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
					startSearch(SEARCH_TYPE_DEFAULT, searchEditText.getText().toString());
				}
				break;
			}
			}
		} else if (resultCode == 3) {
			finish();
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					hideKeyboard();
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {

		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}

		lastClickTime = System.currentTimeMillis();

		// Any TextView other than the four control ids is treated as a hot-word chip, because
		// showKeywordList creates chips as plain TextViews without ids; its text becomes the
		// search keyword.
		if (view instanceof TextView && view.getId() != R.id.iv_clear && view.getId() != R.id.btn_cancel
				&& view.getId() != R.id.search_src_text && view.getId() != R.id.tv_category_search) {
			EventTracker.getInstance(this).trackBookStoreRecommendClick();
			searchKeyword = ((TextView) view).getText().toString();

			if (!TextUtils.isEmpty(searchKeyword)) {
				shouldTriggerSearch = false;
				hideKeywordList();
				searchView.setQuery(searchKeyword, false);
				setSearchInputEnabled(false);
				startSearch(searchType, searchKeyword);
			}
		}

		switch (view.getId()) {
		case R.id.iv_clear:
			((MainApplication) getApplication()).clearPendingNames();
			refreshHistoryView();
			break;
		// Tapping the search field returns to keyword mode: page 1, suggestions hidden, input
		// enabled and history refreshed.
		case R.id.search_src_text:
			currentPage = 1;
			leadRecyclerView.setVisibility(View.GONE);
			setSearchInputEnabled(true);
			hideLoading();
			showKeywordList();
			refreshHistoryView();
			break;
		case R.id.rl_book_category:
			EventTracker.getInstance(this).trackPressClassificationButton();
			Intent toBookCategories = new Intent(this, BookCategoriesActivity.class);
			toBookCategories.putExtra("firstRank", true);
			toBookCategories.putExtra("tagName", getString(R.string.total_message));
			startActivityForResult(toBookCategories, 6);
			break;
		// Searches the field's current text in the default mode whatever the current searchType
		// is; this path does not add the keyword to history.
		case R.id.tv_category_search:

			searchKeyword = searchEditText.getText().toString();
			hideKeywordList();
			shouldTriggerSearch = false;
			searchView.setQuery(searchKeyword, false);
			setSearchInputEnabled(false);
			startSearch(SEARCH_TYPE_DEFAULT, searchKeyword);

			break;
		case R.id.btn_cancel:
			finish();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard starts hidden; showKeyboardDelayed opens it only when no initial search key
		// was passed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_search_layout);
		DownloadManager2.getInstance(this).addDownloadListener(this);
		DownloadManager2.getInstance(this).addDeleteListener(this);
		BookListRegistry.getInstance().register(this);
		StubListRegistry.getInstance().register(this);
		MyReceiver.addMessageListener(SearchActivity.class.getName(), this);
		// Views must be looked up before bindListeners attaches listeners to them.
		initViews();
		bindListeners();

		if (getIntent() != null) {
			pressId = getIntent().getStringExtra("pressID");
			initialSearchKey = getIntent().getStringExtra("searchKey");
			fromWhere = getIntent().getStringExtra("FROM_WHERE");
			searchRange = getIntent().getStringExtra("search_range");
			searchId = getIntent().getIntExtra("SEARCH_ID", -1);

			// An empty FROM_WHERE means a general search with the category entry shown; any value
			// switches to category mode and hides it.
			if (TextUtils.isEmpty(fromWhere)) {
				searchType = SEARCH_TYPE_DEFAULT;
				categoryView.setVisibility(View.VISIBLE);
			} else {
				searchType = SEARCH_TYPE_CATEGORY;
				categoryView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(initialSearchKey)) {
				shouldTriggerSearch = false;
				// Submitting through setQuery fires onQueryTextChange, which skips suggestions
				// because of the cleared flag, and then onQueryTextSubmit, which runs the search
				// and saves history.
				searchView.setQuery(initialSearchKey, true);
			} else {
				showKeywordList();
				refreshHistoryView();
				showKeyboardDelayed();
			}
		}
		((MainApplication) getApplication()).setLoggedIn(false);
	}

	@Override
	public void onDeleteCompleted(String bookGUID) {
		if (bookList == null || TextUtils.isEmpty(bookGUID)) {
			return;
		}

		synchronized (bookListLock) {

			for (StoreBook book : bookList) {
				if (book.getGUID().equals(bookGUID)) {
					book.setLoadState(-1);
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(MSG_UPDATE_LIST);
					}
					break;
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Listeners registered in onCreate are removed here; uiHandler is emptied and nulled so
		// late callbacks that check it post nothing.
		dismissDialog();
		DownloadManager2.getInstance(this).removeDownloadListener(toString());
		DownloadManager2.getInstance(this).removeDeleteListener(toString());
		BookListRegistry.getInstance().unregister(toString());
		StubListRegistry.getInstance().unregister(toString());
		MyReceiver.removeMessageListener(SearchActivity.class.getName());

		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDetailFailed(VolleyError error) {
		Toast.makeText(this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Converts the fetched Book to a StoreBook and opens it the same way as openBook's last
	 * branch; a null book is ignored.
	 */
	@Override
	public void onDetailSuccess(Book book) {
		if (book == null) {
			return;
		}

		StoreBook storeBook = BookConverter.toStoreBook(book);
		bookOpenTask = new BookDownloadHandler(this, storeBook);
		bookOpenTask.handleLoadState(3);
	}

	/**
	 * Computes percent from CacheManager progress clamped to the book size and caps it at 99.9, so
	 * only onDownloadSuccessful shows 100. Example: 5,000,000 of 8,000,000 bytes gives 62.5;
	 * progress of 9,000,000 is clamped to 8,000,000, gives 100 and is capped to 99.9.
	 */
	@Override
	public void onDownLoading(LoadInfor mLoadInfor) {

		if (bookList == null || mLoadInfor == null) {
			return;
		}

		long progress = CacheManager.getInstance().getProgress(mLoadInfor.getBookGUID());
		long gotSize = progress > mLoadInfor.getBookSize() ? mLoadInfor.getBookSize() : progress;
		float percent = gotSize * 1.0f * 100 / mLoadInfor.getBookSize();

		if (percent > 99.9f) {
			percent = 99.9f;
		}

		for (StoreBook book : bookList) {
			if (book.getGUID().equals(mLoadInfor.getBookGUID())) {
				book.setDownloadPercent(percent);
				book.setLoadState(2);
				
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(MSG_UPDATE_LIST);
				}
				break;
			}
		}
	}

	@Override
	public void onDownloadSuccessful(LoadInfor mLoadInfor) {

		if (mLoadInfor == null || bookList == null) {
			return;
		}

		for (StoreBook book : bookList) {
			if (book.getGUID().equals(mLoadInfor.getBookGUID())) {
				book.setDownloadPercent(100f);
				book.setLoadState(3);

				break;
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bookAdapter != null)
					bookAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Refreshes a database Book's percent from CacheManager unless it is already complete; zero
	 * progress or zero size gives 0 and avoids dividing by zero. Example: 3,000 of 12,000 bytes
	 * gives 25.
	 */
	private void updateDownloadPercent(Book book) {
		if (book.getDownloadPercent() < 100f) {
			long progress = CacheManager.getInstance().getProgress(book.getGUID());
			progress = progress > book.getBookSize() ? book.getBookSize() : progress;

			if (progress == 0 || book.getBookSize() == 0) {
				book.setDownloadPercent(0f);
			} else {
				book.setDownloadPercent(progress * 1.0f * 100 / book.getBookSize());
			}

		} else {
			book.setDownloadPercent(100f);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home arrow acts, by closing the screen; the method returns true for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return true;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		if (TextUtils.isEmpty(newText)) {

			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					leadRecyclerView.setVisibility(View.GONE);
				}
			}, 500);

			shouldTriggerSearch = false;
			setSearchInputEnabled(true);
			resetSearch();
		} else {

			if (shouldTriggerSearch) {
				searchKeyword = newText.trim();
				requestLeadSuggestions();
			}
			shouldTriggerSearch = true;
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		boolean result = false;
		if (!TextUtils.isEmpty(query)) {

			if (!TextUtils.isEmpty(initialSearchKey)) {
				shouldTriggerSearch = true;
			} else {
				shouldTriggerSearch = false;
			}
			searchKeyword = query.trim();
			setSearchInputEnabled(false);
			hideKeywordList();
			clearBookList();
			saveSearchHistory(query);
			startSearch(searchType, query);
			EventTracker.getInstance(this).trackPressSearch();
			result = true;
		}
		return result;
	}

	@Override
	public void onReceiveInfo() {

	}

	@Override
	public void onReceiveInfo(String result) {

	}

	@Override
	public void onReceiveMsg(String msgType, String body, String msgSender) {

		// Only "unshelve" messages are handled; the body is taken as the GUID of a book to drop
		// from the results.
		if (!"unshelve".equals(msgType)) {
			return;
		}

		if (bookList == null || bookList.size() == 0) {
			return;
		}

		for (StoreBook book : bookList) {
			if (book.getGUID().equals(body)) {
				bookList.remove(book);
				// Stopping right after the removal is required, because continuing a for-each over
				// a list it just modified throws ConcurrentModificationException.
				break;
			}
		}

		if (bookAdapter != null) {
			bookAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onReceiveMsg(String arg0, String arg1, String arg2, String arg3, String arg4) {

	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onSearchLeadItemClick(View view) {
		if (view == null) {
			return;
		}

		String key = (String) view.getTag();

		if (!TextUtils.isEmpty(key)) {
			shouldTriggerSearch = false;
			searchKeyword = key;
			leadRecyclerView.setVisibility(View.GONE);
			hideKeywordList();
			saveSearchHistory(key);
			searchView.setQuery(key, false);
			setSearchInputEnabled(false);
			startSearch(searchType, key);
			recyclerView.scrollToPosition(0);
		}
	}

	@Override
	protected void onStart() {

		// After a login the adapter is given the current account type before the screen becomes
		// visible again.
		if (((MainApplication) getApplication()).isLoggedIn() && recyclerView != null) {
			if (bookAdapter != null) {
				bookAdapter.setAccountType(((MainApplication) getApplication()).getAccountType());
				bookAdapter.notifyDataSetChanged();
			}
		}

		super.onStart();
		isInBackground = false;
	}

	@Override
	protected void onStop() {
		isInBackground = true;
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideKeyboard();
		scrollView.setViewNoScroll(false);
		return true;
	}

	@Override
	public void onUpdateQueueView() {
		refreshBookStates();
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_UPDATE_LIST);
		}
	}

	/**
	 * initRecyclerViews runs first because the result adapter is attached to recyclerView; toolbar
	 * is the field inherited from ToolbarActivity.
	 */
	private void initViews() {

		((SlidingLayout) findViewById(R.id.slide_layout)).setNeedSliding(false);
		initRecyclerViews();

		bookAdapter = new StoreBookAdapter(this, bookList);
		recyclerView.setAdapter(bookAdapter);

		historyRecyclerView = (RecyclerView) findViewById(R.id.rv_history);
		historyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		historyRecyclerView.setLayoutManager(historyLayoutManager);
		historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
		searchHeaderLayout = (RelativeLayout) findViewById(R.id.fl_search_header);
		resultView = (View) findViewById(R.id.rslt_view);
		noResultView = (View) findViewById(R.id.no_rslt_view);
		searchIcon = ((ImageView) findViewById(R.id.img_search_icon));
		categorySearchView = findViewById(R.id.tv_category_search);
		noResultText = (TextView) findViewById(R.id.txt_no_search_rslt);
		scrollView = (MyScrollView) findViewById(R.id.my_scrollView);
		keywordViewLayout = (RelativeLayout) findViewById(R.id.rl_keywrod_view);
		keywordWrapView = (WrapTextView) findViewById(R.id.tv_wrap);
		clearView = (View) findViewById(R.id.iv_clear);
		noHistoryView = (View) findViewById(R.id.tv_no_search_history);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		categoryView = (View) findViewById(R.id.rl_book_category);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		searchView = (SearchView) findViewById(R.id.search_view);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// search_src_text is the SearchView's inner text field; styling and click handling are
		// applied to it directly.
		searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchEditText.setOnClickListener(this);
		searchEditText.setHintTextColor(getResources().getColor(R.color.search_color));
		searchEditText.setTextColor(getResources().getColor(R.color.white));
		searchEditText.setHint(getResources().getString(R.string.at_message));
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.login_register_14));
	}

	/**
	 * Pull-to-refresh is off and loading more pages is reported to onLoadMore through
	 * setLoadingListener.
	 */
	private void initRecyclerViews() {
		recyclerView = (XRecyclerView) findViewById(R.id.rv);
		recyclerView.setLoadingMoreFooterText("");
		recyclerView.setLoadingListener(this);
		recyclerView.setPullRefreshEnabled(false);
		recyclerView.setLoadingMoreProgressStyle(2);
		LinearLayoutManager bookItemManager = new LinearLayoutManager(this);
		bookItemManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(bookItemManager);

		leadRecyclerView = (RecyclerView) findViewById(R.id.lead_recyclerView);
		LinearLayoutManager leadLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		leadRecyclerView.setLayoutManager(leadLayoutManager);
	}

	private void bindListeners() {
		keywordWrapView.setOnItemClickListener(this);
		historyRecyclerView.addOnScrollListener(new HistoryScrollListener());
		noResultView.setOnClickListener(SearchActivity.this);
		clearView.setOnClickListener(SearchActivity.this);
		scrollView.setOnTouchListener(SearchActivity.this);
		searchView.onActionViewExpanded();
		searchView.setOnQueryTextListener(this);
		searchEditText.setOnClickListener(this);
		categoryView.setOnClickListener(this);
		findViewById(R.id.tv_category_search).setOnClickListener(this);
	}
	
	/**
	 * Once history holds six or more entries, scrolling the history list freezes the outer scroll
	 * view so the inner list gets the gesture; onTouch releases it.
	 */
	private class HistoryScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			if (searchHistory.size() >= 6) {
				scrollView.setViewNoScroll(true);
			}
		}
	}

	/**
	 * Returns to the idle keyword screen and forgets every pending search id.
	 */
	private void resetSearch() {
		hideLoading();
		pendingRequests.clear();
		showKeywordList();
		showKeyboardDelayed();
		refreshHistoryView();
	}

	/**
	 * Does nothing for an empty list; otherwise it re-enables load-more and resets the footer,
	 * undoing the setNoMore that the last page of an earlier search set.
	 */
	private void clearBookList() {
		if (bookList == null || bookList.size() <= 0 || bookAdapter == null) {
			return;
		}

		bookList.clear();

		recyclerView.setLoadingMoreEnabled(true);
		recyclerView.reset();
		bookAdapter.notifyDataSetChanged();
	}

	private boolean checkNetwork() {
		// Without an active network it hides the keyboard and replaces any dialog with a
		// network-error toast dialog.
		if (ServiceHub.getInstance().getActiveNetwork(SearchActivity.this) == null) {
			hideKeyboard();
			dismissDialog();
			loadingDialog = AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
			return false;
		}
		return true;
	}

	private void showKeywordList() {
		// Without stored hot words it hides the chip area and fetches them, so onSuccess can fill
		// them; with words it renders chips once and shows them. Result and empty-result views are
		// hidden in both cases.
		ArrayList<String> selectedNames = ((MainApplication) getApplication()).getSelectedNames();

		if (selectedNames == null || selectedNames.size() == 0) {
			keywordViewLayout.setVisibility(View.GONE);
			// The fetch is sent before the network check, and a failed check returns early,
			// leaving the result views as they were.
			HotSearchApi.getInstance().fetchHotSearchWords(this);
			if (!checkNetwork()) {
				return;
			}
		} else {
			keywordViewLayout.setVisibility(View.VISIBLE);
			if (shouldRenderKeywords) {
				for (int i = 0; i < selectedNames.size(); i++) {
					TextView keywordView = new TextView(this);
					keywordView.setText(selectedNames.get(i));
					keywordView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.login_register_13));
					keywordView.setTextColor(getResources().getColor(R.color.primary));
					keywordWrapView.addView(keywordView);
				}
				shouldRenderKeywords = false;
			}
		}
		resultView.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
	}

	private void hideKeywordList() {
		keywordViewLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the empty-result panel with the given message and hides every other panel; it runs on
	 * the UI thread so network callbacks can call it.
	 */
	private void showNoResult(final int resId) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				noResultView.setVisibility(View.VISIBLE);
				noResultText.setText(resId);
				noResultText.setVisibility(View.VISIBLE);
				searchIcon.setBackgroundResource(R.drawable.no_book_icon);
				categorySearchView.setVisibility(View.GONE);
				resultView.setVisibility(View.GONE);
				leadRecyclerView.setVisibility(View.GONE);
				hideKeywordList();
				hideKeyboard();
				hideLoading();
			}
		});
	}

	/**
	 * Switches to the result list and hides the keyboard, suggestions and chips.
	 */
	private void showResultView() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideKeyboard();
				searchState = STATE_SEARCH_SUCCESS;
				resultView.setVisibility(View.VISIBLE);
				noResultView.setVisibility(View.GONE);
				leadRecyclerView.setVisibility(View.GONE);
				hideKeywordList();
			}
		});
	}

	/**
	 * Matches every database book to rows with the same GUID: books needing an update get -2,
	 * books at 100 percent or state 3 count as finished, others take the database state and a
	 * recalculated percent. Each database book scans the whole result list.
	 */
	private void refreshBookStates() {
		if (bookList == null || bookList.size() == 0) {
			return;
		}

		List<Book> booksOrderedByIndex = DatabaseHelper.getInstance(this).getBooksOrderedByIndex();
		if (booksOrderedByIndex == null || booksOrderedByIndex.size() == 0) {
			return;
		}

		for (Book book : booksOrderedByIndex) {

			if (book.isNeedUpdate()) {
				book.setLoadState(-2);
			}

			// The lock is held per database book, so a long reconciliation lets download callbacks
			// run in between.
			synchronized (bookListLock) {

				for (StoreBook storeBook : bookList) {
					if (book.getGUID().equals(storeBook.getGUID())) {

						if (book.isNeedUpdate()) {
							storeBook.setLoadState(-2);
						} else if (book.getDownloadPercent() >= 100f || book.getLoadState() == 3) {
							storeBook.setLoadState(3);
							storeBook.setDownloadPercent(100f);
						} else {
							updateDownloadPercent(book);
							storeBook.setLoadState(book.getLoadState());
							storeBook.setDownloadPercent(book.getDownloadPercent());
						}
					}
				}

			}

		}

	}

	/**
	 * Posted to the UI thread and hides the chip area at the same time; hideLoading is not posted.
	 */
	private void showLoading() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingLayout != null) {
					loadingLayout.setVisibility(View.VISIBLE);
					keywordViewLayout.setVisibility(View.GONE);
				}
			}
		});

	}

	private void hideLoading() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private void showLoadError() {
		searchState = STATE_SEARCH_FAILED;
		showNoResult(R.string.get_resource_error);
	}

	/**
	 * Order matters: mode set, loading shown, paging reset and list cleared before the network
	 * check; without network it restores keyword mode instead of sending the request.
	 */
	private void startSearch(int searchType, String keyWord) {
		this.searchType = searchType;
		showLoading();
		currentPage = FIRST_PAGE;
		clearBookList();

		if (!checkNetwork()) {
			setSearchInputEnabled(true);
			hideLoading();
			showKeywordList();
			refreshHistoryView();
			return;
		}
		hideKeyboard();
		// The request reads the keyword from searchKeyword, which callers set before calling this
		// method.
		SearchRequest request = new SearchRequest(searchType);
		pendingRequests.put(request.getRequestId(), true);
		request.execute();
	}

	/**
	 * Enabling restores the cursor and focus; disabling stops the field from taking focus while
	 * results are shown.
	 */
	private void setSearchInputEnabled(boolean state) {
		searchEditText.setCursorVisible(state);
		searchView.setFocusableInTouchMode(state);
		searchView.setFocusable(state);
	}

	private void saveSearchHistory(String keyWord) {
		// Keeps the stored list when MainApplication has one, then writes the result back.
		ArrayList<String> storedHistory = ((MainApplication) getApplication()).getPendingNames();
		if (storedHistory != null) {
			searchHistory = storedHistory;
		}
		if (searchHistory == null || searchHistory.size() == 0) {
			searchHistory.add(0, keyWord);
		} else {
			// An existing keyword leaves the list unchanged and is not moved forward. A new one is
			// inserted at the front once, because on the next pass the inner check finds it. With
			// ten entries the last is dropped first, so the list stays at ten.
			for (int i = 0; i < searchHistory.size(); i++) {

				boolean isExisted = false;

				for (String item : searchHistory) {
					if (item.equals(keyWord)) {
						isExisted = true;
						break;
					}
				}

				if (!isExisted) {
					if (searchHistory.size() > 9) {
						searchHistory.remove(searchHistory.size() - 1);
						searchHistory.add(0, keyWord);
					} else {
						searchHistory.add(0, keyWord);
					}
				}
			}
		}

		((MainApplication) getApplication()).setPendingNames(searchHistory);
	}

	/**
	 * Requests title suggestions for searchKeyword. The Body is decrypted and parsed:
	 * responseHeader.status must be 0, and suggest.bookNameSuggester is keyed by the queried text.
	 */
	private void requestLeadSuggestions() {

		String path = null;
		try {
			path = URLS.GET_SEARCH_LEAD + "?q=" + URLEncoder.encode(searchKeyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.GET, path, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (ResponseHeaderParser.hasError(response)) {
							return;
						}

						String responseBody = response.optString("Body");
						responseBody = CryptoUtil.decrypt(responseBody);

						try {

							JSONObject jsonObject = new JSONObject(responseBody);
							JSONObject responseHeader = jsonObject.optJSONObject("responseHeader");
							int status = responseHeader.optInt("status");

							if (status != 0) {
								return;
							}
							List<String> keywords = new ArrayList<String>();

							JSONObject suggestObj = jsonObject.optJSONObject("suggest");
							JSONObject bookNameSuggester = suggestObj.optJSONObject("bookNameSuggester");
							Iterator<String> keys = bookNameSuggester.keys();
							while (keys.hasNext()) {
								final String key = keys.next();

								// Only the entry whose key equals the current keyword is shown; a
								// late answer for an earlier prefix hides the list instead of
								// showing stale terms.
								if (!searchKeyword.equals(key) || TextUtils.isEmpty(searchKeyword)) {
									leadRecyclerView.setVisibility(View.GONE);
								} else {
									leadRecyclerView.setVisibility(View.VISIBLE);
									JSONObject keyObj = bookNameSuggester.optJSONObject(key);
									JSONArray suggestions = keyObj.optJSONArray("suggestions");

									if (suggestions != null) {
										for (int i = 0; i < suggestions.length(); i++) {
											// Each suggestion contributes its "term" string in
											// server order.
											String suggestKeyword = suggestions.optJSONObject(i).optString("term");
											keywords.add(suggestKeyword);
										}
									}

									if (leadAdapter == null) {
										leadAdapter = new SearchLeadAdapter(SearchActivity.this, keywords);
										leadAdapter.setOnSearchLeadItemClickListener(SearchActivity.this);
										leadRecyclerView.setAdapter(leadAdapter);
									} else {
										leadAdapter.setKeywords(keywords);
										leadAdapter.notifyDataSetChanged();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						leadRecyclerView.setVisibility(View.GONE);
					}
				});

		RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
	}

	/**
	 * Sends one page request. A header error whose ErrMsg matches the not-found string means no
	 * results; any other error is a load failure.
	 */
	private void requestSearch(String path) {

		EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.GET, path, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();

						if (ResponseHeaderParser.hasError(response)) {

							try {
								JSONObject headerObj = response.optJSONObject("Header");
								if (headerObj != null) {
									String errMsg = headerObj.optString("ErrMsg");
									if (getString(R.string.not_found_resources).equals(errMsg)) {
										searchState = STATE_SEARCH_NO_RESULT;
										showNoResult(R.string.no_book);
										return;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							showLoadError();
							return;
						}

						String responseBody = response.optString("Body");
						responseBody = CryptoUtil.decrypt(responseBody);

						List<StoreBook> temporalList = new ArrayList<StoreBook>();

						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							// The decrypted body holds a content array of books and a last flag; a
							// missing array counts as a load failure and an empty one as no
							// results.
							JSONArray content = jsonObject.optJSONArray("content");
							isLastPage = jsonObject.optBoolean("last");

							if (content != null) {
								if (content.length() == 0) {
									searchState = STATE_SEARCH_NO_RESULT;
									showNoResult(R.string.no_book);
								} else {
									for (int i = 0; i < content.length(); i++) {
										JSONObject bookObj = content.optJSONObject(i);
										StoreBook storeBook = ARUtil.getInstance().parseStoreBook(bookObj);
										temporalList.add(storeBook);
									}

									// On the last page load-more is turned off and the footer
									// shows no-more; otherwise the page counter advances so
									// onLoadMore asks for the next page.
									if (isLastPage) {
										recyclerView.setNoMore(true);
										recyclerView.setLoadingMoreEnabled(false);
									} else {
										recyclerView.loadMoreComplete();
										currentPage++;
									}

									// Pages are appended, so load-more accumulates results;
									// startSearch cleared the list before the first page.
									bookList.addAll(temporalList);
									
									// Downloaded or downloading books get their saved state before
									// the list is redrawn.
									refreshBookStates();
									showResultView();
									bookAdapter.notifyDataSetChanged();
								}
							} else {
								searchState = STATE_SEARCH_FAILED;
								showNoResult(R.string.get_resource_error);
							}
							dismissDialog();
						} catch (JSONException e) {
							searchState = STATE_SEARCH_FAILED;
							showNoResult(R.string.get_resource_error);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						searchState = STATE_SEARCH_FAILED;
						showNoResult(R.string.get_resource_error);
						EncodedJsonRequest.handleNetworkError(SearchActivity.this, error);
					}
				});

		RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
	}

}
