/*
 * Shows a paged three-column grid of store books for one tag passed in the launching Intent, and
 * overlays local download progress on each entry. onCreate reads the extras, builds the views,
 * then initData starts the first request. loadBooks fetches a page, decrypts its Body, appends
 * StoreBook entries to the shared books list, and calls refreshLocalBookStates to apply database
 * states before the adapter is created or notified. onLoadMore derives the next page from
 * loadedCount. The download callbacks update the same list and send message 0 through
 * MessageHandler so the adapter is notified on the main thread.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookStoreAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreammoments.util.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelBooksActivity extends ToolbarActivity
        implements View.OnClickListener, XRecyclerView.LoadingListener, BookStoreAdapter2.OnBookActionListener, IDownloadListener {

    /** 标签ID */
    private int tagId;
    /** 标签名 */
    private String tagName;

    /** 书籍数据 对象 */
    private List<StoreBook> books;

    /** RecyclerView视图 */
    private XRecyclerView recyclerView;

    /** 视图操作 Adapter */
    private BookStoreAdapter2 adapter;

    /** 数据加载失败视图 */
    private LinearLayout loadFailedLayout;
    /** 数据加载失败提示 */
    private TextView loadFailedText;
    /** 数据加载中 */
    private RelativeLayout loadingLayout;

    /**
     * One-based page sent as the page query parameter; onLoadMore recomputes it from loadedCount
     * before each extra request.
     */
    private int page = 1;
    /**
     * Nine rows per request, which fills three rows of the three-column grid.
     */
    private int pageSize = 9;

    /** 书籍总数 */
    private int totalCount;
    /** 已经加载书籍数量 */
    private int loadedCount;

    /**
     * Time of the last accepted click, used by onClick to ignore clicks that come within 800 ms of
     * it.
     */
    private long lastClickTime;

    /**
     * Created in initData on the main thread, so messages sent from download callbacks are handled
     * on the main looper.
     */
    private MessageHandler messageHandler;

    /**
     * Only message 0 is acted on: it notifies the adapter if one exists yet, and any other code is
     * ignored.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case 0:
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * once it is collected, messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<LabelBooksActivity> activityRef;

        private MessageHandler(LabelBooksActivity activity) { activityRef = new WeakReference<LabelBooksActivity>(activity); }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null && msg != null) activityRef.get().dispatchMessage(msg);
        }
    }







    /**
     *  更新缓存百分比
     * */
    private void updateDownloadPercent(final Book book) {
        //未下载完成时按缓存进度计算
        if (book.getDownloadPercent() < 100.0f) {
            // The cached byte count is clamped to the book size so the percent cannot pass 100;
            // for example, 600 cached bytes for a 500-byte book count as 500.
            long progress = CacheManager.getInstance().getProgress(book.getGUID());

            if(progress > book.getBookSize()){
                progress = book.getBookSize();
            }

            // Zero progress or zero size gives 0 instead of dividing by zero; for example, 250 of
            // 1000 bytes gives 25.0.
            if (progress != 0 && book.getBookSize() != 0) {
                book.setDownloadPercent(((float)progress * 100) / book.getBookSize());
            } else {
                book.setDownloadPercent(0.0f);
            }
        } else {
            // Any percent at or above 100 is pinned to exactly 100.
            book.setDownloadPercent(100.0f);
        }
    }


    // ================================  加载数据  ===============================================================

    /** 读取Intent携带信息 */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, and that value still goes into the request
        // path.
        tagId = intent.getIntExtra("tagID", -1);
        tagName = intent.getStringExtra("tagName");
    }

    /** 初始化视图 */
    private void  initViews() {
        //导航
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(tagName);

        //加载失败
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);

        //列表
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_books);
        // Pull refresh is off, so only onLoadMore, through this listener, asks for more pages.
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /** 初始化数据 */
    private void initData() {
        // books and messageHandler must exist before loadBooks runs and before registerListeners
        // attaches download callbacks that iterate books and send messages.
        books = new ArrayList<>();
        messageHandler = new MessageHandler(this);
        loadingLayout.setVisibility(View.VISIBLE);
        loadBooks();
    }

    private void registerListeners() {
        DownloadManager2.getInstance(this).addDownloadListener(this);
        loadFailedText.setOnClickListener(this);
    }


    /** 网络请求获取标签相关书籍 */
    private void loadBooks() {
        // When offline, no request is made; after 2 s the spinner is replaced by the failure
        // layout, whose text can be clicked to retry.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
            return;
        }

        // For example, tagId 12 on page 2 requests GET_BOOKS_BY_TAGID + "/12?page=2&rows=9".
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET,
                URLS.GET_BOOKS_BY_TAGID + "/" + tagId + "?page=" + page + "&rows=" + pageSize,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        //结束加载状态
                        recyclerView.loadMoreComplete();

                        // A header error shows the failure layout; books from earlier pages stay
                        // in the list.
                        if (ResponseHeaderParser.hasError(jsonObject)) {

                            loadingLayout.setVisibility(View.GONE);
                            loadFailedLayout.setVisibility(View.VISIBLE);

                        } else {

                            JSONObject responseBody = null;
                            // The decrypted Body is parsed as JSON; a parse failure lands in the
                            // catch below and shows the failure layout.
                            String body = CryptoUtil.decrypt(jsonObject.optString("Body"));
                            try {
                                responseBody = new JSONObject(body);

                                // total is overwritten on every page and is the bound that
                                // onLoadMore compares loadedCount against.
                                totalCount = responseBody.optInt("total");
                                JSONArray bookArray = responseBody.optJSONArray("list");
                                if (bookArray != null && bookArray.length() > 0) {
                                    // A missing or empty list leaves loadedCount unchanged, so the
                                    // next onLoadMore asks for the same page again.
                                    loadedCount += bookArray.length();
                                    for (int i = 0; i < bookArray.length(); i++) {
                                        StoreBook book = new StoreBook();
                                        JSONObject bookObject = bookArray.optJSONObject(i);
                                        book.setBookCategory(bookObject.optInt("bookCategory"));
                                        book.setCoverImagePath(JsonHelper.getString(bookObject, "bookCoverURL"));
                                        book.setCreateDate(JsonHelper.getString(bookObject, "bookCreateTime"));
                                        // The icon path joins the encoded cover URL with the
                                        // create date after its separators are stripped.
                                        book.setBookIconRealPath(AppUtil.getInstance().encodeUrl(book.getCoverImagePath()) +
                                                ARUtil.getInstance().stripDateSeparators(book.getCreateDate()));
                                        book.setGUID(JsonHelper.getString(bookObject, "bookGUID"));
                                        book.setBookName(JsonHelper.getString(bookObject, "bookName"));
                                        books.add(book);
                                    }
                                }

                                // States are applied before the adapter is notified, so the first
                                // render already shows local progress.
                                refreshLocalBookStates();

                                // The first successful page creates the adapter and sets this
                                // activity as its action listener; later pages only notify it.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new BookStoreAdapter2(LabelBooksActivity.this, books);
                                    recyclerView.setAdapter(adapter);
                                    adapter.setListener(LabelBooksActivity.this);
                                }

                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.GONE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        //结束加载状态
                        recyclerView.loadMoreComplete();

                        loadingLayout.setVisibility(View.GONE);
                        loadFailedLayout.setVisibility(View.VISIBLE);

                        EncodedJsonRequest.handleNetworkError(LabelBooksActivity.this, volleyError);
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }


    /** 根据本地记录刷新书籍加载状态 */
    private void refreshLocalBookStates() {
        // Each database book is matched to list entries by GUID, one nested pass per local book.
        List<Book> localBooks = DatabaseHelper.getInstance(this).getBooksOrderedByIndex();
        if (localBooks != null && localBooks.size() > 0) {
            for (Book localBook : localBooks) {

                //书籍更新
                if (localBook.isNeedUpdate()) {
                    // This only changes the local record: a matched book at 100 percent still gets
                    // state 3, so -2 reaches the list only for unfinished books.
                    localBook.setLoadState(-2);
                }
                for (StoreBook book : books) {
                    if (localBook.getGUID().equals(book.getGUID())) {
                        // A finished download becomes state 3; otherwise the percent is recomputed
                        // from the cache and the local state is copied.
                        if (localBook.getDownloadPercent() >= 100.0f) {
                            book.setLoadState(3);
                        } else {
                            updateDownloadPercent(localBook);
                            book.setLoadState(localBook.getLoadState());
                        }
                        book.setDownloadPercent(localBook.getDownloadPercent());
                    }
                }
            }
        }
    }



    /** 加载更多 */
    @Override
    public void onLoadMore() {
        // A new page is requested only while fewer items have arrived than the server's total.
        // The page follows the items received, so a failed page is retried with the same page
        // number.
        if (loadedCount < totalCount) {
            // For example, 18 loaded books give page 3, and 20 also give page 3, since 20 / 9 is
            // 2.
            page = loadedCount / pageSize + 1;
            loadBooks();
        } else {
            // Everything is loaded, so the footer is simply stopped.
            recyclerView.loadMoreComplete();
        }
    }

    /** 书籍封面点击 */
    @Override
    public void onCoverClick(int position) {

        // Adapter positions run one ahead of books indexes; position 0 is clamped to the first
        // book.
        int index = position - 1;
        if (index < 0) index = 0;

        StoreBook book = books.get(index);
        if (book == null) return;

        ARUtil.getInstance().openBookDetail(LabelBooksActivity.this, book, 0);
    }

    /** 书籍下载点击 */
    @Override
    public void onDownloadClick(int position) {

        int index = position - 1;
        if (index < 0) index = 0;

        //判断文件是否存在
        final StoreBook book = books.get(index);
        if (book == null) return;

        // For a book already in the database, the stored record takes this list's percent and
        // state before BookDownloadHandler acts on it.
        if (DatabaseHelper.getInstance(this).hasBook(book.getGUID())) {
            Book dbBook = DatabaseHelper.getInstance(this).findBookByGuid(book.getGUID());
            dbBook.setDownloadPercent(book.getDownloadPercent());
            dbBook.setLoadState(book.getLoadState());
            new BookDownloadHandler(LabelBooksActivity.this, dbBook).handleLoadState(0);
            return;
        }

        // Otherwise details are fetched first, then the same state rules as refreshLocalBookStates
        // are applied to the detail before handing it to BookDownloadHandler; a failed fetch does
        // nothing.
        BookDetailLoader.fetchBookDetail(book.getGUID(), new BookDetailLoader.BookDetailCallback() {
            @Override
            public void onDetailSuccess(Book detail) {
                List<Book> localBooks = DatabaseHelper.getInstance(LabelBooksActivity.this).getBooksOrderedByIndex();
                if (localBooks != null && localBooks.size() > 0) {
                    for (Book localBook : localBooks) {
                        if (localBook.isNeedUpdate()) {
                            localBook.setLoadState(-2);
                        }

                        if (localBook.getGUID().equals(detail.getGUID())) {
                            if (localBook.getDownloadPercent() >= 100.0f) {
                                detail.setLoadState(3);
                            } else {
                                updateDownloadPercent(localBook);
                                detail.setLoadState(localBook.getLoadState());
                            }

                            detail.setDownloadPercent(localBook.getDownloadPercent());
                        }
                    }
                }
                new BookDownloadHandler(LabelBooksActivity.this, detail).handleLoadState(0);
            }

            @Override
            public void onDetailFailed(VolleyError volleyError) {

            }
        }, false);
    }

    /**
     * Left empty because pull refresh is disabled in initViews.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // One 800 ms window covers both the retry text and the search button.
        if (now - lastClickTime >= 800) {
            lastClickTime = now;
            switch (view.getId()) {
                case R.id.tv_load_failed:
                    // Retry shows the spinner and requests the current page again; a successful
                    // response hides both overlays.
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadBooks();
                    break;
                case R.id.search_button:
                    Intent intent = new Intent(this, SearchActivity.class);
                    startActivity(intent);
                    // Opens search with a custom enter animation and no exit animation.
                    overridePendingTransition(R.anim.anim_login_up, 0);
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_books_layout);

        readIntentExtras();
        initViews();
        initData();
        registerListeners();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed using this activity's toString() as the argument.
        DownloadManager2.getInstance(this).removeDownloadListener(toString());
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        // The SearchView's own search button is routed to onClick, which opens SearchActivity.
        searchView.findViewById(R.id.search_button).setOnClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    // ================================  下载接口实现  ===============================================================

    @Override
    public void onDownLoading(LoadInfor task) {
        if (task == null) return;
        // Cache progress is clamped to the book size, and the percent is capped at 99.9 so that
        // only onDownloadSuccessful shows 100; for example, 500 of 500 bytes shows 99.9.
        long progress = CacheManager.getInstance().getProgress(task.getBookGUID());
        if (progress > task.getBookSize()) {
            progress = task.getBookSize();
        }

        float percentage = progress * 100.0f / task.getBookSize();
        if (percentage > 99.9f) percentage = 99.9f;

        for (StoreBook book : books) {
            // Finished books are skipped; the first unfinished match is set to state 2 with the
            // new percent.
            if (book.getLoadState() == 3) continue;
            if (task.getBookGUID().equals(book.getGUID())) {
                book.setDownloadPercent(percentage);
                book.setLoadState(2);
                break;
            }
        }
        // The refresh is sent even when no book in this list matched the task.
        messageHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDownloadSuccessful(LoadInfor task) {
        for (StoreBook book : books) {
            if (book.getGUID().equals(task.getBookGUID())) {
                // A book that is already finished returns early without another refresh.
                if (book.getLoadState() == 3) return;
                book.setDownloadPercent(100.0f);
                book.setLoadState(3);
                break;
            }
        }
        messageHandler.sendEmptyMessage(0);
    }

    @Override public void onUpdateQueueView() {
        // A change to the queue re-reads the database states and then refreshes the grid.
        refreshLocalBookStates();
        messageHandler.sendEmptyMessage(0);
    }
}
