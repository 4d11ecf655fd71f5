/*
 * Lets the user pick a book either from the locally stored books or from a paged server keyword
 * search, and hands the chosen book back to the caller as the activity result. On creation it
 * reads books from the database, drops some by type and load state, requests star ratings for
 * their GUIDs and shows them through one adapter. Typing filters the rows in place, while
 * submitting a query starts a server search whose pages replace the rows. A generation counter,
 * bumped on every text change and every new search, lets late search responses be ignored. After
 * the first load the books list is cleared and refilled rather than reassigned.
 */
package com.syviria.dreammoments.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.adapter.BookSearchAdapter;
import com.syviria.dreammoments.util.BookTopicCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for its own search view, the retry text, the recycler's load-more
 * callback and adapter item clicks.
 */
public class BookSearchActivity extends ToolbarActivity implements SearchView.OnQueryTextListener
        , View.OnClickListener, XRecyclerView.LoadingListener, BookSearchAdapter.OnItemClickListener{
    private InputMethodManager inputMethodManager;
    /**
     * Rows on screen: the local books, or Book objects built from storeBooks while a search is
     * active.
     */
    private List<Book> books = new ArrayList<>();
    /**
     * Accumulates every search page fetched for the current keyword; emptied by a new search or
     * any text change.
     */
    private List<StoreBook> storeBooks = new ArrayList<>();
    private BookSearchAdapter adapter;
    private XRecyclerView recyclerView;
    private View parentLayout;
    private View emptyView;
    /**
     * Semicolon-joined GUIDs of the local books, sent as the body of the star request, e.g.
     * "A;B;C".
     */
    private StringBuilder guidBuilder = new StringBuilder();
    private RelativeLayout loadingLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Next search page to ask for; reset to 1 by startSearch and advanced only when the server
     * reports another page.
     */
    private int page = 1;
    private boolean hasNextPage = false;
    /**
     * True from a submitted query until the next text change; onLoadMore uses it to decide whether
     * to fetch another page.
     */
    private boolean searching = false;
    /**
     * Set whenever more items are requested. It is cleared when a search response completes the
     * load-more footer.
     */
    private boolean loadingMore = false;
    private String keyword = "";
    /**
     * A search response whose captured value no longer matches this is ignored.
     */
    private int searchGeneration = 0;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search_layout);
        // Views and the recycler must exist before loadLocalBooks, because refreshAdapter attaches
        // the adapter to the recycler.
        initViews();
        initRecyclerView();
        loadLocalBooks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // The search text field is reached through its internal view id so its hint and text
        // colours and size can be set.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_color));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.white));
        searchAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        searchAutoComplete.setHint(getResources().getString(R.string.search_book));
        searchView.onActionViewExpanded();

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // startSearch must run first, because searchBooks reads the keyword and page it resets.
        startSearch(s);
        showLoading();
        searchBooks();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any edit leaves search mode and makes pending search responses stale by bumping the
        // generation.
        searching = false;
        searchGeneration++;
        clearStoreBooks();
        if (TextUtils.isEmpty(newText)) {
            hideLoading();
            recyclerView.scrollToPosition(0);
            // After a load-more the reload of local rows is postponed by 500 ms; otherwise it
            // happens at once.
            if(loadingMore) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadLocalBooks();
                    }
                },500);
            }else {
                reloadLocalBooks();
            }
        }else {
            // Non-empty text filters the rows already held through the adapter's filter with
            // search mode off; before an adapter exists only the empty view is shown.
            if(adapter != null) {
                adapter.setSearchMode(false);
                adapter.getFilter().filter(newText);
            }else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    /**
     * Starts a fresh search: page 1, the load-more footer re-enabled after a previous last page
     * disabled it, accumulated results and cached recent books cleared.
     */
    private void startSearch(String keyword) {
        this.keyword = keyword;
        searching = true;
        searchGeneration++;
        page = 1;
        recyclerView.setNoMore(false);
        recyclerView.setLoadingMoreEnabled(true);
        clearStoreBooks();
        hideKeyboard();
        BookTopicCache.getInstance().clearRecentBooks();
        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void initViews() {
        parentLayout = findViewById(R.id.rl_parent);
        emptyView = findViewById(R.id.tv_no_local_book);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
    }

    /**
     * Also registers with the app bus; the GUID string is built and stars requested only when at
     * least one book remains after filtering.
     */
    private void loadLocalBooks() {
        AppBus.getInstance().register(this);
        books = DatabaseHelper.getInstance(this).getBooksOrderedByIndex();
        removeInvalidBooks();
        BookTopicCache.getInstance().setBookList(books);
        refreshAdapter();
        if (books != null && books.size() != 0) {
            emptyView.setVisibility(View.GONE);
            // Both branches give the same result as joining with ";": GUIDs A, B, C give "A;B;C".
            // The builder is only appended to, here, once from onCreate.
            if (books.size() == 1) {
                guidBuilder.append(books.get(0).getGUID());
            } else {
                guidBuilder.append(books.get(0).getGUID());
                for (int i = 1; i < books.size(); i++) {
                    guidBuilder
                            .append(";" + (books.get(i)).getGUID());
                }
            }
            loadStarRatings();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initRecyclerView() {
        recyclerView = (XRecyclerView) findViewById(R.id.rv);
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        // With pull-to-refresh off, only the load-more callback drives paging.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new SearchScrollListener());
    }

    /**
     * The first call builds the adapter over the current books list; later calls only notify it,
     * so row changes must be made on that same list.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new BookSearchAdapter(this, books);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes books whose type is "200" and whose load state is -3, -4 or -5; the iterator's
     * remove allows deleting while walking the list.
     */
    private void removeInvalidBooks() {
        Iterator<Book> iterator = books.iterator();
        while (iterator.hasNext()) {
            Book book = iterator.next();
            if (("200".equals(book.getBookType())) && ((-3 == book.getLoadState()) || (-4 == book.getLoadState()) || (-5 == book.getLoadState()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Fetches the input service lazily and does nothing when no view has focus.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        if (BookSearchActivity.this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(BookSearchActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void clearStoreBooks() {
        if (storeBooks != null && storeBooks.size() > 0) {
            storeBooks.clear();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Posts the GUID string and, on a good response, copies each returned star onto the local
     * books, recaches them and refreshes the rows; on an error header or network error only the
     * loading view is hidden.
     */
    private void loadStarRatings() {
        showLoading();
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.POST, URLS.GET_STAR_URL,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    String body = CryptoUtil.decrypt(response.optString("Body"));
                    try {
                        // The decrypted body is an array of objects with "star" and "bookGuid";
                        // every book whose GUID matches gets that star, and entries with no
                        // matching book change nothing.
                        JSONArray jsonArray = new JSONArray(body);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            int star = jsonArray.optJSONObject(i).optInt("star");
                            String guid = jsonArray.optJSONObject(i).optString("bookGuid");
                            for (Book book : books) {
                                if (book.getGUID().equals(guid)) {
                                    book.setStar(star);
                                }
                            }
                        }
                        hideLoading();
                        BookTopicCache.getInstance().setBookList(books);
                        if(books.size() > 0) {
                            hideParentLayout();
                        }
                        refreshAdapter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    hideLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                EncodedJsonRequest.handleNetworkError(BookSearchActivity.this, error);
            }
        }) {
            // The GUID string travels under the "guids" key, encoded by the request's encodeBody.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> objectHashMap = new HashMap<>();
                objectHashMap.put("guids", guidBuilder);
                return encodeBody(objectHashMap);
            }
        };
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * Requests one page for the current keyword; keyword "a b" on page 2 gives
     * "?keyWord=a+b&page=2", since URLEncoder turns spaces into "+".
     */
    private void searchBooks() {
        String url = null;
        try {
            url = URLS.SEARCH_HOME + "?keyWord=" + URLEncoder.encode(keyword, "UTF-8")
                    + "&page=" + page;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Captured at send time and compared in both callbacks with the current generation.
        final int requestGeneration = searchGeneration;
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestGeneration != searchGeneration) {
                    return;
                }
                // An error header finishes the footer and hides loading but leaves the rows as
                // they were.
                if (ResponseHeaderParser.hasError(response)) {
                    loadingMore = false;
                    recyclerView.loadMoreComplete();
                    hideLoading();
                } else {
                    String body = CryptoUtil.decrypt(response.optString("Body"));
                    List<StoreBook> pageBooks = new ArrayList<>();
                    hideLoading();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        hasNextPage = jsonObject.optBoolean("hasNextPage");
                        // An empty page leaves the rows unchanged and shows the parent layout,
                        // which also hides the empty view.
                        if (jsonArray.length() == 0) {
                            loadingMore = false;
                            recyclerView.loadMoreComplete();
                            showParentLayout();
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                pageBooks.add(ARUtil.getInstance().parseStoreBook(jsonArray.optJSONObject(i)));
                            }
                            // On the last page the footer shows no-more and load-more is disabled,
                            // with the page left unchanged; otherwise the page advances, so after
                            // page 1 with hasNextPage true the next load-more asks for page 2.
                            if (!hasNextPage) {
                                recyclerView.setNoMore(true);
                                recyclerView.setLoadingMoreEnabled(false);
                            } else {
                                loadingMore = false;
                                recyclerView.loadMoreComplete();
                                page += 1;
                            }
                            // Rows are rebuilt from all accumulated pages, not just this one: two
                            // pages of 10 give 20 rows, each copying GUID, icon path, stars and
                            // name.
                            books.clear();
                            storeBooks.addAll(pageBooks);
                            for (StoreBook storeBook : storeBooks) {
                                Book book = new Book();
                                book.setGUID(storeBook.getGUID());
                                book.setBookIconRealPath(storeBook.getBookIconRealPath());
                                book.setStar(storeBook.getStars());
                                book.setBookName(storeBook.getBookName());
                                books.add(book);
                            }
                            emptyView.setVisibility(View.GONE);
                            parentLayout.setVisibility(View.GONE);
                            // The search results are cached as recent books; startSearch clears
                            // them again.
                            BookTopicCache.getInstance().setRecentBooks(books);
                            refreshAdapter();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The footer is only reset for the current generation, but loading is hidden and
                // the network error handled for any response.
                if (requestGeneration == searchGeneration) {
                    loadingMore = false;
                    recyclerView.loadMoreComplete();
                }
                hideLoading();
                EncodedJsonRequest.handleNetworkError(BookSearchActivity.this, error);
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    public void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the parent layout hides the empty view, and showEmptyView does the reverse, so the
     * two are not shown together.
     */
    public void showParentLayout() {
        parentLayout.setVisibility(View.VISIBLE);
        if(emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void hideParentLayout() {
        parentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMore() {
        // Set in both branches; onQueryTextChange reads it to delay reloading local rows. Outside
        // search mode there are no further pages, so the footer is turned off.
        loadingMore = true;
        if(searching) {
            searchBooks();
        }else {
            recyclerView.setLoadingMoreEnabled(false);
        }
    }

    public void hideEmptyView(){
        emptyView.setVisibility(View.GONE);
    }

    public void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
        if(parentLayout.getVisibility() == View.VISIBLE) {
            parentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard while the list is scrolled toward later items (dy > 0), once an adapter
     * exists.
     */
    private class SearchScrollListener extends RecyclerView.OnScrollListener{

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(dy > 0 && adapter != null) {
                hideKeyboard();
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(View view, Object o) {
        // Only a book row click returns a result: the Book goes under "book" with result code 105
        // and the activity finishes.
        switch (view.getId()) {
            case R.id.book_item:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                Book book = (Book) o;
                bundle.putSerializable("book", book);
                intent.putExtras(bundle);
                BookSearchActivity.this.setResult(105,intent);
                BookSearchActivity.this.finish();
                break;
        }
    }

    /**
     * Restores the rows from the cache's book list, refilling books in place and passing it to the
     * adapter; the empty view shows only when the cache holds none.
     */
    private void reloadLocalBooks(){
        List<Book> cachedBooks = BookTopicCache.getInstance().getBookList();
        if(cachedBooks.size() > 0) {
            emptyView.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }
        books.clear();
        books.addAll(cachedBooks);
        if(adapter != null){
            adapter.setBooks(books);
            adapter.notifyDataSetChanged();
        }
    }
}
