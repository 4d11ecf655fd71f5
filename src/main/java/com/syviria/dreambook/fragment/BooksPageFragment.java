/*
 * Shows a paged list of store books in rows of three inside an XRecyclerView and keeps each book's
 * download state in step with the download manager and the local database. The hosting
 * BooksActivity decides which page type is shown, and that choice sets both the header views and
 * the request URL. requestBooks (through reloadBooks or onLoadMore) sends a Volley request and
 * decrypts the response Body; parseBookGroup then advances paging, splitIntoRows appends rows to
 * bookGroups, and syncDownloadStates copies states from the database. Download callbacks change
 * the same StoreBook objects and post message 0 to handler, which refreshes the adapter. The host
 * must be a BooksActivity, the arguments must be set, and setTopicId must be called before any
 * request.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.adapter.StoreBookAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.StoreBookGroup;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Receives download callbacks through IDownloadListener and load-more events from the
 * XRecyclerView through LoadingListener.
 */
public class BooksPageFragment extends Fragment implements IDownloadListener, XRecyclerView.LoadingListener {

    /**
     * Each element is one display row of up to three books. The same list instance is given to the
     * adapter in initViews, so it is only cleared or appended to, never replaced.
     */
    protected ArrayList<StoreBookGroup> bookGroups = new ArrayList<StoreBookGroup>();;
    private StoreBookAdapter2 adapter;
    private XRecyclerView booksRecyclerView;

    private String topicDesc;// 专题介绍
    private String coverUrl;// 专题图片地址
    private String topicName;
    private View headView;
    private ImageView coverView;
    private TextView explainText;
    /**
     * Used as the topic, floor or list id in both requests; it stays 0 unless setTopicId is called
     * first.
     */
    private int topicId;

    private RelativeLayout loadingLayout;// 加载中视图
    private BooksActivity activity;
    /**
     * Next page to request. It starts at 1 and is incremented only when a response reports
     * hasNextPage.
     */
    private int page = 1;
    private int downloadSourceType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BooksActivity) {
            activity = ((BooksActivity) context);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_page,
                container, false);
        // Registers with the DownloadManager2 singleton so the download callbacks below reach this
        // fragment; onDestroyView removes it by passing this.toString() instead of the instance.
        DownloadManager2.getInstance(getActivity()).addDownloadListener(this);
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadManager2.getInstance(getActivity()).removeDownloadListener(
                this.toString());
    }

    @Override
    public void onDownloadSuccessful(LoadInfor loadInfor) {
        for (int j = 0; j < bookGroups.size(); j++) {
            List<StoreBook> storeBooks = bookGroups.get(j).getStoreBooks();
            if (null != storeBooks && storeBooks.size() > 0) {
                for (int sbIndex = 0; sbIndex < storeBooks.size(); sbIndex++) {
                    if (storeBooks.get(sbIndex).getGUID()
                            .equals(loadInfor.getBookGUID())) {
                        // 书籍当前的下载状态
                        int currState = storeBooks.get(sbIndex).getLoadState();
                        // 已下载完成，不再刷新
                        if (currState == 3) {
                            return;
                        }

                        // 更新列表中的UI状态
                        storeBooks.get(sbIndex).setDownloadPercent(100);
                        storeBooks.get(sbIndex).setLoadState(3);
                        break;
                    }
                }
            }
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Callbacks post message 0 instead of touching the adapter directly, so notifyDataSetChanged
     * runs on the looper of the thread that created this handler, the one that constructed the
     * fragment.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            }
        }

    };

    /**
     * 更新书籍下载进度
     */
    private void updateDownloadPercent(Book book) {
        if (book.getDownloadPercent() < 100f) {
            long progress = CacheManager.getInstance().getProgress(
                    book.getGUID());
            // Progress is clamped to the book size so the percent never goes above 100.
            if (progress > book.getBookSize()) {
                progress = book.getBookSize();
            }

            // A zero size would make the division below undefined, so zero progress or zero size
            // both give 0 percent.
            if (progress == 0 || book.getBookSize() == 0) {
                book.setDownloadPercent(0);
                return;
            }
            float percent = progress * 100.0f / book.getBookSize();
            book.setDownloadPercent(percent);
        } else {
            book.setDownloadPercent(100f);
        }
    }

    /**
     * [同步当前UI与DB中保存的下载状态] <BR>
     */
    protected void syncDownloadStates(
            ArrayList<StoreBookGroup> storeBookGroup) {

        List<Book> books = DatabaseHelper.getInstance(activity).getBooksOrderedByIndex();
        if (null == books || books.size() == 0) {
            return;
        }

        for (Book book : books) {
            // 需要更新的书籍
            if (book.isNeedUpdate()) {
                // The -2 state is set on the database Book; it reaches a store book only through
                // the not-yet-downloaded branch below.
                book.setLoadState(-2);
            }
            for (int j = 0; j < storeBookGroup.size(); j++) {
                List<StoreBook> storeBooks = storeBookGroup.get(j)
                        .getStoreBooks();

                if (null != storeBooks && storeBooks.size() > 0) {
                    for (StoreBook storeBook : storeBooks) {
                        boolean isFound = false;
                        if (book.getGUID().equals(storeBook.getGUID())) {
                            isFound = true;
                        }
                        
                        if (isFound) {
                            if (book.getDownloadPercent() >= 100f) {
                                // 已下载
                                storeBook.setLoadState(3);
                            } else {
                                updateDownloadPercent(book);
                                storeBook.setLoadState(book.getLoadState());
                            }
                            storeBook.setDownloadPercent(book.getDownloadPercent());
                        }
                    }
                }

            }

        }
    }

    @Override
    public void onDownLoading(LoadInfor loadInfor) {
        if (loadInfor != null) {
            long progress = CacheManager.getInstance().getProgress(
                    loadInfor.getBookGUID());
            if (progress > loadInfor.getBookSize()) {
                progress = loadInfor.getBookSize();
            }

            float percent = progress * 100.0f / loadInfor.getBookSize();
            // Capped so that only onDownloadSuccessful shows 100. For example, 1000 of 1000 bytes
            // gives 100.0, which is shown as 99.9 until success arrives.
            if (percent > 99.9f) {
                percent = 99.9f;
            }
            if (bookGroups.isEmpty()) {
                return;
            }
            // 便利队列，并更新UI中的状态
            for (int j = 0; j < bookGroups.size(); j++) {
                List<StoreBook> stores = bookGroups.get(j).getStoreBooks();
                if (null != stores && stores.size() > 0) {
                    for (StoreBook storeBook : stores) {
                        if (storeBook.getLoadState() == 3) {// 如果书籍已经下载完成，不更新为下载中的状态
                            continue;
                        }
                        if (loadInfor.getBookGUID().equals(storeBook.getGUID())) {
                            storeBook.setDownloadPercent(percent);
                            // 下载中
                            storeBook.setLoadState(2);
                            break;
                        }
                    }
                }
            }
            handler.sendEmptyMessage(0);
        }

    }

    @Override
    public void onUpdateQueueView() {
        syncDownloadStates(bookGroups);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // getArguments() is used without a null check, so these keys must be supplied through
        // arguments before the view is created.
        coverUrl = getArguments().getString("special_icon");
        topicDesc = getArguments().getString("special_desc");
        downloadSourceType = getArguments().getInt("download_source_type");
        initViews(view);
    }
    
    /**
     * Each of the special, message center, dynamic and money flags that is true inflates and adds
     * its own header. headView, coverView and explainText then refer to the last one inflated.
     */
    private void initViews(View view){
        booksRecyclerView = (XRecyclerView) view
                .findViewById(R.id.xrv_books);
        if (activity.isSpecialPage()) {
            headView = LayoutInflater.from(getContext()).inflate(
                    R.layout.special_topic_book_headview, null, false);
            explainText = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            // A special page shows the cover and description from the arguments right away; the
            // other header types fetch them with loadTopicInfo.
            showCover();
            if (null != headView) {
                booksRecyclerView.addHeaderView(headView);
            }
        }

        if (activity.isMessageCenterPage()) {
            headView = LayoutInflater.from(getContext()).inflate(
                    R.layout.special_topic_book_headview, null, false);
            explainText = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            // The header is added empty, and the cover and text are filled in when the topic info
            // response arrives.
            loadHeader();
            if (null != headView) {
                booksRecyclerView.addHeaderView(headView);
            }
        }

        if (activity.isDynamicPage()) {
            headView = LayoutInflater.from(getContext()).inflate(
                    R.layout.special_topic_book_headview, null, false);
            explainText = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            loadHeader();
            if (null != headView) {
                booksRecyclerView.addHeaderView(headView);
            }
        }
        if (activity.isMoneyPage()) {
            headView = LayoutInflater.from(getContext()).inflate(
                    R.layout.special_topic_book_headview, null, false);
            explainText = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            loadHeader();
            if (null != headView) {
                booksRecyclerView.addHeaderView(headView);
            }
        }
        loadingLayout = (RelativeLayout) view
                .findViewById(R.id.rl_loading);
        // The loading view stays visible until the first book response, error or failed request
        // hides it.
        showLoading();
        booksRecyclerView.setLoadingMoreFooterText("");
        booksRecyclerView.setLoadingMoreProgressStyle(2);
        // This fragment is the loading listener. Pull-to-refresh is off, which is why onRefresh() does
        // nothing.
        booksRecyclerView.setLoadingListener(this);
        // XRecyclerView calls onLoadMore when the list is scrolled to its end.
        booksRecyclerView.setPullRefreshEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        booksRecyclerView.setLayoutManager(manager);
        // The list is cleared before it is bound, so a new view always starts from an empty
        // adapter.
        bookGroups.clear();
        adapter = new StoreBookAdapter2(activity, bookGroups, downloadSourceType);
        booksRecyclerView.setAdapter(adapter);
    }
    
    /**
     * The paging side effects happen before the list is read, so they apply even when the list is
     * empty. Returns null if the list is missing or empty, or if the JSON cannot be parsed; any
     * items parsed before a failure are then dropped.
     */
    private StoreBookGroup parseBookGroup(String result){
        StoreBookGroup group = null;
        try {
            JSONObject obj = new JSONObject(result);
            boolean hasNextPage = obj.optBoolean("hasNextPage");
            if (hasNextPage) {
                page++;
                booksRecyclerView.loadMoreComplete();
            } else {
                booksRecyclerView.setNoMore(true);
            }
            JSONArray list = obj.optJSONArray("list");
            if(null != list && list.length() > 0){
                group = new StoreBookGroup();
                for(int i = 0; i < list.length(); i++){
                    JSONObject book = list.optJSONObject(i);
                    group.addStoreBook(ARUtil.getInstance().parseStoreBook(book));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            group = null;
        }
        return group;
    }

    /**
     * Splits the new books into rows of three. For example, 7 books give rows = 7/3 + 1 = 3,
     * holding items [0,3), [3,6) and [6,7); 6 books give exactly 2 full rows.
     */
    private void splitIntoRows(StoreBookGroup newGroup){
        // A null group (empty or failed page) adds no rows and skips the resync.
        if(null != newGroup){
            int size = newGroup.getStoreBooks().size();
            int rows = 0;
            if(size % 3 == 0){
                rows = size / 3;
            }else {
                rows = (size / 3) + 1;
            }
            for(int i = 0; i < rows; i++){
                StoreBookGroup group = new StoreBookGroup();
                if(size % 3 == 0){
                    group.addStoreBooks(newGroup.getStoreBooks().subList(i * 3, (i * 3) + 3));
                }else {
                    if(i== rows-1){
                        group.addStoreBooks(newGroup.getStoreBooks().subList(i * 3, size));
                    }else {
                        group.addStoreBooks(newGroup.getStoreBooks().subList(i * 3, (i * 3) + 3));
                    }
                    
                }
                bookGroups.add(group);
            }
            // All rows are resynced, not only the new ones, so earlier rows also pick up current
            // database states.
            syncDownloadStates(bookGroups);
        }
    }
    
    /**
     * With no active network it shows the load-failed state and sends nothing.
     */
    private void requestBooks(int topicId, int page) {
        if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
            handleNotLoginPage();
            return;
        }
        String url = null;
        // The topic-style pages and the home page ask for 9 rows per page, which fills three
        // display rows of three books.
        if (activity.isSpecialPage() || activity.isMessageCenterPage() || activity.isDynamicPage() || activity.isMoneyPage()) {
            url = URLS.SPECIAL_TOPIC_BOOK_URL + "/" + topicId + "/books?rows=9&page="+page;
        } else {
            if(activity.isHomePage()){
                int loginUserId = DatabaseHelper.getInstance(activity).findLoginUserId();
                String deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(loginUserId));
                // The login user id is encrypted with CryptoUtil and Base64-encoded before being
                // placed in the URL, together with the device id stored for that user.
                String uid = Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(loginUserId), true));
                url = URLS.GET_FLOOR_BOOKS + topicId + "?uid=" + uid + "&deviceId=" + deviceId+ "&rows=9&page="+ page + activity
                                .getHomePageParam();
            }else {
                url = URLS.GET_BOOK_INFOS + "?id=" + topicId + "&page="
                        + page;
            }
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Method.GET, url,
                null, new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (!ResponseHeaderParser.hasError(jsonObject)) {
                            // The loading view is hidden on every response; on an error response
                            // or a failed request load-more is also completed.
                            hideLoading();
                            // The Body is decrypted to a JSON string, which is then parsed, split
                            // into rows and shown.
                            String result = CryptoUtil.decrypt(jsonObject
                                    .optString("Body"));
                            final StoreBookGroup newGroup = parseBookGroup(result);
                            splitIntoRows(newGroup);
                            adapter.notifyDataSetChanged();
                        } else {
                            hideLoading();
                            booksRecyclerView.loadMoreComplete();
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed request the loading view is hidden and load-more is
                        // completed, so the footer can trigger another attempt.
                        Logger.logVolleyError(error, URLS.GET_BOOK_INFOS);
                        hideLoading();
                        booksRecyclerView.loadMoreComplete();
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }
    /**
     * No arguments are set here; the caller must add them before the fragment's view is created,
     * because onViewCreated reads them.
     */
    public static BooksPageFragment newInstance() {
        return new BooksPageFragment();
    }
    
    @Override
    public void onRefresh() {
        
    }

    @Override
    public void onLoadMore() {
        // page has already been advanced by the last response that reported hasNextPage, so this
        // asks for the next page.
        requestBooks(topicId, page);
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void reloadBooks() {
        // Uses the current page without resetting it, and the results are appended to the existing
        // rows.
        requestBooks(topicId, page);
    }

    public void handleNotLoginPage() {
        // In this class it is called only when requestBooks finds no active network.
        activity.showLoadFailed();
    }

    private void loadHeader() {
        loadTopicInfo();
    }

    public void loadTopicInfo() {
        // Fetches the topic's name, description and cover from the topic endpoint, without the
        // /books suffix.
        String url = URLS.SPECIAL_TOPIC_BOOK_URL + File.separator + topicId;
        EncodedJsonRequest request = new EncodedJsonRequest(Method.GET, url,
                null, new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (!ResponseHeaderParser.hasError(jsonObject)) {
                            String result = CryptoUtil.decrypt(jsonObject
                                    .optString("Body"));
                            try {
                                JSONObject topicInfoObj = new JSONObject(result);
                                topicName = topicInfoObj.optString("name");
                                topicDesc = topicInfoObj.optString("desc");
                                coverUrl = topicInfoObj.optString("cover");
                                // The money page shows a fixed title string, while the other
                                // header pages use the topic name from the response.
                                if(activity.isMoneyPage()){
                                    activity.getToolbar().setTitle(R.string.my_mxb_balance);
                                }else {
                                    activity.getToolbar().setTitle(topicName);
                                }
                                showCover();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new ErrorListener() {
                    // Request failures are ignored, so the header keeps its inflated defaults and
                    // the toolbar keeps its current title.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void showCover() {
        // Any exception thrown while setting up the Picasso load is swallowed; the description
        // text is still set afterwards. coverView and explainText must already come from an
        // inflated header.
        try {
            Picasso.with(getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.banner_disable).into(coverView);
        } catch (Exception e) {
        }
        explainText.setText(topicDesc);
    }

    private void showLoading(){
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the application's logged-in flag is set when the fragment starts, it is cleared here.
        boolean isLogined = ((MainApplication) getActivity().getApplication()).isLoggedIn();
        if (isLogined) {
            ((MainApplication) getActivity().getApplication()).setLoggedIn(false);
        }
    }
}
