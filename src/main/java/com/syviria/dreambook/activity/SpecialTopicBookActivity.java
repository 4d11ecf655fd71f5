/*
 * Shows one special topic, chosen by the "recommendId" intent extra, as a list. The list header
 * carries the topic's cover and description, and the rows are that topic's books, loaded three per
 * page. Two independent requests run side by side: loadTopic fills the header views, and loadBooks
 * appends decrypted book entries to the books list that backs the adapter. The first load and a
 * retry from the failure view both start the two requests; after that the list footer asks for
 * further pages through onLoadMore.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookShelfAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.SpecialTopic;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicBookActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, BookShelfAdapter.BookClickListener {

    private XRecyclerView recyclerView;
    private BookShelfAdapter adapter;
    private List<Book> books;
    /**
     * Rows per page for load-more. The first load and the retry pass the literal 3, which matches
     * it.
     */
    private int pageSize = 3;
    private int page = 1;
    private LinearLayout loadFailedView;
    private RelativeLayout loadingView;
    private Dialog dialog;
    private int clickCount;

    /**
     * Read from the recommendId extra, or -1 when it is absent. It goes into every request this
     * screen makes.
     */
    private int topicId;
    private ImageView coverView;
    private TextView descriptionView;

    private void loadBooks(int id, int rows, int page) {
        // For topic 5 and page 2 with 3 rows, this builds SPECIAL_TOPIC_BOOK_URL followed by
        // /5/books?rows=3&page=2.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.SPECIAL_TOPIC_BOOK_URL + "/" + id + "/books?rows=" + rows + "&page=" + page, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading view and the load-more footer are released before the body is
                // examined, so they clear even when the response carries an error header.
                loadingView.setVisibility(View.GONE);
                recyclerView.loadMoreComplete();
                if (ResponseHeaderParser.hasError(response)) {
                    Toast.makeText(SpecialTopicBookActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                } else {
                    String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(decrypt);
                        // getJSONArray, getInt and getString throw when their key is missing.
                        // Books parsed before the failure stay in the list, but the adapter is
                        // only created or notified when the whole array parses.
                        JSONArray array = jsonObject.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject bookObject = array.getJSONObject(i);
                            Book book = new Book();
                            book.setGUID(JsonHelper.getString(bookObject, "bookGUID"));
                            book.setReadCount(bookObject.getInt("readCount"));
                            book.setBookName(bookObject.getString("bookName"));
                            book.setBookIconRealPath(JsonHelper.getString(bookObject, "bookCoverURL"));
                            book.setFileListURL(JsonHelper.getString(bookObject, "bookFileList"));
                            book.setDescription(JsonHelper.getString(bookObject, "bookDesc"));
                            // Each page is appended and the list is not cleared anywhere here, so
                            // each page adds to what earlier pages loaded.
                            books.add(book);
                        }
                        if (adapter == null) {
                            adapter = new BookShelfAdapter(SpecialTopicBookActivity.this, books);
                            adapter.setClickListener(SpecialTopicBookActivity.this);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadingView.setVisibility(View.GONE);
                recyclerView.loadMoreComplete();
                // The full-screen failure view only replaces an empty list. Once books are
                // showing, a failed page is reported with a toast and the rows stay.
                if (books.isEmpty()) {
                    loadFailedView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(SpecialTopicBookActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    private void bindListeners() {

        recyclerView.setLoadingListener(this);

        loadFailedView.setOnClickListener(this);
    }

    private void loadTopic(int id) {
        // Fetches the topic itself at SPECIAL_TOPIC_BOOK_URL plus /id, the parent path of the
        // books request.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.SPECIAL_TOPIC_BOOK_URL + "/" + id, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    Toast.makeText(SpecialTopicBookActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                } else {
                    String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(decrypt);
                        SpecialTopic topic = new SpecialTopic();
                        topic.setRecommendId(jsonObject.getInt("id"));
                        topic.setSpecialTopicName(JsonHelper.getString(jsonObject, "name"));
                        topic.setSpecialTopicDescription(JsonHelper.getString(jsonObject, "desc"));
                        topic.setSpecialTopicImage(JsonHelper.getString(jsonObject, "cover"));
                        // Picasso shows the banner_disable placeholder in the header image until
                        // the cover loads.
                        Picasso.with(SpecialTopicBookActivity.this).load(topic.getSpecialTopicImage()).placeholder(R.drawable.banner_disable).into(coverView);
                        descriptionView.setText(topic.getSpecialTopicDescription());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A failed topic request leaves the header as inflated; the book list reports its own
            // failures separately.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void initData() {
        topicId = getIntent().getIntExtra("recommendId", -1);
        books = new ArrayList<>();

        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            //显示loading圈
            //加载专题部分信息
            loadingView.setVisibility(View.VISIBLE);
            loadTopic(topicId);
            // page is still 1 here, so the first request asks for rows=3&page=1.
            loadBooks(topicId, 3, page);
        } else {
            loadingView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        loadFailedView = (LinearLayout) findViewById(R.id.load_failed);
        loadingView = (RelativeLayout) findViewById(R.id.rl_loading);

        recyclerView = (XRecyclerView) findViewById(R.id.xr_recycler_book_view);
        // Inflated without a parent. addHeaderView places it above the book rows, and the two
        // views kept from it are filled later by loadTopic.
        View headView = LayoutInflater.from(this).inflate(R.layout.special_topic_book_headview, null, false);

        descriptionView = (TextView) headView.findViewById(R.id.tv_explain);
        coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
        recyclerView.addHeaderView(headView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // On this screen only the footer loads data; pull-to-refresh is off and onRefresh just
        // completes.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setLoadingMoreFooterText(getString(R.string.have_no_more_special_topic));
        recyclerView.hideFootView();
    }

    @Override
    public void onRefresh() {
        recyclerView.refreshComplete();
    }

    @Override
    public void onBookClick(int position) {
        // Both click callbacks only toast the position as text; position 2 shows "2".
        Toast.makeText(SpecialTopicBookActivity.this, "" + position, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadMore() {
        // page is advanced only when the next page is actually requested.
        if (AppUtil.getInstance().isNetworkAvailable(SpecialTopicBookActivity.this)) {
            page++;
            loadBooks(topicId, pageSize, page);
        } else {
            // Offline, page is left unchanged and the footer is released for another attempt.
            recyclerView.loadMoreComplete();
            recyclerView.resetFootView();
        }
    }

    @Override
    public void onDownloadClick(int position) {
        Toast.makeText(SpecialTopicBookActivity.this, "" + position, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_failed:
                clickCount++;
                // clickCount only grows, so taps one to six retry and every later tap shows the
                // change-network dialog.
                if (clickCount > 6) {
                    dialog = DialogFactory.buildConfirmDialog(SpecialTopicBookActivity.this);
                    ((MaterialDialog) dialog).getBuilder().content(getResources().getString(R.string.change_net_try))
                            .positiveText(getResources().getString(R.string.ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SpecialTopicBookActivity.this.dialog.dismiss();
                        }
                    }).show();
                } else {
                    // A retry hides the failure view and reissues both requests for page 1; the
                    // page field itself is not changed here.
                    if (AppUtil.getInstance().isNetworkAvailable(this)) {
                        loadFailedView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        loadTopic(topicId);
                        loadBooks(topicId, 3, 1);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic_book_layout);
        // initViews comes first because initData may show the loading or failure view, and its
        // request callbacks fill the header and the list.
        initViews();
        initData();
        bindListeners();
    }
}
