/*
 * Shows a paged list of users who praised one dynamic, whose id comes from the launching intent.
 * loadPraises fetches pages of 14, with the login user id encrypted and Base64-encoded in the
 * query, appends the parsed avatars to one list bound to the adapter and advances the page.
 * onLoadMore asks for another page only while fewer items than the server's reported total have
 * been loaded. Once the first load-more sets loadingMore, later loads skip the full-screen spinner
 * and a network error no longer shows the failure panel. The retry text re-runs the load, ignoring
 * taps within 800 ms of the previous one.
 */
package com.syviria.dreammoments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.widget.ListDividerDecoration;
import com.syviria.dreammoments.adapter.AvatarAdapter;
import com.syviria.dreammoments.model.DynamicAvatar;
import com.syviria.dreammoments.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class DynamicPraiseActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener {
    /**
     * Falls back to 0 when the intent carries no id.
     */
    private long dynamicId;
    private XRecyclerView praiseList;
    private AvatarAdapter adapter;
    private List<DynamicAvatar> avatars;
    /**
     * 1-based page to request next; advanced only after a page parses.
     */
    private int page = 1;
    private final Handler handler = new Handler();
    private LinearLayout loadFailedLayout;
    private TextView loadFailedText;
    private RelativeLayout loadingLayout;
    private int loadedCount = 0;
    private int totalCount = 0;
    private long lastClickTime;
    /**
     * Set by the first load-more and not cleared in this class; afterwards loads keep the list
     * visible instead of the full-screen spinner.
     */
    private boolean loadingMore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_praise_layout);
        // The id must be read before loadPraises builds the URL, and initViews must run before
        // bindListeners uses the retry text view.
        readDynamicId();
        initViews();
        bindListeners();
        initTitleAndList();
        loadPraises();
    }


    private void readDynamicId(){
        Intent intent = getIntent();
        dynamicId = intent.getLongExtra("dynamicId",0);
    }

    private void initViews(){
        praiseList = (XRecyclerView) findViewById(R.id.xrv_praise);
        praiseList.setLayoutManager(new LinearLayoutManager(this));
        praiseList.addItemDecoration(new ListDividerDecoration(this));
        praiseList.setLoadingMoreFooterText(getString(R.string.is_end_page));
        praiseList.setLoadingListener(this);
        praiseList.setPullRefreshEnabled(false);
        praiseList.setLoadingMoreProgressStyle(5);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
    }

    private void bindListeners(){
        loadFailedText.setOnClickListener(this);
    }

    private void initTitleAndList(){
        toolbar.setTitle(getString(R.string.zan_content));
        // The adapter is later built over this same list, and every page is appended to it.
        avatars = new ArrayList<>();
    }

    private void loadPraises(){
        if(!loadingMore) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Offline, no request is made; after 2 s the spinner hides and the failure panel shows,
        // with the page unchanged so a retry asks for the same page.
        if(!AppUtil.getInstance().isNetworkAvailable(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }else {
            // If encryption yields null, an empty byte array is Base64-encoded instead.
            byte[] encrypted = CryptoUtil.encryptToBytes(String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId()), true);
            // E.g. dynamic 42 on page 2 requests "<base>42/praises?uid=<encoded
            // id>&page=2&rows=14".
            EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET,
                    URLS.GET_DYNAMIC_PRAISE_LIST + dynamicId + "/praises?uid=" + Base64.encode(encrypted == null ? new byte[0] : encrypted) + "&page=" + page + "&rows="
                            + 14, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The footer is completed before either branch, so it never stays spinning
                    // after a response.
                    praiseList.loadMoreComplete();
                    // An error header shows the failure panel even during a load-more, unlike the
                    // network error path.
                    if (ResponseHeaderParser.hasError(response)) {
                        loadingLayout.setVisibility(View.GONE);
                        loadFailedLayout.setVisibility(View.VISIBLE);
                    } else {
                        String body = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject dataObject = new JSONObject(body);
                            // total is re-read on every page, while loadedCount sums the list
                            // lengths. E.g. with total 30, pages of 14, 14 and 2 bring loadedCount
                            // to 30, after which onLoadMore() stops requesting.
                            totalCount = dataObject.optInt("total");
                            JSONArray jsonArray = dataObject.optJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DynamicAvatar avatar = new DynamicAvatar();
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                avatar.setUserID(jsonObject.optInt("userId"));
                                avatar.setUsername(JsonHelper.getString(jsonObject,"userName"));
                                avatar.setAvatar(JsonHelper.getString(jsonObject,"userLogo"));
                                avatar.setCreateTime(JsonHelper.getString(jsonObject,"createTime"));
                                avatars.add(avatar);
                            }
                            // A JSONException while parsing the body skips this step, leaving the
                            // page unchanged so the next load asks for it again.
                            loadedCount += jsonArray.length();
                            page += 1;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new AvatarAdapter(DynamicPraiseActivity.this, avatars);
                                praiseList.setAdapter(adapter);
                            }
                            loadFailedLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Even on failure the adapter is created or refreshed so any rows already
                    // loaded stay visible.
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }else {
                        adapter = new AvatarAdapter(DynamicPraiseActivity.this,avatars);
                        praiseList.setAdapter(adapter);
                    }
                    praiseList.loadMoreComplete();
                    loadingLayout.setVisibility(View.GONE);
                    if (!loadingMore) {
                        loadFailedLayout.setVisibility(View.VISIBLE);
                    }
                    EncodedJsonRequest.handleNetworkError(DynamicPraiseActivity.this, error);
                }
            });
            RequestQueueManager.getInstance().addRequest(jsonRequest);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        loadingMore = true;
        // With no successful response yet, both counts are 0 and no request is made; the no-more
        // footer appears only if some avatars are listed.
        if (loadedCount < totalCount) {
            loadPraises();
        } else {
            praiseList.loadMoreComplete();
            if (!avatars.isEmpty()) {
                praiseList.setNoMore(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps closer than 800 ms to the last accepted one are ignored, so one retry cannot send
        // duplicate requests.
        if(System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()){
            case R.id.tv_load_failed:
                loadPraises();
                break;
        }
    }
}
