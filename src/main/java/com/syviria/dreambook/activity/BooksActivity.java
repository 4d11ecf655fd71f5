/*
 * Shows the books of one category as scrollable tabs, with one BooksPageFragment per category in a
 * ViewPager. The categories come from the launching intent or from a GET request whose Body is
 * decrypted and then parsed. Either path ends with buildTabs, notifyDataSetChanged and a page
 * selection. The lists categories and tabs must stay index-aligned, because the adapter reads page
 * titles from tabs and topic ids from categories. Intent flags choose a page variant (home,
 * special, message center, dynamic, money), and the variant decides whether an "all" tab comes
 * first, whether the search menu appears and whether the coin button shows. Fragments call the
 * public methods to start downloads, toggle the load-failure view, select tabs and show the update
 * dialog.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.BooksPageFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.dialog.CoinToMxzDialog;
import com.syviria.dreambook.view.widget.StoreTabView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BooksActivity extends ToolbarActivity implements View.OnClickListener,
		BookDetailLoader.BookDetailCallback, StoreTabView.OnItemClickListener {

	/**
	 * Defaults to 0 when the extra is absent. It is the category request id, the id of the
	 * inserted "all" tab, the filter key for "one_layer" and the SEARCH_ID sent to search.
	 */
	private int tagId;
	private String tagName;

	/**
	 * Page to preselect after a network load. A category must match both this id and tabName; the
	 * default -1 normally matches nothing.
	 */
	private int tabId;
	private String tabName;

	/**
	 * Page data. Index i is page i. A null value means no category list has arrived yet, and the
	 * retry button checks for that.
	 */
	private ArrayList<BookCategory> categories;

	private BooksPagerAdapter booksPagerAdapter;

	private Toolbar toolbar2;
	private TextView changeMxbView;

	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * One entry per page. Its size is the adapter's page count, and its index field holds the
	 * category id used by selectTabById.
	 */
	private ArrayList<StoreTabView.TabItem> tabs = new ArrayList<StoreTabView.TabItem>();

	private View loadFailedView;

	/**
	 * When non-empty, the category request uses id 0. The value "one_layer" keeps only the
	 * category whose id equals tagId.
	 */
	private String layerType;
    private String specialIcon;
    private String specialDesc;
	private String homePageParam;
	private boolean isHomePage;
	private String messageCenterParam;

	private boolean isDynamic;
	private boolean isMoney;

	//根据下载来源类型，进行下载状态的判定
	private int downloadSourceType;

	/**
	 * Holds the most recent download handler. Each download replaces it.
	 */
	private BookDownloadHandler downloadTask;

    private CoinToMxzDialog coinDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_books);

		Intent intent = getIntent();
		tagId = intent.getIntExtra("tagId", 0);
		tagName = intent.getStringExtra("tagName");

		tabId = intent.getIntExtra("tabId", -1);
		tabName = intent.getStringExtra("tabName");
		layerType = intent.getStringExtra("laypertype");

        specialIcon = intent.getStringExtra("special_icon");
        specialDesc = intent.getStringExtra("special_desc");
		homePageParam = intent.getStringExtra("homePageParam");

		// When this extra is present, initViews builds the tabs directly and sends no category
		// request.
		categories = intent.getParcelableArrayListExtra("subCategories");
		isHomePage = intent.getBooleanExtra("homePage", false);
		messageCenterParam = intent.getStringExtra("message_center_param");
		isDynamic = intent.getBooleanExtra("dynamicPage", false);
		isMoney = intent.getBooleanExtra("moneyPage", false);

		downloadSourceType = intent.getIntExtra("download_source_type", 0);

		// Runs after every extra is read, because initViews depends on isMoneyPage, categories and
		// layerType.
		initViews();
	}

	private void initViews() {
		toolbar2 = (Toolbar) findViewById(R.id.toolbar);
		toolbar2.setTitle(tagName);
		toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		changeMxbView = (TextView) findViewById(R.id.tv_change_mxb);
		changeMxbView.setOnClickListener(this);
		// The coin exchange button only appears on the money page.
		if (isMoneyPage()) {
			changeMxbView.setVisibility(View.VISIBLE);
		} else {
			changeMxbView.setVisibility(View.GONE);
		}

		viewPager = (ViewPager) findViewById(R.id.booksViewPager);
		booksPagerAdapter = new BooksPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(booksPagerAdapter);

		loadFailedView = findViewById(R.id.load_failed);
		findViewById(R.id.tv_load_failed).setOnClickListener(this);

		tabLayout = (TabLayout) findViewById(R.id.bookstoreTagView);
		// The tab strip takes its titles from getPageTitle, so tabs appear only once
		// notifyDataSetChanged runs after buildTabs.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		if (categories != null) {
			buildTabs();
			booksPagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(0);
		} else {
			// A non-empty layerType requests every category with id 0, and the "one_layer" filter
			// narrows the result later.
			if (!TextUtils.isEmpty(layerType)) {
				loadCategories(0, getString(R.string.press_all));
			} else {
				loadCategories(tagId, tagName);
			}
		}
	}

    /**
     * Creates pages on demand and keeps a position-to-live-fragment map. refreshFragment and the
     * delayed reload use the map to reach the fragment currently attached.
     */
    private class BooksPagerAdapter extends FragmentPagerAdapter {

		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public BooksPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Does nothing when no live fragment is stored at the position.
		 */
		public void refreshFragment(int position) {
			Fragment fragment = fragments.get(position);
			if (fragment instanceof BooksPageFragment) {
				((BooksPageFragment) fragment).reloadBooks();
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			Fragment fragment = (Fragment) object;
			if (fragment != null) {
				// Dropping the entry makes later refreshes and delayed reloads skip a page that
				// has been destroyed.
				fragments.remove(position);
			}
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
			// The topic id comes from categories at the same index, and every page receives the
			// fixed message-center value "letter".
			BooksPageFragment fragment = BooksPageFragment.newInstance();
			fragment.setTopicId(categories.get(position).getId());
			Bundle args = new Bundle();
            args.putString("special_icon", specialIcon);
            args.putString("special_desc", specialDesc);
			args.putString("message_center_param", "letter");
			args.putInt("download_source_type", downloadSourceType);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).title;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// super returns either the fragment already held by the FragmentManager or one just
			// built by getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.append(position, fragment);
			// Each time a page is instantiated it reloads 1200 ms later. The lookup is repeated
			// inside run, so a page destroyed during the delay is skipped.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Fragment fragment = fragments.get(position);
					if (fragment != null) {
						((BooksPageFragment) fragment).reloadBooks();
					}
				}
			}, 1200);
			return fragment;
		}

	}

	/**
	 * With no active network, this only shows the failure view and sends no request, so categories
	 * stays null and the retry button loads again. The tabName parameter is not read; the
	 * preselection uses the field.
	 */
	private void loadCategories(int id, final String tabName) {
		if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
			loadFailedView.setVisibility(View.VISIBLE);
		} else {
			String url = URLS.GET_BOOK_CATEGORY + "?id=" + id;
			EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// On an error header, tabs are built from whatever categories already
							// holds. A null value becomes an empty list, plus the "all" tab when
							// the variant needs one.
							if (ResponseHeaderParser.hasError(response)) {
								buildTabs();
								booksPagerAdapter.notifyDataSetChanged();
								viewPager.setCurrentItem(0);
								return;
							}
							String parsedData = response.optString("Body");
							// The Body is decrypted before it is parsed as a JSON array of
							// BookCategory.
							parsedData = CryptoUtil.decrypt(parsedData);
							List<BookCategory> catList = JSON.parseArray(parsedData, BookCategory.class);
							if (catList != null && catList.size() != 0) {
								categories = (ArrayList<BookCategory>) catList;
								BookCategory storeBookCat = null;
								// Example: category ids [3, 5, 7] with tagId 5 leave only [5]. The
								// loop runs to the end, so the last match wins. With no match the
								// list is empty and only a possible "all" tab remains.
								if (!TextUtils.isEmpty(layerType) && layerType.equals("one_layer")) {
									for (int i = 0; i < categories.size(); i++) {
										if (tagId == categories.get(i).getId()) {
											storeBookCat = categories.get(i);
										}
									}
									categories.clear();
									if (storeBookCat != null) {
										categories.add(storeBookCat);
									}
									loadFailedView.setVisibility(View.GONE);
									buildTabs();
									booksPagerAdapter.notifyDataSetChanged();
									viewPager.setCurrentItem(0);
								} else {
									// After buildTabs may have inserted "all" at index 0, the
									// categories indices equal page positions. A match found at
									// index 2 therefore selects page 2. The first category
									// matching both id and name wins.
									buildTabs();
									booksPagerAdapter.notifyDataSetChanged();
									viewPager.setCurrentItem(0);
									for (int i = 0; i < categories.size(); i++) {
										BookCategory category = categories.get(i);
										if (category.getId() == tabId
												&& BooksActivity.this.tabName.equals(categories.get(i).getName())) {
											viewPager.setCurrentItem(i);
											break;
										}
									}
								}
							} else {
								// An empty or unparseable list keeps the previous categories and
								// still builds the tabs.
								loadFailedView.setVisibility(View.GONE);
								buildTabs();
								booksPagerAdapter.notifyDataSetChanged();
								viewPager.setCurrentItem(0);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The error is logged and reported to the user, and the tabs are still
							// built so the pager is not left empty.
							Logger.logVolleyError(error, URLS.GET_BOOK_CATEGORY);
							EncodedJsonRequest.handleNetworkError(BooksActivity.this, error);
							buildTabs();
							booksPagerAdapter.notifyDataSetChanged();
							viewPager.setCurrentItem(0);
						}
					});
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

	/**
	 * Turns categories into tabs. A null list becomes empty so getItem has data. On home, special,
	 * message center, dynamic and money pages, a category named "all" with id tagId is inserted at
	 * index 0. One TabItem is appended per category. Example: a home page with two categories
	 * gives three tabs, and the strip becomes visible.
	 */
	private void buildTabs() {
		if (categories == null) {
			categories = new ArrayList<BookCategory>();
		}

		if (isHomePage() || isSpecialPage() || isMessageCenterPage() || isDynamicPage() || isMoneyPage()) {
			BookCategory category = new BookCategory();
			category.setId(tagId);
			category.setName(getString(R.string.press_all));
			categories.add(0, category);
		}

		int count = categories.size();
		for (int i = 0; i < count; i++) {
			BookCategory category = categories.get(i);
			StoreTabView.TabItem tabItem = new StoreTabView.TabItem();
			tabItem.index = category.getId();
			tabItem.title = category.getName();
			tabs.add(tabItem);
		}

		// The count is taken after the insertion. A single page leaves the strip at its layout
		// visibility.
		if (count > 1) {
			tabLayout.setVisibility(View.VISIBLE);
		}
	}

	private void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		// The search screen receives a press id of "-1" and the current tagId as SEARCH_ID.
		intent.putExtra("pressID", "-1");
		intent.putExtra("FROM_WHERE", "searchBookCategory");
		intent.putExtra("SEARCH_ID", tagId);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_login_up, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search menu is left out on special, message center and money pages.
		if (!isSpecialPage() && !isMessageCenterPage() && !isMoneyPage()) {
			getMenuInflater().inflate(R.menu.menu_search, menu);
			MenuItem item = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) item.getActionView();
			View searchButton = searchView.findViewById(R.id.search_button);
			// Clicks on the search button go to onClick, which records the event and opens
			// SearchActivity.
			searchButton.setOnClickListener(this);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void openStoreBook(StoreBook book, int position) {
		if (book != null) {
			ARUtil.getInstance().openBookDetail(this, book, position);
		}
	}

	public void showLoadFailed() {
		loadFailedView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(int position) {
		// The position from StoreTabView is used directly as the page index, with a smooth scroll.
		viewPager.setCurrentItem(position, true);
	}

	private Handler handler = new Handler();

	private Dialog updateDialog;

	/**
	 * Any previous dialog is closed first. An empty url shows nothing. When hasData is false, the
	 * given content is replaced by a default text. The dialog cannot be cancelled, and its
	 * positive button starts UpdateService with the url.
	 */
	public void showUpdateDialog(final String url, String content, boolean hasData) {
		dismissUpdateDialog();
		if (!TextUtils.isEmpty(url)) {
			updateDialog = DialogFactory.buildDefaultDialog(this);
			String body = content;
			if (!hasData) {
				body = getResources().getString(R.string.download_app_content);
			}
			final MaterialDialog dialog = (MaterialDialog) updateDialog;
			// updateDialog is reassigned to the dialog returned by show(), so dismissUpdateDialog
			// closes the one on screen.
			updateDialog = dialog.getBuilder().cancelable(false).title(getResources().getString(R.string.update_message))
					.titleGravity(GravityEnum.CENTER).content(body).positiveText(getResources().getString(R.string.update_now))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog materialDialog, DialogAction which) {
							materialDialog.dismiss();
							Intent intent = new Intent(BooksActivity.this,
									UpdateService.class);
							intent.putExtra("url", url);
							startService(intent);
						}
					}).negativeText(getResources().getString(R.string.update_later))
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog materialDialog, DialogAction which) {
							materialDialog.dismiss();
						}
					}).show();
		}
	}

	public void hideLoadFailed() {
		loadFailedView.setVisibility(View.GONE);
	}

	/**
	 * Matches the category id stored in TabItem.index. An unknown id falls back to page 0.
	 */
	public void selectTabById(int tabId) {
		int index = 0;
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).index == tabId) {
				index = i;
				break;
			}
		}
		viewPager.setCurrentItem(index);
	}

	public void downloadBook(StoreBook book, int actionSrc) {
		// The source is stored so onDetailSuccess can pass it on after an asynchronous detail
		// fetch.
		downloadSourceType = actionSrc;
		// Load state -1 first fetches the book detail. The result arrives in onDetailSuccess or
		// onDetailFailed. Any other state is handled at once by a new BookDownloadHandler.
		if (book.getLoadState() == -1) {
			BookDetailLoader.fetchBookDetail(book.getGUID(), this, false);
			EventTracker.getInstance(this).trackReadingPagePressDownload();
		} else {
			downloadTask = new BookDownloadHandler(this, book);
			downloadTask.handleLoadState(actionSrc);
		}
	}

	public boolean isSpecialPage() {
		// A special page needs both the description and the icon to be non-empty.
		return !TextUtils.isEmpty(specialDesc) && !TextUtils.isEmpty(specialIcon);
	}

	public boolean isMessageCenterPage() {
		return !TextUtils.isEmpty(messageCenterParam);
	}

    public boolean isHomePage() {
        return isHomePage;
    }

	public boolean isDynamicPage() {
		return isDynamic;
	}

	public boolean isMoneyPage() {
		return isMoney;
	}

	public String getHomePageParam() {
		return homePageParam;
	}

	public void dismissUpdateDialog() {
		// Does nothing when no dialog exists or it is already hidden.
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
	}

	public Toolbar getToolbar() {
		return toolbar2;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.tv_load_failed:
				hideLoadFailed();
				// When categories were never loaded they are requested again. Otherwise only the
				// current page is refreshed.
				if (categories == null) {
					if (!TextUtils.isEmpty(layerType)) {
						loadCategories(0, getString(R.string.press_all));
					} else {
						loadCategories(tagId, tagName);
					}
				} else {
					booksPagerAdapter.refreshFragment(viewPager.getCurrentItem());
				}
				break;
			case R.id.search_button:
				EventTracker.getInstance(this).trackItemListSearchButton(tagName);
				openSearch();
				break;
			case R.id.tv_change_mxb:
				// A logged-in user gets the single cached dialog instance. Anyone else is sent to
				// LoginActivity with type 1 and request code 1.
				if (AppUtil.getInstance().isLoggedIn(this)) {
					if(coinDialog == null) {
						coinDialog = CoinToMxzDialog.newInstance();
					}
					coinDialog.show(getSupportFragmentManager(), "coinToMxzDialog");
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.anim_login_up, 0);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any update dialog as the activity goes away.
		dismissUpdateDialog();
	}

	@Override
	public void onDetailSuccess(Book book) {
		if (book != null) {
			// Converts the fetched Book and continues with the source recorded by downloadBook.
			StoreBook storeBook = BookConverter.toStoreBook(book);
			downloadTask = new BookDownloadHandler(this, storeBook);
			downloadTask.handleLoadState(downloadSourceType);
		}
	}

	@Override
	public void onDetailFailed(VolleyError e) {
		// Only a toast is shown; no download starts.
		Toast.makeText(this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onResume() {
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
