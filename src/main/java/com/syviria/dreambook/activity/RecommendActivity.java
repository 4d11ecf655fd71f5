/*
 * Loads a list of recommended books from a server and shows it in a recycler view, with a loading
 * layout while it waits and a tappable failure layout when it fails. onCreate runs initData, which
 * starts the request only if the network is available; otherwise the failure layout appears after
 * a two second delay. A successful response has an encrypted "Body" that is decrypted and
 * flattened into one list of RecommendBook rows, which the adapter shares. Tapping the failure
 * layout retries the request, up to a limit, after which a dialog is shown instead.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.RecommendBookAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.RecommendBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreammoments.util.JsonHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends ToolbarActivity implements View.OnClickListener{

    /**
     * Flat list shared by reference with the adapter, so rows added here appear after
     * notifyDataSetChanged without passing a new list.
     */
    private List<RecommendBook> recommendBooks;
    private RecommendBookAdapter adapter;
    private XRecyclerView recyclerView;
    private String recommendUrl = URLS.RECOMMEND_URL;
    /**
     * Taken from the launching intent's "recommend_info" extra and passed unchanged to the
     * adapter; it may be null if the extra is absent.
     */
    private String recommendInfo;
    private LinearLayout loadFailedLayout;
    private RelativeLayout loadingLayout;
    private Dialog dialog;
    /**
     * Counts taps on the failure layout for the whole life of the activity; nothing shown here
     * resets it.
     */
    private int retryCount;
    private Intent intent;
    /**
     * Adds no message handling of its own; it is used only to post the delayed offline runnable on
     * the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        // Runs before recyclerView is looked up, which works because the request's callbacks are
        // delivered later on the main thread, after onCreate has returned.
        initData();
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_recommend_list);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initListeners();
    }

    private void initListeners() {
        loadFailedLayout.setOnClickListener(this);
    }

    private void initData(){
        intent = getIntent();
        recommendInfo = intent.getStringExtra("recommend_info");
        recommendBooks = new ArrayList<>();
        if(AppUtil.getInstance().isNetworkAvailable(this)) {
            loadRecommendBooks();
        }else{
            // Offline path: after two seconds the loading view is hidden and the failure view
            // shown, so a retry tap becomes possible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same null guard as in the network callbacks, checked each time before the
                    // two layouts are toggled.
                    if(loadingLayout!=null && loadFailedLayout!=null) {
                        loadingLayout.setVisibility(View.GONE);
                        loadFailedLayout.setVisibility(View.VISIBLE);
                    }
                }
            },2 * 1000);
        }
    }

    private void loadRecommendBooks(){
        // Shown again on every retry, so the loading view covers the screen until one of the
        // callbacks below hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        EncodedJsonRequest request = new EncodedJsonRequest (Request.Method.GET,recommendUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A header-level error is treated the same as a network failure; the list
                        // is left untouched.
                        if(ResponseHeaderParser.hasError(response)){
                            if(loadingLayout!=null && loadFailedLayout!=null) {
                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // The group array is the decrypted text of the "Body" field, not the
                            // response object itself.
                            String content = CryptoUtil.decrypt(JsonHelper.getString(response, "Body"));
                            try {
                                // Each group becomes an optional header row followed by one row
                                // per detail. For example, three groups with two details each give
                                // 2 + 2 + (1 + 2) = 7 rows, and the first detail row of each group
                                // also carries the group name.
                                JSONArray jsonArray = new JSONArray(content);
                                for (int i = 0;i<jsonArray.length();i++){
                                    RecommendBook book = new RecommendBook();
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String name = JsonHelper.getString(object,"name");
                                   // Groups after the first two get a separate header entry
                                   if(!TextUtils.isEmpty(name) && (i != 0 && i != 1) ) {
                                       book.setName(name);
                                       recommendBooks.add(book);
                                   }
                                    JSONArray array = object.getJSONArray("details");
                                    for(int j = 0;j<array.length();j++){
                                        JSONObject jsonObject = array.getJSONObject(j);
                                        RecommendBook recommendBook = new RecommendBook();
                                        if(j == 0){
                                            recommendBook.setName(name);
                                        }
                                        recommendBook.setDetailName(JsonHelper.getString(jsonObject,"detailName"));
                                        // getInt throws JSONException when a key is missing or not
                                        // numeric, which sends control to the catch block below.
                                        recommendBook.setTempId(jsonObject.getInt("tempId"));
                                        recommendBook.setSearch(JsonHelper.getString(jsonObject,"search"));
                                        recommendBook.setParam(jsonObject.getInt("param"));
                                        recommendBook.setIcon(JsonHelper.getString(jsonObject,"icon"));
                                        recommendBook.setPressId(jsonObject.getInt("pressId"));
                                        recommendBooks.add(recommendBook);
                                    }
                                }

                                // Both layouts are hidden only after the whole array has parsed,
                                // so a partly parsed list is never shown.
                                if(loadingLayout!=null && loadFailedLayout!=null) {
                                    loadingLayout.setVisibility(View.GONE);
                                    loadFailedLayout.setVisibility(View.GONE);
                                }
                                // The adapter is created on the first success; a later success
                                // only notifies it, because it already holds this same list.
                                if (adapter == null) {
                                    adapter = new RecommendBookAdapter(RecommendActivity.this, recommendBooks, recommendInfo);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The groups parsed before the error are dropped, so a retry
                                // does not add them twice.
                                recommendBooks.clear();
                                if(loadingLayout!=null && loadFailedLayout!=null) {
                                    loadingLayout.setVisibility(View.GONE);
                                    loadFailedLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout or an HTTP error, only swaps the layouts;
                // the list is left as it was.
                if(loadingLayout!=null && loadFailedLayout!=null){
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The request is queued and runs asynchronously; this method returns at once, before any
        // callback fires.
        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition, so every way of closing the screen plays the
        // downward animation.
        overridePendingTransition(0, R.anim.anim_recommend_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.load_failed:
                retryCount++;
                // After too many retries, suggest switching networks instead of reloading
                if(retryCount > 6 ){
                    // The cast relies on buildConfirmDialog returning a MaterialDialog; its
                    // builder is then given the message and the OK button.
                    dialog = DialogFactory.buildConfirmDialog(this);
                    ((MaterialDialog)dialog).getBuilder().content(getResources()
                            .getString(R.string.change_net_try))
                            .positiveText(getResources().getString(R.string.ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    // Dismisses through the field, which holds the dialog most
                                    // recently built by this branch.
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }else {
                    loadRecommendBooks();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // The Umeng analytics session is paused before the superclass call here and resumed before
        // it in onResume, so the two calls stay paired.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
